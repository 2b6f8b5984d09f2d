/*
 * Response subtype holding its result as one String, which the constructor sets and setResponse
 * can replace.
 */
package com.esri.arcgis.discovery;

public class WsdlResponse extends Response {

    private String response = null;
    private static final long serialVersionUID = 1L;

    public WsdlResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
