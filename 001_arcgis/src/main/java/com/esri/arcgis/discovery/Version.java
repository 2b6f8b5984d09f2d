package com.esri.arcgis.discovery;

/**
 * The Version contains version information. This information includes: major
 * version, minor version, revision and build number. Also, provides method to
 * print version information to output stream.
 */
public final class Version {
    public static final int MAJOR_VERSION = 10;
    public static final int MINOR_VERSION = 6;
    public static final int REVISION = 1;
    /**
     * Identifies the current Discovery build number.
     */
    public static final int BUILD_NUMBER = 9270;
    public static final String VERSION = "";
    public static final String BUILD;
    public static final String RELEASE_VERSION = VERSION;
    private static final String[] infoStrings;

    static {
        infoStrings = new String[] { "", "" };
        BUILD = String.valueOf(BUILD_NUMBER);
    }

    private Version() {
    }    

    public static void main(String[] args) {
        System.out.println(infoStrings[0]);
        System.out.println(infoStrings[1] + BUILD);
    }
}
