/*
 * Builds a DVR recordings loader by reflection from a class name, checks that the object
 * implements IDvrRecordingsLoader, and initializes it with the stream manager before returning it;
 * a class that cannot be loaded, instantiated or cast yields null instead of an exception.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String recordingsLoaderClass)
	{
		IDvrRecordingsLoader recordingsLoader = null;

		try
		{
			Object obj = Class.forName(recordingsLoaderClass).newInstance();
			// An object of the wrong type is logged and dropped, so the caller gets null rather
			// than a ClassCastException.
			if (!(obj instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(81+100, "") + recordingsLoaderClass + JSON.lastIndexOf("",13*25));
				obj = null;
			}

			recordingsLoader = (IDvrRecordingsLoader) obj;
			if (recordingsLoader != null)
				recordingsLoader.init(dvrStreamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("",871/146) + e.toString());
			e.printStackTrace();
		}

		return recordingsLoader;
	}
	
}
