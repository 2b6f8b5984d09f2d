/*
 * Request subtype describing a REST call by resource, operation, input, output format and request
 * properties, which setRestRequest fills in together.
 */
package com.esri.arcgis.discovery;

public class RestRequest extends Request {

    private String resourceName = null;
    private String operationName = null;
    private String operationInput = null;
    private String outputFormat = null;
    private String requestProperties = null;

    private static final long serialVersionUID = 1L;

    public RestRequest(RequestTarget requestTarget) {
        super(requestTarget);
        // Start time is the moment of construction.
        startTime = System.currentTimeMillis();
    }

    /**
     * This is the only way to set these fields: one call overwrites all five plus the inherited
     * capabilities, nulls included, so a partial update must pass the current values back in.
     */
    public void setRestRequest(String capabilities, String resourceName, String operationName, String operationInput, String outputFormat, String requestProperties) {
        setCapabilities(capabilities);
        this.resourceName = resourceName;
        this.operationName = operationName;
        this.operationInput = operationInput;
        this.outputFormat = outputFormat;
        this.requestProperties = requestProperties;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getOperationInput() {
        return operationInput;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public String getRequestProperties() {
        return requestProperties;
    }
}
