package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * Utility class which is used to create an instance of the class which performs conversions
 * to the flash AMF format for live caption streaming.
 *
 */
public class LiveTimedTextAMFConverterFactory 
{
	private static final Class<LiveTimedTextAMFConverterFactory> loggerClass = LiveTimedTextAMFConverterFactory.class;

	/**
	 * Create a new instance of the specified class.
	 * 
	 * @param ctx the timed text context
	 * @param resolverClass the class to instantiate
	 * @return a new instance of the specified class or null if it cannot be instantiated.
	 */
	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx,String resolverClass) 
	{
		ITimedTextAMFConverter instance = null;
				
		try 
		{
			Class<?> tClass = Class.forName(resolverClass);
			if (tClass == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 25 - 13) + resolverClass);
			else 
			{
				instance = (ITimedTextAMFConverter) tClass.newInstance();
				if (instance == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 182 / 42) + resolverClass);
				else
				{
					instance.init(ctx);
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 15 * 35) + e.toString());
		}

		return instance;
		
	}
	
}
