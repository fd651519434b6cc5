/*
 * Runs once per scheduled tick: it tests each event in the shared list against a single instant
 * read at the start, calls the handler of every match, then works out the delay to the next whole
 * minute and passes it to CrontabTimer.reschedule.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable 
{
	private static final Class<CrontabRunnable> logClass = CrontabRunnable.class;
	protected List<CrontabEvent> list;
	
	public CrontabRunnable(List<CrontabEvent> list)
	{
		this.list = list;
	}
	
	public void run() 
	{
		boolean debugLog = false;
		MutableDateTime nowDT = MutableDateTime.now();
		if(debugLog) WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 42 - 23)+nowDT.toString(CrontabEvent.DT_FORMAT));

		Iterator<CrontabEvent> it = this.list.iterator();
		while(it.hasNext())
		{
			CrontabEvent ce = it.next();
			// The flag ends up holding the setting of the last event in the list, and only that
			// value decides the closing debug log; with an empty list it stays false.
			debugLog = ce.isDebugOn();		
			
			if (ce.isMatch(nowDT))
			{
				// Handlers run one after another on this thread, in list order, before the next
				// delay is measured.
				ICrontabEventHandler eventHandler = ce.getEventHandler();
				if(eventHandler != null)
					eventHandler.onCronEvent(ce); 
			}
		}
				
		MutableDateTime nextMinuteDT = MutableDateTime.now();
		long nowMillis = nextMinuteDT.getMillis();
		// This floors to the start of the current minute and adds one. At 12:00:42.300 the target
		// is 12:01:00.000, so millisUntil comes to 17700.
		nextMinuteDT.minuteOfDay().roundFloor().addMinutes(1);		
		long nextMinuteMillis = nextMinuteDT.getMillis();

		long millisUntil = nextMinuteMillis - nowMillis;
		if(millisUntil < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 63 * 19));
			millisUntil = 1;
		}
		
		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 96 + 54)+millisUntil+Base64.subSequence(71 + 19, ""));

		CrontabTimer.reschedule(millisUntil);
	}

}
