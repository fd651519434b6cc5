package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM and XPath helpers for reading the XML configuration files.
 */
public class XMLUtils
{
	private static final String PROPERTY_ELEMENT = "Property";
	private static final String PROPERTY_NAME = "Name";
	private static final String PROPERTY_VALUE = "Value";
	private static final String PROPERTY_TYPE = "Type";

	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/**
	 * The child element of parent with the given tag name or, if there is none, the first
	 * descendant element with that name; null if there is no such element.
	 */
	public static Node getNodeByTagName(Element parent, String tagName)
	{
		if (parent == null || tagName == null)
			return null;

		// Direct children are checked first so that a same-named element nested deeper does not
		// shadow the element's own child.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}

		// getElementsByTagName searches all descendants in document order, so the first match is
		// the one nearest the top of the document.
		NodeList nodes = parent.getElementsByTagName(tagName);
		if (nodes != null && nodes.getLength() > 0)
			return nodes.item(0);
		return null;
	}

	/**
	 * The trimmed text content of node, null for a null node.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	private static Node evaluateNode(XPath xpath, String expr, Element root)
	{
		try
		{
			// XPathConstants.NODE yields the first selected node in document order.
			return (Node)xpath.evaluate(expr, root, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			// Any evaluation failure is logged and treated as no node, so callers get their
			// default value.
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.evaluateNode[" + expr + "]: " + e.toString());
		}
		return null;
	}

	/**
	 * True if expr selects a node below root.
	 */
	public static boolean getXMLPropertyExists(XPath xpath, String expr, Element root)
	{
		return evaluateNode(xpath, expr, root) != null;
	}

	/**
	 * The value of the node expr selects below root, null if there is none.
	 */
	public static String getXMLPropertyStr(XPath xpath, String expr, Element root)
	{
		return getXMLPropertyStr(xpath, expr, root, null);
	}

	/**
	 * The value of the node expr selects below root, defaultValue if there is none.
	 */
	public static String getXMLPropertyStr(XPath xpath, String expr, Element root, String defaultValue)
	{
		Node node = evaluateNode(xpath, expr, root);
		if (node == null)
			return defaultValue;
		// A selected node with blank text gives "", not defaultValue.
		return getNodeValue(node);
	}

	/**
	 * The value of the node expr selects below root as an int, defaultValue if there is no such
	 * node or its value is not a number.
	 */
	public static int getXMLPropertyInt(XPath xpath, String expr, Element root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, root, null);
		// Empty text counts as missing, so an element that is present but blank gives the default.
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			// The value is already trimmed; anything else that is not a plain integer, such as
			// "12.0", falls back to the default.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.getXMLPropertyInt[" + expr + "]: not a number: " + value);
		}
		return defaultValue;
	}

	/**
	 * The value of the node expr selects below root as a boolean (true, yes or 1), defaultValue if
	 * there is no such node.
	 */
	public static boolean getXMLPropertyBool(XPath xpath, String expr, Element root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, root, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Any other value, including "false", "no" or "on", gives false rather than the default.
		// "1" must match exactly; the words ignore case.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
	}

	/**
	 * Loads the Property elements (Name, Value and optional Type) that the XPath expression
	 * configName selects below root - or that are children of the elements it selects - into props.
	 */
	public static void loadConfigProperies(Element root, String configName, WMSProperties props)
	{
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xpath.evaluate(configName, root, XPathConstants.NODESET);
			if (nodes == null)
				return;

			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				// A selected Property loads directly. Otherwise only direct children named
				// Property load, not deeper ones.
				if (PROPERTY_ELEMENT.equals(node.getNodeName()))
					loadConfigProperty(node, props);
				else if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
					{
						if (PROPERTY_ELEMENT.equals(child.getNodeName()))
							loadConfigProperty(child, props);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Properties loaded before a failure stay in props.
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies[" + configName + "]: " + e.toString());
		}
	}

	/**
	 * Loads the given Property elements (Name, Value and optional Type) into props.
	 */
	public static void loadConfigProperies(NodeList propNodeList, WMSProperties props)
	{
		if (propNodeList == null || props == null)
			return;
		// Each item goes through loadConfigProperty, which skips non-elements and entries without
		// a Name.
		for (int i = 0; i < propNodeList.getLength(); i++)
			loadConfigProperty(propNodeList.item(i), props);
	}

	/**
	 * Stores one Property element in props, its value converted to the named Type (Boolean,
	 * Integer, Long, Double; anything else is stored as a String).
	 */
	private static void loadConfigProperty(Node propNode, WMSProperties props)
	{
		if (propNode == null || propNode.getNodeType() != Node.ELEMENT_NODE)
			return;

		Element propElem = (Element)propNode;
		String name = getNodeValue(getNodeByTagName(propElem, PROPERTY_NAME));
		if (name == null || name.length() == 0)
			return;

		String value = getNodeValue(getNodeByTagName(propElem, PROPERTY_VALUE));
		// A missing Value element is stored as an empty string, or as a failed conversion for
		// numeric types.
		if (value == null)
			value = "";
		String type = getNodeValue(getNodeByTagName(propElem, PROPERTY_TYPE));

		Object propValue = value;
		try
		{
			// Type names ignore case; a missing or unknown Type keeps the String.
			if (type != null)
			{
				if (type.equalsIgnoreCase("Boolean"))
					propValue = Boolean.valueOf(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"));
				else if (type.equalsIgnoreCase("Integer"))
					propValue = Integer.valueOf(value);
				else if (type.equalsIgnoreCase("Long"))
					propValue = Long.valueOf(value);
				else if (type.equalsIgnoreCase("Double"))
					propValue = Double.valueOf(value);
			}
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.loadConfigProperies: property " + name + " is not a " + type + ": " + value);
			// A value that does not parse as its Type is stored as the raw String, so readers may
			// get a String where they expect a number.
			propValue = value;
		}
		props.setProperty(name, propValue);
	}
}
