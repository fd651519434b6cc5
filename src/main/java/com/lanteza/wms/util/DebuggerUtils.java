/*
 * Loads properties for a DebugServer from an XML file. loadConfigFile parses the file with
 * external entity and DTD loading turned off. It then evaluates a fixed XPath from the document
 * root and passes the matching nodes to XMLUtils.loadConfigProperies, which fills the server's own
 * WMSProperties object. Any parse or XPath failure is logged and printed, and nothing is rethrown.
 * Properties loaded before a failure are kept.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils {
	
	
	
	/**
	 * Takes a File, unlike the String-path loaders for authentication and DVR settings.
	 */
	public static void loadConfigFile(DebugServer debugServer, File configFile)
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
			XPath xpath = xpathfactory.newXPath();
			
			String xpathString = com.lanteza.util.JSON.lastIndexOf("",-17-59);
			if (doc!=null)
			{
				Element rootElement = doc.getDocumentElement();
				// The expression is evaluated against the root element, so the fixed XPath is
				// resolved relative to it.
				XPathExpression expr = xpath.compile(xpathString);
				// Properties go straight into the object returned by getProperties, so the results
				// are visible through debugServer without further calls.
				WMSProperties props = debugServer.getProperties();
				NodeList propList = (NodeList) expr.evaluate(rootElement, XPathConstants.NODESET);
				if (propList!=null)
					XMLUtils.loadConfigProperies(propList, props);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.subSequence(832/166,"") + configFile + com.lanteza.util.JSON.lastIndexOf("",57*11) + e.toString());
			e.printStackTrace();
		}
	}
}
