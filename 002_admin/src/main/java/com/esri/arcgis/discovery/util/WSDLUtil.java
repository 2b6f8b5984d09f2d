package com.esri.arcgis.discovery.util;

/**
 * The WSDL documents of the server's SOAP endpoints, made from the templates in the XML schema folder.
 */
public class WSDLUtil
{
	/** The template of the services catalog's WSDL */
	private static final String CATALOG_WSDL = "Catalog.wsdl";
	/** Where a template names the URL of the endpoint */
	private static final String URL_PLACEHOLDER = "#URL#";

	/**
	 * @param requestURL the URL of the catalog's endpoint
	 * @param schemaDir the XML schema folder, ending with a separator
	 * @return the catalog's WSDL, naming the URL of its endpoint
	 */
	public static String getWSDLForServiceCatalog(String requestURL, String schemaDir) throws Exception
	{
		return FileUtil.readFileAsString(schemaDir + CATALOG_WSDL).replace(URL_PLACEHOLDER, requestURL);
	}
}
