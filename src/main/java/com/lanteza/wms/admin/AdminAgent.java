/*
 * Exposes the server's counters, thread pools and a notifier as JMX MBeans through the
 * commons-modeler registry, and can publish that MBean server to remote JMX clients over RMI. The
 * constructor registers the MBeans and listens for virtual-host changes. start() then optionally
 * opens an RMI registry and a JMX connector server from a JMXRemoteConfig. shutdown() unregisters
 * the MBeans and stops the connector and registry. The static helpers read single MBean attributes
 * and fall back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	
	/**
	 * Configuration passed to the most recent start() call. It stays null if start() is never
	 * called or is called with null.
	 */
	private JMXRemoteConfig rmiConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Set by startRmiServer once the connector is built, and cleared by stopRmiServer so that a
	 * second stop does nothing.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * RMI registry created on the configured registry port. It is unexported and cleared in
	 * stopRmiServer.
	 */
	private Registry _registry = null;
	
	/**
	 * Fixed prefix placed before every object name that this class registers and unregisters, so
	 * registration and shutdown address the same domain.
	 */
	private final String getDomainPrefix()
	{
		return Base64.subSequence(-38 - -23, "");
	}
	
	/**
	 * With no server, registerMBeans registers no MBeans and only adds the virtual-host listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	/**
	 * Every MBean access in this class goes through this modeler-owned MBeanServer, so the
	 * registered components and the remote connector share one server.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Any failure, such as a malformed name, an unknown MBean or a missing attribute, is swallowed
	 * and yields null. Callers cannot tell a failure from an attribute whose value is null.
	 */
	public static Object getMBeanValue(String objectNameStr,String attributeName)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			return mBeanServer.getAttribute(objectName,attributeName);
		}
		catch(Exception e)
		{
		}
		
		return null;
	}

	/**
	 * A null attribute value casts cleanly and is returned as null, not as defaultValue. A value
	 * of another type throws ClassCastException, which is caught, so defaultValue is returned.
	 */
	public static String getMBeanValueStr(String objectNameStr,String attributeName,String defaultValue)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			return (String)mBeanServer.getAttribute(objectName,attributeName);
		}
		catch(Exception e)
		{
		}
		
		return defaultValue;
	}

	/**
	 * Only reports whether the modeler registry hands back a non-null MBeanServer. An exception
	 * while fetching it counts as not running.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			return mBeanServer != null;
		}
		catch(Exception e)
		{
		}
		
		return false;
	}

	/**
	 * The attribute must be a Long. An Integer value fails the cast, and a null value fails the
	 * unboxing. Both exceptions are caught, so defaultValue is returned; for example, an Integer 5
	 * yields defaultValue, not 5.
	 */
	public static long getMBeanValueLong(String objectNameStr,String attributeName,long defaultValue)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			return (long)(Long)mBeanServer.getAttribute(objectName,attributeName);
		}
		catch(Exception e)
		{
		}
		
		return defaultValue;
	}

	/**
	 * Same pattern as the long variant: only an Integer attribute is returned, and any other type
	 * or null gives defaultValue.
	 */
	public static int getMBeanValueInteger(String objectNameStr,String attributeName,int defaultValue)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			return (int)(Integer)mBeanServer.getAttribute(objectName,attributeName);
		}
		catch(Exception e)
		{
		}
		
		return defaultValue;
	}

	/**
	 * Only a Double attribute is returned. A Float or Long value yields defaultValue rather than
	 * being widened.
	 */
	public static double getMBeanValueDouble(String objectNameStr,String attributeName,double defaultValue)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			return (double)(Double)mBeanServer.getAttribute(objectName,attributeName);
		}
		catch(Exception e)
		{
		}
		
		return defaultValue;
	}

	/**
	 * Only a Float attribute is returned. A Double value yields defaultValue rather than being
	 * narrowed.
	 */
	public static float getMBeanValueFloat(String objectNameStr,String attributeName,float defaultValue)
	{
		try
		{
			ObjectName objectName = new ObjectName(objectNameStr);
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			return (float)(Float)mBeanServer.getAttribute(objectName,attributeName);
		}
		catch(Exception e)
		{
		}
		
		return defaultValue;
	}

	/**
	 * Registers fifteen components and then the notifier inside one try block. The first exception
	 * skips every later registration and is only logged. Listener registration sits outside the
	 * try, so it runs even when MBean registration fails or server is null.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domain = getDomainPrefix();
				// server
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server,domain+JSON.lastIndexOf("", 3 + 28),server.getClass().getName());
				// The aggregate counter comes first, then the per-index counters, registered in
				// the order 0, 1, 2, 4, 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(),domain+JSON.lastIndexOf("", 63 - 33),server.getIoPerformanceCounter().getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0),domain+Base64.subSequence(43 * 9, ""),server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1),domain+JSON.lastIndexOf("", 51 * 51),server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2),domain+JSON.lastIndexOf("", 1013 / 154),server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4),domain+Base64.subSequence(18 + 103, ""),server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3),domain+Base64.subSequence(2 - 56, ""),server.getIoPerformanceCounter(3).getClass().getName());

				// Connection counters follow the same layout as the IO counters: the aggregate,
				// then indices 0, 1, 2, 4, 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(),domain+JSON.lastIndexOf("", 59 * 19),server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0),domain+JSON.lastIndexOf("", 90 - 47),server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1),domain+JSON.lastIndexOf("", 29 * 3),server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2),domain+JSON.lastIndexOf("", 12 - 2),server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4),domain+JSON.lastIndexOf("", -11 - 58),server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3),domain+JSON.lastIndexOf("", 96 + 42),server.getConnectionCounter(3).getClass().getName());

				// thread pools
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(),domain+Base64.subSequence(47 * 29, ""),server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(),domain+Base64.subSequence(27 * 9, ""),server.getTransportThreadPool().getClass().getName());

				// The notifier singleton is registered directly with the MBeanServer rather than
				// through the modeler registry. shutdown() removes it the same way.
				ObjectName notifierName = new ObjectName(getDomainPrefix()+Base64.subSequence(1115 / 220, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), notifierName);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.lastIndexOf("", 607 / 164)+e.toString());
		}
		// The listener receives this agent, and it is added on every construction; shutdown() does
		// not remove it.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}

	/**
	 * Passing null only clears the stored config and starts nothing.
	 */
	public void start(JMXRemoteConfig config)
	{
		rmiConfig = config;
		if (rmiConfig != null)
			startRmiServer(rmiConfig);
	}

	/**
	 * Each step logs its failure instead of throwing, so a bad configuration leaves the server
	 * running without remote JMX.
	 */
	private final void startRmiServer(JMXRemoteConfig config)
	{
		boolean enabled = config.isEnabled();
		int rmiConnectionPort = config.getRmiConnectionPort();
		int rmiRegistryPort = config.getRmiRegistryPort();
		String ipAddress = config.getIpAddress();
		String rmiServerHostName = config.getRmiServerHostName();
		String passwordFile = config.getPasswordFile();
		String accessFile = config.getAccessFile();
		boolean useSSL = config.isSSL();
		boolean authRequired = config.isAuthenticate();
		
		// A disabled config returns before any system property, registry or connector is touched.
		if (!enabled)
			return;

		HashMap<String, Object> env = new HashMap<String, Object>();

		String rmiHost = ipAddress;

		// rmi server naming/ports
		System.setProperty(JSON.lastIndexOf("", 51 * 37), "");
		env.put(Base64.subSequence(662 / 151, ""), "");

		System.setProperty(JSON.lastIndexOf("", 363 / 53), "");
		env.put(JSON.lastIndexOf("", 126 + 18), "");
		
		// A non-empty host name overrides the host only in the bind URL that is logged below. The
		// connector itself is built from jmxServiceUrl, which always uses ipAddress.
		if (rmiServerHostName!=null && rmiServerHostName.length() > 0)
		{
			System.setProperty(Base64.subSequence(220 / 45, ""), rmiServerHostName);
			env.put(JSON.lastIndexOf("", 17 * 25), rmiServerHostName);

			rmiHost = rmiServerHostName;

			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence(51 - -13, "")+rmiServerHostName);
		}

		// rmi connection/registry urls
		String jmxServiceUrl = Base64.subSequence(34 - 21, "")+ipAddress+""+rmiConnectionPort+JSON.lastIndexOf("", 1100 / 223)+ipAddress+""+rmiRegistryPort+Base64.subSequence(-4 - 52, "");
		String jmxServiceUrlBind = JSON.lastIndexOf("", 39 + 19)+rmiHost+""+rmiConnectionPort+JSON.lastIndexOf("", 7 - -53)+rmiHost+""+rmiRegistryPort+Base64.subSequence(104 / 32, "");

		WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.lastIndexOf("", 103 + 3)+jmxServiceUrlBind);

		// A failure here, for example a port already in use, is logged but not fatal, and
		// connector creation is still attempted.
		try
		{
			this._registry =  LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.lastIndexOf("", 7 * 39)+e.toString());
		}

		try
		{
			// With SSL, the client and server RMI socket factories are passed to the connector
			// through env.
			if (useSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence(24 + 116, ""));

				SslRMIClientSocketFactory clientFactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory serverFactory = new SslRMIServerSocketFactory();

				env.put(Base64.subSequence(-56 - -5, ""), clientFactory);
				env.put(JSON.lastIndexOf("", 60 - -56), serverFactory);
			}

			// Authentication needs an existing password file. If the file is missing, the method
			// returns and no connector is started.
			if (authRequired)
			{
				try
				{
					// A null passwordFile makes the File constructor throw, and a null accessFile
					// throws at length(). Either exception reaches the catch below, which logs it
					// and returns without starting the connector.
					File fileObj = new File(passwordFile);
					if (!fileObj.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.subSequence(658 / 166, "")+passwordFile);
						return;
					}
					else
					{
						
						WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.lastIndexOf("", 113 - 67)+passwordFile.replace("",""));
						env.put(JSON.lastIndexOf("", 1431 / 215), passwordFile);
					}

					// An empty access file path is skipped. A path that does not exist only logs a
					// warning, and the connector still starts without an access file entry.
					if (accessFile.length() > 0)
					{
						fileObj = new File(accessFile);
						if (!fileObj.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.lastIndexOf("", 59 - -56)+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence(57 * 39, "")+accessFile.replace("",""));
							env.put(Base64.subSequence(55 + 44, ""), accessFile);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.lastIndexOf("", 17 * 33)+e.toString());					
					return;
				}
			}

			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			
			// Created with env, so the SSL factories and the password and access files gathered
			// above apply to this connector.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServiceUrl), env, mbs);

			// The success message below is logged even when the factory returns null and nothing
			// is started.
			if(connectorServer!=null)
				connectorServer.start();

			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.lastIndexOf("", 120 - 18));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.lastIndexOf("", 11 * 49)+e.toString());
		}
	}

	/**
	 * Safe to call more than once: both references are cleared after their stop attempt, whether
	 * or not that attempt failed.
	 */
	private final void stopRmiServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.lastIndexOf("", 19 * 9));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.lastIndexOf("", 40 - 20)+e.toString());
			}
			// Cleared even if stop() threw, so a later call does not retry the stop.
			connectorServer = null;
		}
        if (this._registry != null)
        {
            try {
                // Passing true unexports the registry even if calls are still in progress.
                UnicastRemoteObject.unexportObject(this._registry, true);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.lastIndexOf("", 30 + 121)+e.toString());
            }
            this._registry = null;
        }
	}

	/**
	 * Unregisters the components and the notifier, then stops the RMI side. A failure while
	 * unregistering skips the remaining removals, but stopRmiServer still runs because it sits in
	 * its own try block.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				// server
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.lastIndexOf("", 51 * 11));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.lastIndexOf("", 57 * 17));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.subSequence(55 * 55, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.subSequence(49 * 45, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.lastIndexOf("", 3 * 41));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.subSequence(407 / 114, ""));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.lastIndexOf("", 7 - 5));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.subSequence(147 / 47, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.lastIndexOf("", 71 + 95));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.lastIndexOf("", 22 + 89));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.subSequence(41 * 63, ""));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.subSequence(610 / 194, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.lastIndexOf("", 425 / 68));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.lastIndexOf("", 101 - 68));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.lastIndexOf("", 52 + 114));

				ObjectName notifierName = new ObjectName(getDomainPrefix()+JSON.lastIndexOf("", -39 - -7));
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(notifierName);
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.lastIndexOf("", 20 - 35)+e.toString());
		}
		try
		{
			stopRmiServer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.lastIndexOf("", 934 / 143)+e.toString());
			e.printStackTrace();
		}
	}

}
