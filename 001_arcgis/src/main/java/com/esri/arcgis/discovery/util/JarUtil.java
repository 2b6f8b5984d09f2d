/*
 * Builds an in-memory jar from name-to-text pairs and adds a jar, plus the jars its manifest
 * Class-Path lists, to the system class loader by reflection. The static block fills the shared
 * string table first; every method then reads its entry prefix, charset names, manifest text and
 * URL parts from that table by index.
 */
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarUtil {

    private static final String[] strings;
    static {
        // Decodes the string table; each character is XORed with a repeating five-value key
        int[] key = { 92, 90, 88, 57, 24 };
        String[] encoded = { "", "", "", "\011\016\036\024\040", "\021\037\014\170\065\025\024\036\026", "\011\016\036\024\040", "\021\073\066\120\176\071\051\054\024\116\071\050\053\120\167\062\140\170\010\066\154\120" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Creates a jar file from a mapping of file names to file contents
     */
    public static byte[] createEJBJarFile(Map<String, String> filesToBeJarred)
            throws Exception {
        JarOutputStream jout = null;
        try {
            Manifest manifest = createManifest();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The manifest is passed to the constructor so it is written before any entry; an
            // empty map yields a jar holding only that manifest.
            jout = new JarOutputStream(bout, manifest);
            for (String name : filesToBeJarred.keySet()) {
                // Each entry name gets the prefix from strings[4], in the map's key-set iteration
                // order; a null value makes getBytes throw.
                jout.putNextEntry(new JarEntry(strings[4] + name));
                byte[] data = filesToBeJarred.get(name).getBytes(
                        Charset.forName(strings[3]));
                jout.write(data, 0, data.length);
                jout.closeEntry();
            }
            jout.flush();
            // finish writes the archive's closing records into bout, so toByteArray must come
            // after it or the bytes would not form a complete jar.
            jout.finish();
            return bout.toByteArray();
        } finally {
            if (jout != null)
                jout.close();
        }
    }

    /**
     * Creates a new jar manifest from scratch.
     */
    private static Manifest createManifest() throws Exception {
        Manifest manifest = null;
        InputStream is = null;
        try {
            StringBuffer buf = new StringBuffer();
            buf.append(strings[6]);

            is = new ByteArrayInputStream(buf.toString().getBytes(strings[5]));
            // Manifest parses the text from strings[6], encoded with charset strings[5], as
            // manifest attributes.
            manifest = new Manifest(is);
        } finally {
            if (is != null)
                is.close();
        }
        return manifest;
    }

    /**
     * Dynamically loads a jar, and the jars on its manifest class path, into the application's classpath
     */
    public static void loadJar(String filename)
            throws NoSuchMethodException, IOException,
            InvocationTargetException, IllegalAccessException {
        File jarFile = new File(filename);
        // The cast throws ClassCastException whenever the system class loader is not a
        // URLClassLoader.
        URLClassLoader sysLoader
                = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class sysLoaderClass = URLClassLoader.class;
        Method addToClassPath = sysLoaderClass.getDeclaredMethod(strings[1],
                URL.class);
        // Making the method accessible lets it be invoked on the loader even if it is not public.
        addToClassPath.setAccessible(true);

        // add the jar
        addToClassPath.invoke(sysLoader, jarFile.toURI().toURL());

        // The jar's own file URL is wrapped between strings[2] and strings[0], and opening it must
        // give a JarURLConnection or the cast fails; its main attributes supply the Class-Path
        // list.
        URL jarLoadURL = new URL(strings[2] + jarFile.toURI().toURL()
                + strings[0]);
        JarURLConnection conn = (JarURLConnection) jarLoadURL.openConnection();
        Attributes attrib = conn.getMainAttributes();
        if (attrib != null) {
            String cp = attrib.getValue(Attributes.Name.CLASS_PATH);
            if (cp != null) {
                // Class-Path entries are separated by spaces, so each token is one library path.
                StringTokenizer st = new StringTokenizer(cp, " ");
                while (st.hasMoreTokens()) {
                    String libPath = st.nextToken();
                    if (libPath.contains("")) {
                        libPath = libPath.replace("", File.separator);
                    } else if (libPath.contains("")) {
                        libPath = libPath.replace("", File.separator);
                    }

                    File locateJar = null;
                    // Absolute paths are used as they are; relative ones are resolved against the
                    // folder of filename.
                    if (new File(libPath).isAbsolute()) {
                        locateJar = new File(libPath);
                    } else {
                        // This takes the last separator, so for "/opt/app/lib/a.jar" the base is
                        // "/opt/app/lib/"; with no separator, -1 + 1 gives an empty base and the
                        // path resolves against the working directory.
                        int indexFirstSeparator = filename.
                                lastIndexOf(File.separator);
                        String resourceBaseFolder = filename.
                                substring(0, indexFirstSeparator + 1);
                        locateJar = new File(resourceBaseFolder + libPath).
                                getCanonicalFile();
                    }
                    // Each library jar is appended to the same loader after the main jar, in
                    // manifest order.
                    addToClassPath.invoke(sysLoader, locateJar.toURI().toURL());
                }
            }
        }
    }
}
