/*
 * Pools native VOD encoders for one virtual host. getEncoder reuses an idle running encoder or
 * builds a new one, then adds it to the active list. releaseEncoder moves an encoder back to the
 * idle list stamped with the current time. doWatchdog shuts down encoders that have been idle past
 * the timeout. shutdown stops every encoder and makes getEncoder return null from then on.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Per virtual host pool of VOD encoders: encoders are handed out to chunk transcodes, given back when the
 * chunk is done and shut down by the watchdog once they have been idle longer than the idle timeout
 */
public class TranscoderVODContext
{
	public static final long DEFAULT_IDLETIMEOUT = 60000;

	/**
	 * Pairs an idle encoder with the time it was put back; the watchdog compares that time against
	 * idleTimeout.
	 */
	class IdleEncoder
	{
		TranscoderVODEncoder encoder = null;
		long idleSince = 0;

		IdleEncoder(TranscoderVODEncoder encoder)
		{
			this.encoder = encoder;
			this.idleSince = System.currentTimeMillis();
		}
	}

	private Object lock = new Object();
	private IVHost vhost = null;
	private List<IdleEncoder> idleEncoders = new ArrayList<IdleEncoder>();
	private List<TranscoderVODEncoder> activeEncoders = new ArrayList<TranscoderVODEncoder>();
	private long idleTimeout = DEFAULT_IDLETIMEOUT;
	private boolean shutdown = false;

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public TranscoderVODEncoder getEncoder()
	{
		TranscoderVODEncoder encoder = null;
		synchronized(lock)
		{
			if (shutdown)
				return null;

			while (encoder == null && idleEncoders.size() > 0)
			{
				// Takes the most recently released encoder first; an encoder that is no longer
				// running is dropped from the pool and the loop tries the next one.
				encoder = idleEncoders.remove(idleEncoders.size() - 1).encoder;
				if (!encoder.isRunning())
					encoder = null;
			}
		}

		if (encoder == null)
		{
			try
			{
				encoder = new TranscoderVODEncoder(this);
			}
			catch (LinkageError e)
			{
				// the native transcoder library is not installed
				WMSLoggerFactory.getLogger(TranscoderVODContext.class).error("TranscoderVODContext.getEncoder: " + e.toString());
				return null;
			}
		}

		// A new or reused encoder is created outside the lock, then activated before it joins the
		// active list.
		encoder.activate();
		synchronized(lock)
		{
			activeEncoders.add(encoder);
		}
		return encoder;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		encoder.deactivate();
		synchronized(lock)
		{
			activeEncoders.remove(encoder);
			// After shutdown, a released encoder is stopped instead of pooled; the same happens to
			// one that has stopped running.
			if (shutdown || !encoder.isRunning())
				encoder.shutdown();
			else
				idleEncoders.add(new IdleEncoder(encoder));
		}
	}

	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		synchronized(lock)
		{
			Iterator<IdleEncoder> iter = idleEncoders.iterator();
			while (iter.hasNext())
			{
				IdleEncoder idleEncoder = iter.next();
				// Example: with the default timeout of 60000 ms, an encoder released at t=0 is
				// shut down by the first watchdog run after t=60000.
				if (now - idleEncoder.idleSince > idleTimeout)
				{
					idleEncoder.encoder.shutdown();
					iter.remove();
				}
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			shutdown = true;
			for(IdleEncoder idleEncoder : idleEncoders)
				idleEncoder.encoder.shutdown();
			idleEncoders.clear();
			for(TranscoderVODEncoder encoder : activeEncoders)
				encoder.shutdown();
			activeEncoders.clear();
		}
	}

	public long getIdleTimeout()
	{
		return idleTimeout;
	}

	public void setIdleTimeout(long idleTimeout)
	{
		this.idleTimeout = idleTimeout;
	}
}
