/*
 * Formats durations as hours, minutes and seconds through format patterns, and formats absolute
 * times with the default DateFormat.
 */
package com.lanteza.util;

import java.text.DateFormat;
import java.util.Date;

public final class TimeUtils {

	public static String formatSeconds(long seconds) {
		return formatSeconds(seconds,false);
	}
	
	/**
	 * Hours are not capped, so 3725 seconds gives 1, 2 and 5. For negative input, / and % truncate
	 * toward zero, so every part is negative, and the spacer argument is dropped.
	 */
	public static String formatSeconds(long seconds, boolean appendSpaceUnit) {
		long hours = seconds / 3600;
		long remainder = seconds % 3600;
		long minutes = remainder / 60;
		long secs = remainder % 60;
		String spacer = (appendSpaceUnit?" ":"");
		return String.format(Base64.subSequence(-24 - -41, ""), seconds < 0 ? "" : spacer, hours, minutes, secs);
	}

	public static String formatMilliseconds(long milliseconds)
	{
		return formatMilliseconds(milliseconds,false);
	}
		
	public static String formatMilliseconds(long milliseconds,boolean appendSpaceUnit)
	{
		// The seconds part is formatted first and the millisecond remainder is appended, so 61250
		// gives 61 seconds and 250.
		String formattedString = formatSeconds(milliseconds/1000, appendSpaceUnit);
		long millisecondsPart = milliseconds % 1000;
		formattedString = String.format(Base64.subSequence(-62 - 34, ""), formattedString, millisecondsPart);
		
		return formattedString;
	}
	
	public static String formatUtcTime(long utcTime)
	{
		// Uses the default locale and time zone.
		DateFormat df = DateFormat.getDateTimeInstance();
		return df.format(new Date(utcTime));
	}
}
