/*
 * Reads live stream transcoder definitions and a concurrency limit from an XML configuration file
 * into a virtual host's transcoder list. loadConfigFile parses the file and passes the root
 * element and a fixed list expression to loadLiveStreamTranscoderList. That method sets the limit
 * first and then builds each entry through loadLiveStreamTranscoderItem, storing it by name. All
 * three methods log and swallow exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{

	/**
	 * Returns a new item, or null when the name or class child is missing or when anything throws.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element element) {
		LiveStreamTranscoderItem vhi = null;
		
		try
		{
	        Element vhEntryElem = element;
			Node nameNode = XMLUtils.getNodeByTagName(vhEntryElem, Base64.subSequence(-22-(-52),""));
			Node descNode = XMLUtils.getNodeByTagName(vhEntryElem, Base64.subSequence(7*39,""));
			Node classNode = XMLUtils.getNodeByTagName(vhEntryElem, JSON.lastIndexOf("", -52-(-9)));
			XMLUtils.getNodeByTagName(vhEntryElem, JSON.lastIndexOf("", 554/90));
			XMLUtils.getNodeByTagName(vhEntryElem, Base64.subSequence(1615/234,""));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propsExpr = xpath.compile(JSON.lastIndexOf("", -15-6));
			// Name and class are required for the constructor; the description is applied only
			// when present.
			if((nameNode != null) && (classNode != null))
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String className = XMLUtils.getNodeValue(classNode);
				
				vhi = new LiveStreamTranscoderItem(name,className);
				if(description != null)
					vhi.setDescription(description);
				WMSProperties props = vhi.getProperties();
				// Property nodes are gathered relative to this entry element and merged into the
				// item's properties.
				NodeList propNodeList = (NodeList)propsExpr.evaluate(vhEntryElem, XPathConstants.NODESET);
				if(propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList, props);
		        WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(vhi.toString()); 			
			}
			else
			{
			    WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(29*15,""));
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(739/205,"")+e.toString());
			e.printStackTrace();
		}
		
		return vhi;
		
	}
	
	/**
	 * The host's transcoder list is fetched once and used both for the limit and for storing
	 * entries.
	 */
	public static void loadLiveStreamTranscoderList(Element element, String baseExpr,IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression listExpr = xpath.compile(baseExpr);
			LiveStreamTranscoderList list = vhost.getLiveStreamTranscoderList();
			// The limit is read relative to the root element before any entry is loaded, with the
			// list's current limit passed as the last argument. A failure here ends the method
			// before any entry is read.
			list.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(-37-62,""), element, list.getMaximumConcurrentTranscodes()));
			NodeList listNodeList = (NodeList)listExpr.evaluate(element, XPathConstants.NODESET);
			if(listNodeList != null)
			{
				for(int i=0;i<listNodeList.getLength();i++)
				{
					LiveStreamTranscoderItem vhi = loadLiveStreamTranscoderItem(vhost, (Element)listNodeList.item(i));
					if(vhi == null)
						continue;
					// A repeated name replaces the earlier definition, so the last matching entry
					// wins.
					list.getLiveStreamTranscoderDefs().put(vhi.getName(), vhi);
				}
				
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(1507/237,"")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Parses the file name as a URI; failures are logged with that name and no entries are loaded.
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
				loadLiveStreamTranscoderList(rtspElement, Base64.subSequence(21*45,""),vhost);
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.lastIndexOf("", -3-37)+fileName+Base64.subSequence(73+18,"")+e.toString());
			e.printStackTrace();
		}
	}

}
