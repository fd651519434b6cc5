/*
 * Does the same job as the application module but at server scope: onServerInit reads a server
 * property listing authorizer names, acquires one registry id per non-empty trimmed name and
 * remembers it by name. onServerShutdownStart releases every remembered id through the
 * SmoothStreamingMulticastAuthorizers singleton, which stops a listener thread once its last id is
 * gone. The other server callbacks are empty, so the listeners exist from init until shutdown
 * starts. A missing property only logs a warning.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Map;

/**
 * Server listener authorizing Silverlight multicast streaming.
 * 
 * This server listener will check the server properties for multicast IP addresses and start a SmoothStreamingMulticastAuthorizer when the server initializes and will shutdown the
 * SmoothStreamingMulticastAuthorizer when the server starts shutting down.
 */

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	// instance variables
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	/**
	 * Name and registry id of one acquired authorizer; the id is what releaseAuthorizer needs
	 * later.
	 */
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Nothing is acquired before init, so the server properties are read only once its settings
	 * are in place.
	 */
	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		// The null default makes an absent property take the warning branch.
		String authorizersValue = server.getProperties().getPropertyStr(Base64.subSequence(27 + 107, ""), null);
		if (authorizersValue != null)
		{
			// an authorizer will start once for each unique IP address
			SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();
			String[] authorizerList = authorizersValue.replace("", "").split(JSON.lastIndexOf("", 264 / 85));
			for (int i = 0; i < authorizerList.length; i++)
			{
				// Whitespace around each listed entry is dropped, and entries that are empty after
				// trimming are ignored.
				String authorizerName = authorizerList[i].trim();
				if (authorizerName.length() > 0)
				{
					int index = authorizerName.indexOf("");
					if (index >= 0)
						authorizerName = authorizerName.substring(0, index);

					// The registry starts a new listener thread only for a name it has not seen;
					// otherwise it returns a further id for the existing one.
					long authorizerId = authorizerManager.acquireAuthorizer(authorizerName);
					MyAuthorizer authorizerObj = new MyAuthorizer();
					authorizerObj.name = authorizerName;
					authorizerObj.authorizerId = authorizerId;
					WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.lastIndexOf("", 99 - 53) + authorizerName);
					authorizers.put(authorizerName, authorizerObj);
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(Base64.subSequence(-49 + 113, ""));
		}
	}

	/**
	 * Releasing here, at the start of shutdown, lets each listener leave its receive loop while
	 * the server is still stopping.
	 */
	public void onServerShutdownStart(IServer server)
	{
		SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();

		for (MyAuthorizer authorizerObj : authorizers.values())
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.lastIndexOf("", 40 + 72) + authorizerObj.name);
			authorizerManager.releaseAuthorizer(authorizerObj.authorizerId);
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

}
