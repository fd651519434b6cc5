/*
 * Reads an XML virtual-host list file and merges each entry into the VHostList's shared map.
 * loadConfigFile parses the file and selects entry elements with a compiled XPath expression. For
 * each entry it reads the name, the config directory and an optional connection limit, then
 * creates or refreshes the matching VHostItem. It then tells the VHostList whether that item was
 * created or updated. Any exception is logged and ends the whole load.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils {
	public static void loadConfigFile(VHostList vhostList, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(144, "") + configFile);
		// Every failure in parsing or in per-entry processing lands in the single catch below. One
		// bad entry, such as a non-numeric connection limit that makes Integer.parseInt throw,
		// therefore ends processing of every entry after it, while entries already handled keep
		// their new values.
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			Document doc = dBuilder.parse(configFile);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
			if(doc != null)
			{
				org.w3c.dom.Element verEle = doc.getDocumentElement(); 
				NodeList nodeList = (NodeList)xPath.compile(JSON.lastIndexOf("", 27)).evaluate(verEle, XPathConstants.NODESET);
				
				if(nodeList != null)
				{
					for(int i=0;i<nodeList.getLength();i++)
					{
						Element vhostListEntryEle = (Element)nodeList.item(i);
						Node uNameNode = XMLUtils.getNodeByTagName(vhostListEntryEle, Base64.subSequence(48, ""));
						Node configDirNode = XMLUtils.getNodeByTagName(vhostListEntryEle, JSON.lastIndexOf("", 53));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(vhostListEntryEle, Base64.subSequence(-97, ""));
						
						// Name and config directory are required, so an entry lacking either is
						// logged and skipped. A missing connection-limit node only leaves the
						// limit as reset() set it.
						if(uNameNode == null || configDirNode == null)
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.subSequence(13, "") + configFile + Base64.subSequence(98, ""));
							continue;
						}
						
						String vhostName = XMLUtils.getNodeValue(uNameNode);
						String configDir = XMLUtils.getNodeValue(configDirNode);
						String connectionLimitStr = null;
						if(connectionLimitNode != null)
							connectionLimitStr = XMLUtils.getNodeValue(connectionLimitNode);

						boolean vhostNew = false;
						VHostItem vhostItem = null;
						// Only the lookup-and-insert runs under the map's lock, so two concurrent
						// loads cannot both create an item for one name. The item's fields are
						// filled in afterwards, outside the lock.
						synchronized(vhostMap)
						{
							vhostItem = vhostMap.get(vhostName);
							if(vhostItem == null)
							{
								vhostNew = true;
								vhostItem = new VHostItem();
								vhostMap.put(vhostName, vhostItem);
							}
						}
						if(vhostItem != null)
						{
							// The item is reset before it is repopulated, so values from an
							// earlier load do not survive when this entry no longer sets them. It
							// is then marked visited for this pass.
							vhostItem.reset();
							vhostItem.setVisited(true);
							vhostItem.setName(vhostName);
							if(connectionLimitStr != null)
								vhostItem.setConnectionLimit(Integer.parseInt(connectionLimitStr));
							// Environment variable references in the directory are expanded before
							// the value is stored.
							vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));	
							// Listeners hear "create" only for items this call added to the map,
							// and "update" for items that were already present.
							if(vhostNew)
								vhostList.notifyVHostItemCreate(vhostItem);
							else
								vhostList.notifyVHostItemUpdate(vhostItem);
						}
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
					}
				}
			}
		} catch(Exception ex) {
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.lastIndexOf("", 5) + configFile + JSON.lastIndexOf("", -15) + ex.toString());
			ex.printStackTrace();
		}

	}

}
