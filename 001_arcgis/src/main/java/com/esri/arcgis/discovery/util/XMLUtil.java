package com.esri.arcgis.discovery.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Various (static) utility methods to help manipulate XML documents.
 */
public class XMLUtil {

	public static Document createXMLDocumentFromString(String xmlData) throws Exception {
		Args.checkForNull(xmlData);

		Document doc = null;
		Reader inStream = new StringReader(xmlData);
		try {
			final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

			docBuilderFactory.setIgnoringElementContentWhitespace(true);
			disableExternalEntities(docBuilderFactory);

			final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(new InputSource(inStream));
		} finally {
			inStream.close();
		}

		return doc;
	}

	public static Document createNewXMLDocument(String rootNodeTag) throws Exception {
		final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		docBuilderFactory.setIgnoringElementContentWhitespace(true);

		final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		final Document doc = docBuilder.newDocument();

		if (rootNodeTag != null) {
			final Element root = doc.createElement(rootNodeTag);
			doc.appendChild(root);
		}

		return doc;
	}

	/**
	 * Utility method to open an XML file and parse it into a DOM Document
	 * @param filePath Path to the XML file that should be processed.
	 * @return DOM Document parsed from the file; or <code>null</code> if the particular file was not found.
	 */
	public static Document openXMLDocument(String filePath) throws Exception {
		Document doc = null;
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(filePath);
			final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setIgnoringElementContentWhitespace(true);
			disableExternalEntities(dbFactory);
			final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(fIn);
		} catch (FileNotFoundException fnfEx) {
			// a missing file yields null
		} finally {
			if (fIn != null) {
				fIn.close();
			}
		}
		return doc;
	}

	public static Document openXMLDocument(InputStream inStream) throws Exception {
		Document doc = null;
		final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setIgnoringElementContentWhitespace(true);
		disableExternalEntities(dbFactory);
		final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		doc = dBuilder.parse(inStream);
		return doc;
	}

	// Keeps parsed documents from pulling in external entities or DTDs
	private static void disableExternalEntities(DocumentBuilderFactory factory) throws ParserConfigurationException {
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Utility method to extract the "text content" from the first child element node with the specified element name
	 * @param parentNode Parent DOM node
	 * @param childElementName Name of the child element to look for
	 * @param anyDepth <code>true</code> will search at any depth in the subtree for the element name
	 * @return Text content of the child element node (or <code>null</code> if the child element is not found)
	 */
	public static String getTextContentOfChildElement(Node parentNode, String childElementName, boolean anyDepth) {
		return getTextContentOfChildElement(parentNode, childElementName, anyDepth, true); // class-specific default
	}

	public static String getTextContentOfChildElement(Node parentNode, String childElementName, boolean anyDepth, boolean returnEmptyStringAsNull) {
		String text = null;
		final XPath xpath = XPathFactory.newInstance().newXPath();
		final String xPathQuery = (anyDepth) ? pathParts[5] + childElementName + pathParts[3] : pathParts[4] + childElementName + pathParts[6];
		Object xPathObj = null;
		try {
			xPathObj = xpath.evaluate(xPathQuery, parentNode, XPathConstants.STRING);
		} catch (Exception xpathEx) {
			// a failed query yields null
		}
		if (xPathObj != null) {
			text = (String)xPathObj;
			if (returnEmptyStringAsNull && text.equals("")) {
				text = null;
			}
		}
		return text;
	}

	/**
	 * Utility method to extract the "text content" from multiple, peer-like, "child" element nodes of the same name.
	 * @param parentElement Parent element
	 * @param childElementName Name of the child element to look for
	 * @return List of child elements' text (could be an empty list if the child element not found)
	 */
	public static List<String> getTextContentOfChildElements(Element parentElement, String childElementName) {
		List<String> childTextList = Collections.emptyList();

		final String xPathQuery = pathParts[13] + childElementName;
		final XPath xpath = XPathFactory.newInstance().newXPath();
		Object xPathObj = null;
		try {
			xPathObj = xpath.evaluate(xPathQuery, parentElement, XPathConstants.NODESET);
		} catch (Exception xpathEx) {
			// a failed query yields an empty list
		}
		if (xPathObj != null) {
			NodeList childNodes = (NodeList) xPathObj;
			final int nDocs = childNodes.getLength();
			if (nDocs != 0) {
				childTextList = new LinkedList<String>();
				for (int i = 0; i < nDocs; i++) {
					Node childNode = childNodes.item(i);
					if (childNode != null && childNode.getChildNodes() != null &&
							childNode.getChildNodes().item(0) != null) {
						childTextList.add(childNode.getChildNodes().item(0).getNodeValue());
					}
				}
			}
		}

		return childTextList;
	}

	public static Object runXPathQuery(String xpathExpression, Node node, QName returnType) throws XPathExpressionException {
		final XPath xpath = XPathFactory.newInstance().newXPath();
		return xpath.evaluate(xpathExpression, node, returnType);
	}

	/**
	 * Retrieve the first matching "child" Element
	 * @param parentElement Parent Element
	 * @param elementName Element name of a "child" element
	 * @param anyDepth If <code>false</code> only looks for a child element; if <code>true</code> looks for any element in the subtree.
	 * @return The matching element, or <code>null</code> if none was found
	 */
	public static Element getChildElement(Element parentElement, String elementName, boolean anyDepth) {
		final String xPathQuery;
		if (anyDepth) {
			xPathQuery = pathParts[12] + elementName;
		} else {
			xPathQuery = pathParts[11] + elementName;
		}
		final XPath xpath = XPathFactory.newInstance().newXPath();
		Object xPathObj = null;
		try {
			xPathObj = xpath.evaluate(xPathQuery, parentElement, XPathConstants.NODE);
		} catch (Exception xpathEx) {
			// a failed query yields null
		}
		final Element ele;
		if (xPathObj != null) {
			ele = (Element)xPathObj;
		} else {
			ele = null;
		}
		return ele;
	}

	/**
	 * Retrieve all "child" Elements
	 * @param parentElement Parent Element
	 * @param elementName Name of the child element to search for; cannot be <code>null</code>
	 * @return List of matching elements (could be an empty list if none was found)
	 */
	public static List<Element> getChildElements(Element parentElement, String elementName) {
		List<Element> childElemList = Collections.emptyList();

		final String xPathQuery = pathParts[14] + elementName;
		final XPath xpath = XPathFactory.newInstance().newXPath();
		Object xPathObj = null;
		try {
			xPathObj = xpath.evaluate(xPathQuery, parentElement, XPathConstants.NODESET);
		} catch (Exception xpathEx) {
			// a failed query yields an empty list
		}
		if (xPathObj != null) {
			NodeList childNodes = (NodeList) xPathObj;
			final int nDocs = childNodes.getLength();
			if (nDocs != 0) {
				childElemList = new LinkedList<Element>();
				for (int i = 0; i < nDocs; i++) {
					Element childNode = (Element)childNodes.item(i);
					childElemList.add(childNode);
				}
			}
		}

		return childElemList;
	}

	public static void writeXMLDocument(Document xmlDoc, String filePath) throws Exception {
		FileOutputStream outStream = null;
		try {
			xmlDoc.normalize(); // merges adjacent text nodes and removes empty ones
			outStream = new FileOutputStream(filePath);
			final TransformerFactory tFactory = TransformerFactory.newInstance();
			tFactory.setAttribute(pathParts[7], new Integer(2));
			final Transformer nullTransform = tFactory.newTransformer();
			nullTransform.setOutputProperty(pathParts[10], pathParts[8]);
			final StreamResult outResult = new StreamResult(new OutputStreamWriter(outStream, Charset.forName(pathParts[9])));
			nullTransform.transform(new DOMSource(xmlDoc), outResult);
			outStream.flush();
		} finally {
			if (outStream != null) {
				outStream.close();
			}
		}
	}

	/**
	 * Convert a DOM Document to a String.
	 * @param xmlDoc Document to convert
	 * @return The serialized document
	 * @throws Exception if the transformation fails
	 */
	public static String xmlDocumentToString(Document xmlDoc) throws Exception {
		String xmlString = null;
		final TransformerFactory tFactory = TransformerFactory.newInstance();
		tFactory.setAttribute(pathParts[2], new Integer(2));
		final Transformer nullTransform = tFactory.newTransformer();
		nullTransform.setOutputProperty(pathParts[1], pathParts[0]);
		final StringWriter outWriter = new StringWriter();
		final StreamResult outResult = new StreamResult(outWriter);
		nullTransform.transform(new DOMSource(xmlDoc), outResult);
		xmlString = outWriter.toString();
		return xmlString;
	}

	public static Map<String,String> extractProperties(NodeList propList) {
		Map<String,String> propMap = new HashMap<String,String>();
		if (propList != null) {
			for (int i = 0; i < propList.getLength(); i++) {
				Node propNode = propList.item(i);
				if (propNode.getNodeType() == Node.ELEMENT_NODE) {
					String propName  = propNode.getNodeName();
					String propValue = propNode.getTextContent();
					propMap.put(propName, propValue);
				}
			}
		}
		return propMap;
	}

	public static Element createElement(Document xmlDoc, String elementName, String textContent) {
		Element tempElement = xmlDoc.createElement(elementName);
		if (textContent != null) {
			tempElement.setTextContent(textContent);
		}
		return tempElement;
	}

	public static Element createChildElement(Element parentElement, String elementName, String textContent) {
		Document xmlDoc       = parentElement.getOwnerDocument();
		Element  childElement = createElement(xmlDoc, elementName, textContent);
		parentElement.appendChild(childElement);
		return childElement;
	}

	private static final String[] pathParts;

	// Decodes the XOR-encoded string table
	static {
		String[] decoded = new String[15];
		String[] target = decoded;
		int index = 0;
		String encoded = "\000\062\177";
		int step = -1;
		decodeLoop: while (true) {
			int currentStep = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int state;
			if (length == 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = buffer;
					int workPos = pos;
					while (true) {
						char c = work[workPos];
						int key;
						switch (pos % 5) {
							case 0:
								key = 121;
								break;
							case 1:
								key = 87;
								break;
							case 2:
								key = 12;
								break;
							case 3:
								key = 73;
								break;
							default:
								key = 17;
								break;
						}
						work[workPos] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						workPos = limit;
					}
					state = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					switch (currentStep) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "\020\071\150\054\177\015\172\142\074\174\033\062\176";
							step = 1;
							continue decodeLoop;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							step = 2;
							continue decodeLoop;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "\127\170";
							step = 3;
							continue decodeLoop;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "\127\170\043";
							step = 4;
							continue decodeLoop;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							step = 5;
							continue decodeLoop;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "\020\071\150\054\177\015\172\142\074\174\033\062\176";
							step = 6;
							continue decodeLoop;
						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "\000\062\177";
							step = 7;
							continue decodeLoop;
						case 7:
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "\054\003\112\144\051";
							step = 8;
							continue decodeLoop;
						case 8:
							target[index] = value;
							target = decoded;
							index = 10;
							encoded = "\020\071\150\054\177\015";
							step = 9;
							continue decodeLoop;
						case 9:
							target[index] = value;
							target = decoded;
							index = 11;
							encoded = "\127\170";
							step = 10;
							continue decodeLoop;
						case 10:
							target[index] = value;
							target = decoded;
							index = 12;
							encoded = "\127\170\043";
							step = 11;
							continue decodeLoop;
						case 11:
							target[index] = value;
							target = decoded;
							index = 13;
							encoded = "\127\170";
							step = 12;
							continue decodeLoop;
						case 12:
							target[index] = value;
							target = decoded;
							index = 14;
							encoded = "\127\170";
							step = 13;
							continue decodeLoop;
						case 13:
							target[index] = value;
							pathParts = decoded;
							break decodeLoop;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "\020\071\150\054\177\015";
							step = 0;
							continue decodeLoop;
					}
				}
				state = 0;
			}
		}
	}
}
