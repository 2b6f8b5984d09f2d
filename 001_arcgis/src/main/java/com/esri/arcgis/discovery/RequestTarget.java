package com.esri.arcgis.discovery;

/**
 * What a request is addressed to: the server object itself or one of its extensions.
 */
public enum RequestTarget {
    /**
     * Every request type is constructed with one of these, and it survives serialization with the
     * request.
     */
    SERVER_OBJECT,
    SERVER_OBJECT_EXTENSION
}
