/*
 * Abstract base for every response kind; it carries the processing time, the machine that answered
 * and any Throwable raised, next to each subtype's payload, and is Serializable.
 */
package com.esri.arcgis.discovery;

import java.io.Serializable;

public abstract class Response implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 unless a caller sets it, since nothing in this class computes it.
     */
    private long processingTimeInMillis = 0;
    private String machine = null;
    /**
     * Null until setException is called.
     */
    private Throwable exception = null;

    public long getProcessingTimeInMillis() {
        return processingTimeInMillis;
    }

    public void setProcessingTimeInMillis(long processingTimeInMillis) {
        this.processingTimeInMillis = processingTimeInMillis;
    }

    public String getMachine() {
        return machine;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
