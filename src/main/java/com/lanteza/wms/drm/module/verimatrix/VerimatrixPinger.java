/*
 * Background thread that calls the module's ping at a fixed interval until doStop is called. The
 * running flag is written and read under lock, and it is checked only after each ping and sleep,
 * so a stop takes effect at the end of the current pass.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Milliseconds to sleep after each ping, read again on every pass.
	 */
	protected int interval = 4000;

	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized (lock)
        {
			running = false;
		}
	}
	
	
	public void run()
	{
    	
    	while(true)
    	{
    		try
    		{
    			// A null module skips the ping, but the thread still sleeps, so setModule may come
    			// after start.
    			if (module != null)
    				module.ping();
	    			
    			Thread.sleep(interval);

    		}
    		catch(Exception e)
    		{
    			// Any failure, including an interrupted sleep, is logged, and the loop goes on to
    			// the stop check.
    			WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(JSON.lastIndexOf("", 708 / 181) + e.toString());
    		}
    		
    		synchronized(lock)
    		{
    			if (!running)
    				break;
    		}
    	}
		
	
	}
	
}
