package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * Utility class which is used to create an instance of the class which performs conversions
 * to the flash AMF format.
 *
 */
public class TimedTextAMFConverterFactory 
{
	private static final Class<TimedTextAMFConverterFactory> loggerClass = TimedTextAMFConverterFactory.class;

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
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", -61 - 43) + resolverClass);
			else 
			{
				instance = (ITimedTextAMFConverter) tClass.newInstance();
				if (instance == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(513 / 81, "") + resolverClass);
				else
				{
					instance.init(ctx);
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 48 - -40) + e.toString());
		}

		return instance;
		
	}
	
}
