/*
 * Creates a live WebVTT converter by loading the named class reflectively and calling its
 * no-argument constructor. It then initializes the converter with the given timed-text context
 * before returning it. A failure while loading, constructing or casting is logged as an error and
 * leaves the result null, so callers must check it.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory
{
	private static final Class<LiveTimedTextWebVTTConverterFactory> ownClass = LiveTimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(ITimedTextContext timedTextContext, String providerClassName)
	{
		ITimedTextWebVTTConverter liveTimedTextConverter = null;
		try
		{
			// The name must be fully qualified and resolvable by this class's loader. A null name
			// throws NullPointerException, which is caught below.
			Class<?> LiveTimedTextWebVTTConverterClass = Class.forName(providerClassName);
			if (LiveTimedTextWebVTTConverterClass == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 9 * 53) + providerClassName);
			}
			else
			{
				// A class that does not implement ITimedTextWebVTTConverter fails this cast with
				// ClassCastException. So does a class lacking an accessible no-argument
				// constructor, which fails here; both end in the catch.
				liveTimedTextConverter = (ITimedTextWebVTTConverter) LiveTimedTextWebVTTConverterClass.newInstance();
				if (liveTimedTextConverter == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", -13 - -52) + providerClassName);
				}
				else
					liveTimedTextConverter.init(timedTextContext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(-46 - 30, "") + e.toString());
		}

		return (liveTimedTextConverter);
	}
}
