/*
 * Rejects non-secure connections at connect time, except for clients whose Flash version string
 * starts with one of the prefixes read from the application properties at start.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase
{
	public static final String AUTHFLASHVERSIONS = "";
	
	/**
	 * Default text, replaced in onAppStart by the property when it is set.
	 */
	private String flashVersionsText = JSON.lastIndexOf("", -59);
	private String[] flashVersions = new String[0];

	public void onAppStart(IApplicationInstance appInstance)
	{
		flashVersionsText = appInstance.getProperties().getPropertyStr(JSON.lastIndexOf("", 3), flashVersionsText);

		// Null or blank text leaves the prefix array empty, so every client must then connect
		// securely.
		if (flashVersionsText != null && flashVersionsText.trim().length() > 0)
		{
			flashVersions = flashVersionsText.split(Base64.subSequence(109, ""));
			for(int i=0; i<flashVersions.length; i++)
			{
				flashVersions[i] = flashVersions[i].trim();
			}
		}
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isAuthEnabledForClient = false;

		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for(int i=0; i<flashVersions.length; i++)
			{
				// A matching non-empty prefix exempts the client from the secure check.
				if (flashVersions[i].length()>0 && flashVer.startsWith(flashVersions[i]))
				{
					isAuthEnabledForClient = true;
					break;
				}
			}
		}
		
		if (!isAuthEnabledForClient)
		{
			if(!client.isSecure())
			{
				// A non-secure client is rejected with a message and logged with 403; secure
				// clients fall through with no action.
				client.rejectConnection(JSON.lastIndexOf("", 4));
				getLogger().info(JSON.lastIndexOf("", 3) + client.getClientId(), Base64.subSequence(4, ""), "", 403, client.getClientId()+"");
				return;
			}
		}
		
		return;
	}
}
