package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.Naming;
import java.util.Properties;

/**
 * This class has convenience methods for working with Java Remote Method Invocation (rmi).
 */
public class RMIUtil {

    private static final String registryPrefix;
    static {
        // decode the registry lookup prefix
        char[] cs = "\155\142\167\040\033\060\143\161\171\125\163\147\161\151\100\045".toCharArray();
        int i = 0, n = cs.length;
        while ( i < n ) {
            switch ( i++ % 5 ) {
                case 0: cs[ i - 1 ] ^= 31; break;
                case 1: cs[ i - 1 ] ^= 15; break;
                case 2: cs[ i - 1 ] ^= 30; break;
                case 3: cs[ i - 1 ] ^= 26; break;
                default: cs[ i - 1 ] ^= 52;
            }
        }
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

    /**
     * @param homeDir the installation folder
     * @param etcDir the etc folder of the installation, where the ArcSOC security policy lies
     * @return the file URL of the security policy of the ArcSOC processes
     */
    public static String getArcSOCSecurityPolicyFileURL(String homeDir, String etcDir)
    {
        return new File(etcDir, "arcsoc.policy").toURI().toString();
    }

    private static final String RMI_PROPERTIES = "rmi.properties";

    /**
     * @param etcDir the etc folder of the installation
     * @return the RMI settings kept in the etc folder; empty if there are none
     */
    public static Properties readRMIProperties(String etcDir) throws IOException
    {
        Properties properties = new Properties();
        File file = new File(etcDir, RMI_PROPERTIES);
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                properties.load(in);
            }
        }
        return properties;
    }

    /**
     * Records a port in the RMI settings of the etc folder.
     */
    public static synchronized void writePortToRMIProperties(String key, int port, String etcDir) throws IOException
    {
        Properties properties = readRMIProperties(etcDir);
        properties.setProperty(key, String.valueOf(port));
        new File(etcDir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(etcDir, RMI_PROPERTIES)))
        {
            properties.store(out, null);
        }
    }
}
