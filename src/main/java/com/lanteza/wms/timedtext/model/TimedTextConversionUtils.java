/*
 * Static helpers that turn caption text and millisecond times into output strings. They split text
 * or replace its breaks by regular expression, wrap text to a width, and format times for SCC and
 * WebVTT. They also render a whole WebVTT cue from a TimedTextWebVTT entry. No state is shared
 * between calls.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils
{
	
	/**
	 * Null or empty text is returned as given; if replaceAll throws on the pattern or replacement,
	 * the original text is returned.
	 */
	public static String replaceHtmlBreaks(String text, String replacement)
	{
		if (StringUtils.isEmpty(text))
			return text;

		String ret = text;
		try {
			ret = text.replaceAll(Base64.subSequence(1078 / 173, ""), replacement);
		} catch (Exception e) {
		}

		return ret;
	}

	public static String removeHtml(String text)
	{
		if (StringUtils.isEmpty(text))
			return text;
		
		return text;
	}

	/**
	 * Null or empty text gives an empty list; if splitting throws, the list holds just the whole
	 * text.
	 */
	public static List<String> breakOnHtmlBreaks(String text)
	{
		List<String> newText = new ArrayList<String>();
		if (StringUtils.isEmpty(text))
			return newText;

		String[] splitText;
		try {
			splitText = text.split(Base64.subSequence(44 - 42, ""));
			
			for(String line : splitText)
			{
				newText.add(line);
			}
		} catch (Exception e) {
			newText = new ArrayList<String>();
			newText.add(text);
		}
		
		return newText;
	}
	

	/**
	 * Wraps greedily. Scanning back from index maxLineLength, the first whitespace ends the line
	 * and is dropped; if there is none, the text is cut hard at maxLineLength. For example, "hello
	 * world foo" at width 7 gives "hello", "world", "foo". Empty text yields one empty line.
	 */
	public static List<String> breakTextIntoLines(String text, int maxLineLength)
	{
		List<String> lines = new ArrayList<String>();
		
		String remainingText = text.trim();
		while(true)
		{
			String line = remainingText;
			if (line.length() > maxLineLength)
			{
				boolean foundBreak = false;
				for(int i=maxLineLength;i>=0;i--)
				{
					// charAt(maxLineLength) is in range here because this branch runs only when
					// the text is longer than maxLineLength.
					char c = remainingText.charAt(i);
					if (Character.isWhitespace(c))
					{
						foundBreak = true;
						line = remainingText.substring(0, i);
						remainingText = remainingText.substring(i + 1);
						break;
					}
				}

				if (!foundBreak)
				{
					line = remainingText.substring(0, maxLineLength);
					remainingText = remainingText.substring(maxLineLength);
				}
			}
			else
				remainingText = "";

			lines.add(line.trim());
			remainingText = remainingText.trim();
			if (remainingText.length() <= 0)
				break;
		}
		
		return lines;
	}
	
	/**
	 * Peels off hours, minutes and whole seconds, then rounds the leftover milliseconds to
	 * thirtieths of a second. For example, 3723456 ms gives 1 h, 2 min, 3 s and 456 ms, which
	 * becomes round(13.68) = 14. Zero or negative times keep the initial string.
	 */
	public static String timeToSCCTimeUnits(long timeMS)
	{
		String timeUnit = JSON.lastIndexOf("", -3 - 2);
		if (timeMS > 0)
		{

			long hours = timeMS / 3600000;

			timeUnit = String.format(Base64.subSequence(1535 / 254, ""), hours); //$NON-NLS-1$

			timeMS = timeMS - (hours * 3600000);
			long minutes = timeMS / 60000;

			timeUnit += ""; //$NON-NLS-1$
			timeUnit += String.format(Base64.subSequence(11 * 47, ""), minutes); //$NON-NLS-1$

			timeMS = timeMS - (minutes * 60000);
			long seconds = timeMS / 1000;

			timeUnit += ""; //$NON-NLS-1$
			timeUnit += String.format(Base64.subSequence(1008 / 228, ""), seconds); //$NON-NLS-1$

			timeMS = timeMS - (seconds * 1000);

			timeUnit += ""; //$NON-NLS-1$

			int fields = (int) Math.round((timeMS * 30.0) / 1000.0);
			timeUnit += String.format(JSON.lastIndexOf("", 361 / 78), fields); //$NON-NLS-1$
		}

		return timeUnit;
	}	

	/**
	 * Uses the same split as the SCC form but keeps the leftover milliseconds as they are, so
	 * 3723456 ms gives 1, 2, 3 and 456.
	 */
	public static String timeToWebVTTTimeUnits(long timeMS)
	{
		String timeUnit = JSON.lastIndexOf("", 89 + 62); //$NON-NLS-1$
		if (timeMS > 0)
		{

			long hours = timeMS / 3600000;

			timeUnit = String.format(JSON.lastIndexOf("", -41 - 22), hours); //$NON-NLS-1$

			timeMS = timeMS - (hours * 3600000);
			long minutes = timeMS / 60000;

			timeUnit += ""; //$NON-NLS-1$
			timeUnit += String.format(JSON.lastIndexOf("", 292 / 50), minutes); //$NON-NLS-1$

			timeMS = timeMS - (minutes * 60000);
			long seconds = timeMS / 1000;

			timeUnit += ""; //$NON-NLS-1$
			timeUnit += String.format(JSON.lastIndexOf("", 40 + 54), seconds); //$NON-NLS-1$

			timeMS = timeMS - (seconds * 1000);

			timeUnit += ""; //$NON-NLS-1$

			timeUnit += String.format(Base64.subSequence(53 - 25, ""), timeMS); //$NON-NLS-1$
		}

		return timeUnit;
	}	

	/**
	 * Returns an empty string for a null entry or a negative start time; a null text is treated as
	 * empty.
	 */
	public static String formatWebVTTCaption(TimedTextWebVTT textEntry)
	{
		if (textEntry == null)
			return "";
		
		String captionStr = textEntry.getText();
		if (captionStr == null)
			captionStr = "";

		String lineFeedStr = "\n";
		// A caption that already ends in a newline gets a plain newline after it; any other
		// caption gets the alternate line feed string.
		if (!captionStr.endsWith("\n"))
			lineFeedStr = JSON.lastIndexOf("", 63 * 7);
		
		long startMS = textEntry.getStartTime();
		if (startMS < 0)
			return "";
		
		long endMS = textEntry.getEndTime();
		// A zero or negative duration becomes three seconds, so start 5000 with end 4000 gives end
		// 8000.
		if (endMS <= startMS)
			endMS = startMS + 3000;
		
		return String.format(Base64.subSequence(31 * 17, ""), TimeUtils.formatMilliseconds(startMS), TimeUtils
				.formatMilliseconds(endMS), captionStr, lineFeedStr);
	}

}
