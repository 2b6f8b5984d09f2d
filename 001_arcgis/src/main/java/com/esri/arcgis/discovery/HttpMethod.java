package com.esri.arcgis.discovery;

/**
 * The HTTP method of a web request: GET carries its input in the query string, POST in the request data.
 */
public enum HttpMethod {
    GET,
    POST
}
