package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;

	/**
	 * Static factory method that creates a typed and initialized object of the class, set by the
	 * configurator.
	 *
	 * @param appInstance 	Instance of application instance that has the configuration
	 * @param className 	A string of the requested class name
	 * @param fileSystem 	A filesystem to read from
	 * @param location 		Resource location to read
	 * @param stream 		Stream object if it is associated with an active stream,
	 *                      else it will be null
	 * @return An IDvrTextReader, or null on failure
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String location, IMediaStream stream)
	{
		IDvrTextReader requestedReader = null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrTextReader)
				requestedReader = (IDvrTextReader)obj;
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 113 - 94) + className + Base64.subSequence(11 * 9, ""));
				obj = null;
			}
			
			if(requestedReader != null)
				requestedReader.init(appInstance, stream, fileSystem, location);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(46 - 13, "") + e.toString());
			e.printStackTrace();
		}

		return requestedReader;
	}
}
