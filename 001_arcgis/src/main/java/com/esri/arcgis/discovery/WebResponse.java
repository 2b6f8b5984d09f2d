/*
 * Response subtype for an HTTP reply, holding body bytes, content type, data type, status code and
 * headers. The short constructor keeps the defaults of status 200 and an empty header map, while
 * the long one replaces both with the caller's values.
 */
package com.esri.arcgis.discovery;

import java.util.HashMap;
import java.util.Map;

public class WebResponse extends Response {

    private byte[] response = null;
    private String responseContentType = null;
    private WebResponseDataType responseDataType = null;
    private int httpResponseCode = 200;
    /**
     * Package-private, unlike the other fields, so classes in this package can reach the map
     * directly.
     */
    Map<String, String> headers = new HashMap<String, String>();
    private static final long serialVersionUID = 1L;

    public WebResponse(byte[] response, String responseContentType, WebResponseDataType webResponseDataType) {
        this.response = response;
        this.responseContentType = responseContentType;
        this.responseDataType = webResponseDataType;
    }

    public WebResponse(byte[] response, String responseContentType, WebResponseDataType webResponseDataType, int httpResponseCode, Map<String, String> headers) {
        this.response = response;
        this.responseContentType = responseContentType;
        this.responseDataType = webResponseDataType;
        this.httpResponseCode = httpResponseCode;
        // The caller's map is kept by reference; if null is passed, addHeader throws
        // NullPointerException until setHeaders supplies a map.
        this.headers = headers;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public Map<String, String> getHeaders() {
        // Returns the live map, so changes made through it show in this response.
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void addHeader(String headerKey, String headerValue) {
        // A repeated key overwrites its earlier value.
        headers.put(headerKey, headerValue);
    }

    public byte[] getResponse() {
        return response;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    public WebResponseDataType getResponseDataType() {
        return responseDataType;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public void setResponseContentType(String responseContentType) {
        this.responseContentType = responseContentType;
    }

    public void setResponseDataType(WebResponseDataType responseDataType) {
        this.responseDataType = responseDataType;
    }
}
