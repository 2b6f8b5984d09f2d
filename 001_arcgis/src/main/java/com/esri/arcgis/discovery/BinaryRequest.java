/*
 * Request subtype holding a raw byte payload for a RequestTarget.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

public class BinaryRequest extends Request {

    private byte[] binaryRequest = null;

    private static final long serialVersionUID = 1L;

    public BinaryRequest(RequestTarget requestTarget) {
        super(requestTarget);
        // Start time is the moment of construction, not the moment of sending.
        startTime = System.currentTimeMillis();
    }

    public void setBinaryRequest(byte[] binaryRequest) {
        // The payload passes Args.checkForNull before it is stored, and getBinaryRequest returns
        // null until this setter runs.
        Args.checkForNull(binaryRequest);
        this.binaryRequest = binaryRequest;
    }

    public byte[] getBinaryRequest() {
        return binaryRequest;
    }
}
