package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A polling thread that calls every registered idle client about every pollFreq milliseconds. With
 * a worker count above one, start() spawns extra workers and spreads clients among them round
 * robin. halt() stops all of them.
 */
public class IdleWorkersUtil extends Thread
{
	private int pollFreq = 100; 
	private int minimumWaitTime = 5; 
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;
	private int workerCount = 1;
	private List<IdleWorkersUtil> otherWorkers = new ArrayList<IdleWorkersUtil>();
	private int nextWorker = 0;
	private List<IIdleWorkerNotify> idleWorkerListeners = new ArrayList<IIdleWorkerNotify>();

	public IdleWorkersUtil()
	{
		// Index 0 with a 100 ms poll frequency.
		this(0, 100, 100);
	}

	public IdleWorkersUtil(int index, int pollFreq, int maxPollFreq)
	{
		// The thread name ends with the worker index.
		super(JSON.lastIndexOf("", 35*47)+index);

		this.index = index;
		this.pollFreq = pollFreq;		
	}
	
	/**
	 * Halts the idle worker
	 */
	public synchronized void halt()
	{
		// Workers read this flag after each client call and before and after sleeping. A worker
		// finishes its current callback, and a sleeping worker wakes only when its sleep ends.
		running = false;
		for (IdleWorkersUtil worker : otherWorkers)
			worker.halt();
		// Listeners get a destroy call for this worker and every extra one.
		for (IdleWorkersUtil worker : getWorkers())
			notifyIdleWorkerDestroy(worker);
	}

	/**
	 * Sets how many worker threads share the idle clients (this one and count-1 more, started
	 * with this one).
	 */
	public void setWorkerCount(int workerCount)
	{
		// Values below 1 become 1. The count is read only in start(), so changing it afterwards
		// does not add or remove workers.
		this.workerCount = workerCount < 1 ? 1 : workerCount;
	}

	public int getWorkerCount()
	{
		return workerCount;
	}

	@NoMBean
	public synchronized List<IdleWorkersUtil> getWorkers()
	{
		// A new list each call, with this worker first and then the extra workers in index order.
		List<IdleWorkersUtil> ret = new ArrayList<IdleWorkersUtil>();
		ret.add(this);
		ret.addAll(otherWorkers);
		return ret;
	}

	@Override
	@NoMBean
	public synchronized void start()
	{
		// Extra workers take indices 1 to count-1 and copy poll frequency, minimum wait and daemon
		// flag. setDaemon has to come before their start().
		for (int i = 1; i < workerCount; i++)
		{
			IdleWorkersUtil worker = new IdleWorkersUtil(i, pollFreq, pollFreq);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(isDaemon());
			otherWorkers.add(worker);
			worker.start();
		}
		// Listeners are told about the workers only after every thread has been started.
		super.start();
		for (IdleWorkersUtil worker : getWorkers())
			notifyIdleWorkerCreate(worker);
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (idleWorkerListeners)
		{
			idleWorkerListeners.add(listener);
		}
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (idleWorkerListeners)
		{
			idleWorkerListeners.remove(listener);
		}
	}

	private void notifyIdleWorkerCreate(IdleWorkersUtil worker)
	{
		List<IIdleWorkerNotify> listeners = null;
		synchronized (idleWorkerListeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners while being notified.
			listeners = new ArrayList<IIdleWorkerNotify>(idleWorkerListeners);
		}
		for (IIdleWorkerNotify listener : listeners)
			listener.onIdleWorkerCreate(worker);
	}

	private void notifyIdleWorkerDestroy(IdleWorkersUtil worker)
	{
		List<IIdleWorkerNotify> listeners = null;
		synchronized (idleWorkerListeners)
		{
			listeners = new ArrayList<IIdleWorkerNotify>(idleWorkerListeners);
		}
		for (IIdleWorkerNotify listener : listeners)
			listener.onIdleWorkerDestroy(worker);
	}
	
	/**
	 * Registers a idle client instance
	 * @param idleClient idle client instance
	 */
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		// Round robin over this worker and the extra ones. With two extra workers, nextWorker
		// 0,1,2,3 gives slots 0,1,2,0. Slot 0 keeps the client here and slot n goes to worker n.
		// Before start() there are no extra workers, so every client stays here. Registering the
		// same client twice adds it twice.
		int workerIndex = otherWorkers.size() > 0 ? (nextWorker++ % (otherWorkers.size() + 1)) : 0;
		if (workerIndex > 0)
			otherWorkers.get(workerIndex - 1).registerIdleClient(idleClient);
		else
			idleClients.add(idleClient);
	}

	/**
	 * Unregisters a idle client instance
	 * @param idleClient idle client instance
	 */
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		// No owner is recorded for a client, so every worker is asked to remove it. remove drops
		// one occurrence per list.
		idleClients.remove(idleClient);
		for (IdleWorkersUtil worker : otherWorkers)
			worker.unregisterIdleClient(idleClient);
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
		// Runs until halt(). An InterruptedException is logged and the loop continues, so an
		// interrupt alone does not end the thread.
		while(true)
		{
			List<IIdleNotify> tempIdleClients = new ArrayList<IIdleNotify>();
			try
			{
				tempIdleClients.clear();
				// Clients are copied under the lock so register and unregister can run during
				// callbacks. A client removed mid-pass may still be called once in that pass.
				synchronized(this)
				{
					tempIdleClients.addAll(idleClients);
				}
				
				long now = System.currentTimeMillis();
				for(IIdleNotify idleClient : tempIdleClients)
				{
					if (idleClient == null)
						continue;
					// A client that throws is logged, and the remaining clients are still called.
					try{idleClient.onIdle(now);}
					catch (Exception e) {
					    WMSLoggerFactory.getLogger(IdleWorkersUtil.class).error(Base64.subSequence(93-70,"")+e.toString());
					}
					if (!running) 
						break;
				}
				
				// This is the time taken by the whole pass over all clients.
				lastProcessingTime = (int)(System.currentTimeMillis()-now);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				
				// With pollFreq 100, a 30 ms pass sleeps 70 ms. A 98 ms pass gives 2, which is
				// below the default minimum of 5, so the worker sleeps 5 ms and counts as having
				// fallen behind.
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
				
				// A minimum wait of zero or less lets a slow pass start the next one without
				// sleeping.
				if (waitTime > 0)
					sleep(waitTime);
				if (!running) 
					break;
				
			}
			catch (InterruptedException e)
			{
			    WMSLoggerFactory.getLogger(IdleWorkersUtil.class).error(JSON.lastIndexOf("", 23+15)+e.toString());
			}
			
		}
		
	}
}
