package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the ArcObjects class com.esri.arcgis.system.Message: a SOAP message, the element in
 * the envelope's body, with its named parameters. It reads and writes the SOAP form through an
 * XMLStream; a parameter object writes itself (IXMLSerialize) as child elements. The binary form
 * (IPersistStream) is the engine's and cannot be had here.
 */
public class Message implements IMessage, IPersistStream
{
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private String name = null;
	private String namespaceURI = null;
	private final Data parameters = new Data();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getNamespaceURI()
	{
		return namespaceURI;
	}

	public void setNamespaceURI(String uri)
	{
		namespaceURI = uri;
	}

	public IXMLSerializeData getParameters()
	{
		return parameters;
	}

	public void readXML(IStream stream) throws IOException, AutomationException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(((XMLStream) stream).xml)));
			Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			Element message = firstChild(body);
			name = message.getLocalName();
			namespaceURI = message.getNamespaceURI();
			for (Element param = firstChild(message); param != null; param = next(param))
				parameters.addString(param.getLocalName(), param.getTextContent());
		}
		catch (Exception e)
		{
			throw new AutomationException(0x80004005, "Cannot read the SOAP message: " + e.getMessage());
		}
	}

	public void writeXML(IStream stream) throws IOException, AutomationException
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element envelope = doc.createElementNS(SOAP_NS, "soap:Envelope");
			doc.appendChild(envelope);
			Element body = doc.createElementNS(SOAP_NS, "soap:Body");
			envelope.appendChild(body);
			Element message = namespaceURI == null ? doc.createElement(name) : doc.createElementNS(namespaceURI, "tns:" + name);
			body.appendChild(message);
			parameters.write(message);
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			((XMLStream) stream).xml = out.toString();
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AutomationException(0x80004005, "Cannot write the SOAP message: " + e.getMessage());
		}
	}

	/**
	 * This stub's load always throws, whereas the ArcObjects Message, as an IPersistStream,
	 * restores its content from the stream it is given.
	 */
	public void load(IStream stream) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, "The binary stream of the engine is not available");
	}

	public void save(IStream stream, int clearDirty) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, "The binary stream of the engine is not available");
	}

	private static Element firstChild(Node parent)
	{
		Node n = parent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element next(Element e)
	{
		Node n = e.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	/** Named values in order: strings, or objects that write themselves. */
	private static class Data implements IXMLSerializeData
	{
		private final List<String> names = new ArrayList<String>();
		private final List<Object> values = new ArrayList<Object>();

		public int find(String name)
		{
			return names.indexOf(name);
		}

		public String getString(int index)
		{
			return String.valueOf(values.get(index));
		}

		public void addString(String name, String value)
		{
			addObject(name, value);
		}

		public void addBoolean(String name, boolean value)
		{
			addObject(name, String.valueOf(value));
		}

		public void addObject(String name, Object value)
		{
			names.add(name);
			values.add(value);
		}

		void write(Element parent) throws IOException
		{
			for (int i = 0; i < names.size(); i++)
			{
				Element child = parent.getOwnerDocument().createElement(names.get(i));
				parent.appendChild(child);
				Object value = values.get(i);
				if (value instanceof IXMLSerialize)
				{
					Data inner = new Data();
					((IXMLSerialize) value).serialize(inner);
					inner.write(child);
				}
				else if (value != null)
					child.setTextContent(String.valueOf(value));
			}
		}
	}
}
