package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> loggerClass = DvrChunkReaderFactory.class;

	/**
	 * Static factory method that creates a typed and initialized object of the class, set by the
	 * configurator. The object returned is used for reading a DVR chunk.
	 *
	 * @param appInstance	Containing application instance.
	 * @param stream	The stream to return an IDvrChunkReader instance for.
	 * @param className	Class name of the IDvrChunkReader implementation
	 * @param dvrFs	An instance of the IDvrFileSystem implementation class
	 * @param mediaName	Media object to read.
	 *
	 * @return An instance of the IDvrChunkReader interface, or null on failure
	 */
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFs, String mediaName)
	{
		IDvrChunkReader requestedReader = null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkReader)
				requestedReader = (IDvrChunkReader)obj;
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(103 + 5, "") + className + Base64.subSequence(12 - 60, ""));
				obj = null;
			}
			if(requestedReader != null)
			{
				requestedReader.init(appInstance, stream, dvrFs, mediaName);
				
				if(requestedReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)requestedReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if(client != null)
						((ITrackRandomAccessReaderPerformance)requestedReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 36 - -34) + e.toString());
			e.printStackTrace();
		}

		return requestedReader;
	}
}
