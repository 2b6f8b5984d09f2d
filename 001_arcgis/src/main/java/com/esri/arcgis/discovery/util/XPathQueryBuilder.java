package com.esri.arcgis.discovery.util;

/**
 * Builds an XPath query from element names and filters, e.g. //Extension[Enabled='true'].
 */
public class XPathQueryBuilder
{
	/** Where the query looks: below the node it runs on, or at any depth. */
	public enum XPathQuerySearchType
	{
		CURRENT_CONTEXT, ANY_DEPTH
	}

	private final StringBuilder xpath = new StringBuilder();

	public XPathQueryBuilder(XPathQuerySearchType searchType)
	{
		xpath.append(searchType == XPathQuerySearchType.ANY_DEPTH ? "/" : ".");
	}

	public void addElement(String name)
	{
		xpath.append('/').append(name);
	}

	public void openFilter()
	{
		xpath.append('[');
	}

	/** Adds the test: name, operator, the value quoted. */
	public void addFilter(String name, String operator, String value)
	{
		xpath.append(name).append(operator).append('\'').append(value).append('\'');
	}

	public void closeFilter()
	{
		xpath.append(']');
	}

	public String toXPath()
	{
		return xpath.toString();
	}
}
