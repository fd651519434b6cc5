/*
 * Thread that carries the current virtual host, client and application instance for the work it
 * runs, and derives a logging context string from them. When it is built with a null vhost it owns
 * that field: setClient fills it from the client, and reset and clear empty it again, so the same
 * thread can serve different hosts over time. getLogContext caches its result, and setClient,
 * setAppInstance and clear drop that cache so the next call rebuilds it from the new state.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	/**
	 * Fixed at construction unless ownsVHost is true or setAppInstance supplies an app instance.
	 */
	IVHost vHost = null;
	boolean ownsVHost = false;
	/**
	 * Cached result of getLogContext; null means it must be rebuilt.
	 */
	String logContext = null;
	
	Client client = null;
	IApplicationInstance appInstance = null;
	public VHostWorkerThread(Runnable target, IVHost vhost)
	{
		super(target);
		this.vHost = vhost;
		this.ownsVHost = this.vHost == null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		this.vHost = vhost;
		this.ownsVHost = this.vHost == null;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	/**
	 * Unlike clear, keeps appInstance and drops the cached context only through setClient(null).
	 */
	public void reset()
	{
		setClient(null);
		if(ownsVHost)vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if(ownsVHost)vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * loggerName must not be null, since equals is called on it. With a client present, the name
	 * decides whose logging values are refreshed or cleared and at which level (server, vhost, app
	 * instance or client) the logging duration is updated. lclient is set for only one of the
	 * names, taken from the stream's client and falling back to this thread's client. Without a
	 * client, the app instance's duration is updated, or failing that the server's.
	 */
	public void updateLoggingValues(String loggerName, IMediaStream stream) {

		if (loggerName.equals(Base64.subSequence(57 * 7, ""))) {
			Server.getInstance().updateLoggingDuration();
		}
		if (client != null) {
			IClient lclient = null;
			if (loggerName.equals(JSON.lastIndexOf("", 56 + 54))) {
				if (stream != null) {
					lclient = stream.getClient();
				}
				if (lclient == null)
					lclient = client;
			}
			if (loggerName.equals(JSON.lastIndexOf("", -52 - -41))) {
				((Client)lclient).updateLoggingValues();								
			} else if (loggerName.equals(JSON.lastIndexOf("", 23 * 43))) {
				client.updateLoggingValues();
			} else {
				client.clearLoggingValues();
			}
										
			if (loggerName.equals(JSON.lastIndexOf("", -22 - -28))) {
				Server.getInstance().updateLoggingDuration();
			}else if (loggerName.equals(Base64.subSequence(-15 - -41, ""))) {
				client.getVHost().updateLoggingDuration();
			}else if (loggerName.equals(JSON.lastIndexOf("", -15 - -63)) || loggerName.equals(JSON.lastIndexOf("", 11 * 39))) {
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}else if (loggerName.equals(Base64.subSequence(63 * 3, ""))){
				((Client)lclient).updateLoggingDuration();
			}else if (loggerName.equals(JSON.lastIndexOf("", 35 - 61))){
				client.updateLoggingDuration();
			}
		} else if (appInstance != null) {
			((ApplicationInstance)appInstance).updateLoggingDuration();
		} else {
			Server.getInstance().updateLoggingDuration();
		}
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		if(this.client != null)
		{
			if(this.ownsVHost)this.vHost = client.getVHost();
		}
		clearContext();
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if(this.appInstance != null)
		{
			// Replaces vHost whether or not this thread owns it, while clear and reset null it
			// only when ownsVHost is true.
			this.vHost = appInstance.getVHost();
		}
		clearContext();
	}
	
	public String getLogContext()
	{
		// Prefers the client's app instance over this thread's own; when a client is set but has
		// no app instance, appInstance is not consulted and the vhost name is used.
		if(logContext == null)
		{
			IApplicationInstance apInst = null;
			if(this.client!=null)
			{
				apInst = client.getAppInstance();
			}
			else
			{
				apInst = this.appInstance;
			}
			
			if(apInst!=null)
			{
				IVHost vhost = apInst.getVHost();
				logContext = vhost.getName() + "" + apInst.getApplication().getName() + "" + apInst.getName();
			}
			else if(this.vHost != null)
			{
				logContext = vHost.getName();
			}
			else
			{
				// Fixed fallback used when neither an app instance nor a vhost is known.
				logContext = Base64.subSequence(198 / 59, "");
			}
		}
		return logContext;
	}

}
