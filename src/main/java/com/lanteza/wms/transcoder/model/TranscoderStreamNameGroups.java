package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The name groups of a transcoder stream (template &lt;StreamNameGroups&gt;)
 */
public class TranscoderStreamNameGroups
{
	/**
	 * Milliseconds between readiness checks of the sender thread.
	 */
	public static final long SENDCHECKINTERVAL = 250;

	private Object lock = new Object();
	private boolean shutdown = false;
	private List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();

	public TranscoderStreamNameGroups()
	{
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			nameGroups.add(nameGroup);
		}
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderStreamNameGroup>(nameGroups);
		}
	}

	/**
	 * inits the groups, then registers each group once all its members are ready, or when the
	 * transcoder's name group delay start timeout has passed
	 */
	public void init(final LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		List<TranscoderStreamNameGroup> groups = getNameGroups();
		// With no groups, no group is initialized and no sender thread is started.
		if (groups.size() <= 0)
			return;

		for(TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.init(liveStreamTranscoder, stream);

		final long timeout = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
		// Polls readiness until every group is sent; once the timeout passes, it calls send on
		// every group whether ready or not. send still skips groups already sent, not ACTIVE, or
		// without valid members.
		Thread sender = new Thread(new Runnable()
		{
			public void run()
			{
				long start = System.currentTimeMillis();
				try
				{
					// Each pass also sends the groups that are ready now.
					while (!sendReady(liveStreamTranscoder))
					{
						synchronized(lock)
						{
							if (shutdown)
								return;
						}
						// The timeout is in milliseconds from thread start; with 0 or less, every
						// group is sent right after the first check that is not all ready.
						if (System.currentTimeMillis() - start >= timeout)
						{
							for(TranscoderStreamNameGroup nameGroup : getNameGroups())
								nameGroup.send(liveStreamTranscoder);
							return;
						}
						Thread.sleep(SENDCHECKINTERVAL);
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		// A daemon thread does not keep the JVM alive.
		sender.setDaemon(true);
		sender.start();
	}

	/**
	 * registers the name groups whose members are all ready; returns true when every group has been checked as ready
	 */
	public boolean sendReady(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean allReady = true;
		for(TranscoderStreamNameGroup nameGroup : getNameGroups())
		{
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(rediness);
			// Groups already sent report zero members, so they are neither sent again nor do they
			// keep allReady false.
			if (rediness.isReady())
				nameGroup.send(liveStreamTranscoder);
			else if (rediness.getMemberCount() > 0)
				allReady = false;
		}
		return allReady;
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			// The sender thread stops at its next check of this flag; the groups are shut down
			// after it is set.
			shutdown = true;
		}
		for(TranscoderStreamNameGroup nameGroup : getNameGroups())
			nameGroup.shutdown(liveStreamTranscoder);
	}
}
