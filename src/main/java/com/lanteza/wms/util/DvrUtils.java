/*
 * Loads DVR recorder and store definitions from an XML file into a virtual host. loadConfigFile
 * parses the file with external entity and DTD loading turned off. It then runs
 * loadDvrRecorderList and loadDVRStoreList on the root element, each with its own fixed XPath.
 * Each list method turns every selected element into an item through loadDvrRecorderItem or
 * loadDvrStoreItem and stores it in the host's definitions under the item's name. Items that fail
 * to build come back as null and are skipped. Every method logs and swallows its own exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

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

public class DvrUtils {

	/**
	 * Used as the logger category for every message in this class.
	 */
	public final static Class<DvrUtils> CLASS = DvrUtils.class;
	public final static String CLASSNAME = "";
	
	/**
	 * Needs a name child; the description and nested properties are optional. Returns null when
	 * the name is missing or when anything throws, after logging the problem.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element el)
	{
		DvrStoreItem dvrStoreItem = null;
		try
		{	
			Element dvrStoreItemEl = el;
			Node nameNode = XMLUtils.getNodeByTagName(dvrStoreItemEl, Base64.subSequence(23+27,""));
			Node descriptionNode = XMLUtils.getNodeByTagName(dvrStoreItemEl, Base64.subSequence(-62-9,""));
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			// The property XPath is compiled on each call, and it is evaluated relative to this
			// item's element.
			XPathExpression itemPropPath = xpath.compile(Base64.subSequence(1259/206,""));
			
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				dvrStoreItem = new DvrStoreItem(name);
				if (description != null)
					dvrStoreItem.setDescription(description);
				
				WMSProperties itemProps = dvrStoreItem.getProperties();
				NodeList itemPropsNode = (NodeList) itemPropPath.evaluate(dvrStoreItemEl, XPathConstants.NODESET);
				if (itemPropsNode!=null)
					XMLUtils.loadConfigProperies(itemPropsNode, itemProps);
				
				// Logged at debug level, so a fully loaded store item can be checked without
				// changing error output.
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(108-47,""));
			}
			
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(55*41,"") + ee.toString());
			ee.printStackTrace();
		}
		return dvrStoreItem;
	}
	
	/**
	 * Needs both a name child and a store-name child, since DvrRecorderItem is built from both;
	 * otherwise it logs an error and returns null.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element el)
	{
		DvrRecorderItem dvrRecorderItem = null;
		try
		{	
			Element authenticationItemEl = el;
			Node nameNode = XMLUtils.getNodeByTagName(authenticationItemEl, com.lanteza.util.JSON.lastIndexOf("",408/82));
			Node descriptionNode = XMLUtils.getNodeByTagName(authenticationItemEl, Base64.subSequence(35*49,""));
			Node storeNameNode = XMLUtils.getNodeByTagName(authenticationItemEl, Base64.subSequence(-9-(-63),""));
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			XPathExpression itemPropPath = xpath.compile(Base64.subSequence(27*27,""));
			
			if (nameNode != null && storeNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String storeName = XMLUtils.getNodeValue(storeNameNode);
				dvrRecorderItem = new DvrRecorderItem(name, storeName);
				if (description != null)
					dvrRecorderItem.setDescription(description);
				
				WMSProperties itemProps = dvrRecorderItem.getProperties();
				NodeList itemPropsNode = (NodeList) itemPropPath.evaluate(authenticationItemEl, XPathConstants.NODESET);
				if (itemPropsNode!=null)
					XMLUtils.loadConfigProperies(itemPropsNode, itemProps);
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.lastIndexOf("",15*37));
			}
			
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.lastIndexOf("",27-(-50)) + ee.toString());
			ee.printStackTrace();
		}
		return dvrRecorderItem;
	}	
	
	/**
	 * The XPath is supplied by the caller and evaluated relative to el. A recorder that fails to
	 * load is skipped so the others still load. An exception inside the loop, such as a
	 * non-element match, ends the loop, and recorders already stored are kept.
	 */
	public static void loadDvrRecorderList(Element el, String recorderListXPath, IVHost vhost)
	{
		
		try
		{	
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			XPathExpression recorderListPath = xpath.compile(recorderListXPath);
			
			NodeList authenticationItems = (NodeList) recorderListPath.evaluate(el, XPathConstants.NODESET);
			if (authenticationItems!=null)
			{
				for(int i=0;i<authenticationItems.getLength();i++)
				{
					Node dvrRecorderItemNode = authenticationItems.item(i);
					Element dvrRecorderItemEl = (Element)dvrRecorderItemNode;
					
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(dvrRecorderItemEl);
					if (dvrRecorderItem == null)
						continue;
					// Definitions are stored under the recorder's own name, as the host's recorder
					// list exposes them.
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-57-41,"") + ee.toString());
			ee.printStackTrace();
		}
		
	}
	
	/**
	 * Works the same way as loadDvrRecorderList, but builds store items and fills the host's store
	 * definitions.
	 */
	public static void loadDVRStoreList(Element el, String dvrStoreListXPath, IVHost vhost)
	{
		
		try
		{
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			XPathExpression dvrStoreListPath = xpath.compile(dvrStoreListXPath);
			
			NodeList storeListItems = (NodeList) dvrStoreListPath.evaluate(el, XPathConstants.NODESET);
			if(storeListItems != null)
			{
				for(int i = 0;i<storeListItems.getLength();i++)
				{
					Node dvrStoreItemNode = storeListItems.item(i);
					Element dvrStoreItemEl = (Element)dvrStoreItemNode;
					
					DvrStoreItem dvrStoreItem = loadDvrStoreItem(dvrStoreItemEl);
					if (dvrStoreItem == null)
						continue;
					vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.lastIndexOf("",82+92) + ee.toString());
			ee.printStackTrace();
		}
		
	}
	
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{	
			DocumentBuilderFactory domfactory = DocumentBuilderFactory.newInstance();
			// Don't resolve external entities or DTDs
			domfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = domfactory.newDocumentBuilder();
			Document doc = builder.parse(configFile);
			
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			@SuppressWarnings("unused")
			XPath xpath = xpathfactory.newXPath();
			
			if (doc!=null)
			{
				Element rootElement = doc.getDocumentElement();
				// Recorders are loaded before stores, each from the same root element with a
				// different fixed XPath.
				DvrUtils.loadDvrRecorderList(rootElement, Base64.subSequence(25*29,""), vhost);
				DvrUtils.loadDVRStoreList(rootElement, Base64.subSequence(9*39,""), vhost);
			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.lastIndexOf("",11*19) + configFile + Base64.subSequence(26+ 3,"") + ee.toString());
			ee.printStackTrace();
		}
	}
}
