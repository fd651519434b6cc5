package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Background worker thread that periodically calls the module's doWork.
 * 
 */
public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;

	private ModuleDRMBuyDRM module = null;

	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		super();
		this.module = module;
	}

	public void stopWorker()
	{
		synchronized (this)
		{
			running = false;
		}
	}

	/**
	 * Returns the time to wait before the module is run again.
	 * 
	 * @return Returns the interval.
	 */
	public int getInterval()
	{
		return interval;
	}

	/**
	 * Sets the time to wait before the module is run again.
	 * 
	 * @param interval
	 *            The interval to set.
	 */
	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	@Override
	public void run()
	{
		while(true)
		{
			synchronized (this)
			{
				if (running == false)
					break;
			}
			
			try
			{
				this.module.doWork();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.lastIndexOf("", 87 + 68)+e.toString());
			}

			synchronized (this)
			{
				if (running == false)
					break;
			}

			try
			{
				Thread.sleep(this.interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.lastIndexOf("", -35 - -21)+e.toString());
			}
		}
	}

}
