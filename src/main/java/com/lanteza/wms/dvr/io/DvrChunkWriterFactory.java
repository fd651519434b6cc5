package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;

	/**
	 * Static factory method that creates a typed and initialized object of the class, set by the
	 * configurator.
	 *
	 * @param appInstance	Containing application instance.
	 * @param stream	IMediaStream instance
	 * @param className	Class name of the IDvrChunkWriter implementation
	 * @param dvrFs	An instance of the IDvrFileSystem implementation class
	 * @param mediaName	Chunk object name
	 *
	 * @return An instance of the IDvrChunkWriter, or null on failure
	 */
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFs, String mediaName)
	{
		IDvrChunkWriter requestedWriter = null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkWriter)
				requestedWriter = (IDvrChunkWriter)obj;
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(27 + 24, "") + className + JSON.lastIndexOf("", 444 / 84));
				obj = null;
			}
			if(requestedWriter != null)
				requestedWriter.init(appInstance, stream, dvrFs, mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 28 + 124) + e.toString());
			e.printStackTrace();
		}

		return requestedWriter;
	}
}
