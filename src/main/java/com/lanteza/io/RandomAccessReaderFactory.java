package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Factory class responsible for creating instances of the IRandomAccessReader
 * classes
 */
public class RandomAccessReaderFactory
{
	/**
	 * Create a new instance of the class labeled className
	 * @param appInstance Application instance
	 * @param className Class name of the IRandomAccessReader class implementation
	 * @param entryname File/media reference
	 * @param basePath Base path of the current media
	 * @param extension File extension
	 * @param stream Media stream, used for IO performance tracking
	 * @return the new reader, or null on failure
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String entryname, String basePath, String extension, IMediaStream stream)
	{
		IRandomAccessReader randomAccessReader = null;
		try
		{
			@SuppressWarnings("unchecked")
			Class<IRandomAccessReader> c = (Class<IRandomAccessReader>)Class.forName(className);
			randomAccessReader = c.newInstance();
			
			if (randomAccessReader != null)
			{
				randomAccessReader.init(appInstance, stream, entryname, basePath, extension);
				
				// add IO tracker if the reader class supports it
				if (randomAccessReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)randomAccessReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if (client!=null)
						((ITrackRandomAccessReaderPerformance)randomAccessReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.lastIndexOf("", 270 / 78) + e.toString());
			e.printStackTrace();
		}
		return randomAccessReader;
	}
	
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer raro = null;
		try
		{
			@SuppressWarnings("unchecked")
			Class<IRandomAccessReadOptimizer> c = (Class<IRandomAccessReadOptimizer>)Class.forName(className);
			raro = c.newInstance();
			
			if (raro != null)
				raro.setReader(reader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.subSequence(5 * 23, "") + e.toString());
			e.printStackTrace();
		}
		return raro;
	}
}
