/*
 * Holds the outcome of validating one data item (its name, path, a valid flag and a message) and
 * converts such outcomes to and from JSON, one at a time or as a batch for one machine. toJSON and
 * fromJSON handle a single result, while convertToJSON wraps a list in a machine object with an
 * overall status and convertFromJSON reads that array back through fromJSON. putIsValid fills in a
 * default message only while no message is set, so an explicit message must be set after it to
 * take effect. convertToString and toString turn results into log-code messages for reporting.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.List;

public class DataItemValidationResult {

    public static final String STATUS_SUCCEESS = "success";
    public static final String STATUS_ERROR = "error";
    public static final String STATE_SUCCEEDED = "SUCCEEDED";
    public static final String STATE_FAILED = "FAILED";
    public static final String TAG_MACHINE = "machine";
    public static final String TAG_MACHINES = "machines";
    public static final String TAG_DATAITEMS = "dataItems";
    public static final String TAG_DATAITEM = "dataItem";
    public static final String TAG_PATH = "path";
    public static final String TAG_STATUS = "status";
    public static final String TAG_STATE = "validationState";
    public static final String TAG_MESSAGE = "message";
    /**
     * Stays null until putMessage or putIsValid sets it, and toJSON writes whatever it holds.
     */
    private String message = null;
    private String dataItemName = null;
    private String dataPath = null;
    /**
     * Defaults to false, so a result that never had putIsValid called counts as failed in every
     * aggregate below.
     */
    private boolean valid = false;

    /**
     * Entries are read only by index in the methods below, so reordering or removing one changes
     * the meaning of every later index.
     */
    private static final String[] jsonKeys = new String[]{
        decode("\037\045\076\167"),
        decode("\031\045\046\166\000\016\060\043\160\012\074\060\053\153\001"),
        decode("\002\041\071\154\005\010\041"),
        decode("\013\045\076\176\055\033\041\047"),
        decode(""),
        decode(""),
        decode(""),
        decode("\013\045\076\176\055\033\041\047\154"),
        decode("\012\066\070\160\026"),
        decode("\002\045\051\167\015\001\041"),
        decode("\013\045\076\176\055\033\041\047\154"),
        decode("\034\060\053\153\021\034"),
        decode("\034\061\051\174\001\034\067"),
        decode("\031\045\046\166\000\016\060\043\160\012\074\060\053\153\001"),
        decode("\074\021\011\134\041\052\000\017\133"),
        decode("\002\041\071\154\005\010\041"),
        decode("\013\045\076\176\055\033\041\047"),
        decode("\037\045\076\167"),};

    // XOR-decodes an encoded string constant, cycling through a five value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes each decoded constant the canonical instance shared with any equal
        // string.
        return new String(chars).intern();
    }

    public DataItemValidationResult(String dataItem, String dataPath)
            throws Exception {
        this.dataItemName = dataItem;
        this.dataPath = dataPath;
    }

    public String getDataPath() {
        return this.dataPath;
    }

    public String getDataItem() {
        return this.dataItemName;
    }

    public String getMessage() {
        return this.message;
    }

    public void putMessage(String message) {
        this.message = message;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void putIsValid(boolean isValid) {
        this.valid = isValid;

        // The default is applied only when no message exists yet, so a message set earlier through
        // putMessage is kept.
        if (this.message == null) {
            this.message = jsonKeys[4] + (
                    isValid ? jsonKeys[5] : jsonKeys[6]);
        }
    }

    /**
     * The boolean flag is written as one of the two STATE constants rather than as a JSON boolean.
     */
    public JSONObject toJSON() {
        JSONObject resultObj = new JSONObject();
        resultObj.put(jsonKeys[3],
                this.dataItemName);
        resultObj.put(jsonKeys[0],
                this.dataPath);
        resultObj.put(jsonKeys[1],
                this.valid ? STATE_SUCCEEDED : STATE_FAILED);
        resultObj.put(jsonKeys[2], this.message);

        return resultObj;
    }

    public static DataItemValidationResult fromJSON(JSONObject resultObj)
            throws Exception {
        Args.checkForNull(new Object[]{resultObj});

        DataItemValidationResult toReturn = new DataItemValidationResult(
                resultObj.getString(jsonKeys[16]),
                resultObj.getString(jsonKeys[17]));
        // The status is compared case-insensitively with one expected value, and any other value
        // marks the result invalid.
        String status = resultObj.getString(jsonKeys[13]);
        if (status.equalsIgnoreCase(jsonKeys[14])) {
            toReturn.putIsValid(true);

        } else {
            toReturn.putIsValid(false);
        }
        // putIsValid has already set a default message, and a non-empty value read here replaces
        // it; an absent or empty one leaves the default.
        String message = resultObj.optString(jsonKeys[15]);
        if (!message.isEmpty()) {
            toReturn.putMessage(message);
        }
        return toReturn;
    }

    /**
     * Results keep the array's order, and an exception from any element stops the whole conversion
     * and propagates to the caller.
     */
    public static List<DataItemValidationResult> convertFromJSON(JSONObject machineObj)
            throws Exception {
        Args.checkForNull(new Object[]{machineObj});

        List<DataItemValidationResult> result = new ArrayList<DataItemValidationResult>();
        JSONArray valResultsArray = machineObj.getJSONArray(jsonKeys[7]);

        for (int i = 0; i < valResultsArray.length(); i++) {
            JSONObject resultObj = valResultsArray.getJSONObject(i);
            DataItemValidationResult valResult = DataItemValidationResult.fromJSON(resultObj);
            result.add(valResult);
        }
        return result;
    }

    /**
     * The machine is valid only if every result is valid, and an empty list counts as valid. For
     * example, with three results where the second is invalid, isValid becomes false at that
     * result, so all three are still written but the overall status takes the failure value.
     */
    public static JSONObject convertToJSON(List<DataItemValidationResult> valResults, String machineName) {
        JSONArray valResultsArray = new JSONArray();
        boolean isValid = true;

        for (DataItemValidationResult valResult : valResults) {
            valResultsArray.put(valResult.toJSON());
            if (!valResult.isValid()) {
                isValid = false;
            }
        }
        JSONObject resultAsJSON = new JSONObject();
        resultAsJSON.put(jsonKeys[9], machineName);
        resultAsJSON.put(jsonKeys[11], isValid ? jsonKeys[12] : jsonKeys[8]);
        resultAsJSON.put(jsonKeys[10], valResultsArray);
        return resultAsJSON;
    }

    /**
     * Only invalid results are collected, each followed by a newline. If any were found, the list
     * is wrapped in the site-validation-failed message with the machine name. Otherwise, including
     * for an empty list, the accumulated string holds nothing.
     */
    public static String convertToString(List<DataItemValidationResult> valResults, String machineName) {
        boolean isValid = true;
        String validationResultsMessages = "";

        for (DataItemValidationResult valResult : valResults) {
            if (!valResult.isValid()) {
                validationResultsMessages = validationResultsMessages + valResult.toString() + "\n";
                isValid = false;
            }
        }
        if (!isValid) {
            return AgsadminLogCode.IMPORT_SITE_DATA_STORE_VALIDATION_FAILED.params(machineName, validationResultsMessages).message();
        }
        return validationResultsMessages;

    }

    /**
     * Only the first result of the machine's array is returned, and an empty array makes
     * ArrayList.get(0) throw IndexOutOfBoundsException.
     */
    public static DataItemValidationResult convertFromJSON1(JSONObject resultObj)
            throws Exception {
        Args.checkForNull(new Object[]{resultObj});

        return convertFromJSON(resultObj).get(0);
    }

    /**
     * With a single result, the overall machine status is exactly that result's validity.
     */
    public static JSONObject convertToJSON1(DataItemValidationResult result, String machineName) {
        List<DataItemValidationResult> results = new ArrayList<DataItemValidationResult>();
        results.add(result);
        return convertToJSON(results, machineName);
    }

    /**
     * A null or empty input gives a new empty list. Otherwise invalid results are returned in
     * input order, and the input list is not changed.
     */
    public static List<DataItemValidationResult> getAllInvalid(List<DataItemValidationResult> valResults) {
        List<DataItemValidationResult> invalidResults = new ArrayList<DataItemValidationResult>();
        if (valResults == null) {
            return invalidResults;
        }
        if (valResults.size() > 0) {
            for (DataItemValidationResult result : valResults) {
                if (!result.isValid()) {
                    invalidResults.add(result);
                }
            }
        }
        return invalidResults;
    }

    @Override
    public String toString() {
        String msg = "";
        // A failed result reports its name, path and message, while a successful one reports only
        // its name.
        if (!this.valid) {
            msg = AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_MSG.params(dataItemName, dataPath, message).message();
        } else {
            msg = AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED.params(dataItemName).message();
        }
        return msg;
    }
}
