package com.esri.arcgis.discovery;

/**
 * The kind of data the bytes of a web response hold.
 */
public enum WebResponseDataType {
    /**
     * Carried by a web response and kept when the response is serialized.
     */
    TEXT,
    BINARY
}
