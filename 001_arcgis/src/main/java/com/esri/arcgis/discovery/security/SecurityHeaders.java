/*
 * Builds two public string constants once, at class initialization, each the fully qualified class
 * name followed by a suffix from the private XOR decode routine.
 */
package com.esri.arcgis.discovery.security;

public class SecurityHeaders
{
    private static final String classNamePrefix = SecurityHeaders.class.getName();
    public static final String LOGGED_IN_USER;
    public static final String LOGGED_IN_USER_ROLES;

    static
    {
        StringBuilder con = new StringBuilder().append(classNamePrefix);
        LOGGED_IN_USER = con.append(decode("")).toString();
        // A new builder is needed because append changes con in place; reusing it would carry the
        // first suffix into the second constant.
        con = new StringBuilder().append(classNamePrefix);
        LOGGED_IN_USER_ROLES = con.append(decode("")).toString();
    }

    /*
     * Strings are stored masked with a repeating five value XOR mask
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask repeats every five characters, so positions 0 and 5 both use 24.
            switch (i % 5)
            {
            case 0:
                mask = 24;
                break;
            case 1:
                mask = 91;
                break;
            case 2:
                mask = 57;
                break;
            case 3:
                mask = 95;
                break;
            default:
                mask = 102;
                break;
            }
            // XOR is its own inverse, so masking a decoded string again restores the input.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
