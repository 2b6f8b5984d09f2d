/*
 * Response subtype wrapping a byte-array result; the constructor and the setter both store the
 * array reference as given, and neither checks for null.
 */
package com.esri.arcgis.discovery;

public class BinaryResponse extends Response {

    private byte[] response = null;

    private static final long serialVersionUID = 1L;

    public BinaryResponse(byte[] response) {
        this.response = response;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }
}
