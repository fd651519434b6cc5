package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;

	/**
	 * Factory to load and initialize the IDvrFileSystem implementation
	 * named by the given class name.
	 *
	 * @param appInstance			Containing IApplicationInstance
	 * @param className 	A string that represents the class name of the
	 *                          IDvrFileSystem implementation to use
	 * @param mediaName 	Passed to the implementation's init
	 * @param settings 		Optional settings to be passed to the implementation class
	 * @return An implementation of IDvrFileSystem, or null on failure
	 */
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String mediaName, String settings)
	{
		IDvrFileSystem fileSystem = null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrFileSystem)
				fileSystem = (IDvrFileSystem)obj;
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 54 + 83) + className + Base64.subSequence(60 - 56, ""));
				obj = null;
			}
			
			if(fileSystem != null)
				fileSystem.init(appInstance, mediaName, settings);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 1349 / 240) + e.toString());
			e.printStackTrace();
		}

		return fileSystem;
	}
}
