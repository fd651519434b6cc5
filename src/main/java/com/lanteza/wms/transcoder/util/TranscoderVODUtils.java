/*
 * Decides whether an HTTP streaming session gets a VOD transcoder and, if so, builds it. Three
 * conditions must hold: the application has enabled the feature, it has a transcoder context with
 * a template name, and the resolved template file exists on disk. If any check fails, or creating
 * the transcoder raises a licensing exception, the result is null.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.io.File;

public class TranscoderVODUtils
{
	public static final String PROP_VODENABLE = "transcoderVODEnable";

	/**
	 * creates the VOD transcoder session of an HTTP streaming session when the application turns VOD transcoding on
	 * (property transcoderVODEnable) and its transcoder template exists; null otherwise
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance == null || !appInstance.getProperties().getPropertyBoolean(PROP_VODENABLE, false))
			return null;

		LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
		if (transcoderContext == null || transcoderContext.getTemplateName() == null)
			return null;

		String streamName = httpSession.getStreamName();
		// Only the first entry of a comma separated list is used, and the source stream name is
		// substituted. For example, "${SourceStreamName}.xml, other.xml" with stream "clip" gives
		// "clip.xml"; a null stream name substitutes an empty string.
		String templateName = transcoderContext.getTemplateName().split(",")[0].trim();
		templateName = templateName.replace("${SourceStreamName}", streamName == null ? "" : streamName);
		String templateDir = transcoderContext.getTemplateDir();
		// Without a template dir, the template name is used as the path on its own.
		String templatePath = (templateDir == null ? "" : templateDir + File.separator) + templateName;
		if (!new File(templatePath).exists())
			return null;

		try
		{
			LiveStreamTranscoder liveStreamTranscoder = new LiveStreamTranscoder();
			return new TranscoderVODSession(appInstance, httpSession, liveStreamTranscoder, templatePath);
		}
		catch (LicensingException e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).warn("TranscoderVODUtils.createTranscoderVODSession: " + e.toString());
		}
		return null;
	}
}
