/*
 * Exposes media caster control to remote clients as module methods and logs application start and
 * stop. Each handler reads the media caster id from parameter 3 of the call and looks it up in the
 * application instance's MediaCasterStreamMap. acquireMediaCaster and releaseMediaCaster keep a
 * per-id holder that counts the acquisitions made through this module, synchronizing on the
 * holders map. onAppStop then releases every outstanding acquisition before clearing the map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * lockCount is the number of acquires made through this module on item that have not yet been
	 * released; streamType is the one resolved on the first acquire.
	 */
	class MediaCasterHolder 
	{
		int lockCount = 0;
		String mediaCasterId = null;
		String streamType = null;
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(String mediaCasterId, String streamType, MediaCasterStreamItem item)
		{
			this.mediaCasterId = mediaCasterId;
			this.streamType = streamType;
			this.item = item;
		}
	}
	
	/**
	 * Keyed by the id exactly as the client sent it; read and written only inside
	 * synchronized(holders).
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence(41 * 19, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
	}
		
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence(31 * 53, "") + appInstance.getApplication().getName() + "" + appInstance.getName());

		synchronized(holders)
		{
			for (MediaCasterHolder v : holders.values())
			{
				// Releases the item once per outstanding count, so the item's own count drops by
				// exactly what this module added.
				while(v.lockCount>0)
				{
					getLogger().info(Base64.subSequence(-35 - 25, "") + v.mediaCasterId);
					v.item.release();
					v.lockCount--;
				}
			}
			holders.clear();
		}
	}
	
	/**
	 * Replies 0 when the id is unknown, the same reply as an item with no locks.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		int result = 0;
		if (item != null)
			result = item.getLockCount();
		else
			getLogger().info(Base64.subSequence(27 * 9, "") + mediaCasterId);
		sendResult(client, params, result);
	}
	
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		int result = 0;
		if (item != null)
			result = item.getPlayerCount();
		else
			getLogger().info(JSON.lastIndexOf("", 493 / 140) + mediaCasterId);
		sendResult(client,params,result);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray list = new AMFDataArray();
		
		List<String> names = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String name : names)
			list.add(new AMFDataItem(name));

		sendResult(client, params, list);
	}
	
	/**
	 * Sends no result to the client in either case.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (item != null)
			item.reset();
		else
			getLogger().info(JSON.lastIndexOf("", 59 - 19) + mediaCasterId);
	}
	
	/**
	 * Shuts down the item directly; it stays in the stream map and in holders.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (item != null)
			item.shutdown(false);
		else
			getLogger().info(JSON.lastIndexOf("", -37 - -28) + mediaCasterId);
	}
	
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		// The stream type is an optional argument at position 4.
		String streamType = params.size()>4?params.getString(4):null;
		
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterId);
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType == null)
					streamType = appInstance.getStreamType();
				// The map's acquire already took one lock count on the item, which is why the new
				// holder starts at 1.
				MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(mediaCasterId, streamType);
				if (item != null)
				{
					holder = new MediaCasterHolder(mediaCasterId, streamType, item);
					holder.lockCount++;
					holders.put(mediaCasterId, holder);
				}
				else
					getLogger().error(JSON.lastIndexOf("", 761 / 193) + mediaCasterId + Base64.subSequence(49 * 47, "") + streamType + JSON.lastIndexOf("", 555 / 84));
			}
			else
			{
				// Later calls reuse the holder whatever stream type they pass.
				holder.item.acquire();
				holder.lockCount++;
			}
			if (holder != null)
				getLogger().info(JSON.lastIndexOf("", 930 / 144) + mediaCasterId + JSON.lastIndexOf("", 668 / 166) + streamType + Base64.subSequence(437 / 69, ""));
		}
	}
	
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterId);
			if (holder != null)
			{
				holder.item.release();
				holder.lockCount--;
				// Once the count is back to zero the holder is dropped, so the next acquire
				// resolves the stream type through the map again.
				if (holder.lockCount == 0)
					holders.remove(mediaCasterId);
				getLogger().info(Base64.subSequence(20 - -42, "") + mediaCasterId + Base64.subSequence(36 - 33, ""));
			}
			else
				getLogger().error(JSON.lastIndexOf("", 573 / 109) + mediaCasterId + JSON.lastIndexOf("", 49 * 49));
		}
	}

}
