/*
 * Request subtype with no payload of its own; construction stamps startTime with the current time.
 */
package com.esri.arcgis.discovery;

public class SchemaRequest extends Request {

    private static final long serialVersionUID = 1L;

    public SchemaRequest(RequestTarget requestTarget) {
        super(requestTarget);
        startTime = System.currentTimeMillis();
    } 
}
