/*
 * Response subtype for a REST call: the body as bytes plus a separate responseProperties string,
 * both stored by reference and both replaceable after construction.
 */
package com.esri.arcgis.discovery;

public class RestResponse extends Response {
    
    private byte [] response = null;
    private String responseProperties = null;
    private static final long serialVersionUID = 1L;

    /**
     * Either argument may be null, because the constructor stores both without checks.
     */
    public RestResponse(byte[] response, String responseProperties) {
        this.response = response;
        this.responseProperties = responseProperties;
    }

    public byte[] getResponse() {
        return response;
    }

    public String getResponseProperties() {
        return responseProperties;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public void setResponseProperties(String responseProperties) {
        this.responseProperties = responseProperties;
    }
}
