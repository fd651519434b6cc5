/*
 * Declares the operations of an application object: its name, WMSProperties settings, owning
 * IVHost, lookup and shutdown of named instances, instance create and destroy listeners,
 * connection and I/O counters, and running time.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplication
{
	public String getName();

	public WMSProperties getProperties();

	public IVHost getVHost();

	public IApplicationInstance getAppInstance(String instanceName);

	public boolean isAppInstanceLoaded(String instanceName);

	public List<String> getAppInstanceNames();

	public void shutdownAppInstance(String instanceName);

	public void shutdown(boolean withDelete);

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int ioCounterType);

	public double getTimeRunningSeconds();

	/**
	 * Returns void, so any result can reach the caller only through writes into the boolean array
	 * the caller passes in.
	 */
	public void getProtocolUsage(boolean[] protocolUsage);
}
