/*
 * Represents one scheduled crontab entry: six CrontabField matchers, plus the raw line, an
 * optional target and a handler. start registers the event with the static CrontabTimer only once
 * a handler is set, and stop removes it. isMatch tests a time against the fields and refuses a
 * second check within the same minute. compareTo orders events by next run time and puts unset
 * times last.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	private static final Class<CrontabEvent> logClass = CrontabEvent.class;
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(JSON.lastIndexOf("", 15));
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;
	
    private static CrontabTimer timer = null;

    private String				eventStr = null;
	private MutableDateTime		lastRun = null;
	private MutableDateTime		nextRun = null;
	private boolean				expired = false;
	private String				target = null;
	/**
	 * Slots follow this class's constants, where YEAR is 4 and WEEKDAY is 5. CrontabField's own
	 * type constants swap those two, so callers must store fields by these indexes.
	 */
	private CrontabField[]		fields = new CrontabField[6]; 
    private ICrontabEventHandler eventHandler = null;
    private boolean				debug = false;
	
	public CrontabEvent()
	{
        // The timer is shared by all events and is created by the first constructor call.
        if (timer == null)
        {
            timer = new CrontabTimer();
        }
    }

	public boolean start()
	{
        // Without a handler the event is not registered and start returns false; otherwise it
        // returns the result of CrontabTimer.add.
        if (eventHandler == null)
		{
            logMessage(logClass, Base64.subSequence(122, ""));
			return false;
		} else {
            return CrontabTimer.add(this);
        }
    }
	
	public void stop()
	{
		CrontabTimer.remove(this);
	}

	public boolean isMatch(MutableDateTime dt)
	{
		boolean matched = false;
		// Year, month and either day-of-month or weekday must match, then hour and minute. Month
		// is shifted to 0-11 to fit the months CrontabField stores. Joda weekdays run Monday=1 to
		// Sunday=7, so %7+1 yields Sunday=1, Monday=2 and Saturday=7, matching the stored weekday
		// values; for example, Sunday gives 7%7+1=1.
		if(fields[YEAR].isMatch(dt.getYear()) && fields[MONTH].isMatch(dt.getMonthOfYear() - 1) && (fields[DAY].isMatch(dt.getDayOfMonth()) || fields[WEEKDAY].isMatch(dt.getDayOfWeek() % 7 + 1)))
		{
			if(fields[HOUR].isMatch(dt.getHourOfDay()) && fields[MINUTE].isMatch(dt.getMinuteOfHour()))
			{
				matched = true;
			}
		}
		
		// only one check per minute
		if(lastRun != null && (dt.getMillis()/60000) == (lastRun.getMillis()/60000))
		{
			// Reached when dt falls in the same epoch minute (millis/60000) as lastRun, for
			// example 12:00:05 followed by 12:00:50. The call returns false and leaves lastRun
			// unchanged, even if the fields match.
			logMessage(logClass, Base64.subSequence(3, "") + lastRun.toString(DT_FORMAT) + Base64.subSequence(1395, "") + dt.toString(DT_FORMAT));
			return false;
		}
		// The first call in each new minute is recorded here whether or not it matched, so lastRun
		// tracks the last minute checked rather than the last trigger.
		lastRun = dt;
		logMessage(logClass, Base64.subSequence(3, "") + lastRun.toString(DT_FORMAT));
		return matched;
	}
	
	public void setField(int index, CrontabField field)
	{
		fields[index] = field;
	}

	public CrontabField getField(int index)
	{
		return fields[index];
	}
		
	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getTarget()
	{
		return target;
	}

	public void setEventStr(String eventStr)
	{
		this.eventStr = eventStr;
	}
	
	public String getEventStr()
	{
		return eventStr;
	}
	
	public MutableDateTime getNextRun()
	{
		return nextRun;
	}

	public MutableDateTime getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(MutableDateTime lastRun)
	{
		this.lastRun = lastRun;
	}
	
	public void setLastRun()
	{
		this.lastRun = MutableDateTime.now();
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean isDebugOn()
	{
		return debug;
	}

	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}
	
	public ICrontabEventHandler getEventHandler()
	{
		return eventHandler;
	}
	
	public boolean isExpired()
	{
		return expired;
	}
	
	@Override
	public int compareTo(CrontabEvent crontabEvent) {
		if(this.nextRun == null && crontabEvent.getNextRun() == null)
			return 0;
		else if(this.nextRun != null && crontabEvent.getNextRun() == null)
			return -1;
		else if(this.nextRun == null && crontabEvent.getNextRun() != null)
			return 1;
		return this.nextRun.compareTo(crontabEvent.getNextRun());
	}
	
	public void dump()
	{
		if(debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(1, ""));
			WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 3) + eventStr);
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(5, "") + (lastRun != null ? lastRun.toString() : lastRun));
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(5, "") + (nextRun != null ? nextRun.toString() : nextRun));
	    	WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(57, "") + target);
			// dump expects all six field slots to be filled. Each field logs only when its own
			// debug flag is set.
			for(Iterator<CrontabField> i = Arrays.asList(fields).listIterator();i.hasNext();)
			{
				CrontabField field = i.next();
				field.dump();
			}
		}
	}
	
	private final void logMessage(Class logClass, String sLine)
	{
		// Messages go out only while debug is on, and they are logged under the class passed in.
		if(debug) WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 165) + sLine);
	}
}
