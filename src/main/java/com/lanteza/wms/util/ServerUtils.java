/*
 * Reads the server's XML configuration file and applies it to an IServer: thread pool sizes, the
 * command interface host and port, JMX remote settings, user agent and admin interface lists,
 * server properties, listener classes and UDP datagram port settings. loadConfigFile drives the
 * whole pass and hands sub-elements to loadJMXRemoteConfiguration, loadServerListener and
 * loadVHostListener. Errors are logged rather than thrown. The listener loaders catch their own
 * failures, so one bad entry does not stop the rest, while any other failure in loadConfigFile
 * abandons the remaining steps and leaves those already applied in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Instantiates the class named by a child element of entry through its no-argument constructor
	 * and registers it on the given server. An unknown class, a class without an accessible
	 * no-argument constructor, or one that does not implement IServerNotify raises an exception
	 * that the inner catch logs with the class name; a missing child element is logged and nothing
	 * is registered.
	 */
	static public void loadServerListener(IServer server, Element entry)
	{
		try
		{
			Node serverListenerName = XMLUtils.getNodeByTagName(entry, Base64.subSequence(4 + 102, ""));
			if (serverListenerName != null)
			{
				// Trimming keeps whitespace around the name in the XML from breaking
				// Class.forName.
				String serverListenerNameStr = XMLUtils.getNodeValue(serverListenerName).trim();
				try
				{
					Class<?> serverListenerClass = Class.forName(serverListenerNameStr);
					if (serverListenerClass != null)
					{
						IServerNotify serverListener = (IServerNotify) serverListenerClass.newInstance();
						if (serverListener != null)
							server.addServerListener(serverListener);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.lastIndexOf("", 45 * 45) + serverListenerNameStr + Base64.subSequence(-54 - 1, ""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.subSequence(102 - 16, "") + serverListenerNameStr + JSON.lastIndexOf("", 7 + 9));

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(-4 - 58, "") + serverListenerNameStr + Base64.subSequence(101 / 31, "") + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(26 + 103, ""));
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.lastIndexOf("", 781 / 187) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Works like loadServerListener, but the instance must implement IVHostNotify and is
	 * registered with VHostSingleton rather than with a server object.
	 */
	static public void loadVHostListener(Element entry)
	{
		try
		{
			Node vhostListenerName = XMLUtils.getNodeByTagName(entry, JSON.lastIndexOf("", -21 - 8));
			if (vhostListenerName != null)
			{
				String vhostListenerNameStr = XMLUtils.getNodeValue(vhostListenerName).trim();
				try
				{
					Class<?> serverListenerClass = Class.forName(vhostListenerNameStr);
					if (serverListenerClass != null)
					{
						IVHostNotify serverListener = (IVHostNotify) serverListenerClass.newInstance();
						if (serverListener != null)
							VHostSingleton.addVHostListener(serverListener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("", -20 - 4) + vhostListenerNameStr + Base64.subSequence(668 / 111, ""));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("", 563 / 108) + vhostListenerNameStr + Base64.subSequence(-30 - 18, ""));

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(66 + 100, "") + vhostListenerNameStr + JSON.lastIndexOf("", 21 * 53) + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("", 61 * 15));
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("", 11 - 21) + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Copies each JMX remote setting found among the children of jmxRemoteParent into jmxRemote; a
	 * setting whose element is absent keeps its current value.
	 */
	static public void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemote, Element jmxRemoteParent)
	{
		try
		{
			Node enabled = XMLUtils.getNodeByTagName(jmxRemoteParent, Base64.subSequence(50 + 1, ""));
			Node ipAddress = XMLUtils.getNodeByTagName(jmxRemoteParent, JSON.lastIndexOf("", 39 * 3));
			Node rmiConnectionPort = XMLUtils.getNodeByTagName(jmxRemoteParent, JSON.lastIndexOf("", -53 - -22));
			Node rmiRegistryPort = XMLUtils.getNodeByTagName(jmxRemoteParent, JSON.lastIndexOf("", -48 - 45));
			Node rmiServerHostName = XMLUtils.getNodeByTagName(jmxRemoteParent, Base64.subSequence(11 - 31, ""));
			Node authenticate = XMLUtils.getNodeByTagName(jmxRemoteParent, JSON.lastIndexOf("", 15 + 1));
			Node passwordFile = XMLUtils.getNodeByTagName(jmxRemoteParent, JSON.lastIndexOf("", 1415 / 235));
			Node accessFile = XMLUtils.getNodeByTagName(jmxRemoteParent, Base64.subSequence(44 - 45, ""));
			Node SSL = XMLUtils.getNodeByTagName(jmxRemoteParent, JSON.lastIndexOf("", 45 * 33));
			
			// Flags come from a substring test on the lowercased value, so any value containing
			// the expected text turns the flag on, and any other value, including an empty one,
			// turns it off.
			if (enabled != null)
				jmxRemote.setEnabled(XMLUtils.getNodeValue(enabled).toLowerCase().contains(JSON.lastIndexOf("", 314 / 58)));
			if (SSL != null)
				jmxRemote.setSSL(XMLUtils.getNodeValue(SSL).toLowerCase().contains(JSON.lastIndexOf("", 627 / 204)));
			if (authenticate != null)
				jmxRemote.setAuthenticate(XMLUtils.getNodeValue(authenticate).toLowerCase().contains(Base64.subSequence(19 * 35, "")));
			if (rmiConnectionPort != null)
			{
				String rmiConnectionPortStr = XMLUtils.getNodeValue(rmiConnectionPort);
				// Starting from the current port means a value that is not an integer, such as
				// abc, is logged and the previous port is written back unchanged.
				int nrmiConnectionPort = jmxRemote.getRmiConnectionPort();
				try
				{
					nrmiConnectionPort = Integer.parseInt(rmiConnectionPortStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.lastIndexOf("", 95 + 1) + rmiConnectionPortStr);
				}
				jmxRemote.setRmiConnectionPort(nrmiConnectionPort);
			}
			if (rmiRegistryPort != null)
			{
				String rmiRegistryPortStr = XMLUtils.getNodeValue(rmiRegistryPort);
				int nrmiRegistryPort = jmxRemote.getRmiRegistryPort();
				try
				{
					nrmiRegistryPort = Integer.parseInt(rmiRegistryPortStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.lastIndexOf("", -15 - -55) + rmiRegistryPortStr);
				}
				jmxRemote.setRmiRegistryPort(nrmiRegistryPort);
			}
			// Paths and addresses have environment variables expanded before they are stored.
			if (passwordFile != null)
				jmxRemote.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFile)));
			if (accessFile != null)
				jmxRemote.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFile)));
			if (ipAddress != null)
			{
				String ipAddressStr = XMLUtils.getNodeValue(ipAddress);
				if (ipAddressStr != null)
					ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);
				jmxRemote.setIpAddress(ipAddressStr);
			}
			if (rmiServerHostName != null)
			{
				String rmiServerHostNameStr = XMLUtils.getNodeValue(rmiServerHostName);
				if (rmiServerHostNameStr != null)
				{
					rmiServerHostNameStr = SystemUtils.expandEnvironmentVariables(rmiServerHostNameStr);
					// The RMI server host name is set only when the expanded value is non-empty,
					// so an empty element keeps the existing name, while the IP address above is
					// stored even when empty.
					if (rmiServerHostNameStr.length() > 0)
						jmxRemote.setRmiServerHostName(rmiServerHostNameStr);
				}
			}
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(17 * 33, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses configFile as XML and applies its settings to server in a fixed order. When the JMX
	 * element is present, server is cast to Server, so another IServer implementation ends the
	 * pass there with a logged ClassCastException.
	 */
	static public void loadConfigFile(IServer server, String configFile)
	{

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(390 / 111, "") + configFile);
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the configuration
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both features must be set on the factory before newDocumentBuilder, because a
			// builder takes its settings from the factory when it is created.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(configFile);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			Node n;

			if (document != null)
			{
				Element documentElement = document.getDocumentElement();
				// When the combined pool size exists, it is halved with integer division for both
				// the handler and the transport pool, so 9 gives 4 to each and 1 gives 0.
				// Otherwise each pool is read on its own, with its current size as the default.
				int coreThreadPoolSize = 0;
				if (XMLUtils.getXMLPropertyExists(xPath, JSON.lastIndexOf("", 474 / 151), documentElement))
				{
					coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xPath, JSON.lastIndexOf("", 19 * 9), documentElement, 0);
					server.setCoreHandlerPoolSize(coreThreadPoolSize/2);
					server.setCoreTransportPoolSize(coreThreadPoolSize/2);
				}
				else
				{
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(111 - 27, ""), documentElement, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(1155 / 169, ""), documentElement, server.getCoreHandlerPoolSize()));
				}
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(documentElement, null, Base64.subSequence(33 * 39, "")));
				// Evaluating for a single NODE yields the first matching element or null, so the
				// JMX step runs at most once and is skipped when nothing matches.
				n = (Node) xPath.compile(Base64.subSequence(31 * 15, "")).evaluate(documentElement, XPathConstants.NODE);
				if (n != null)
				{
					Element jmxRemoteConfig = (Element) n;
					ServerUtils.loadJMXRemoteConfiguration(((Server) server).getJmxRemoteConfig(), jmxRemoteConfig);
				}
				String userAgentList = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence(45 - -64, ""), documentElement, null);
				if (userAgentList != null)
				{
					// String.split takes a regular expression, so the separator is read as a
					// pattern.
					String[] userAgentArray = userAgentList.split(Base64.subSequence(425 / 87, ""));
					server.setUserAgents(userAgentArray);
				}
				String adminInterfaceList = XMLUtils.getXMLPropertyStr(xPath, JSON.lastIndexOf("", 62 - 10), documentElement, null);
				if (adminInterfaceList != null)
				{
					String[] adminInterfaceNames = adminInterfaceList.split(Base64.subSequence(83 + 97, ""));
					List<String> adminInterfaceObjects = server.getAdminInterfaceObjectList();
					// Clearing first makes the file replace the admin interface list rather than
					// extend it; each name is trimmed and lowercased, and empty pieces, such as
					// those between adjacent separators, are dropped.
					adminInterfaceObjects.clear();

					for (int i = 0; i < adminInterfaceNames.length; i++)
					{
						String adminInterfaceName = adminInterfaceNames[i].trim().toLowerCase();
						if (adminInterfaceName.length() > 0)
							adminInterfaceObjects.add(adminInterfaceName);
					}
				}
				XMLUtils.loadConfigProperies(documentElement, Base64.subSequence(53 + 34, ""), server.getProperties());

				// load server listeners
				NodeList serverListenerList = (NodeList) xPath.compile(Base64.subSequence(35 * 37, "")).evaluate(documentElement, XPathConstants.NODESET);
				if (serverListenerList != null)
				{
					// Each matching element becomes one listener; because loadServerListener
					// catches its own failures, a bad class name is logged and the loop moves on
					// to the next element.
					for (int i = 0; i < serverListenerList.getLength(); i++)
					{
						Element entry = (Element) serverListenerList.item(i);
						ServerUtils.loadServerListener(server, entry);
					}
				}
				
				// load vhost listeners
				NodeList vhostListenerList = (NodeList) xPath.compile(Base64.subSequence(121 + 91, "")).evaluate(documentElement, XPathConstants.NODESET);
				if (vhostListenerList != null)
				{
					// Vhost listener entries are handled the same way, and one failing entry does
					// not stop the others.
					for (int i = 0; i < vhostListenerList.getLength(); i++)
					{
						Element entry = (Element) vhostListenerList.item(i);
						ServerUtils.loadVHostListener(entry);
					}
				}

		    	// load UDP datagram port settings
		    	UDPPortManager udpPortManager = server.getUDPPortManager();
		    	// Both UDP settings fall back to the port manager's current values when the
		    	// properties are absent.
		    	udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xPath, JSON.lastIndexOf("", 23 * 11), documentElement, udpPortManager.getDatagramStartingPort()));
		    	udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xPath, JSON.lastIndexOf("", -33 - -55), documentElement, udpPortManager.isDatagramPortSharing()));

			}
		}
		catch (Exception e)
		{

			// Any failure that escapes the steps above, such as an unreadable file or malformed
			// XML, is logged with the file name and a stack trace; settings applied before the
			// failure stay in effect.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(28 - -42, "") + configFile + Base64.subSequence(959 / 239, "") + e.toString());
			e.printStackTrace();
		}
	}

}
