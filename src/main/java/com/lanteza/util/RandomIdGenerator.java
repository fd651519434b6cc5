/*
 * Hands out random positive int ids below maxId, never returning one that is currently in use.
 * When timeout is positive, a released id is held in recycledIds and recycleQueue, and it cannot
 * be reissued by getNextId until doIdle drops it after timeout milliseconds. init must run before
 * getNextId because it creates the Random. All shared collections are accessed under
 * synchronized(this).
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * 600000 ms is ten minutes.
	 */
	public static final long TIMEOUT = 600000L;
	
	/**
	 * Stores the release time for one held id. The same object goes into both the map, for lookup
	 * by id, and the queue, for expiry in release order.
	 */
	class IdHolder
	{
		long createdAt = -1;
		Integer id = null;
	}
	
	private long timeout = TIMEOUT;	
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer,IdHolder> recycledIds = new HashMap<Integer,IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;
	
	public RandomIdGenerator()
	{
	}
	
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}
	
	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());
		// The property falls back to the current timeout. A value of zero or less turns off the
		// recycle delay and is logged.
		timeout = props.getPropertyLong(Base64.subSequence(54 - -44, ""), timeout);
		if (timeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.subSequence(-58 - 54, ""));
	}
	
	/**
	 * Claims a caller-chosen id if it is not in use, pulling it out of the recycle hold even
	 * before it expires. It returns the id, or -1 if the id is taken.
	 */
	public int tryToGetId(int uniqueId)
	{
		Integer id = new Integer(uniqueId);
		
		synchronized(this)
		{
			if (!usedIds.contains(id))
			{
				usedIds.add(id);
				if (timeout > 0)
				{
					IdHolder idHolder = recycledIds.remove(id);
					if (idHolder != null)
						recycleQueue.remove(idHolder);
				}
			}
			else
				uniqueId = -1;
		}
		
		return uniqueId;
	}

	public int getNextId()
	{
		int id=-1;
		while(true)
		{
			// nextInt(maxId) yields 0..maxId-1 and zero is rejected, so maxId must be at least 2
			// for this loop to end. As the pool fills, the loop needs more retries.
			int rndId = random.nextInt(maxId);
			if (rndId <= 0)
				continue;
	
			Integer integerId = new Integer(rndId);
			
			if (timeout > 0)
			{
				synchronized(this)
				{
					// The continue exits the synchronized block, so the lock is released before
					// the next attempt.
					if (usedIds.contains(integerId) || recycledIds.containsKey(integerId))
						continue;
					
					usedIds.add(integerId);
				}
			}
			else
			{
				synchronized(this)
				{
					if (usedIds.contains(integerId))
						continue;
				
					usedIds.add(integerId);
				}
			}
			
			id=rndId;
			break;
		}
		
		return id;
	}

	public void releaseId(int rndId)
	{
		Integer integerId = new Integer(rndId);
		// The id is held back before it leaves usedIds, so getNextId never sees it as free before
		// the timeout.
		if (timeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = integerId;
			idHolder.createdAt=System.currentTimeMillis();
			
			synchronized(this)
			{
				recycledIds.put(integerId, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		
		synchronized(this)
		{
			usedIds.remove(integerId);
		}
	}
	
	public int getRecycleSize()
	{
		synchronized(this)
		{
			return recycledIds.size();
		}
	}
	
	public int getRecycleDelaySize()
	{
		synchronized(this)
		{
			return recycleQueue.size();
		}
	}
	
	public void doIdle()
	{
		if (timeout > 0)
		{
			// The queue is copied under the lock so the scan can run without holding it.
			List<IdHolder> cloneQueue = new ArrayList<IdHolder>();
			synchronized(this)
			{
				cloneQueue.addAll(recycleQueue);
			}
			
			long now = System.currentTimeMillis();
			for(IdHolder idHolder : cloneQueue)
			{
				// The queue is in release order, so the scan stops at the first holder that has
				// not expired. With a timeout of 600000, an id released at t=1000 is dropped once
				// now exceeds 601000.
				if (idHolder.createdAt + timeout < now)
				{
					synchronized(this)
					{
						recycledIds.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				}
				else
					break;
			}
		}
	}
	
	public long getRandomIdGeneratorTimeout()
	{
		return timeout;
	}

	public void setRandomIdGeneratorTimeout(long timeout)
	{
		this.timeout = timeout;
	}

}
