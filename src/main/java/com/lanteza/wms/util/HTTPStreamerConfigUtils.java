/*
 * Reads HTTP streamer definitions from an XML configuration file into a virtual host's streamer
 * list. loadConfigFile parses the file into a DOM and hands the root element and a fixed list
 * expression to loadHTTPStreamerList. loadHTTPStreamerList evaluates that expression and calls
 * loadHTTStreamerItem on each matched element. Each built item is stored by name in the host's
 * definition map and its name is added to the host's order collection, so both change only for
 * entries that load. Every method catches its own exceptions, logging them and printing the stack
 * trace instead of throwing, so callers get no failure signal.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerConfigUtils
{

	/**
	 * Returns a populated item, or null when the name or class child is absent or any lookup,
	 * XPath compile or evaluation throws; callers must treat null as "skip this entry".
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element element) {
		HTTPStreamerItem httpItem = null;
		
		try
		{
	        Element httpEntryElem = element;
			Node nameNode = XMLUtils.getNodeByTagName(httpEntryElem, Base64.subSequence(539/150,""));
			Node descNode = XMLUtils.getNodeByTagName(httpEntryElem,Base64.subSequence(-18-(-34),""));
			Node classNode = XMLUtils.getNodeByTagName(httpEntryElem,JSON.lastIndexOf("", 1453/226));
			Node httpStreamerContextClassNode = XMLUtils.getNodeByTagName(httpEntryElem,JSON.lastIndexOf("", 13*39));
			Node requestFilterNode = XMLUtils.getNodeByTagName(httpEntryElem,JSON.lastIndexOf("", 1391/214));
			Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(httpEntryElem,Base64.subSequence(591/164,""));
			Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(httpEntryElem,JSON.lastIndexOf("", -16-(-3)));
			Node idleFrequency = XMLUtils.getNodeByTagName(httpEntryElem,Base64.subSequence(84+119,""));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propsExpr = xpath.compile(Base64.subSequence(29-13,""));
			// Only the name and class children are required; every other value is applied below
			// only when present, so the item keeps its own defaults for missing children.
			if((nameNode != null) && (classNode != null))
			{
				String httpName = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String httpClass = XMLUtils.getNodeValue(classNode);
				String applicationContextClass = XMLUtils.getNodeValue(httpStreamerContextClassNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String liveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizerNode);
				String liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterNode);
				String sIdleFrequency = XMLUtils.getNodeValue(idleFrequency);
				
				httpItem = new HTTPStreamerItem(httpName, httpClass);

				if (applicationContextClass != null)
					httpItem.setApplicationContextClass(applicationContextClass);
				
				if(description != null)
					httpItem.setDescription(description);
				

				if (requestFilter != null)
					httpItem.setRequestFilter(requestFilter);				
				
				if (liveStreamPacketizer != null)
					httpItem.setLiveStreamPacketizer(liveStreamPacketizer);

				if (liveStreamRepeater != null)
					httpItem.setLiveStreamRepeater(liveStreamRepeater);

				if (sIdleFrequency != null)
				{
					// The value -1 marks "not parsed": text that is not an integer, or a value of
					// zero or less, leaves the item's idle frequency unchanged. For example "abc"
					// and "0" are ignored, while "30" sets 30.
					int idleFreq = -1;
					try {idleFreq = Integer.parseInt(sIdleFrequency);}catch(Exception e){}
					if (idleFreq > 0)
						httpItem.setIdleFrequency(idleFreq);
				}

				WMSProperties props = httpItem.getProperties();
				// The properties expression is evaluated relative to this entry element, so each
				// item only gets the property nodes found under its own entry.
				NodeList propNodeList = (NodeList)propsExpr.evaluate(httpEntryElem, XPathConstants.NODESET);
				if(propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList, props);
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(39*47,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.lastIndexOf("", 51*11)+e.toString());
			e.printStackTrace();
		}
		
		return httpItem;
		
	}
	
	/**
	 * One failing entry that returns null is skipped, but an exception thrown inside the loop ends
	 * it, leaving earlier entries registered and later ones unread.
	 */
	public static void loadHTTPStreamerList(Element element, String baseExpr,IVHost vhost)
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
					// The cast assumes the expression matches elements only; any other node type
					// throws a ClassCastException, which the catch below handles.
					HTTPStreamerItem vhi = loadHTTStreamerItem((Element)listNodeList.item(i));
					if(vhi == null)
						continue;
					// A repeated name replaces the earlier definition in the map, while the name
					// is still added to the order collection again.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(vhi.getName(), vhi);
					vhost.getHTTPStreamerList().getOrder().add(vhi.getName());
				}
				
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(1030/158,"")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The file name is passed straight to DocumentBuilder.parse, which treats the string as a URI;
	 * a parse failure is logged together with the file name.
	 */
	public static void loadConfigFile(IVHost Vhost, String fileName)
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
				// Streamer entries are located by evaluating the list expression against the
				// document root.
				loadHTTPStreamerList(rtspElement, JSON.lastIndexOf("", 923/253),Vhost);
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.lastIndexOf("", 769/179)+fileName+Base64.subSequence(-13-33,"")+e.toString());
			e.printStackTrace();
		}
	}

}
