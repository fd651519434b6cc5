/*
 * Caches Verimatrix content keys by position id and fetches them either on demand or ahead of time
 * on a thread pool. getKey serves a key from the cache, or else requests it synchronously and
 * caches a good answer. preFetchKey queues uncached resources and starts run on the pool when no
 * run is active. The queue, the cache and the isRunning and active flags all share one lock. init
 * must come before any use, because both fetch paths read the module and runIfNeeded submits to
 * the pool.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True while a run is queued or executing; it is set in runIfNeeded and cleared only by run
	 * when no work remains, so at most one run drains the queue at a time.
	 */
	protected boolean isRunning = false;
	/**
	 * Once deactivate clears this, no new run starts, an executing run stops after its current
	 * request, and trim does nothing.
	 */
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	
	/**
	 * Resources waiting for run, taken in insertion order; an entry equal to one already waiting
	 * is not added again.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	/**
	 * Fetched resources keyed by position id; lastUsedTime on each entry decides eviction in trim.
	 */
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Idle age in milliseconds before trim evicts an entry: 10 * 60 * 1000 = 600000, ten minutes.
	 */
	protected int trimTimeout = 10 * 60 * 1000;

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	public VerimatrixResource getKey(String resourceName, long position, String channelName)
	{
		return getKey(resourceName, position, channelName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}
	
	/**
	 * Returns the cached entry for the position id, or else requests the key using the type's
	 * request timeout. It returns null when the server is unavailable, the key is not good, or the
	 * request throws. A cache hit here does not refresh lastUsedTime.
	 */
	public VerimatrixResource getKey(String resourceName, long position, String channelName, int resourceType)
	{
		VerimatrixResource resource = null;
		
		String positionId = VerimatrixResource.getPositionId(resourceName, position, channelName, resourceType);
		
		if (resource == null)
		{
			synchronized (this.lock)
			{
				resource = this.resourceList.get(positionId);
			}

			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.lastIndexOf("", 61 * 59) + positionId);
			}
		}

		
		if (resource == null)
		{

			try
			{
				
				if (module.isServerAvailable(resourceType))
				{
					VerimatrixKeyResponse response = null;
					
					// Smooth resources use the smooth server settings, and every other type goes
					// to the cupertino server.
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, resourceName, channelName, position, resourceType);
					else
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, resourceName, channelName, position, resourceType);
					
					// Only a good key creates and caches a resource, so a failed answer is retried
					// on the next call.
					if (response.isGoodKey())
					{
						resource = new VerimatrixResource(resourceName, position, channelName, resourceType);
						resource.key = response.key;
						resource.location = response.location;
						resource.locationBase = response.locationBase;
						resource.lastUsedTime = System.currentTimeMillis();
						
						// The key id and license URLs are copied only for smooth resources.
						if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							resource.keyId = response.keyId;
							resource.laUrl = response.laurl;
							resource.lauUrl = response.lauurl;
						}
						
						// The request runs outside the lock, so two concurrent misses may both
						// fetch; the later put replaces the earlier entry.
						synchronized (this.lock)
						{
							this.resourceList.put(positionId, resource);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.subSequence(489 / 76, "") + e.toString());
			}

			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.subSequence(653 / 187, "") + positionId + JSON.lastIndexOf("", -64 - 38) + BufferUtils.encodeHexString(resource.key));
			}
		}

		if (resource == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.lastIndexOf("", -66 - -12) + positionId);
		
		return resource;
	}
	
	public void preFetchKey(String resourceName, long position, String channelName, int resourceType)
	{
		preFetchKey(new VerimatrixResource(resourceName, position, channelName, resourceType));
	}
	
	/**
	 * A cache hit only refreshes lastUsedTime, which keeps the entry from being trimmed. A miss
	 * queues the resource unless an equal one is already waiting, and then a run is started if
	 * needed.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();
		
		long currentTime = System.currentTimeMillis();
		
		synchronized (this.lock)
		{
			VerimatrixResource cachedResource = resourceList.get(positionId);
			
			if (cachedResource != null)
			{
				cachedResource.lastUsedTime = currentTime;
			}
			else
			{
				if (!this.fetchQueue.contains(resource))
					this.fetchQueue.add(resource);
			}
			
			// The lock is held here, but Java monitors are reentrant, so the synchronized block in
			// runIfNeeded does not block.
			runIfNeeded();
		}
	}

	public void clearCache()
	{
		synchronized (this.lock)
		{
			this.resourceList.clear();
		}
	}

	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning()
	{
		synchronized(this.lock)
		{
			return this.isRunning;
		}
	}

	/**
	 * Submits run only when active, not already running and the queue is non-empty. isRunning is
	 * set before execute, so a concurrent caller cannot submit a second run.
	 */
	protected void runIfNeeded()
	{
		synchronized(this.lock)
		{
			if (this.active && !this.isRunning)
			{
				if (isWorkWaiting())
				{
					this.isRunning = true;
					threadPool.execute(this);
				}
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			return this.fetchQueue.size()>0;
		}
	}
	
	public void deactivate()
	{
		synchronized(this.lock)
		{
			this.active = false;
		}
	}
	
	/**
	 * Copies the cache values under the lock, then tests each entry in its own short lock so
	 * lookups can interleave, and returns early if deactivated midway. Example with the default
	 * timeout: an entry last used 700000 ms before currentTime is removed, while one used 500000
	 * ms before is kept.
	 */
	public void trim()
	{
		
		List<VerimatrixResource> resources = new ArrayList<VerimatrixResource>();
		
		synchronized (this.lock)
		{
			if (!this.active)
				return;
			
			resources.addAll(this.resourceList.values());
		}
		
		long currentTime = System.currentTimeMillis();
		
		for(VerimatrixResource resource:resources)
		{
			String positionId = resource.getPositionId();
			
			boolean found=false;
			
			synchronized (this.lock)
			{
				if (currentTime - resource.lastUsedTime > this.trimTimeout)
				{
					this.resourceList.remove(positionId);
					found = true;
				}
				
				if (!this.active)
					return;
			}

			if (found && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.lastIndexOf("", 14 + 117) + positionId);
		}
	}


	/**
	 * Drains the queue one resource per pass. The first pass has no resource, so it only takes the
	 * head of the queue. Each later pass requests that resource's key with pingTimeout and caches
	 * a good answer under its position id.
	 */
	public void run()
	{
		VerimatrixResource resource = null;
		
		while(true)
		{
			try
			{
				// When the server for this type is unavailable, the resource is dropped rather
				// than requeued.
				if (resource != null && module.isServerAvailable(resource.resourceType))
				{
					VerimatrixKeyResponse response = null;
					
					if (resource.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, resource.resourceName, resource.channelName, resource.position, resource.resourceType);
					else
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, resource.resourceName, resource.channelName, resource.position, resource.resourceType);
					
					if (response.isGoodKey())
					{
						String positionId = resource.getPositionId();
						
						resource.key = response.key;
						resource.location = response.location;
						resource.locationBase = response.locationBase;
						resource.lastUsedTime = System.currentTimeMillis();
						
						if (resource.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							resource.keyId = response.keyId;
							resource.laUrl = response.laurl;
							resource.lauUrl = response.lauurl;
						}
						
						synchronized (this.lock)
						{
							this.resourceList.put(positionId, resource);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.subSequence(14 + 124, "") + e.toString());
			}

			
			// Taking the next item and clearing isRunning happen under one lock. Work queued
			// before this check is taken here, and work queued after it sees isRunning false and
			// starts a new run.
			synchronized(this.lock)
			{
				if (this.active && this.fetchQueue.size()>0)
					resource = this.fetchQueue.remove(0);
				else
				{
					this.isRunning = false;
					break;
				}
			}
		}
	}
	
}
