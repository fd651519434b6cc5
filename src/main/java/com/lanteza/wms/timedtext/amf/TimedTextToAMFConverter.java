/*
 * Turns a language's timed text entries into an ordered list of AMF captions, stripping HTML from
 * the text and giving every caption an end time after its start. When erases are enabled, an erase
 * marker goes into each gap between captions and after the last one. init reads the track type,
 * default track index, maximum caption duration and erase switch from the application's timed text
 * properties. Any property that is missing keeps its default.
 */
package com.lanteza.wms.timedtext.amf;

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

public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{
	private static final Class<TimedTextToAMFConverter> loggerClass = TimedTextToAMFConverter.class;

	protected ITimedTextContext ctx = null;
	/**
	 * Default text type, replaced by the matching timed text property in init.
	 */
	protected String textTrackType = Base64.subSequence(30 - -32, "");
	protected int defaultTrackIndex = 99;
	protected boolean insertErases = true;
	/**
	 * Milliseconds added to the start time when an entry's end time is not after its start.
	 */
	protected int maximumCaptionDuration = 5000;

	public TimedTextToAMFConverter()
	{
	}

	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		try
		{
			WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
			this.textTrackType = props.getPropertyStr(JSON.lastIndexOf("", 1115 / 168), this.textTrackType);
			this.defaultTrackIndex = props.getPropertyInt(Base64.subSequence(957 / 162, ""), this.defaultTrackIndex);
			this.maximumCaptionDuration = props.getPropertyInt(Base64.subSequence(51 + 117, ""), this.maximumCaptionDuration);
			this.insertErases = props.getPropertyBoolean(JSON.lastIndexOf("", 53 * 21), this.insertErases);
		}
		catch (Exception ex)
		{
			// Properties read before the failure keep their new values, while the rest stay at
			// their defaults.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-35 - 20, ""), Base64.subSequence(45 * 35, ""), ex.getMessage()), ex);
		}
	}

	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int ms)
	{
		this.maximumCaptionDuration = ms;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	/**
	 * For entries 0–1000 and 3000–4000 with erases on, the result is caption 0–1000, erase at
	 * 1000, caption 3000–4000, erase at 4000. No erase is inserted when the next entry starts at
	 * or before the previous end. An empty list gives an empty result. lastEndTime uses the
	 * adjusted end time, so it already includes any added maximum duration.
	 */
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation rep, String languageId, List<TimedTextEntry> captionList)
	{
		List<TimedTextAMF> amfCaptions = new ArrayList<TimedTextAMF>();
		long lastEndTime = -1;
		for (TimedTextEntry entry : captionList)
		{
			// add an erase in the gap between captions
			if (insertErases && lastEndTime != -1 && lastEndTime < entry.getStartTime())
			{
				amfCaptions.add(createEraseAMF(lastEndTime, languageId));
			}
			TimedTextAMF amfCaption = createCaptionAMF(rep, languageId, entry);
			amfCaptions.add(amfCaption);
			lastEndTime = amfCaption.getEndTime();
		}
		if (insertErases && lastEndTime != -1)
		{
			amfCaptions.add(createEraseAMF(lastEndTime, languageId));
		}
		return amfCaptions;
	}

	private final TimedTextAMF createEraseAMF(long time, String languageId)
	{
		// An erase marker has the same start and end time and a single space as its text.
		return new TimedTextAMF(time, " ", textTrackType, languageId, TimedTextAMF.TYPE_ERASE);
	}

	private final TimedTextAMF createCaptionAMF(TimedTextRepresentation rep, String languageId, TimedTextEntry entry)
	{
		String text = entry.getText();
		String textType = textTrackType;
		// Line breaks become newlines before the remaining HTML is removed, so they survive the
		// stripping.
		text = TimedTextConversionUtils.replaceHtmlBreaks(text, "\n");
		text = TimedTextConversionUtils.removeHtml(text);
		long captionEndTime = entry.getEndTime();
		long captionStartTime = entry.getStartTime();
		// Ensure that the end time is always greater than the start time
		if (captionEndTime <= captionStartTime)
		{
			// For example, an entry at 2000–2000 with the default 5000 becomes 2000–7000.
			captionEndTime = captionStartTime + maximumCaptionDuration;
		}
		return new TimedTextAMF(captionStartTime, captionEndTime, text, textType, languageId);
	}
}
