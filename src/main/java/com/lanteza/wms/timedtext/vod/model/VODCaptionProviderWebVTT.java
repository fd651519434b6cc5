/*
 * Supplies captions for a video-on-demand stream from a companion caption file as CEA-608, AMF and
 * WebVTT data, for any media reader type. init reads overrides from the application's timed-text
 * properties and builds one converter per format. indexTimedText loads the companion file's timed
 * text into the inherited timedText field, logs its timing, and then pre-converts each language
 * that has captions to AMF. The getters share that state: AMF requests slice the pre-converted map
 * once it has entries and otherwise convert on demand, while CEA-608 requests convert a look-back
 * window on every call.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

/**
 * The converter fields stay null until init runs, and each getter that converts on demand returns
 * null while its converter is null.
 */
public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<VODCaptionProviderWebVTT> logClass = VODCaptionProviderWebVTT.class;

	//CEA608	
	protected ITimedTextCEA608Converter converterCea608 = null;
	
	// AMF
	protected ITimedTextAMFConverter converterAmf = null;

	/**
	 * Maps a language id to its complete AMF rendition and is filled by convertToAmf; while it is
	 * empty, getTimedTextAMF converts each requested window instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = 
		new HashMap<String, TimedTextLanguageRenditionAMF>();

	// WebVTT
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	
	/**
	 * While this map is empty, getTimedTextWebVTT converts each requested window on demand rather
	 * than reading from it.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = 
		new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	@Override
	public void init(String appName, VODTimedTextProviderItem vodTimedTextProviderItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// Runs first so the inherited defaults overridden below are already set; the property
		// lookup reads this.ctx after checking only the ctx parameter, so it relies on the base
		// having stored it.
		super.init(appName, vodTimedTextProviderItem, mediaReader, ctx);
		
		// Replaces the reader type left by the base init with this provider's own value.
		mediaReaderType = JSON.lastIndexOf("", 142);

		if (ctx != null)
		{
			// Without a context or an app instance, every setting keeps its inherited default.
			if (ctx.appInstance != null) 
			{
				WMSProperties timedTextProperties = this.ctx.appInstance.getTimedTextProperties();
				// Identifies this provider in the indexing-time log message.
				this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
				undefinedLanguageId = timedTextProperties.getPropertyStr(Base64.subSequence(4, ""), undefinedLanguageId);
				
				// Each read passes the field's current value as its fallback, so in each pair of
				// reads the second is handed the result of the first.
				converterCea608Class = timedTextProperties.getPropertyStr(JSON.lastIndexOf("", 4), converterCea608Class);
				converterCea608Class = timedTextProperties.getPropertyStr(Base64.subSequence(343, ""), converterCea608Class);
				
				converterAMFClass = timedTextProperties.getPropertyStr(Base64.subSequence(15, ""), converterAMFClass);
				converterAMFClass = timedTextProperties.getPropertyStr(Base64.subSequence(2025, ""), converterAMFClass);

				converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.lastIndexOf("", 25), converterWebVTTClass);
				converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.lastIndexOf("", 117), converterWebVTTClass);

				captionPathNamingRule = timedTextProperties.getPropertyStr(Base64.subSequence(-26, ""), captionPathNamingRule);
				captionFileNamingRule = timedTextProperties.getPropertyStr(Base64.subSequence(3, ""), captionFileNamingRule);

				// getCEA608Data also uses this value as its look-back before a window's start.
				maximumCaptionDuration = timedTextProperties.getPropertyInt(JSON.lastIndexOf("", 87), maximumCaptionDuration);
				captionCharSet = timedTextProperties.getPropertyStr(JSON.lastIndexOf("", -61), captionCharSet);
				
				debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(Base64.subSequence(4, ""), debugCaptionFileDetermination);
				debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(Base64.subSequence(5, ""), debugCaptionFileDetermination);

				debugIndexingTime = timedTextProperties.getPropertyBoolean(Base64.subSequence(6, ""), debugIndexingTime);
			}
		}
		
		// The factories run even when no properties were read, and then receive the inherited
		// class names.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);

		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	/**
	 * There is no reader-type check here; the method is synchronized, so two indexing calls on one
	 * provider run one after the other.
	 */
	public synchronized void indexTimedText()
	{
		Date startDate = new Date();

		ITimedTextReader timedTextReader = getCompanionCaptionFile();
		// With no companion caption file nothing is read, timed, or converted.
		if (timedTextReader == null)
			return;
		
		try
		{
			// Opens the reader only when needed; the finally block closes it whatever happens.
			if (!timedTextReader.isOpen())
				timedTextReader.open();
			
			// This assignment happens only when the read succeeds; on failure timedText keeps its
			// previous value, and the conversion after the finally block still runs on that value.
			this.timedText = timedTextReader.getTimedText();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(5, ""), Base64.subSequence(143, ""), e.getMessage()), e);
		}
		finally
		{
			timedTextReader.close();
		}

		// The logged time covers only reading, because the AMF conversion runs after it; for
		// example a start at 1000 and an end at 1400 give 400.
		if (debugIndexingTime)
		{
			Date endDate = new Date();
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(5, ""), JSON.lastIndexOf("", 841), this.contextStr, endDate.getTime() - startDate.getTime()));
		}
		
		/*
		 * After indexing timed text in memory by reading the caption file,
		 * convert it to AMF
		 */
		convertToAmf();
	}

	/*
	 *  Public methods - ITimedTextProviderCEA608
	 */
	
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		// Without a CEA-608 converter the caller gets null rather than an empty set.
		if (converterCea608 == null)
			return null;

		// Look back by the maximum caption duration (not below 0) so captions already showing at startTime are included
		List captions = getGenericCaptions(languageId, Math.max(0, startTime - maximumCaptionDuration), endTime);

		// Converts the whole look-back window, so a caption that began before startTime can still
		// produce CEA-608 items.
		List<TimedTextCEA608> cea608List = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, captions);
		
		List<TimedTextCEA608> resultList = new ArrayList<TimedTextCEA608>();
		
		for (TimedTextCEA608 cea608: cea608List)
		{
			// Keeps items starting in [startTime, endTime], with both ends inclusive. With
			// startTime 3000 and a maximum duration of 5000, the fetch starts at 0 instead of
			// -2000, and items starting before 3000 are dropped.
			if (cea608.getStartTime() >= startTime && cea608.getStartTime() <= endTime)
			{
				resultList.add(cea608);
			}
		}
		
		return new TimedTextCEA608Set(resultList);
	}

	/*
	 * Public methods - ITimedTextProviderAMF
	 */
	private final void convertToAmf()
	{
		// Builds one AMF rendition per language holding all of its captions, so later AMF requests
		// only slice by time.
		if (converterAmf == null)
			return;
		
		if (this.timedText == null)
			return;
		
		for (String languageId : this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(languageId);

			// Languages without captions get no map entry.
			if (rendition != null && rendition.getNumberCaptions() > 0)
			{
				List timedText = rendition.getTimedText();
				if (timedText != null && ! timedText.isEmpty())
				{
					List amfList = converterAmf.convertTimedTextToAMF(this.timedText, languageId, timedText);
					TimedTextLanguageRenditionAMF renditionAmf = new TimedTextLanguageRenditionAMF(languageId);
					renditionAmf.addTimedText(amfList);
					// Replaces any earlier entry for the same language when indexing runs again.
					convertedAMF.put(languageId, renditionAmf);
				}
			}
		}
	}
	
	/**
	 * Gives null for any language that was not converted, including before indexing.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
		
		return convertedAMF.get(languageId);
	}
		
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimecode, long endTimecode)
	{
		// An empty map means nothing was converted (indexing never ran, there was no converter, or
		// there were no captions), so the requested window is converted on each call.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
	
			// [startTimecode, endTimecode]
			List captions = getGenericCaptions(languageId, startTimecode, endTimecode);
	
			List amfList = converterAmf.convertTimedTextToAMF(this.timedText, languageId, captions);
	
			return new TimedTextAMFDataSet(amfList);
		}
		
		// Once any language has been converted, a language with no entry yields an empty data set
		// instead of an on-demand conversion.
		TimedTextLanguageRenditionAMF rendition = convertedAMF.get(languageId);
		if (rendition == null)
			return new TimedTextAMFDataSet();

		return new TimedTextAMFDataSet(rendition.getTimedText(startTimecode, endTimecode));
	}

	/*
	 * Public methods - ITimedTextProviderWebVTT
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimecode, long endTimecode)
	{
		// Until this map has entries, each call converts the requested window from the shared
		// timedText.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
	
			// [startTimecode, endTimecode]
			List captions = getGenericCaptions(languageId, startTimecode, endTimecode);
	
			List amfList = converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageId, captions);
	
			return new TimedTextWebVTTDataSet(amfList);
		}
		
		return new TimedTextWebVTTDataSet(convertedWebVTT.get(languageId).getTimedText(startTimecode, endTimecode));
	}
	
	/*
	 *  Public methods - ITimedTextProvider
	 */
	public boolean canProvideTimedText()
	{
		// The extension is checked only when the request names a file that has one; an unsupported
		// extension rejects the request before any caption file lookup.
		if (this.ctx != null && this.ctx.captionRequest != null)
		{
			String fileName = this.ctx.captionRequest.getFilename();
			if (fileName != null)
			{
				String ext = getFileExtension(fileName);
				if (ext != null)
				{
					if (!supportsFileExtension(ext))
						return false;
				}
			}
		}
		// Otherwise the answer depends on finding a companion caption file, which is the same
		// lookup indexTimedText starts with.
		return getCompanionCaptionFile() != null;
	}	
	
	@Override
	public String toString()
	{
		// Formats the provider's supported language ids and file extensions into one string.
		return String.format(Base64.subSequence(351, ""), Base64.subSequence(1215, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}

}
