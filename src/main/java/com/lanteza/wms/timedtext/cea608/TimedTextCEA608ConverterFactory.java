/*
 * Loads a CEA-608 converter class by its runtime name, creates it with the no-argument constructor
 * and initialises it with the given timed text context. If loading, creating or casting fails, the
 * failure is logged and null is returned.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> loggerClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(ITimedTextContext context, String classname)
	{
		ITimedTextCEA608Converter converter = null;

		try
		{
			Class<?> cls = Class.forName(classname);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 43 * 63) + classname);
			}
			else
			{
				converter = (ITimedTextCEA608Converter)cls.newInstance();
				if (converter == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 824 / 218) + classname);
				}
				else
				{
					// If init throws, the exception is logged below, but the converter that was
					// already created is still returned.
					converter.init(context);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(33 * 39, "") + e.toString());
		}

		return converter;
	}
}
