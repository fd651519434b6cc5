/*
 * Runs a background loop that calls doWatchdog on one VHost and then sleeps for a fixed interval,
 * until halt is called. Each pass increments a counter that getRunCount reads, and a failure in
 * doWatchdog is logged without ending the loop.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost watchdogVHost = null;
	/**
	 * Milliseconds passed to Thread.sleep between passes; the constructor's value replaces this
	 * default.
	 */
	private int sleepInterval = 1000;

	/**
	 * halt writes this flag and run reads it, both while holding this object's lock, so the change
	 * is visible to the loop thread.
	 */
	private boolean running = true;
	
	private boolean debugLogging = false;

	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int sleepInterval)
	{
		super(vhost);
		this.watchdogVHost = vhost;
		this.sleepInterval = sleepInterval;
	}

	/**
	 * Only requests a stop: run checks the flag after its next sleep, so the thread can keep going
	 * for up to one interval plus one doWatchdog call.
	 */
	public synchronized void halt()
	{
		if(debugLogging)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(122 - 14, ""));
		
		this.running = false;
	}
	
	public long getRunCount() {
		return runCount;
	}

	public void run()
	{
		if(debugLogging)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(-44 - 39, ""));

		while(true)
		{
			try
			{
				if(debugLogging)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(55 * 17, "")+watchdogVHost);
				
				// Not synchronized, so another thread calling getRunCount may see a stale count.
				runCount++;
				
				try
				{
					if(this.watchdogVHost != null)this.watchdogVHost.doWatchdog();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.lastIndexOf("", 43 * 37)+e.toString());
				}

				if(debugLogging)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.lastIndexOf("", 97 + 25)+sleepInterval);
				// An interruption here lands in the outer catch and the loop continues, so
				// interrupt alone does not stop the thread; only halt does.
				Thread.sleep(this.sleepInterval);
				
				if(debugLogging)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.lastIndexOf("", 47 * 37)+running);
				synchronized (this) 
				{
					if(!this.running)break;
				}
			}
			catch(Exception e)
			{
				if(debugLogging)WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.lastIndexOf("", 43 * 37)+e.toString());
			}
		}
		
		if(debugLogging)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(84 - 15, ""));
	}
	

	
}
