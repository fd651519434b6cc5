/*
 * Reads virtual host settings from XML DOM elements and XML files and applies them to an IVHost
 * and the objects it owns: host ports with their socket options, SSL settings and HTTP providers,
 * HTTP streamer adapters, RTP datagram settings, startup streams, CEA caption character mappings
 * and MP3 tag maps. loadConfigFile is the widest entry point. It parses a file, loads the vhost
 * properties, then the host port list, the admin host port, the streamer adapters, the incoming
 * and outgoing datagram settings and many numeric tunables, each of which falls back to the
 * vhost's current value. The host port path runs from loadHostPortList through loadHostPort, which
 * calls loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider for each port. Every loader
 * catches its own exceptions and logs them, so a bad element stops only that loader. Settings
 * already applied stay in place, and the caller is never told about the failure.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields, so calls share nothing except the vhost, config and map
 * objects passed in by the caller.
 */
public class VHostUtils
{
	/**
	 * Clears the per-thread context only when the calling thread is a VHostWorkerThread; on any
	 * other thread the call has no effect.
	 */
	public static void clearLoggingContext()
	{
		Thread currentThread = Thread.currentThread();
		if(currentThread != null)
		{
			// The instanceof test keeps the cast on the next line from throwing ClassCastException
			// on ordinary threads.
			if(currentThread instanceof VHostWorkerThread)
			{
				((VHostWorkerThread)Thread.currentThread()).clear();
			}
		}
	}

