/*
 * Request subtype describing an HTTP call by method, URL, query string and body data, which
 * setWebRequest sets all at once.
 */
package com.esri.arcgis.discovery;

public class WebRequest extends Request {

    private static final long serialVersionUID = 1L;
    private HttpMethod httpMethod = null;
    private String webRequestURL = null;
    private String queryString = null;
    private String requestData = null;

    public WebRequest(RequestTarget requestTarget) {
        super(requestTarget);
        startTime = System.currentTimeMillis();
    }

    /**
     * Single setter for the web fields: each call overwrites all four plus the inherited
     * capabilities, so omitted values become null, and the getters return null before it is
     * called.
     */
    public void setWebRequest(HttpMethod httpMethod, String webRequestURL, String queryString, String capabilities, String requestData) {
        this.httpMethod = httpMethod;
        this.webRequestURL = webRequestURL;
        this.queryString = queryString;
        setCapabilities(capabilities);
        this.requestData = requestData;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getWebRequestURL() {
        return webRequestURL;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getRequestData() {
        return requestData;
    }
}
