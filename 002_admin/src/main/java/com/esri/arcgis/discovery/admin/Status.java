/*
 * Holds a configured State and a real-time State and converts them to and from JSON. Both fields
 * start null and change only through the setters or fromJSONString, which builds a fresh Status
 * from a JSON string. The JSON keys come from constantStrings, which the static block fills when
 * the class initializes, so they are ready before either static method runs.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

public class Status
{
    public static final String CONFIGURED_STATE = "";
    public static final String REAL_TIME_STATE = "";

    private State configuredState_ = null;
    private State realTimeState_ = null;

    public Status() { 
    }  
    
    public State getConfiguredState() {
        return configuredState_;
    }
    
    public void setConfiguredState(State configuredState)
    {
    	configuredState_ = configuredState;
    }
    
    public State getRealTimeState() {
        return realTimeState_;
    }
    
    public void setRealTimeState(State realTimeState)
    {
    	realTimeState_ = realTimeState;
    }
    
    public static JSONObject toJSON(Status status)
    {
        JSONObject jsonState = new JSONObject();
        // status must not be null; a state left unset is passed to put as null.
        jsonState.put(constantStrings[4], status.getConfiguredState());
        jsonState.put(constantStrings[5], status.getRealTimeState());
        return jsonState;
    }

    public static Status fromJSONString(String strStatus)
    {
    	JSONObject jsonState = new JSONObject(strStatus);
    	Status status = new Status();
        // Each state is set only when its checked key is present, so a missing key leaves that
        // state null rather than failing.
        if(jsonState.has(constantStrings[1]))
    		status.setConfiguredState(State.valueOf(jsonState.getString(constantStrings[3])));
        if(jsonState.has(constantStrings[2]))
    		status.setRealTimeState(State.valueOf(jsonState.getString(constantStrings[0])));
    	return status;
    }

    private static final String[] constantStrings;
    static {
        String[] stringsToDecode = {
                "\015\045\132\074\026\026\055\136\003\066\036\064\136",
                "\034\057\125\066\053\030\065\111\065\046\054\064\132\044\047",
                "\015\045\132\074\026\026\055\136\003\066\036\064\136",
                "\034\057\125\066\053\030\065\111\065\046\054\064\132\044\047",
                "\034\057\125\066\053\030\065\111\065\046\054\064\132\044\047",
                "\015\045\132\074\026\026\055\136\003\066\036\064\136",
        };
        String[] constants = new String[stringsToDecode.length];
        // Entries are transformed independently, and the key position restarts at zero for every
        // string.
        for (int index = 0; index < constants.length; index++) {
            char[] encryptedChars = stringsToDecode[index].toCharArray();
            // XOR each character with a repeating five-value key
            for (int i1 = 0; i1 < encryptedChars.length; i1++) {
                encryptedChars[i1] ^= (char) (switch (i1 % 5) {
                    case 0 -> 127;
                    case 1 -> 64;
                    case 2 -> 59;
                    case 3 -> 80;
                    default -> 66;
                });
            }
            // Interning makes the repeated entries share one String instance each.
            constants[index] = new String(encryptedChars).intern();
        }
        constantStrings = constants;
    }
}
