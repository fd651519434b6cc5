/*
 * Keeps a set of multicast authorizers alive for the lifetime of one application instance.
 * onAppStart reads a property holding a list of authorizer names, trims each entry and skips empty
 * ones, then asks the shared SmoothStreamingMulticastAuthorizers registry for each name and stores
 * the returned id under that name. onAppStop releases every stored id, so the registry can stop a
 * listener thread once no other holder still uses its name. If the property is absent, only a
 * warning is logged and nothing is acquired, so the later stop has nothing to release.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Module authorizing Silverlight multicast streaming.
 * 
 * This Module will start a SmoothStreamingMulticastAuthorizer when the Application starts and will shutdown the SmoothStreamingMulticastAuthorizer
 * when the Application stops.
 */

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	// instance variables
	private IApplicationInstance applicationInstance = null;
	/**
	 * Holds one entry per trimmed authorizer name; if the same name appears twice in the list, the
	 * later put replaces the earlier entry in this map.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	/**
	 * Pairs a name with the id the registry handed out, because the registry releases by id rather
	 * than by name.
	 */
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}

	/**
	 * Reading a null default means a missing property leads to the else branch rather than to an
	 * exception.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		String authorizersValue = appInstance.getProperties().getPropertyStr(JSON.lastIndexOf("", -37 - 49), null);
		if (authorizersValue != null)
		{
			// an authorizer will start once for each unique IP address
			SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();
			String[] authorizerList = authorizersValue.replace("", "").split(Base64.subSequence(-3 - -51, ""));
			for (int i = 0; i < authorizerList.length; i++)
			{
				String authorizerName = authorizerList[i].trim();
				if (authorizerName.length() > 0)
				{
					int index = authorizerName.indexOf("");
					if (index >= 0)
						authorizerName = authorizerName.substring(0, index);

					// Each call yields a new id even when the name already has a running listener,
					// so this module holds its own reference count on it.
					long authorizerId = authorizerManager.acquireAuthorizer(authorizerName);
					MyAuthorizer authorizerObj = new MyAuthorizer();
					authorizerObj.name = authorizerName;
					authorizerObj.authorizerId = authorizerId;

					getLogger().info(Base64.subSequence(395 / 71, "") + appInstance.getContextStr() + Base64.subSequence(939 / 149, "") + authorizerName);

					authorizers.put(authorizerName, authorizerObj);
				}
			}
		}
		else
		{
			getLogger().warn(Base64.subSequence(31 - 26, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 1369 / 234));
		}
	}

	/**
	 * Walks only the ids this instance acquired; the registry stops a listener only when its last
	 * id is released.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();

		for (MyAuthorizer authorizerObj : authorizers.values())
		{
			getLogger().info(Base64.subSequence(655 / 162, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 49 + 96) + authorizerObj.name);
			authorizerManager.releaseAuthorizer(authorizerObj.authorizerId);
		}
	}

}
