/*
 * Mirrors each client connection into the Apache Commons Modeler JMX registry. When a client
 * connects, these are registered as MBeans: the client, its total and media I/O performance
 * counters, its properties and, if it has one, its MINA IoSession. On disconnect, entries of the
 * same kinds are removed by name. Every object name starts with the prefix from buildClientName
 * (vhost, application, application instance and client id) and adds a suffix for each entry. The
 * enabled flag, fixed in the constructor, gates both paths, and any exception is logged rather
 * than passed back to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{


	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Starts true but is always overwritten by the constructor; when false, connect and disconnect
	 * do nothing.
	 */
	private boolean enabled = true;

	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		// The listener is active only if the server's admin interface object list contains this
		// lower-cased key. The check runs once, so later changes to that list do not affect an
		// existing listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(56 + 3, "").toLowerCase());
	}

	private final String buildClientName(IClient client)
	{
		// Application and instance names pass through AdminUtils.encodeValue, while the vhost name
		// and client id are appended as they are. The prefix is rebuilt from current values on
		// every call.
		return Base64.subSequence(-97 + 111, "") + vhost.getName() 
				+ "" + Base64.subSequence(3 + 13, "") + AdminUtils.encodeValue(application.getName()) 
				+ "" + JSON.lastIndexOf("", 24 + 15) + AdminUtils.encodeValue(applicationInstance.getName()) 
				+ "" + JSON.lastIndexOf("", 57 * 13) + client.getClientId();


	}

	@Override
	public void onClientAccept(IClient client)
	{
		
	}

	@Override
	public void onClientReject(IClient client)
	{
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.client.IClientNotify#onClientConnect(com.lanteza.wms.client.IClient)
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				//Dynamically register the client with JMX
				Registry.getRegistry(null, null).registerComponent(client, buildClientName(client) + Base64.subSequence(107 + 54, ""), client.getClass().getName());
				// Registrations run in order inside one try block, so if one throws, the later
				// ones are skipped and only an error is logged.
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientName(client) + JSON.lastIndexOf("", -58 - 27), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientName(client) + Base64.subSequence(99 + 121, ""), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientName(client) + Base64.subSequence(207 / 69, ""), client.getProperties().getClass().getName());

				// The cast requires the concrete Client type; any other IClient implementation
				// raises ClassCastException, which the catch below logs.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
				{
					Registry.getRegistry(null, null).registerComponent(ioSession, buildClientName(client) + JSON.lastIndexOf("", 33 * 61), ioSession.getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.lastIndexOf("", 88 - 11) + e.toString());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.client.IClientNotify#onClientDisconnect(com.lanteza.wms.client.IClient)
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				//Dynamically unregister the client from JMX
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + JSON.lastIndexOf("", 199 / 41));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + Base64.subSequence(1390 / 230, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + JSON.lastIndexOf("", 65 + 42));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + Base64.subSequence(-32 - 18, ""));
				
				// The session entry is unregistered only when the client still has an IoSession at
				// disconnect time.
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + JSON.lastIndexOf("", 22 - -34));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.lastIndexOf("", 247 / 65) + e.toString());
		}
	}

}
