/*
 * Keeps the crontab events and a single daemon scheduler thread, both shared by every instance.
 * add stores an event and, when nothing is scheduled yet, schedules a CrontabRunnable for the next
 * whole minute. reschedule queues another run after the given delay, or marks the timer idle when
 * no events remain, so that the next add starts it again.
 */
package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.MutableDateTime;

/**
 * Runs the started crontab events: a CrontabRunnable checks them at the start of every minute
 * and schedules its next run.
 */
public class CrontabTimer
{
	private static List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static ScheduledExecutorService executor = null;
	private static boolean scheduled = false;

	public CrontabTimer()
	{
		init();
	}

	private static synchronized void init()
	{
		if (executor == null)
		{
			executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread thread = new Thread(r, "CrontabTimer");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
	}

	public static synchronized boolean add(CrontabEvent event)
	{
		init();
		if (!events.contains(event))
			events.add(event);
		if (!scheduled)
		{
			MutableDateTime nextMinuteDT = MutableDateTime.now();
			long nowMillis = nextMinuteDT.getMillis();
			nextMinuteDT.minuteOfDay().roundFloor().addMinutes(1);
			// The delay runs to the next whole minute and is never below 1 ms. For example,
			// 10:15:42.300 gives a delay of 17700 ms.
			reschedule(Math.max(1, nextMinuteDT.getMillis() - nowMillis));
		}
		return true;
	}

	public static synchronized void remove(CrontabEvent event)
	{
		events.remove(event);
	}

	public static synchronized void reschedule(long millisUntil)
	{
		init();
		// Clearing the flag here is what lets a later add schedule a new run.
		if (events.isEmpty())
		{
			scheduled = false;
			return;
		}
		scheduled = true;
		executor.schedule(new CrontabRunnable(events), millisUntil, TimeUnit.MILLISECONDS);
	}
}
