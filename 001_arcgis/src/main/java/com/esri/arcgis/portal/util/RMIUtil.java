package com.esri.arcgis.portal.util;

import java.rmi.Naming;

/**
 * This class has convenience methods for working with Java Remote Method Invocation (rmi).
 */
public class RMIUtil {

    private static final String registryPrefix;
    static {
        // decode the registry lookup prefix
        char[] cs = "".toCharArray();
        int i = 0, n = cs.length;
        do {
            switch ( i++ % 5 ) {
                case 0: cs[ i - 1 ] ^= 31; break;
                case 1: cs[ i - 1 ] ^= 15; break;
                case 2: cs[ i - 1 ] ^= 30; break;
                case 3: cs[ i - 1 ] ^= 26; break;
                default: cs[ i - 1 ] ^= 52;
            }
        } while ( i < n );
        registryPrefix = new String( cs ).intern();
    }


    /**
     *
     * @param port -- port to check if RMI registry is running.
     * @return  -- true if RMI registry is running on the specified port else return false.
     */
    public static synchronized boolean isRMIRegistryRunning(int port)
    {
        try
        {
            // A free port means nothing is listening on it
            if (IPUtil.isPortAvailable(port))
                return false;
            Naming.list(registryPrefix + port + "");
            return true;//the registry answered the lookup
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
