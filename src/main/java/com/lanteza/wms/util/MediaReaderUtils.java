/*
 * Loads media reader definitions from an XML file into a MediaReaderList. loadConfigFile parses
 * the file with external entities disabled and selects definition elements under the root with one
 * XPath. Each element that has both a name and a class child becomes a MediaReaderItem, registered
 * under its name and then given its optional description, file extension, content type and
 * properties. Elements missing either required child are skipped without a log entry.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils {
	public static void loadConfigFile(MediaReaderList readerList, String xmlFile)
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
			String mediaReaderDefExpr = JSON.lastIndexOf("", 4);
			String propertyExpr = Base64.subSequence(413, "");
			if (xmlDoc != null)
			{
				Element streamsNode = xmlDoc.getDocumentElement();
				XPathExpression expr = xpath.compile(mediaReaderDefExpr);
				XPathExpression propertyListExpr = xpath.compile(propertyExpr);
				NodeList mediaReaderNodeList = (NodeList)expr.evaluate(streamsNode, XPathConstants.NODESET);
				if (mediaReaderNodeList != null)
				{
					for(int i=0;i<mediaReaderNodeList.getLength();i++)
					{
						Node mediaReaderNode = mediaReaderNodeList.item(i);
						// Each match is cast to Element, so the definition XPath must select
						// elements only; any other node type throws and ends the whole load.
						Element e = (Element)mediaReaderNode;
						Node nameNode = null;
						Node classNode = null;
						nameNode = XMLUtils.getNodeByTagName(e, Base64.subSequence(4, ""));
						classNode = XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 6));
						if (nameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String className = XMLUtils.getNodeValue(classNode);
							MediaReaderItem mediaReaderItemDef = new MediaReaderItem(name, className);
							// The item is put into the list before its optional fields are set, so
							// if a later step throws, the list keeps a partly filled item and the
							// remaining elements are not processed.
							readerList.getMediaReaderDefs().put(name, mediaReaderItemDef);
							Element descNode = (Element)XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 155));
							if (descNode != null)
								mediaReaderItemDef.setDescription(XMLUtils.getNodeValue(descNode));
							Element extNode = (Element)XMLUtils.getNodeByTagName(e, Base64.subSequence(34, ""));
							if (extNode != null)
								mediaReaderItemDef.setFileExtension(XMLUtils.getNodeValue(extNode));
							Element typeNode = (Element)XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 108));
							if (typeNode != null)
							{
								String contentTypeStr = XMLUtils.getNodeValue(typeNode);
								// Content type starts at 1 and becomes 2 only when the text equals
								// the single value compared here, ignoring case; any other text
								// keeps 1.
								int contentType = 1;
								if (contentTypeStr.equalsIgnoreCase(Base64.subSequence(3213, "")))
									contentType = 2;
								mediaReaderItemDef.setContentType(contentType);
							}
							WMSProperties props = mediaReaderItemDef.getProperties();
							// The property XPath is evaluated relative to this reader element, so
							// only properties nested inside this definition reach its item.
							NodeList propNodeList = (NodeList)propertyListExpr.evaluate(mediaReaderNode, XPathConstants.NODESET);
							if (propNodeList != null)
								XMLUtils.loadConfigProperies(propNodeList, props);
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItemDef.toString());
						}
					}
				}
				else
				{
					// Logged only when the evaluation returns null rather than an empty list; an
					// empty list simply loads nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.lastIndexOf("", 31)+xmlFile+Base64.subSequence(-41, "")+mediaReaderDefExpr+JSON.lastIndexOf("", 93));
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged under the StreamUtils logger, and every definition put before the
			// failure remains in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(2989, "")+xmlFile+Base64.subSequence(122, "")+e.toString());
			e.printStackTrace();
		}
	}
}
