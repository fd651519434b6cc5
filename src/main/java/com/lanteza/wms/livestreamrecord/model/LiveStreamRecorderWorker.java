package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The thread that writes the packets of a recorded stream: calls work() on its recorder until it is told to quit, then workStop().
 */
public class LiveStreamRecorderWorker extends Thread
{
	private static final Class<LiveStreamRecorderWorker> logClass = LiveStreamRecorderWorker.class;

	// time between two writes in milliseconds
	public static final int WORK_INTERVAL = 50;

	private LiveStreamRecorderBase liveStreamRecorder = null;
	private boolean running = true;
	private boolean quit = false;
	private Object lock = new Object();

	public LiveStreamRecorderWorker(LiveStreamRecorderBase liveStreamRecorder)
	{
		this.liveStreamRecorder = liveStreamRecorder;
	}

	public void quit()
	{
		synchronized (lock)
		{
			quit = true;
			lock.notifyAll();
		}
	}

	public boolean running()
	{
		synchronized (lock)
		{
			return running;
		}
	}

	/**
	 * Calls work() every WORK_INTERVAL ms until quit(). workStop() runs once, whether the loop
	 * ends by quit or by an exception. running turns false only after workStop() returns.
	 */
	public void run()
	{
		try
		{
			while (true)
			{
				synchronized (lock)
				{
					if (quit)
						break;
				}

				liveStreamRecorder.work();

				// Checking quit again after work() avoids a full wait when quit() was called
				// during work(). Its notifyAll came before any wait, so nothing would wake it.
				synchronized (lock)
				{
					if (quit)
						break;
					lock.wait(WORK_INTERVAL);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecorderWorker.run: " + e.toString());
		}

		try
		{
			liveStreamRecorder.workStop();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecorderWorker.run[workStop]: " + e.toString());
		}

		synchronized (lock)
		{
			running = false;
		}
	}
}
