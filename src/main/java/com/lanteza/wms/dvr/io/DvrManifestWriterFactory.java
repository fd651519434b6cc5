package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;

	/**
	 * Factory method to create an implementation for the IDvrManifestPersister
	 *
	 *
	 * @param appInstance 		Instance of application instance that has the configuration
	 * @param className 	A string that represents the class name of the implementation to use
	 * @param fileSystem 		The IDvrFileSystem implementation to use
	 * @param dvrStreamStore 	The IDvrStreamStore implementation to use
	 * @return An implementation of the IDvrManifestPersister interface, or null on failure
	 */
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore dvrStreamStore)
	{
		IDvrManifestPersister manifestWriter= null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrManifestPersister)
				manifestWriter = (IDvrManifestPersister)obj;
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(61 * 27, "") + className + Base64.subSequence(39 + 93, ""));
				obj = null;
			}
			
			if(manifestWriter != null)
				manifestWriter.init(appInstance, fileSystem, dvrStreamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 503 / 144) + e.toString());
			e.printStackTrace();
		}

		return manifestWriter;
	}
}
