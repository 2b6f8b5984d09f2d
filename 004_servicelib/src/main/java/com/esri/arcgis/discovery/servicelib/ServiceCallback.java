package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;

/**
 * Receives events from a service. A service hands it to its worker thread; it may be null.
 */
public interface ServiceCallback extends Remote
{
}
