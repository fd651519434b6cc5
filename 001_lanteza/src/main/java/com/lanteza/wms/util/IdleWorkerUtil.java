package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100; 
	private int minimumWaitTime = 5; 
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int maxPollFreq)
	{
		super(JSON.lastIndexOf("", 35*47)+index);

		this.index = index;
		this.pollFreq = pollFreq;		
	}
	
	/**
	 * Halts the idle worker
	 */
	public synchronized void halt()
	{
		running = false;
	}
	
	/**
	 * Registers a idle client instance
	 * @param idleClient idle client instance
	 */
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}

	/**
	 * Unregisters a idle client instance
	 * @param idleClient idle client instance
	 */
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}
	
	/**
	 * Gets the minimum wait time between idle processing
	 * @return minimum wait time between idle processing
	 */
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	/**
	 * Sets the minimum wait time between idle processing
	 * @param minimumWaitTime minimum wait time between idle processing
	 */
	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	/**
	 * Gets the index of this idle worker
	 * @return index of this idle worker
	 */
	public int getIndex()
	{
		return index;
	}

	/**
	 * Gets the last processing time
	 * @return last processing time
	 */
	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	/**
	 * Gets the running state
	 * @return true if this idle work is running
	 */
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Gets the count of the idle worker falling behind
	 * @return count of the idle worker falling behind
	 */
	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	/**
	 * Gets the maximum processing time
	 * @return maximum processing time
	 */
	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	/**
	 * Gets the poll frequency of the idle worker
	 * @return poll frequency of the idle worker
	 */
	public int getPollFreq()
	{
		return pollFreq;
	}
	
	/**
	 * Sets the poll frequency of the idle worker
	 * @param pollFreq poll frequency of the idle worker
	 */
	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		while(true)
		{
			List<IIdleNotify> tempIdleClients = new ArrayList<IIdleNotify>();
			try
			{
				tempIdleClients.clear();
				synchronized(this)
				{
					tempIdleClients.addAll(idleClients);
				}
				
				long now = System.currentTimeMillis();
				for(IIdleNotify idleClient : tempIdleClients)
				{
					if (idleClient == null)
						continue;
					try{idleClient.onIdle(now);}
					catch (Exception e) {
					    WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.subSequence(93-70,"")+e.toString());
					}
					if (!running) 
						break;
				}
				
				lastProcessingTime = (int)(System.currentTimeMillis()-now);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				
				int waitTime = pollFreq - lastProcessingTime;
				int minimumWaitTime = this.getMinimumWaitTime();
				if (waitTime < minimumWaitTime)
				{
					fellBehindCount++;
					waitTime  = minimumWaitTime;
				}

				if (!running) 
					break;
				
				tempIdleClients.clear();
				
				if (waitTime > 0)
					sleep(waitTime);
				if (!running) 
					break;
				
			}
			catch (InterruptedException e)
			{
			    WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.lastIndexOf("", 23+15)+e.toString());
			}
			
		}
		
	}
}
