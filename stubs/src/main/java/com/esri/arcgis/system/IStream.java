package com.esri.arcgis.system;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IStream: a stream a message is read
 * from or written to.
 */
public interface IStream
{
}
