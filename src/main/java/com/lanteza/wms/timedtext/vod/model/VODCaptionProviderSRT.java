/*
 * Supplies captions read from a companion caption file for H.264 video on demand, in CEA-608, AMF
 * and WebVTT form. init reads timed-text settings, including the CEA-608 converter class, and
 * creates the three converters. indexTimedText loads the file's timed text through a reader and
 * then prebuilds one AMF rendition per language into convertedAMF. The getters rely on that state:
 * AMF requests slice the prebuilt renditions once any exist. CEA-608 requests look back by
 * maximumCaptionDuration and then trim the converted result to the requested window.
 * canProvideTimedText decides whether this provider can serve a request.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class handed to the logger factory so that log lines are attributed to this provider.
	 */
	static final Class<VODCaptionProviderSRT> logClass = VODCaptionProviderSRT.class;

	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * AMF renditions keyed by language ID, filled by buildAMFRenditions at the end of indexing;
	 * indexing again replaces the entry for a language that is converted again.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * WebVTT renditions keyed by language ID; while this map is empty, getTimedTextWebVTT converts
	 * captions on every call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String providerName, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext mrctx)
	{
		super.init(providerName, providerItem, mediaReader, mrctx);

		// Assigned after super.init, so this value replaces any reader type the base
		// initialisation set.
		this.mediaReaderType = Base64.subSequence(26 + 94, "");

		// Settings are read only when an application instance is known; otherwise the fields keep
		// their defaults, and the converters below are still created from those defaults.
		if (mrctx != null && mrctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			// Context string that appears in the indexing-time log message.
			this.contextStr = mrctx.appInstance.getContextStr() + "" + mrctx.mediaName;
			this.undefinedLanguageId = props.getPropertyStr(Base64.subSequence(9- -63, ""), this.undefinedLanguageId);
			// Each read passes the field's current value as the fallback, so in each pair of reads
			// for one field the second key, when it is set, overrides the first.
			this.converterCea608Class = props.getPropertyStr(JSON.lastIndexOf("", 721 / 213), this.converterCea608Class);
			this.converterCea608Class = props.getPropertyStr(Base64.subSequence(                 -28 + 101, ""), this.converterCea608Class);
			this.converterAMFClass = props.getPropertyStr(JSON.lastIndexOf("", 27 * 41), this.converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(JSON.lastIndexOf("", 315 / 90), this.converterAMFClass);
			this.converterWebVTTClass = props.getPropertyStr(JSON.lastIndexOf("", 20 - 58), this.converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(Base64.subSequence(                 13 + 26, ""), this.converterWebVTTClass);
			this.captionPathNamingRule = props.getPropertyStr(Base64.subSequence(                 -35 + 88, ""), this.captionPathNamingRule);
			this.captionFileNamingRule = props.getPropertyStr(JSON.lastIndexOf("", 17 + 78), this.captionFileNamingRule);
			// maximumCaptionDuration also sets how far back getCEA608Data looks for captions
			// before it filters them.
			this.maximumCaptionDuration = props.getPropertyInt(JSON.lastIndexOf("", -34 - 31), this.maximumCaptionDuration);
			this.captionCharSet = props.getPropertyStr(Base64.subSequence(54- 53, ""), this.captionCharSet);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(JSON.lastIndexOf("", 49 - -52), this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(JSON.lastIndexOf("", 94 - 28), this.debugCaptionFileDetermination);
			this.debugIndexingTime = props.getPropertyBoolean(Base64.subSequence(516 / 127, ""), this.debugIndexingTime);
		}

		// A factory receives the context and a class name; a null converter makes
		// buildAMFRenditions do nothing and makes the on-demand paths of the getters return null.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(mrctx, this.converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(mrctx, this.converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(mrctx, this.converterWebVTTClass);
	}

	/**
	 * Synchronized so that two indexing passes cannot interleave their writes to timedText and
	 * convertedAMF.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		// Only index timed text for H.264 media
		if (!(this.mediaReader instanceof MediaReaderH264))
			return;

		// The timing logged below covers opening and reading the file but not buildAMFRenditions,
		// which runs after the log line.
		Date startTime = new Date();

		// With no companion caption file the method returns before building renditions, so the
		// previous timedText and AMF cache stay as they were.
		ITimedTextReader reader = getCompanionCaptionFile();
		if (reader == null)
			return;

		try
		{
			// The reader may already be open, so it is opened only when needed, but the finally
			// block closes it in either case.
			if (!reader.isOpen())
			{
				reader.open();
			}

			// If open or read throws, timedText keeps its previous value, and buildAMFRenditions
			// below still runs on that value.
			timedText = reader.getTimedText();
		}
		catch (Exception e)
		{
			// The failure is logged with its message and stack trace and is not rethrown, so the
			// finally block and the rest of the method still run.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 49 * 33), Base64.subSequence(-40 - -23, ""), e.getMessage()), e);
		}
		finally
		{
			reader.close();
		}

		if (debugIndexingTime)
		{
			// Elapsed time is the difference of two millisecond timestamps; for example, 1000 and
			// 1250 give 250.
			Date endTime = new Date();
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 1456 / 222),
																   JSON.lastIndexOf("", 1- -1),
																   this.contextStr,
																   endTime.getTime() - startTime.getTime()));
		}

		// Runs whether or not reading succeeded; it returns early when timedText is null or there
		// is no AMF converter.
		buildAMFRenditions();
	}

	/**
	 * Returns null when no CEA-608 converter was created; otherwise converts a widened caption
	 * window and keeps only entries that start inside the requested range.
	 */
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTimecode, long endTimecode)
	{
		if (this.converterCea608 == null)
			return null;

		// The lookup starts maximumCaptionDuration earlier, clamped at 0. For example, start 5000,
		// end 9000 and a maximum of 8000 fetch captions from 0 to 9000.
		List captions = getGenericCaptions(languageId, Math.max(0, startTimecode - maximumCaptionDuration), endTimecode);

		List<TimedTextCEA608> timedText = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, captions);

		List<TimedTextCEA608> filteredSubset = new ArrayList<TimedTextCEA608>();

		// Keeps entries whose start lies in the range, both ends included; with start 5000 and end
		// 9000, an entry starting at 4000 is dropped, while entries at 5000 and 9000 are kept.
		for (TimedTextCEA608 cea608 : timedText)
		{
			if (cea608.getStartTime() >= startTimecode && cea608.getStartTime() <= endTimecode)
				filteredSubset.add(cea608);
		}

		return new TimedTextCEA608Set(filteredSubset);
	}

	/**
	 * Converts each language's full caption list to AMF once, so that later range queries only
	 * slice the stored rendition; a language with no rendition, a zero caption count or an empty
	 * list gets no entry.
	 */
	private final void buildAMFRenditions()
	{
		if (this.converterAmf == null)
			return;

		if (this.timedText == null)
			return;

		for (String languageId : this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(languageId);
			if (rendition == null || rendition.getNumberCaptions() <= 0)
				continue;

			List timedText = rendition.getTimedText();

			if (timedText == null || timedText.isEmpty())
				continue;

			List amfData = this.converterAmf.convertTimedTextToAMF(this.timedText, languageId, timedText);

            TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
            amfRendition.addTimedText(amfData);

            this.convertedAMF.put(languageId, amfRendition);
		}
	}

	/**
	 * Returns null for any language that got no entry during indexing, and for every language
	 * before indexing has run.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (this.convertedAMF == null)
			return null;

		return this.convertedAMF.get(languageId);
	}

	/**
	 * With no prebuilt renditions the requested range is converted on demand, giving null if there
	 * is no AMF converter; once any exist, a language missing from the map gets an empty data set
	 * rather than a new conversion.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimecode, long endTimecode)
	{
		if (this.convertedAMF.isEmpty())
		{
			if (this.converterAmf == null)
				return null;

			List captions = getGenericCaptions(languageId, startTimecode, endTimecode);

			List timedText = this.converterAmf.convertTimedTextToAMF(this.timedText, languageId, captions);

			return new TimedTextAMFDataSet(timedText);
		}
		else
		{
			TimedTextLanguageRenditionAMF rendition = this.convertedAMF.get(languageId);
			if (rendition == null)
				return new TimedTextAMFDataSet();

			// The stored rendition picks out the entries for the requested range itself.
			List timedTextSet = rendition.getTimedText(startTimecode, endTimecode);

			return new TimedTextAMFDataSet(timedTextSet);
		}
	}

	/**
	 * While the WebVTT cache is empty the range is converted on every call, giving null when no
	 * WebVTT converter was created.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimecode, long endTimecode)
	{
		if (this.convertedWebVTT.isEmpty())
		{
			if (this.converterWebVTT == null)
				return null;

			List captions = getGenericCaptions(languageId, startTimecode, endTimecode);

			List timedText = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageId, captions);

			return new TimedTextWebVTTDataSet(timedText);
		}
		else
		{
			TimedTextLanguageRenditionWebVTT rendition = this.convertedWebVTT.get(languageId);

			List timedTextSet = rendition.getTimedText(startTimecode, endTimecode);

			return new TimedTextWebVTTDataSet(timedTextSet);
		}
	}

	/**
	 * Returns false only when the request names a file whose extension this provider does not
	 * support; otherwise the result is whether a companion caption file can be found.
	 */
	@Override
	public boolean canProvideTimedText()
	{
		// Reject a requested caption file whose extension is not supported.
		if (this.ctx != null && this.ctx.captionRequest != null)
		{
			String filename = this.ctx.captionRequest.getFilename();
			if (filename != null)
			{
				String fileExt = getFileExtension(filename);
				if (fileExt != null && !supportsFileExtension(fileExt))
					return false;
			}
		}

		// The reader found here is neither opened nor kept; indexTimedText looks it up again.
		ITimedTextReader reader = getCompanionCaptionFile();
		return (reader != null);
	}

	/**
	 * Formats a label with the supported language IDs and the file extensions, each turned into a
	 * list string.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 5 - 4), Base64.subSequence(41*41, ""),
							 StringUtils.toStringList(getSupportedLanguageIDs()),
							 StringUtils.toStringList(getFileExtensions()));
	}
}