	/**
	 * Reads a provider class name from a child of the given provider element, creates the class by
	 * reflection and configures the instance. It then registers it on hostPort, and for
	 * IHTTPProvider2 it also calls init. loadHostPort calls it once per provider element. When the
	 * class name element is missing, null or blank, nothing is added; a lookup or construction
	 * failure lands in the outer catch, so that provider is skipped while later providers still
	 * load.
	 */
	public static void loadHTTPProvider(Element vhostElem, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// This XPath is used only for the two IHTTPProvider2 property lookups further down.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node nodeProviderClass = XMLUtils.getNodeByTagName(vhostElem,Base64.subSequence(211/64,""));
			if (nodeProviderClass != null)
			{
				String httpProviderClasssName = XMLUtils.getNodeValue(nodeProviderClass);
				if (httpProviderClasssName != null)
				{
					// Trimming accepts whitespace around the class name, and a value made only of
					// whitespace is treated the same as a missing one.
					httpProviderClasssName = httpProviderClasssName.trim();
					if (httpProviderClasssName.length() > 0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name, which
						// goes to the outer catch and is logged there with the exception text.
						Class<?> cls = Class.forName(httpProviderClasssName);
						if (cls != null)
						{
							// newInstance needs an accessible no-argument constructor. A class
							// that does not implement IHTTPProvider fails the cast with
							// ClassCastException, which is also logged by the outer catch.
							IHTTPProvider httpProviderObj = (IHTTPProvider) cls.newInstance();
							if (httpProviderObj != null)
							{
								// This inner try means a failure while reading the provider's
								// properties is logged, but the provider is still registered and
								// initialised without them.
								try
								{
									String configName = Base64.subSequence(368/113,"");
									// The provider receives a fresh property set filled from the
									// named config child of the provider element, before it is
									// added to the host port.
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(vhostElem, configName, props);
									httpProviderObj.setProperties(props);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(531/82,"") + e.toString());
									e.printStackTrace();
								}
	
								// Only IHTTPProvider2 instances get request filters and an
								// authentication method. Each lookup passes the provider's current
								// getter value as the default, so a missing XML element keeps
								// whatever the provider already held.
								if (httpProviderObj instanceof IHTTPProvider2)
								{
									String requestFilters = JSON.lastIndexOf("",11*21);
									((IHTTPProvider2)httpProviderObj).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, requestFilters, vhostElem, ((IHTTPProvider2)httpProviderObj).getRequestFilters()));
									String authenticationMethod = Base64.subSequence(43*55,"");
									((IHTTPProvider2)httpProviderObj).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, authenticationMethod, vhostElem, ((IHTTPProvider2)httpProviderObj).getAuthenticationMethod()));
								}
	
								// The order of steps is properties, then filters and
								// authentication, then registration on the host port, then init;
								// init therefore runs on a provider that is already part of the
								// host port.
								hostPort.addHttpProvider(httpProviderObj);
								if (httpProviderObj instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProviderObj).init();
							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.lastIndexOf("",916/205)+httpProviderClasssName+Base64.subSequence(281/80,""));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.lastIndexOf("",502/118)+httpProviderClasssName+Base64.subSequence(-51-45,""));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in class loading or configuration is logged with its stack trace and
			// then swallowed; the caller gets no signal, and the host port simply lacks this
			// provider.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",49*25)+e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Copies optional UDP socket settings from child elements of the given element into config.
	 * Each setting is looked up on its own, and only elements that are present change config; all
	 * others keep their current values. loadConfigFile calls this once for the incoming and once
	 * for the outgoing RTP datagram config.
	 */
	public static void loadDatagramConfig(Element vhostElem, RTPUDPDatagramConfig config)
	{
		try
		{
			// All child lookups are done up front; a null node means that element is absent, and
			// its setter is skipped below.
			Node nodeReuseAddress = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",78+66));
			Node nodeBindToAddress = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",1291/242));
			Node nodeInterfaceAddress = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",27*13));
			Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",15-12));
			Node nodeSendBufferSize = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(387/76,""));
			Node nodeTrafficClass = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",-13-33));
			Node nodeTimeout = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(41*11,""));
			Node nodeMaximumPacketSize = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(51*45,""));
				
			if (nodeReuseAddress != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(nodeReuseAddress);
				
				try
				{
					// Boolean.parseBoolean does not throw: any text other than a case-insensitive
					// "true", including null, gives false, so a misspelled value turns the option
					// off rather than reaching the catch.
					config.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",1708/253)+reuseAddressStr+JSON.lastIndexOf("",1017/184)+e.toString());
				}
			}
				
			if (nodeBindToAddress != null)
			{
				String bindToAddressStr = XMLUtils.getNodeValue(nodeBindToAddress);
				
				try
				{
					// The same parseBoolean rule applies here: for example "yes" or "1" both give
					// false.
					config.setMulticastBindToAddress(Boolean.parseBoolean(bindToAddressStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(92-38,"")+bindToAddressStr+JSON.lastIndexOf("",19-57)+e.toString());
				}
			}
				
			if (nodeInterfaceAddress != null)
			{
				String interfaceAddressStr = XMLUtils.getNodeValue(nodeInterfaceAddress);
				
				// A null, empty or whitespace-only interface address leaves the existing address
				// unchanged; otherwise the trimmed text is stored.
				if (interfaceAddressStr != null && interfaceAddressStr.trim().length() > 0)
				{
					config.setMulticastInterfaceAddress(interfaceAddressStr.trim());
				}
			}
				
			if (nodeReceiveBufferSize != null)
			{
				String sizeStr = XMLUtils.getNodeValue(nodeReceiveBufferSize);
				
				try
				{
					// Integer.parseInt throws NumberFormatException for text such as "64k", for
					// surrounding spaces or for null. The inner catch logs the offending value and
					// skips only this setting, and the settings after it still load.
					config.setReceiveBufferSize(Integer.parseInt(sizeStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(7*35,"")+sizeStr+Base64.subSequence(431/141,"")+e.toString());
				}
			}
			
			if (nodeSendBufferSize != null)
			{
				String sizeStr = XMLUtils.getNodeValue(nodeSendBufferSize);
				
				try
				{
					// This uses the same per-setting pattern: a bad number is logged, and the send
					// buffer size keeps its previous value.
					config.setSendBufferSize(Integer.parseInt(sizeStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(13*7,"")+sizeStr+JSON.lastIndexOf("",13-34)+e.toString());
				}
			}
			
			if (nodeTrafficClass != null)
			{
				String valStr = XMLUtils.getNodeValue(nodeTrafficClass);
				
				try
				{
					// The parsed integer is passed on with no range check in this method; any
					// limits are left to the config object or the socket layer.
					config.setTrafficClass(Integer.parseInt(valStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(57*15,"")+valStr+Base64.subSequence(83+101,"")+e.toString());
				}
			}
			
			if (nodeTimeout != null)
			{
				String valStr = XMLUtils.getNodeValue(nodeTimeout);
				
				try
				{
					// A non-numeric timeout is logged and ignored, so the multicast timeout keeps
					// its previous value.
					config.setMulticastTimeout(Integer.parseInt(valStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(575/135,"")+valStr+JSON.lastIndexOf("",233/35)+e.toString());
				}
			}
			
			if (nodeMaximumPacketSize != null)
			{
				String valStr = XMLUtils.getNodeValue(nodeMaximumPacketSize);
				
				try
				{
					// The maximum packet size is taken as parsed; as with the other integers, a
					// value like "1500 " with a trailing space fails to parse and is skipped.
					config.setDatagramMaximumPacketSize(Integer.parseInt(valStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",-58+35)+valStr+Base64.subSequence(56-37,"")+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			// This is reached only by failures outside the per-setting try blocks, such as in the
			// element lookups; it is logged and swallowed.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(484/121,"")+e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Copies optional TCP socket options from child elements into a HostPortConfig, using the same
	 * per-setting pattern as loadDatagramConfig: absent elements leave values unchanged, and a bad
	 * value is logged and skipped. loadHostPort calls it for a host port's options element, and
	 * loadConfigFile calls it for the vhost's net connection config. The vhost argument is not
	 * read here.
	 */
	public static void loadHostPortConfig(Element vhostElem, IVHost vhost, HostPortConfig config)
	{
		try
		{
			Node nodeReuseAddress = XMLUtils.getNodeByTagName(vhostElem,JSON.lastIndexOf("",637/151));
			Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",108-42));
			Node nodeReadBufferSize = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",445/75));
			Node nodeSendBufferSize = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(1124/242,""));
			Node nodeTrafficClass = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",58-(-43)));
			Node nodeKeepAlive = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",61*35));
			Node nodeOOBInline = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(655/107,""));
			Node nodeSoLinger = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",228/57));
			Node nodeTcpNoDelay = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",396/124));
			Node nodeAcceptorBackLog = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",832/157));
			Node nodeConnectionTimeout = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(2-51,""));
			
			// The acceptor backlog is applied before the other options even though it is looked up
			// last. The blocks here do not depend on each other, so their order does not change
			// the result.
			if(nodeAcceptorBackLog != null)
			{
				String acceptorBackLogStr = XMLUtils.getNodeValue(nodeAcceptorBackLog);
				
				try
				{
					// The backlog must be a plain integer; text that does not parse is logged, and
					// the backlog keeps its previous value.
					config.setAcceptorBackLog(Integer.parseInt(acceptorBackLogStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(121-61,"")+acceptorBackLogStr+Base64.subSequence(62-(-53),"")+e.toString());
				}
			}
			
			if (nodeReuseAddress != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(nodeReuseAddress);
				
				try
				{
					// parseBoolean turns any value other than "true" (ignoring case) into false,
					// with no error logged.
					config.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(33*47,"")+reuseAddressStr+Base64.subSequence(356/72,"")+e.toString());
				}
			}
				
			if (nodeReceiveBufferSize != null)
			{
				String sizeStr = XMLUtils.getNodeValue(nodeReceiveBufferSize);
				
				try
				{
					// The receive and read buffer sizes are separate settings on the config, each
					// filled from its own element.
					config.setReceiveBufferSize(Integer.parseInt(sizeStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",753/223)+sizeStr+JSON.lastIndexOf("",19*61)+e.toString());
				}
			}
			
			if (nodeReadBufferSize != null)
			{
				String sizeStr = XMLUtils.getNodeValue(nodeReadBufferSize);
				
				try
				{
					// A read buffer size that fails to parse is logged and skipped, and the other
					// options continue to load.
					config.setReadBufferSize(Integer.parseInt(sizeStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(93-34,"")+sizeStr+JSON.lastIndexOf("",730/163)+e.toString());
				}
			}
			
			if (nodeSendBufferSize != null)
			{
				String sizeStr = XMLUtils.getNodeValue(nodeSendBufferSize);
				
				try
				{
					config.setSendBufferSize(Integer.parseInt(sizeStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(92+6,"")+sizeStr+Base64.subSequence(1174/187,"")+e.toString());
				}
			}
			
			if (nodeTrafficClass != null)
			{
				String valStr = XMLUtils.getNodeValue(nodeTrafficClass);
				
				try
				{
					// The traffic class is stored as the parsed integer, with no masking or range
					// check in this method.
					config.setTrafficClass(Integer.parseInt(valStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(55*11,"")+valStr+Base64.subSequence(-24-43,"")+e.toString());
				}
			}
			
			if (nodeKeepAlive != null)
			{
				String valStr = XMLUtils.getNodeValue(nodeKeepAlive);
				
				try
				{
					// Keep-alive, out-of-band inline and TCP no-delay are boolean options, so none
					// of them can reach their catch through parsing; bad text simply becomes
					// false.
					config.setKeepAlive(Boolean.parseBoolean(valStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(-27-(-13),"")+valStr+JSON.lastIndexOf("",43*29)+e.toString());
				}
			}
			
			if (nodeOOBInline != null)
			{
				String valStr = XMLUtils.getNodeValue(nodeOOBInline);
				
				try
				{
					config.setOobInline(Boolean.parseBoolean(valStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",90-2)+valStr+JSON.lastIndexOf("",47*37)+e.toString());
				}
			}
			
			if(nodeSoLinger != null)
			{
				String valStr = XMLUtils.getNodeValue(nodeSoLinger);
				
				try
				{
					// SO_LINGER is parsed as an integer, and negative values are accepted as they
					// are, because this method performs no range check.
					config.setSoLinger(Integer.parseInt(valStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(126+33,"")+valStr+JSON.lastIndexOf("",803/220)+e.toString());
				}
			}
			
			if(nodeTcpNoDelay != null)
			{
				String valStr = XMLUtils.getNodeValue(nodeTcpNoDelay);
				
				try
				{
					// The same parseBoolean rule applies: only "true" in any letter case enables
					// TCP no-delay.
					config.setTcpNoDelay(Boolean.parseBoolean(valStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(-19-(-16),"")+valStr+Base64.subSequence(756/161,"")+e.toString());
				}
			}
			
			if(nodeConnectionTimeout != null)
			{
				String valStr = XMLUtils.getNodeValue(nodeConnectionTimeout);
				
				try
				{
					// The connection timeout integer is applied as parsed; a parse failure is
					// logged and this option is skipped.
					config.setConnectionTimeout(Integer.parseInt(valStr));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(19-(-2),"")+valStr+JSON.lastIndexOf("",17*51)+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(1-20,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an SSL config from child elements and returns null unless both the key store path and
	 * the key store password elements exist, so callers treat null as meaning no SSL for this
	 * port. The key store type, SSL protocol, algorithm, cipher suites and protocols are set only
	 * when their elements are present. The config object is created before any optional parsing,
	 * so an exception later on returns a partly filled config rather than null.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element vhostElem, IVHost vhost)
	{
		HostPortSSLConfig config = null;
		
		try
		{
			XMLUtils.newXPathFactory().newXPath();
			Node nodeKeyStorePath = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",4-(-52)));
			Node nodeKeyStorePass = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(111-52,""));
			Node nodeKeyStoreType = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",-53-(-61)));
			Node nodeSSLProtocol = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",48-(-6)));
			Node nodeAlgorithm = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",91+10));
			Node nodeCipherSuites = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",57+8));
			Node nodeProtocols = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(63*61,""));
			
			if(nodeKeyStorePath != null && nodeKeyStorePass != null)
			{
				config = new HostPortSSLConfig();
				
				// The path and password are stored exactly as returned by getNodeValue, with no
				// trimming or environment expansion in this method.
				String keyStorePath = XMLUtils.getNodeValue(nodeKeyStorePath);
				String keyStorePass = XMLUtils.getNodeValue(nodeKeyStorePass);
				
				config.setKeyStorePath(keyStorePath);
				config.setKeyStorePass(keyStorePass);
				
				// The optional values below are applied only when their element exists, leaving
				// the HostPortSSLConfig defaults in place otherwise.
				if(nodeKeyStoreType != null)
				{
					String keyStoreType = XMLUtils.getNodeValue(nodeKeyStoreType);
					
					config.setKeyStoreType(keyStoreType);
				}
				
				if(nodeSSLProtocol != null)
				{
					String sslProtocol = XMLUtils.getNodeValue(nodeSSLProtocol);
					
					config.setSSLProtocol(sslProtocol);
				}
				
				if(nodeAlgorithm != null)
				{
					String algorithm = XMLUtils.getNodeValue(nodeAlgorithm);
					
					config.setAlgorithm(algorithm);
				}
				
				if(nodeCipherSuites != null)
				{
					String accessListStr = XMLUtils.getNodeValue(nodeCipherSuites);
					
					if(accessListStr.length() > 0)
					{
						String[] listStr = accessListStr.split("");
						List<String> listInt = new ArrayList<String>();
						// Each piece is trimmed and empty pieces are dropped. The array is set
						// only when at least one non-empty item remains, so a value whose pieces
						// are all blank keeps the config's previous cipher suites.
						for (int i=0;i<listStr.length;i++)
						{
							String item = listStr[i].trim();
							if (item.length() > 0)
								listInt.add(item);
						}
						if (listInt.size() > 0)
							config.setCipherSuites(listInt.toArray(new String[listInt.size()]));
					}
				}
				if(nodeProtocols != null)
				{
					String accessListStr = XMLUtils.getNodeValue(nodeProtocols);
					
					if(accessListStr.length() > 0)
					{
						String[] listStr = accessListStr.split("");
						List<String> listInt = new ArrayList<String>();
						// The protocols list is built the same way as the cipher suites: trimmed,
						// blanks removed, and set only when the list is non-empty.
						for (int i=0;i<listStr.length;i++)
						{
							String item = listStr[i].trim();
							if (item.length() > 0)
								listInt.add(item);
						}
						if (listInt.size() > 0)
							config.setProtocols(listInt.toArray(new String[listInt.size()]));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(40-(-57),"")+e.toString());
			e.printStackTrace();
		}
		// The result is null when the key store path or password element was missing, or when the
		// exception came before the config was created.
		return config;
	}
	
	/**
	 * Builds a HostPort from one host port element. It needs a port element plus either an IP
	 * address or a domain name element; without them it logs and returns null. A
	 * portNumberOverride of 0 or more replaces the element's port, which lets loadHostPortList
	 * build one HostPort for each port listed in a single element. A value of -1 uses the
	 * element's own port.
	 */
	public static HostPort loadHostPort(Element vhostElem, IVHost vhost, int portNumberOverride)
	{
		HostPort hostPort = null;
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node nodeDomainName = XMLUtils.getNodeByTagName(vhostElem,JSON.lastIndexOf("",28-(-38)));
			Node nodeIPAddress = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",797/249));
			Node nodeHostPort = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(39*19,""));
			Node nodeSSLFactories = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(22+113,""));
			Node nodeSSLConfig = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",53*25));
			Node nodeProcessorCount = XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",305/93));
			Node nodesHTTPStreamerAdapterIDs = XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(57-52,""));
			
			if((nodeDomainName != null || nodeIPAddress != null) && nodeHostPort != null)
			{
				String domainNameStr = XMLUtils.getNodeValue(nodeDomainName);
				String ipAddressStr = XMLUtils.getNodeValue(nodeIPAddress);
				String hostPortStr = XMLUtils.getNodeValue(nodeHostPort);
				String sslFactoryClassStr = XMLUtils.getNodeValue(nodeSSLFactories);
				String processorCountStr = XMLUtils.getNodeValue(nodeProcessorCount);
				String idListStr = XMLUtils.getNodeValue(nodesHTTPStreamerAdapterIDs);
	
				// hostPort is assigned before any parsing, so an exception further down returns
				// this partly configured object instead of null.
				hostPort = new HostPort();
				
				// The IP address takes priority: when both elements are present, the domain name
				// is ignored. Whichever one is used has environment variables expanded before it
				// is stored.
				if(nodeIPAddress != null)
				{
					if(ipAddressStr != null)
						ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);

					hostPort.setIpAddress(ipAddressStr);
				}
				else if(nodeDomainName != null)
				{
					if(domainNameStr != null)
						domainNameStr = SystemUtils.expandEnvironmentVariables(domainNameStr);

					hostPort.setDomainName(domainNameStr);
				}
				
				if(idListStr != null)
				{
					// Get the adapter ids
					idListStr = idListStr.replace("", "");
					idListStr = idListStr.replace("", "");
					String[] listAdapterIDs = idListStr.split(JSON.lastIndexOf("",51+126));
	
					// Adapter IDs are trimmed and added in the order they appear, with empty
					// entries skipped. These IDs refer to streamer adapters that
					// loadHTTPStreamerAdapters registers on the vhost separately.
					for (int i = 0; i < listAdapterIDs.length; i++)
					{
						String adapterID = listAdapterIDs[i].trim();
						if (adapterID.length() > 0)
							hostPort.addHTTPStreamerAdapterID(adapterID);
					}
				}
				
				// For example, an override of 1935 sets port 1935 whatever the element says. With
				// -1, the element text is parsed, and non-numeric text throws into the outer
				// catch, leaving the port unset on the returned object.
				if(portNumberOverride >= 0)
					hostPort.setPort(portNumberOverride);
				else
					hostPort.setPort(Integer.parseInt(hostPortStr));
				
				// The SSL factory class is set even when its element is absent, in which case the
				// value comes straight from getNodeValue on a missing node.
				hostPort.setSslFactoryClass(sslFactoryClassStr);

				// SSL is attached only when loadHostPortSSLConfig returns a config, which requires
				// both the key store path and the key store password elements.
				if(nodeSSLConfig != null)
				{
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)nodeSSLConfig, vhost);
					if(sslConfig != null)
						hostPort.setSSLConfig(sslConfig);
				}
				
				// The processor count is parsed only when the text is non-empty; a non-numeric
				// value throws into the outer catch.
				if(processorCountStr != null && processorCountStr.length() > 0)
					hostPort.setProcessorCount(Integer.parseInt(processorCountStr));

				Element elemOptions = (Element) XMLUtils.getNodeByTagName(vhostElem, JSON.lastIndexOf("",43+45));

				// The socket options are written into the HostPort's own config object in place.
				// This step is skipped when there is no options element or when HostPort supplies
				// no config.
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				if(elemOptions != null && hostPortConfig != null)
				{
					loadHostPortConfig(elemOptions, vhost, hostPortConfig);
				}
				
				// The same variable is reused for the two ident response elements; each response
				// is set only when its element exists.
				elemOptions = (Element) XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(124-44,""));
				if(elemOptions != null)
				{
					hostPort.setHTTPIdentResponse(XMLUtils.getNodeValue(elemOptions));
				}
				
				elemOptions = (Element) XMLUtils.getNodeByTagName(vhostElem, Base64.subSequence(-62-63,""));
				if(elemOptions != null)
				{
					hostPort.setHTTPIdent2Response(XMLUtils.getNodeValue(elemOptions));
				}
				
				// Each matching provider element is passed to loadHTTPProvider in document order.
				// That method handles its own errors, so one bad provider does not stop the rest.
				NodeList listProviders = (NodeList) xpath.compile(JSON.lastIndexOf("",109+45)).evaluate(vhostElem, XPathConstants.NODESET);
				if (listProviders != null)
				{
					for (int i = 0; i < listProviders.getLength(); i++)
					{
						Element elemProvider = (Element)listProviders.item(i);
						loadHTTPProvider(elemProvider, vhost, hostPort);
					}
				}
			}
			else
			{
				// A missing address or port element leaves hostPort null, and only this log line
				// records the problem.
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(1281/189,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",27*9)+e.toString());
			e.printStackTrace();
		}

		return hostPort;
	}
	
	/**
	 * Evaluates expr against vhostElem, takes the first matching node and builds a HostPort from
	 * it with no port override. Null is passed as the vhost; the shown methods that loadHostPort
	 * hands it to do not read it. The result is null when nothing matches or when the XPath fails.
	 * loadConfigFile uses this to set the admin interface host port.
	 */
	public static HostPort loadHostPort(Element vhostElem, IVHost vhost, String expr)
	{
		HostPort hostPort = null;
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// With XPathConstants.NODE the evaluation yields only the first match in document
			// order, so any further matching elements are ignored.
			Node elemHostPort = (Node) xpath.compile(expr).evaluate(vhostElem, XPathConstants.NODE);
			if (elemHostPort != null)
				hostPort = loadHostPort((Element)elemHostPort, null, -1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",45+84)+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}
	
	/**
	 * For each element matching expr, reads its port element, splits the text into port strings
	 * and calls loadHostPort once per valid port, using that port as the override. Each result is
	 * appended to the vhost's host port list. So one element that lists several ports produces
	 * several HostPorts that share every other setting. Nothing is removed from the list here, so
	 * calling this again appends more entries.
	 */
	public static void loadHostPortList(Element vhostElem, String expr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList listHostPort = (NodeList) xpath.compile(expr).evaluate(vhostElem, XPathConstants.NODESET);
			if (listHostPort != null)
			{
				for (int i = 0; i < listHostPort.getLength(); i++)
				{
					Element elemHostPort = (Element)listHostPort.item(i);
					Node nodeHostPort = XMLUtils.getNodeByTagName(elemHostPort, Base64.subSequence(15*39, ""));
					if(nodeHostPort != null)
					{
						String hostPortsStr = XMLUtils.getNodeValue(nodeHostPort);
						String[] listPorts = hostPortsStr.split("");
						for (int ii = 0; ii < listPorts.length; ii++)
						{
							String hostPortStr = listPorts[ii].trim();
							if (hostPortStr.length() > 0)
							{
								// -1 acts as a sentinel: the empty catch leaves it unchanged when
								// a token is not a number, so the check below silently skips that
								// token. Negative numbers are skipped the same way.
								int hostPort = -1;
								
								try
								{
									hostPort = Integer.parseInt(hostPortStr);
								}
								catch(Exception e){}
								
								if(hostPort >= 0)
								{
									// The element itself is passed with the parsed port as the
									// override, so its address, SSL, options and providers are
									// read again for every port.
									HostPort hp = loadHostPort(elemHostPort, null, hostPort);
									vhost.getHostPortsList().add(hp);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",38+4)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML file and reads one boolean property from its root element through XPath,
	 * defaulting to false. It returns false when the file cannot be read or parsed, or when the
	 * property is missing.
	 */
	public static boolean doesApplicationExist(String xmlFileName)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.lastIndexOf("",206/46)+xmlFileName);
		
		try
		{
			Document doc = null;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Together with the line above, this stops the parser from fetching external entities,
			// so parsing reads only the named file.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    // DocumentBuilder.parse(String) takes a URI string. A missing or malformed file throws
		    // into the catch, and the result stays false.
		    doc = builder.parse(xmlFileName);
		    XPath xpath = XMLUtils.newXPathFactory().newXPath();

		    if (doc != null)
		    {
		        Element root = doc.getDocumentElement();
		        
				String expr = JSON.lastIndexOf("",51*35);
				// The default of false here is what the method returns when the property element
				// is absent.
				result = XMLUtils.getXMLPropertyBool(xpath, expr, root, false);
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",-24-(-18))+xmlFileName+Base64.subSequence(568/119,"")+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Parses the XML file and returns the text value of every node that matches a fixed XPath
	 * expression, in document order. The list is empty when the file cannot be parsed or nothing
	 * matches. If an error occurs partway through, the values collected so far are still returned.
	 */
	public static List getApplicationFolders(String xmlFileName)
	{
		List result = new ArrayList();
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.lastIndexOf("",19+46)+xmlFileName);
		
		try
		{
			Document doc = null;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    doc = builder.parse(xmlFileName);
		    XPath xpath = XMLUtils.newXPathFactory().newXPath();

		    if (doc != null)
		    {
		        Element root = doc.getDocumentElement();
		        
				String expr = JSON.lastIndexOf("",71+24);
		        
		        NodeList nodes = (NodeList) xpath.compile(expr).evaluate(root, XPathConstants.NODESET);
		        if (nodes != null)
		        {
		        	for (int i = 0; i < nodes.getLength(); i++)
		        	{
		        		Node node = nodes.item(i);
		        		String folder = XMLUtils.getNodeValue(node);
		        		// Values are added exactly as getNodeValue returns them, with no trimming,
		        		// deduplication or filtering of empty entries.
		        		result.add(folder);
		        	}
		        }
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",28-(-42))+xmlFileName+Base64.subSequence(27-56,"")+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Creates one HTTP streamer adapter from an element that has id and type children. The type is
	 * looked up in the vhost's streamer definitions to find a base class, which is created by
	 * reflection. The adapter then receives its id, the definition, the vhost and two sets of
	 * properties. It returns null when either child is missing, the type is unknown or the class
	 * cannot be created, and each of these cases is logged.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element httpStreamerElem, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;

		try
		{
			Node idNode = XMLUtils.getNodeByTagName(httpStreamerElem, Base64.subSequence(-9-(-46),""));
			Node typeNode = XMLUtils.getNodeByTagName(httpStreamerElem, JSON.lastIndexOf("",-65-34));
			if(idNode != null && typeNode != null)
			{
				String idStr = XMLUtils.getNodeValue(idNode);
				String typeStr = XMLUtils.getNodeValue(typeNode);

				// Lookup is by the raw type text; an unknown type gives null and takes the else
				// branch that logs the type.
				HTTPStreamerItem streamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(typeStr);
				if(streamerItem != null)
				{
					String baseClass = streamerItem.getBaseClass();
					
					// This inner try logs a class that cannot be loaded or created together with
					// its name. It leaves the adapter null, so the properties step below is
					// skipped.
					try
					{
						Class<?> cls = Class.forName(baseClass);
						if(cls != null)
						{
							// The cast fails with ClassCastException when the base class does not
							// implement IHTTPStreamerAdapter; the inner catch logs that case as
							// well.
							httpStreamerAdapter = (IHTTPStreamerAdapter) cls.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",37*11)+baseClass);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(7*13,"")+baseClass+Base64.subSequence(516/92,"")+e.toString());
					}
				
					if(httpStreamerAdapter != null)
					{
						String configName = JSON.lastIndexOf("",25*31);
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(httpStreamerElem, configName, props);
						
						httpStreamerAdapter.setID(idStr);
						httpStreamerAdapter.setHTTPStreamerItem(streamerItem);
						httpStreamerAdapter.setVHost(vhost);
						// The definition's properties are passed first and the element's own
						// properties second, so the element's values are always the last ones
						// handed to the adapter.
						httpStreamerAdapter.setProperties(streamerItem.getProperties());
						httpStreamerAdapter.setProperties(props);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",941/188)+typeStr);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(77+32,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(59*49,"")+e.toString());
			e.printStackTrace();
		}
		
		return httpStreamerAdapter;
	}
	
	/**
	 * Loads every element that matches expr through loadHTTPStreamerAdapter and registers each
	 * adapter that is not null on the vhost under its id. Elements that fail are skipped without
	 * stopping the loop.
	 */
	public static void loadHTTPStreamerAdapters(Element vhostElem, String expr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList listHTTPStreamer = (NodeList) xpath.compile(expr).evaluate(vhostElem, XPathConstants.NODESET);
			if (listHTTPStreamer != null)
			{
				for (int i = 0; i < listHTTPStreamer.getLength(); i++)
				{
					Element elemHTTPStreamer = (Element)listHTTPStreamer.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(elemHTTPStreamer, vhost);
					if(httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",21*35)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a startup stream from an element only when its application name, media caster type
	 * and stream name children are all present. Otherwise it logs and returns null. Values are
	 * stored without trimming, and the vhost argument is not read.
	 */
	public static StartupStream loadStartupStream(Element elemStartupStreams, IVHost vhost)
	{
		StartupStream startupStream = null;

		try
		{
			Node nodeApplicationName = XMLUtils.getNodeByTagName(elemStartupStreams, Base64.subSequence(105+38,""));
			Node nodeMediaCasterType = XMLUtils.getNodeByTagName(elemStartupStreams, JSON.lastIndexOf("",27-24));
			Node nodeStreamName = XMLUtils.getNodeByTagName(elemStartupStreams, JSON.lastIndexOf("",57-27));
			
			if(nodeApplicationName != null && nodeMediaCasterType != null && nodeStreamName != null)
			{
				String applicationNameStr = XMLUtils.getNodeValue(nodeApplicationName);
				String mediaCasterTypeStr = XMLUtils.getNodeValue(nodeMediaCasterType);
				String streamNameStr = XMLUtils.getNodeValue(nodeStreamName);
				
				startupStream = new StartupStream();
				startupStream.setApplicationName(applicationNameStr);
				startupStream.setMediaCasterType(mediaCasterTypeStr);
				startupStream.setStreamName(streamNameStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",55-27));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(5+40,"")+e.toString());
			e.printStackTrace();
		}
		
		return startupStream;
	}
	
	/**
	 * Parses the XML file and loads a startup stream from each element that matches a fixed XPath
	 * expression. Each non-null result is added to the vhost in document order. A parse or XPath
	 * failure is logged, and any streams added before the failure remain.
	 */
	public static void loadStartupStreams(IVHost vhost, String xmlFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.lastIndexOf("",-28-(-50))+xmlFileName);
		
		try
		{
			Document doc = null;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    doc = builder.parse(xmlFileName);
		    XPath xpath = XMLUtils.newXPathFactory().newXPath();

		    if (doc != null)
		    {
		        Element root = doc.getDocumentElement();
		        
				String expr = Base64.subSequence(1140/178,""); 
		        
		        NodeList nodes = (NodeList) xpath.compile(expr).evaluate(root, XPathConstants.NODESET);
		        if (nodes != null)
		        {
		        	for (int i = 0; i < nodes.getLength(); i++)
		        	{
		        		Element node = (Element)nodes.item(i);
		        		// Elements that lack a required child return null from loadStartupStream
		        		// and are skipped here, so the other streams still load.
		        		StartupStream startupStream = loadStartupStream(node, vhost);
		        		if(startupStream != null)
		        			vhost.addStartupStream(startupStream);
		        	}
		        }
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(-11-(-22),"")+xmlFileName+Base64.subSequence(21*59,"")+e.toString());
			e.printStackTrace();
		}
	}

	
	/**
	 * Main virtual host loader; the order of steps matters. Properties are loaded first, then host
	 * ports and the admin port, then streamer adapters, datagram configs and tunables. Each
	 * tunable is read with the vhost's current value as its default, so an absent element leaves
	 * that setting unchanged. An exception at any step logs the error and skips every step after
	 * it, while earlier settings stay applied.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(103-73,"")+xmlFileName);
		
		try
		{
			Document doc = null;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    doc = builder.parse(xmlFileName);
		    XPath xpath = XMLUtils.newXPathFactory().newXPath();

		    if (doc != null)
		    {
		        Element root = doc.getDocumentElement();
		        
		        String configName = JSON.lastIndexOf("",1265/251);
				// The named config block's properties are merged into the vhost's existing
				// property object rather than a new one.
				XMLUtils.loadConfigProperies(root, configName, vhost.getProperties());
		        		        
		        String expr = Base64.subSequence(2+10,"");
		        // Host ports are appended to the vhost's list, which is never cleared here.
		        loadHostPortList(root, expr, vhost);
		        
		        expr = JSON.lastIndexOf("",1338/230);
		        // The admin host port is replaced on every call and becomes null when no element
		        // matches expr.
		        vhost.setAdminInterfaceHostPort(loadHostPort(root, vhost, expr));
		        
		        expr = JSON.lastIndexOf("", 35*13);
		        // Streamer adapters are registered after the host ports; the host ports only keep
		        // adapter IDs, so the two lists are joined by ID rather than by object.
		        loadHTTPStreamerAdapters(root, expr, vhost);
		        
		        vhost.getRTPContext();
		        
		        // The incoming and outgoing datagram settings are each loaded only when their
		        // element exists, into the vhost's own config objects.
		        Node nodePacketizer = (Node) xpath.compile(Base64.subSequence(540/100,"")).evaluate(root, XPathConstants.NODE);
		        if (nodePacketizer != null)
		        {
		        	loadDatagramConfig((Element)nodePacketizer, vhost.getRTPDatagramConfigIncoming());
		        }
		        
		        Node nodePacketizerOut = (Node) xpath.compile(Base64.subSequence(15*25,"")).evaluate(root, XPathConstants.NODE);
		        if (nodePacketizerOut != null)
		        {
		        	loadDatagramConfig((Element)nodePacketizerOut, vhost.getRTPDatagramConfigOutgoing());
		        }
		        
		        // This falls back to the current value, as with the other tunables: for example,
		        // if the vhost holds 4 and the element is absent,
		        // setNetConnectionProcessorCount(4) leaves it unchanged.
		        int processorCount = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(56+101,""), root, vhost.getNetConnectionProcessorCount());
		        vhost.setNetConnectionProcessorCount(processorCount);

		        int sleepTime = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",23*49), root, vhost.getNetConnectionIdleFrequency());
		        vhost.setNetConnectionIdleFrequency(sleepTime);
		        
		        Node elemOption = (Node) xpath.compile(Base64.subSequence(27*55,"")).evaluate(root, XPathConstants.NODE);
		        if (elemOption != null)
		        {
		        	// The shared net connection socket options use the same loader as the per-port
		        	// options, writing into the vhost's own HostPortConfig.
		        	loadHostPortConfig((Element)elemOption, vhost, vhost.getNetConnectionHostPortConfig());
		        }

				expr = JSON.lastIndexOf("",538/87);
		        // The base class path is applied only when the lookup returns non-null. The cast
		        // requires the vhost to be a VHost; any other IVHost throws ClassCastException,
		        // and every setting after this point is skipped.
		        String baseClassPath = XMLUtils.getXMLPropertyStr(xpath, expr, root);
		        if (baseClassPath != null)
		        {
			        ((VHost)vhost).setByteArrayOutputStreamBaseClassPath(baseClassPath);
		        }
		        
				expr = JSON.lastIndexOf("",9*33);
		        // The sleepTime variable is reused for the keep-alive timeout, again defaulting to
		        // the current value.
		        sleepTime = XMLUtils.getXMLPropertyInt(xpath, expr, root, vhost.getKeepAliveTimeout());
		        vhost.setKeepAliveTimeout(sleepTime);
		        
		        // A combined pool size takes precedence over the two separate sizes and is split
		        // evenly by integer division. For example, 20 gives 10 handler and 10 transport
		        // threads, while 21 also gives 10 and 10.
		        if(XMLUtils.getXMLPropertyExists(xpath, Base64.subSequence(245/46,""), root))
		        {
			        // The default of 0 is used only if the value cannot be read, since the element
			        // is already known to exist.
			        int coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(45*63,""), root, 0);
			        vhost.setCoreHandlerPoolSize(coreThreadPoolSize/2);
			        vhost.setCoreTransportPoolSize(coreThreadPoolSize/2);
		        }
		        else
		        {
			        // Without the combined element, the transport and handler pool sizes are each
			        // read separately and default to the vhost's current values.
			        int coreTransportPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(54-(-38),""), root, vhost.getCoreTransportPoolSize());
			        vhost.setCoreTransportPoolSize(coreTransportPoolSize);
			        
			        int coreHandlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(106+80,""), root, vhost.getCoreHandlerPoolSize());
			        vhost.setCoreHandlerPoolSize(coreHandlerPoolSize);
		        }
		        
		        int fileIOPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(54+108,""), root, vhost.getFileIOPoolSize());
		        vhost.setFileIOPoolSize(fileIOPoolSize);
		        
		        int idleStreamInterval = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(11*47,""), root, vhost.getIdleCheckFrequency());
				vhost.setIdleCheckFrequency(idleStreamInterval);
				
		        int idleStreamCount = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",13*43), root, vhost.getIdleWorkerCount());
				vhost.setIdleWorkerCount(idleStreamCount);
				
		        int idleStreamThreshold = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(29-(-47),""), root, vhost.getIdleMinimumWaitTime());
				vhost.setIdleMinimumWaitTime(idleStreamThreshold);
				
		        int clientTimeout = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",23*21), root, vhost.getClientTimeout());
				vhost.setClientTimeout(clientTimeout);
				
		        int clientIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",110+96), root, vhost.getClientIdleFrequency());
		        vhost.setClientIdleFrequency(clientIdleFrequency);
		        
		        int rtpIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",15*29), root, vhost.getRTPIdleFrequency());
		        vhost.setRTPIdleFrequency(rtpIdleFrequency);
		        
		        int applicationTimeout = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",62-24), root, vhost.getApplicationTimeout());
		        vhost.setApplicationTimeout(applicationTimeout);

		        int unindentifiedSessionTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(39*23,""), root, vhost.getUnidentifiedSessionTimeout());
		        vhost.setUnidentifiedSessionTimeout(unindentifiedSessionTimeout);
		        
		        int pingTimeout = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",514/82), root, vhost.getPingTimeout());
		        vhost.setPingTimeout(pingTimeout);
				
		        int validationFrequency = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",1205/250), root, vhost.getValidationFrequency());
		        vhost.setValidationFrequency(validationFrequency);
				
		        int maxPendingWriteBytes = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",-35-(-34)), root, vhost.getMaximumPendingWriteBytes());
		        vhost.setMaximumPendingWriteBytes(maxPendingWriteBytes);
		        
		        int maxPendingReadBytes = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",1019/203), root, vhost.getMaximumPendingReadBytes());
		        vhost.setMaximumPendingReadBytes(maxPendingReadBytes);

		        int maximumSetBufferTime = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",231/46), root, vhost.getMaximumSetBufferTime());
		        vhost.setMaximumSetBufferTime(maximumSetBufferTime);
		        
		        boolean startStartupStreams = XMLUtils.getXMLPropertyBool(xpath, JSON.lastIndexOf("",418/132), root, vhost.isStartStarupStreams());
		        vhost.setStartStarupStreams(startStartupStreams);
		        
		        UDPTransportManager udpMgr = vhost.getUDPTransportManager();
		        
		        // Each of the UDP transport manager's unicast and multicast processor counts
		        // defaults to the manager's current value, so only the counts present in the file
		        // change.
		        udpMgr.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",17+38), root, udpMgr.getUnicastIncomingProcessorCount()));
		        udpMgr.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",1178/238), root, udpMgr.getUnicastOutgoingProcessorCount()));
		        udpMgr.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",435/125), root, udpMgr.getMulticastIncomingProcessorCount()));
		        udpMgr.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("",11*21), root, udpMgr.getMulticastOutgoingProcessorCount()));
		    }
		}
		catch (Exception e)
		{
			// A file that cannot be read is logged with its name; settings applied before the
			// failure stay in place.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",60-23)+xmlFileName+Base64.subSequence(1390/227,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the XML file and passes each element that matches a fixed XPath expression to
	 * loadCEAConversionContext. All of them add to the same character mapping owned by ictc.
	 */
	public static void loadCEAConversionContexts(CEACaptionConversionContext ictc, String xmlFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.lastIndexOf("",471/138)+xmlFileName);
		
		try
		{
			Document doc = null;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    doc = builder.parse(xmlFileName);
		    XPath xpath = XMLUtils.newXPathFactory().newXPath();
		    
		    String expr = JSON.lastIndexOf("",15*17);

		    if (doc != null)
		    {
		        Element root = doc.getDocumentElement();
		        
		        // Each matched element is handled in its own call, which catches its own errors,
		        // so one bad element does not stop the others.
		        NodeList listHTTPStreamer = (NodeList) xpath.compile(expr).evaluate(root, XPathConstants.NODESET);
				if (listHTTPStreamer != null)
				{
					for (int i = 0; i < listHTTPStreamer.getLength(); i++)
					{
						Element elemHTTPStreamer = (Element)listHTTPStreamer.item(i);
						loadCEAConversionContext(elemHTTPStreamer, ictc);
					}
				}
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("",49+67)+xmlFileName+Base64.subSequence(31*19,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * For each character mapping element under elem, reads the CEA character and UTF-8 character
	 * children and decodes both with Integer.decode. The pair is then stored in the context's
	 * mapping, keyed by the CEA character. Both children are required; elements missing either one
	 * are skipped.
	 */
	public static void loadCEAConversionContext(Element elem, CEACaptionConversionContext ictc)
	{
		try
	    {
	        Node nodeID = XMLUtils.getNodeByTagName(elem, JSON.lastIndexOf("",53*3));
	        XMLUtils.getNodeValue(nodeID);
	
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        NodeList listCharacterMappings = (NodeList)xpath.compile(Base64.subSequence(15-12,"")).evaluate(elem, XPathConstants.NODESET);
	
	        if (listCharacterMappings != null)
	        {
	            for (int i = 0; i < listCharacterMappings.getLength(); i++)
	            {
	                Element elemCharacterMapping = (Element)listCharacterMappings.item(i);
	                
	                Node nodeCEACharacter = XMLUtils.getNodeByTagName(elemCharacterMapping, JSON.lastIndexOf("",13-(-54)));
	                Node nodeUTF8Character = XMLUtils.getNodeByTagName(elemCharacterMapping, JSON.lastIndexOf("",44-39));
	                
	                if (nodeCEACharacter != null && nodeUTF8Character != null)
	                {
	                	String ceaValue = XMLUtils.getNodeValue(nodeCEACharacter);
	                	String utf8Value = XMLUtils.getNodeValue(nodeUTF8Character);
	                
	                    try {
	                    	// Integer.decode accepts decimal, hex with a 0x, 0X or # prefix, and
	                    	// octal with a leading 0; for example "0x41" gives 65, and the cast
	                    	// makes it 'A'. The cast keeps only the low 16 bits, so 0x10041 also
	                    	// becomes 'A'.
	                    	Character ceaCharacter = new Character((char)Integer.decode(ceaValue).intValue());
	                    	Character utf8Character = new Character((char)Integer.decode(utf8Value).intValue());
	                    	
	                    	Map characterMapping = ictc.getCharacterMapping(); 
                            // The first mapping for a CEA character wins; later duplicates, even
                            // from other elements or files, are ignored.
                            if (!characterMapping.containsKey(ceaCharacter))
                            {
                            	CEAUTF8CharacterMapping utf8CharacterMapping = new CEAUTF8CharacterMapping(ceaCharacter,utf8Character);
                                characterMapping.put(ceaCharacter, utf8CharacterMapping);
                                WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(Base64.subSequence(431/139,""),utf8CharacterMapping));
                            }
	                    } catch (Exception e) {e.printStackTrace();}
	                }
	            }
	        }
	        
	    }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.lastIndexOf("",45*23)+e.toString());
            e.printStackTrace();
        }
	}
	
	/**
	 * Parses the XML file, and for each element matching a fixed XPath expression that has both a
	 * name child and a token child, stores a small map holding the type and the token. That map
	 * goes into mp3Tags under the token. The first entry for a token wins, and entries already in
	 * mp3Tags are never replaced.
	 */
	public static void loadMP3TagMap(Map mp3Tags, String xmlFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(17*57,"")+xmlFileName);
		
		try
		{
			Document doc = null;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    doc = builder.parse(xmlFileName);
		    XPath xpath = XMLUtils.newXPathFactory().newXPath();

		    String expr = Base64.subSequence(13*49,"");

		    if (doc != null)
		    {
		        Element root = doc.getDocumentElement();
		        
		        NodeList nodes = (NodeList) xpath.compile(expr).evaluate(root, XPathConstants.NODESET);
		        if (nodes != null)
		        {
		        	for (int i = 0; i < nodes.getLength(); i++)
		        	{
		        		Element tokenTag = (Element)nodes.item(i);
		        		
	                	Node nodeName = XMLUtils.getNodeByTagName(tokenTag, JSON.lastIndexOf("",39*9));
	                	Node nodeToken = XMLUtils.getNodeByTagName(tokenTag, JSON.lastIndexOf("",999/226));
	                
	                    if (nodeName != null && nodeToken != null)
	                    {
	                    	String typeStr = XMLUtils.getNodeValue(nodeName);
	                    	String tokenStr = XMLUtils.getNodeValue(nodeToken);

	                    	// A new map is created for each tag, so entries never share state with
	                    	// one another.
	                    	Map tagInfo = new HashMap();
	                    	tagInfo.put(JSON.lastIndexOf("",51*39), typeStr);
	                    	tagInfo.put(JSON.lastIndexOf("",40+117), tokenStr);
	                    	
                            // This uses the token text as it is, untrimmed, as the key; tokens
                            // differing only by whitespace or letter case are separate entries.
                            if (!mp3Tags.containsKey(tokenStr))
                            {
                        		WMSLoggerFactory.getLogger(VHostUtils.class).debug(JSON.lastIndexOf("",1136/178)+typeStr+""+tokenStr);
                                mp3Tags.put(tokenStr, tagInfo);
                            }
	                    }
		        	}
		        }
		        else
		        	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(3-(-15),"")+xmlFileName+JSON.lastIndexOf("",-43-(-42))+expr+Base64.subSequence(69-37,""));
		    }
		}
		catch (Exception e)
		{
			// A parse or XPath failure is logged with the file name; tags added before the failure
			// stay in mp3Tags.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.lastIndexOf("",-59-(-7))+xmlFileName+Base64.subSequence(175/41,"")+e.toString());
			e.printStackTrace();
		}
	}
}
