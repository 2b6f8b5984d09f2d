/*
 * Abstract base for every request kind: it holds the target, the URL, job and folder fields, an
 * optional credential and a map of environment properties, and is Serializable. Each shown
 * subclass adds its own payload fields and stamps startTime in its constructor.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class Request implements Serializable {

    private static final long serialVersionUID = 1L;
    private RequestTarget requestTarget = null;
    private String requestURL = null;
    private SecurityCredential securityCredential = null;
    private String jobID = null;
    private String capabilities = null;
    private String extension = null;
    private String requestID = null;
    private String folderName = null;
    /**
     * The map is created per instance, so each request starts with its own empty map.
     */
    private Map<String, String> envProperties = new HashMap<String, String>();
    /**
     * Left at 0 here, and each shown subclass constructor overwrites it with
     * System.currentTimeMillis().
     */
    protected long startTime = 0;

    public Request(RequestTarget requestTarget) {
        // The target passes Args.checkForNull before it is stored; with no setter for it, the
        // target stays fixed for the object's life.
        Args.checkForNull(requestTarget);
        this.requestTarget = requestTarget;
        // Every new request gets a random UUID string as its ID, which setRequestID can replace.
        requestID = UUID.randomUUID().toString();
    }

    public void setSecurityCredential(SecurityCredential securityCredential) {
        this.securityCredential = securityCredential;
    }

    public SecurityCredential getSecurityCredential() {
        return securityCredential;
    }

    public RequestTarget getRequestTarget() {
        return requestTarget;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setEnvProperty(String name, String value) {
        // Because the map is a HashMap, a repeated name replaces the earlier value.
        envProperties.put(name, value);
    }

    public Map<String, String> getAllEnvProperties() {
        // Returns the live map, not a copy, so changes a caller makes through it alter this
        // request's properties.
        return envProperties;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
