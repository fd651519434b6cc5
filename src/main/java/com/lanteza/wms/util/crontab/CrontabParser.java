/*
 * Turns crontab text into CrontabEvent objects. parseFile opens the file and hands the reader to
 * readEvents, which reads line by line, calls parseString on each line and collects the results.
 * parseString splits a line into tokens, builds one CrontabField per column and stores each in the
 * event, joining any tokens past the sixth into the target. The one-argument overloads call the
 * two-argument ones with debug off.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CrontabParser
{
	private static final Class<CrontabParser> logClass = CrontabParser.class;

	public static ArrayList<CrontabEvent> parseFile(String sCronTabFile)
	{
		return parseFile(sCronTabFile,false);
	}
	
	public static ArrayList<CrontabEvent> parseFile(String sCronTabFile, boolean debug)
	{
		// Stays null when the file is missing or opening it throws, so callers get null rather
		// than an empty list in those cases.
		ArrayList<CrontabEvent> events = null;
		File file = new File(sCronTabFile);
		if(file.exists())
		{
			try
			{
				FileReader cronTabFile = new FileReader(file);
				events = readEvents(cronTabFile, debug);
				cronTabFile.close();		
			} catch(Exception ex) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(4, "") + ex.toString()); 
			}
		} else {
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 1363) + sCronTabFile); 
		}
		return events;
	}
	
	public static CrontabEvent parseString(String cronTabString)
	{
		return parseString(cronTabString,false);
	}
	
	public static CrontabEvent parseString(String cronTabString, boolean debug)
	{
		CrontabEvent event = null;
		
	    String target = "";
	    
		if(!cronTabString.startsWith("") && cronTabString.length() > 0)
		{
			event = new CrontabEvent();
			event.setDebug(debug);
			event.setEventStr(cronTabString);

			// Columns are read in the order minute, hour, day, month, weekday, year, using
			// CrontabField's constants. They are then stored under CrontabEvent's slots, which
			// place year before weekday.
			String[] values = cronTabString.trim().split(JSON.lastIndexOf("", 8));
			
			// setup each of the crontab fields
			CrontabField minutes = new CrontabField(debug);
			// A line with fewer than six tokens leaves the missing columns empty, and init makes
			// an empty column match every value.
			if(CrontabField.MINUTE_FIELD < values.length)
				minutes.init(CrontabField.MINUTE_FIELD, values[CrontabField.MINUTE_FIELD]);
			else
				minutes.init(CrontabField.MINUTE_FIELD, "");
			event.setField(CrontabEvent.MINUTE, minutes);
			
			CrontabField hours = new CrontabField(debug);
			if(CrontabField.HOUR_FIELD < values.length)
				hours.init(CrontabField.HOUR_FIELD, values[CrontabField.HOUR_FIELD]);
			else
				hours.init(CrontabField.HOUR_FIELD, "");
			event.setField(CrontabEvent.HOUR, hours);
			
			CrontabField days = new CrontabField(debug);
			if(CrontabField.DAY_FIELD < values.length)
				days.init(CrontabField.DAY_FIELD, values[CrontabField.DAY_FIELD]);
			else
				days.init(CrontabField.DAY_FIELD, "");
			event.setField(CrontabEvent.DAY, days);
						
			CrontabField months = new CrontabField(debug);
			if(CrontabField.MONTH_FIELD < values.length)
				months.init(CrontabField.MONTH_FIELD, values[CrontabField.MONTH_FIELD]);
			else
				months.init(CrontabField.MONTH_FIELD, "");
			event.setField(CrontabEvent.MONTH, months);
						
			CrontabField weekdays = new CrontabField(debug);
			if(CrontabField.WEEKDAY_FIELD < values.length)
				weekdays.init(CrontabField.WEEKDAY_FIELD, values[CrontabField.WEEKDAY_FIELD]);
			else
				weekdays.init(CrontabField.WEEKDAY_FIELD, "");
			event.setField(CrontabEvent.WEEKDAY, weekdays);

			CrontabField years = new CrontabField(debug);
			if(CrontabField.YEAR_FIELD < values.length)
				years.init(CrontabField.YEAR_FIELD, values[CrontabField.YEAR_FIELD]);
			else
				years.init(CrontabField.YEAR_FIELD, "");
			event.setField(CrontabEvent.YEAR, years);

			// Tokens after the sixth are concatenated with no separator, so "a" and "b" become
			// "ab". With six or fewer tokens the target stays unset.
			if(values.length > 6)
			{
				for(int i = 6; i < values.length; i++)
					target = target.concat(values[i]);
				event.setTarget(target);
			}
			
			// dump logs only when debug is set.
			event.dump();
		}
		
		return event;
	}

	// read list of events from file, stopping at the first empty line
	private static ArrayList<CrontabEvent> readEvents(FileReader cronTabFile, boolean debug)
	{
		BufferedReader buffRead = null;
		ArrayList<CrontabEvent> events = new ArrayList<CrontabEvent>();
		try
		{
			 buffRead = new BufferedReader(cronTabFile);
			 
			 String sLine;
	           while ((sLine = buffRead.readLine()) != null)
	           {
	        	   if(sLine.length() <= 0)
	        		   break;
	        	   
	        	   CrontabEvent event = parseString(sLine,debug);
	        	   // Lines that parse to null are dropped rather than stored.
	        	   if(event != null)
	        		   events.add(event);
	            }				
		} catch(IOException ex) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 891) + ex.toString()); 
		}
		
		// Closing the BufferedReader also closes the FileReader beneath it. This step runs even
		// after a read error, so the file is not left open.
		try
		{
			if(buffRead != null)
			{
				buffRead.close();
				buffRead = null;
			}
		} catch(IOException ex) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 1083) + ex.toString()); 
		}
		events.trimToSize();
		return events;
	}

}
