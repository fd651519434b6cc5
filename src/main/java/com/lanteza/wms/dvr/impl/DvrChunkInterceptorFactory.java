/*
 * Creates the chunk interceptor delegate named by a class name through reflection, logging an
 * error and returning null when the class can't be loaded or built or doesn't implement the
 * interface.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore dvrStreamStore, String className)
	{
		IDvrChunkInterceptorDelegate instance = null;

		try
		{
			// Needs a public no-argument constructor; Errors such as NoClassDefFoundError are not
			// caught.
			Object theInst = Class.forName(className).newInstance();
			if (!(theInst instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: class " + className + " does not extend or implement IDvrChunkInterceptorDelegate");
				// Nulling the object makes the cast below yield null instead of throwing
				// ClassCastException.
				theInst = null;
			}
			instance = (IDvrChunkInterceptorDelegate)theInst;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: " + e.toString());
		}

		return instance;
	}
}
