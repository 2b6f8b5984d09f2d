/*
 * Request subtype carrying a String payload, stamped with its construction time.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

public class SoapRequest extends Request {

    private String soapRequest = null;

    private static final long serialVersionUID = 1L;


    public SoapRequest(RequestTarget requestTarget) {
        super(requestTarget);
        startTime = System.currentTimeMillis();
    }

    public void setSoapRequest(String soapRequest) {
        // The payload passes Args.checkForNull before it is stored, and getSoapRequest returns
        // null until this runs.
        Args.checkForNull(soapRequest);
        this.soapRequest = soapRequest;
    }

    public String getSoapRequest() {
        return soapRequest;
    }
}
