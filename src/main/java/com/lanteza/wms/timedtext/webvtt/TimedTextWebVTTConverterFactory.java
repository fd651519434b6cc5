/*
 * Creates a converter by class name through reflection: it loads the class, instantiates it with
 * its public no-argument constructor and calls init with the given context before returning it.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{
	private static final Class<TimedTextWebVTTConverterFactory> loggerClass = TimedTextWebVTTConverterFactory.class;
	/**
	 * Returns null if loading, instantiation, the cast to the interface or init throws; the
	 * exception is logged as an error, and a converter whose init failed is discarded.
	 */
	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext ctx, String converterClass)
	{
		ITimedTextWebVTTConverter textConverter = null;
		try
		{
			@SuppressWarnings("unchecked")
			Class<ITimedTextWebVTTConverter> theClass = (Class<ITimedTextWebVTTConverter>)Class.forName(converterClass);
			if (theClass == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(97 - 14, "") + converterClass);
			else
			{
				textConverter = theClass.newInstance();
				if(textConverter==null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(-25 - -38, "") + converterClass);
				else
				{
					textConverter.init(ctx);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-65 - -35, "") + ex.toString());
		}
		return textConverter;
	}
}
