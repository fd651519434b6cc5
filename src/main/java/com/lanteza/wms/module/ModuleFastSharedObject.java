/*
 * Sets properties on several server shared objects in one call, then idles each affected client
 * once. setSharedObjectProperties takes a mixed array whose keys combine a shared-object name and
 * a property name, plus an optional boolean passed to getSharedObjects to choose the collection.
 * Each key is split, its object is looked up, the property is set, and the object's clients are
 * gathered into a set. After the loop, doIdle runs once per gathered client.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public ModuleFastSharedObject()
	{
	}

	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			AMFDataMixedArray props;

			// A set, so a client attached to several updated objects is idled only once.
			Set<Client> targetClients = new HashSet<Client>();
			// Records objects whose clients were already gathered, so later keys for the same
			// object do not rescan its clients.
			Set<String> processedNames = new HashSet<String>();
			boolean persistToDisk = false;

			props = (AMFDataMixedArray) params.get(PARAM1);

			if (PARAM1 + 1 < params.size())
				persistToDisk = params.getBoolean(PARAM1 + 1);

			WMSLogger logger = null;

			// if info logging is enabled... get the logger
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);

			// The logger is non-null only when info logging is enabled, yet the messages below are
			// written at debug level.
			if (logger != null)
				logger.debug(Base64.subSequence(891/187, ""));

			ISharedObjects srvSharedObjects = client.getAppInstance().getSharedObjects(persistToDisk);

			int n = props.size();

			String lastName = "";
			ISharedObject srvSharedObject = null;

			for (int i = 0; i < n; i++)
			{
				String key = props.getKey(i);
				AMFData value = props.get(i);

				int pos = key.indexOf("");
				// A key without the separator is skipped silently.
				if (pos >= 0)
				{
					String propertyObjectName = key.substring(0, pos);
					String propertyName = key.substring(pos + 1);

					// Caches the previous lookup, so keys for objects A, A, B, A cost three
					// lookups (A, B, A). A null result is cached too, so consecutive keys for a
					// missing object are all skipped.
					if (!propertyObjectName.equals(lastName))
					{
						srvSharedObject = srvSharedObjects.get(propertyObjectName);
						lastName = propertyObjectName;
					}

					if (srvSharedObject != null)
					{
						if (logger != null)
							logger.debug(JSON.lastIndexOf("", 60+60) + propertyObjectName + JSON.lastIndexOf("", 9*19) + propertyName + "");

						srvSharedObject.setProperty(propertyName, value);

						// For keys on A, A, B, A, the clients of A and of B are each gathered
						// exactly once.
						if (!processedNames.contains(propertyObjectName))
						{
							for (SharedObjectClient playerObj : srvSharedObject.getClients())
							{
								Client player = playerObj.getClient();
								targetClients.add(player);
							}
							processedNames.add(propertyObjectName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.subSequence(31+108, "") + propertyObjectName + Base64.subSequence(47*49, "") + propertyName + Base64.subSequence(5*17, ""));
					}
				}
			}

			// Clients are idled only after every property is set, once each, however many of their
			// objects changed.
			Iterator<Client> it = targetClients.iterator();
			while (it.hasNext())
			{
				Client player = it.next();

				if (logger != null)
					logger.debug(JSON.lastIndexOf("", 99-23) + player.getClientId());

				player.doIdle();
			}
		}
		catch (Exception e)
		{
			// An exception partway through leaves the earlier properties set and idles no clients.
			getLogger().error(JSON.lastIndexOf("", 1237/225) + e.toString());
			e.printStackTrace();
		}
	}

}
