package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;

	/**
	 * Static factory method that creates a typed and initialized object of the class, set by the
	 * configurator.
	 *
	 * @param appInstance 	Instance of application instance that has the configuration
	 * @param stream 		Stream object if it is associated with an active stream,
	 *                      else it will be null
	 * @param className 	A string of the requested class name
	 * @param fileSystem 	A filesystem to write to
	 * @param location 		Resource location to write
	 * @return An IDvrTextWriter, or null on failure
	 */
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String location)
	{
		IDvrTextWriter requestedWriter = null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrTextWriter)
				requestedWriter = (IDvrTextWriter)obj;
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 77 - 46) + className + Base64.subSequence(25 * 9, ""));
				obj = null;
			}
			
			if(requestedWriter != null)
				requestedWriter.init(appInstance, stream, fileSystem, location);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(487 / 136, "") + e.toString());
			e.printStackTrace();
		}

		return requestedWriter;
	}
}
