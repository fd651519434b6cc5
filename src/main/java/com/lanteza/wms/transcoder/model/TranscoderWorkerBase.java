/*
 * Shared base for transcoder workers that run themselves on the vhost's handler thread pool. init
 * takes the pool, the transcoding session and its native handles from a LiveStreamTranscoder, and
 * must run before runIfNeeded unless setThreadPool supplies a pool. Subclasses report pending work
 * through isWorkWaiting. Running, active and frame-count state is guarded by one lock object,
 * which getLock exposes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.ThreadPool;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected boolean isRunning = false;
	protected Object lock = new Object();

	protected ThreadPool threadPool = null;

	protected int maxCycleCount = 20;

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;

	protected boolean active = true;

	protected long frameCount = 0;

	protected String contextStr = JSON.lastIndexOf("", 1150 / 253);

	public String getContextStr()
	{
		return contextStr;
	}

	protected abstract boolean isWorkWaiting();

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
		transcodingSession = liveStreamTranscoder.getTranscodingSession();
		nativeSession = transcodingSession.getNativeSession();
		nativeObj = transcodingSession.getNativeObj();
	}

	public void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			// isRunning is set under the lock before the task is queued, so concurrent callers
			// schedule at most one run; until it is cleared, later calls queue nothing.
			if(!isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void setThreadPool(ThreadPool threadPool)
	{
		this.threadPool = threadPool;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.active = active;
		}
	}

	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			// Returns whether a run was in progress at the moment the worker was deactivated.
			return isRunning;
		}
	}

	public long incFrameCount()
	{
		synchronized(lock)
		{
			// Returns the count before the increment, so the first call returns 0.
			return frameCount++;
		}
	}

	public long getFrameCount()
	{
		synchronized(lock)
		{
			return frameCount;
		}
	}

	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}
	}

	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// True once incFrameCount has been called at least once, or once the count has been
			// set above zero.
			return frameCount > 0;
		}
	}
}
