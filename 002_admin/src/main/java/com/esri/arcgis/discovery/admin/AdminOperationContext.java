package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of an administrative operation: its name and the options set while it runs.
 */
public class AdminOperationContext
{
	private final String operationName;
	private final Map<String, String> options = new HashMap<String, String>();

	public AdminOperationContext(String operationName)
	{
		this.operationName = operationName;
	}

	public void setOption(String name, String value)
	{
		options.put(name, value);
	}
}
