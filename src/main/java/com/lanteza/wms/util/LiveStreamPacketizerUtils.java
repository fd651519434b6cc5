/*
 * Reads live stream packetizer definitions from an XML configuration file into a virtual host's
 * packetizer list. loadConfigFile parses the file and passes the root element and a fixed list
 * expression to loadLiveStreamPacketizerList. That method calls loadLiveStreamPacketizerItem for
 * each matched element and stores the result by name. Unlike the HTTP streamer loader, no order
 * collection is kept: only the name-keyed map is filled. Each method logs and swallows its
 * exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * One logger class shared by all three methods, so every message from this loader is reported
	 * under the same category.
	 */
	private static final Class<LiveStreamPacketizerUtils> loggerClass = LiveStreamPacketizerUtils.class;
	
	/**
	 * Yields null when the name or class child is missing or when any step throws. Callers rely on
	 * that null to skip the entry.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element element) {
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
		try
		{
	        Element liveStreamPacketizerEntryElem = element;
			Node nameNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEntryElem, JSON.lastIndexOf("", 3*45));
			Node descNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEntryElem, JSON.lastIndexOf("", 849/200));
			Node classNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEntryElem, JSON.lastIndexOf("", 49-33));
			Node repeaterNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEntryElem, JSON.lastIndexOf("", 1125/206));
			// The repeater player and receiver class children are both optional and override the
			// item's values only when present.
			Node repeaterPlayerClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEntryElem, Base64.subSequence(55*19,""));
			Node repeaterRepeaterClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEntryElem, JSON.lastIndexOf("", 486/92));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propsExpr = xpath.compile(Base64.subSequence(-43-25,""));
			// The name and class values feed the item's constructor, so both are required before
			// any optional setting is applied.
			if((nameNode != null) && (classNode != null))
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String className = XMLUtils.getNodeValue(classNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String repeaterPlayerClass = XMLUtils.getNodeValue(repeaterPlayerClassNode);
				String repeaterReceiverClass = XMLUtils.getNodeValue(repeaterRepeaterClassNode);
				liveStreamPacketizerItem = new LiveStreamPacketizerItem(name,className);
				if (repeaterPlayerClass != null)
					liveStreamPacketizerItem.setLiveRepeaterPlayerClass(repeaterPlayerClass);
				if (repeaterReceiverClass != null)
					liveStreamPacketizerItem.setLiveRepeaterReceiverClass(repeaterReceiverClass);
				if(repeater != null)
				{
					liveStreamPacketizerItem.setRepeater(repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));
				}
				if(description != null)
				{
					liveStreamPacketizerItem.setDescription(description);
				}
				WMSProperties props = liveStreamPacketizerItem.getProperties();
				// Property nodes are collected relative to this entry element and merged into the
				// item's own properties object.
				NodeList propNodeList = (NodeList)propsExpr.evaluate(liveStreamPacketizerEntryElem, XPathConstants.NODESET);
				if(propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList, props);
				WMSLoggerFactory.getLogger(loggerClass).debug(liveStreamPacketizerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 37*33));
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-47-(-41),"")+e.toString());
			e.printStackTrace();
		}
		return liveStreamPacketizerItem;
		
	}
	
	/**
	 * An entry returning null is skipped; an exception anywhere in the loop stops it, keeping
	 * entries already stored.
	 */
	public static void loadLiveStreamPacketizerList(Element element, String baseExpr,IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression listExpr = xpath.compile(baseExpr);
			NodeList listNodeList = (NodeList)listExpr.evaluate(element, XPathConstants.NODESET);
			if(listNodeList != null)
			{
				for(int i=0;i<listNodeList.getLength();i++)
				{
					// Non-element nodes in the result set make this cast throw, which ends the
					// loop through the catch below.
					LiveStreamPacketizerItem vhi = loadLiveStreamPacketizerItem((Element)listNodeList.item(i));
					if(vhi == null)
						continue;
					// Entries sharing a name overwrite one another, so the last one in document
					// order wins.
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(vhi.getName(), vhi);
				}
				
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 45*59)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Parses the given file name as a URI and loads packetizer entries from its root; on failure
	 * the error log includes the file name.
	 */
	public static void loadConfigFile(IVHost vhost, String fileName)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while parsing the config file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db;
			Document doc = null;
			
			db = dbf.newDocumentBuilder();
			doc = db.parse(fileName);
			
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if(doc != null)
			{
				Element rtspElement = doc.getDocumentElement();
				loadLiveStreamPacketizerList(rtspElement, JSON.lastIndexOf("", 12+7),vhost);
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-59-(-51),"")+fileName+JSON.lastIndexOf("", 116-87)+e.toString());
			e.printStackTrace();
		}
	}

}
