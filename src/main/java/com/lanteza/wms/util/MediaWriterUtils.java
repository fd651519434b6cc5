/*
 * Resolves media writer properties and loads media writer definitions from XML. getPropertyString
 * layers its lookups: it starts from the caller's default, then checks the writer item's
 * properties, then the application instance's media writer properties. Each lookup receives the
 * previous result as its second argument, so the application-level lookup runs last.
 * loadConfigFile parses the XML with external entities disabled. For each definition element that
 * has name and class children, it creates a MediaWriterItem, registers it in the MediaWriterList
 * by name, and fills in the optional description, file extension and properties.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils {

	/**
	 * Passes a null writer item, so only the application instance's media writer properties are
	 * consulted over the default.
	 */
	public static String getPropertyString(IMediaStream mediaStream, String name, String defaultValue)
	{
		return getPropertyString(null,mediaStream,name,defaultValue);
	}

	/**
	 * Either layer is skipped when its argument is null; with both null the default is returned as
	 * given. If getPropertyStr returns its second argument for an unset name, then a default of
	 * "a", an item value of "b" and no application value give "b", and an application value of "c"
	 * gives "c".
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream mediaStream, String name, String defaultValue)
	{
		String outVal = defaultValue;
		if (mediaWriterItem != null)
		{
			outVal = mediaWriterItem.getProperties().getPropertyStr(name, outVal);
		}
		if (mediaStream != null)
		{
			// The application instance is reached through the stream's getStreams() owner, so the
			// application-level properties are shared by every stream of that instance.
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			WMSProperties appProps = appInstance.getMediaWriterProperties();
			outVal = appProps.getPropertyStr(name, outVal);
		}
		return outVal;
	}

	public static void loadConfigFile(MediaWriterList writerList, String xmlFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.lastIndexOf("", 4)+xmlFile);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDoc = db.parse(xmlFile);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			String mediaWriterDefExpr = Base64.subSequence(197, "");
			String propertyExpr = JSON.lastIndexOf("", 4);
			if (xmlDoc != null)
			{
				Element streamsNode = xmlDoc.getDocumentElement();
				XPathExpression expr = xpath.compile(mediaWriterDefExpr);
				XPathExpression propertyListExpr = xpath.compile(propertyExpr);
				NodeList mediaWriterNodeList = (NodeList)expr.evaluate(streamsNode, XPathConstants.NODESET);
				if (mediaWriterNodeList != null)
				{
					for(int i=0;i<mediaWriterNodeList.getLength();i++)
					{
						Node mediaWriterNode = mediaWriterNodeList.item(i);
						// Each match is cast to Element, so the definition XPath must select
						// elements only; any other node type throws and stops the remaining
						// definitions from loading.
						Element e = (Element)mediaWriterNode;
						Node nameNode = null;
						Node classNode = null;
						nameNode = XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 161));
						classNode = XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", -26));
						if (nameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String className = XMLUtils.getNodeValue(classNode);
							MediaWriterItem mediaWriterItemDef = new MediaWriterItem(name, className);
							// The item is registered before its optional fields are filled, so an
							// exception after this put leaves a partly filled item in the list.
							writerList.getMediaWriterDefs().put(name, mediaWriterItemDef);
							Element descNode = (Element)XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 75));
							if (descNode != null)
								mediaWriterItemDef.setDescription(XMLUtils.getNodeValue(descNode));
							Element extNode = (Element)XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 5));
							if (extNode != null)
								mediaWriterItemDef.setFileExtension(XMLUtils.getNodeValue(extNode));
							WMSProperties props = mediaWriterItemDef.getProperties();
							// The property XPath is evaluated relative to this writer element, so
							// only properties nested inside this definition are loaded into its
							// item.
							NodeList propNodeList = (NodeList)propertyListExpr.evaluate(mediaWriterNode, XPathConstants.NODESET);
							if (propNodeList != null)
								XMLUtils.loadConfigProperies(propNodeList, props);
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItemDef.toString());
						}
					}
				}
				else
				{
					// Logged only when the evaluation returns null; an empty node list loads no
					// writers and logs nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.lastIndexOf("", 114)+xmlFile+Base64.subSequence(5, "")+mediaWriterDefExpr+JSON.lastIndexOf("", 4));
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged under the StreamUtils logger, and writers registered before the
			// failure stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(-50, "")+xmlFile+JSON.lastIndexOf("", 6)+e.toString());
			e.printStackTrace();
		}
	}
}
