package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A plugin the node agent loads and runs. A periodic plugin is also a {@link NodeAgentPeriodicTask}, run every
 * {@link #getPeriodicInterval()} minutes while the agent runs.
 */
public interface NodeAgentPlugin
{
	String getName();

	void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	void start() throws NodeAgentException;

	void stop() throws NodeAgentException;

	void uninstall() throws NodeAgentException;

	boolean isPeriodicTask();

	/** @return the interval of a periodic plugin, in minutes */
	long getPeriodicInterval();
}
