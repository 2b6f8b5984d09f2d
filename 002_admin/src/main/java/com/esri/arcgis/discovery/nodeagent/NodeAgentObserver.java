package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * An observer the node agent loads and calls around the start and stop of its plugins.
 */
public interface NodeAgentObserver
{
	String getName();

	void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	/** @return whether the agent goes on to start its plugins */
	boolean beforeStart() throws NodeAgentException;

	void afterStart() throws NodeAgentException;

	void beforeStop() throws NodeAgentException;

	void afterStop() throws NodeAgentException;

	void beforeUninstall() throws NodeAgentException;

	void afterUninstall() throws NodeAgentException;

	void upgrade() throws NodeAgentException;
}
