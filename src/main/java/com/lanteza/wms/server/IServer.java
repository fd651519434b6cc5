/*
 * Server-wide contract covering the configuration properties, registration of lifecycle listeners,
 * sizing of and access to the handler and transport thread pools, and the command interface
 * endpoint. It also covers the user agent list, UDP port management, IO and connection counters,
 * and client id generation. Start, stop, reload and status calls are available for individual
 * vhosts, along with shutdown of the whole server.
 */
package com.lanteza.wms.server;

import java.util.List;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostList;

public interface IServer
{
	public WMSProperties getProperties();

	/**
	 * Listeners are IServerNotify instances, which define the create, init and shutdown callbacks.
	 */
	public void addServerListener(IServerNotify serverListener);

	public void removeServerListener(IServerNotify serverListener);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public HostPort getCommandInterfaceHostPort();

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public List<String> getAdminInterfaceObjectList();

	public UDPPortManager getUDPPortManager();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int ioCounterType);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public RandomIdGenerator getClientIdGenerator();

	public boolean isAcceptWOWZConnections();

	public boolean isInitiateWOWZConnections();

	public VHostList getVHostList();

	public boolean isVHostRunning(String vhostName);

	/**
	 * Reloads vhost configuration; startVHost, stopVHost and isVHostRunning each act on one vhost
	 * chosen by name.
	 */
	public void reloadVHostConfig();

	public void startVHost(String vhostName);

	public void stopVHost(String vhostName);

	public void stopServer();

	public String getServerGUID();

	public String getSessionGUID();

	public void updateLoggingDuration();
}
