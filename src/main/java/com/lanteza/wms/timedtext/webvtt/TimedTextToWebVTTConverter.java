/*
 * Turns a list of TimedTextEntry objects into TimedTextWebVTT cues. init reads the maximum caption
 * duration and the erase option from the application's timed-text properties.
 * convertTimedTextToWebVTT converts the entries in order through convertEntry, which turns HTML
 * breaks into newlines, strips HTML and fills in an end time when the end is not after the start.
 * With erases enabled, a zero-length cue holding a single space is placed at a cue's end time
 * whenever a gap follows it, and once after the last cue.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> loggerClass = TimedTextToWebVTTConverter.class;
	protected ITimedTextContext ctx;
	protected boolean insertErases = false;
	/**
	 * Duration in milliseconds given to entries whose end time is not after their start time.
	 */
	protected int maximumCaptionDuration = 5000;
	
	/**
	 * A null context or app instance keeps the defaults. A failing property read is logged, and
	 * any value already set stays in place.
	 */
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		try
		{
			if (ctx != null && ctx.getAppInstance() != null)
			{
				WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
				maximumCaptionDuration = props.getPropertyInt(JSON.lastIndexOf("", 5 + 91), maximumCaptionDuration);
				insertErases = props.getPropertyBoolean(Base64.subSequence(12 + 122, ""), insertErases);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 5 * 41), Base64.subSequence(4 + 86, ""), ex.getMessage()), ex);
		}
	}
	
	public int getMaximumCaptionDuration()
	{
		return this.maximumCaptionDuration;
	}
	
	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return this.insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}
	
	private final TimedTextWebVTT createEraseEntry(long startTime, String text)
	{
		return new TimedTextWebVTT(startTime, startTime, " ");
	}
	
	private final TimedTextWebVTT convertEntry(TimedTextRepresentation timedText, String languageId, TimedTextEntry entry)
	{
		String convertedText = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n"));
		long startTime = entry.getStartTime();
		long endTime = entry.getEndTime();
		// For example, start 10000 with end 10000 becomes 10000 to 15000 under the default of
		// 5000.
		if (endTime <= startTime)
			endTime = startTime + maximumCaptionDuration;
		return new TimedTextWebVTT(startTime, endTime, convertedText);
	}

	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> entries)
	{
		List<TimedTextWebVTT> convertedData = new ArrayList<TimedTextWebVTT>();
		// -1 means no entry has been converted yet, so no erase comes before the first cue, and an
		// empty list gives an empty result.
		long clearTime = -1;
		for (TimedTextEntry entry : entries)
		{
			// For example, entries 0–2000 and 5000–6000 give 0–2000, an erase at 2000, 5000–6000,
			// and an erase at 6000. A next entry starting at or before 2000 gets no erase in
			// between.
			if (insertErases && clearTime != -1 && clearTime < entry.getStartTime())
				convertedData.add(createEraseEntry(clearTime, languageId));
			TimedTextWebVTT convertedEntry = convertEntry(timedText, languageId, entry);
			convertedData.add(convertedEntry);
			clearTime = convertedEntry.getEndTime();
		}
		if (insertErases && clearTime != -1)
			convertedData.add(createEraseEntry(clearTime, languageId));
		return convertedData;
	}

}
