/*
 * Creates the UTC delegate named by a class name through reflection, logging an error and
 * returning null when the class can't be loaded or built or doesn't implement
 * IDvrChunkUtcDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore dvrStreamStore, String className)
	{
		IDvrChunkUtcDelegate instance = null;

		try
		{
			// Needs a public no-argument constructor; Errors such as NoClassDefFoundError are not
			// caught.
			Object theInst = Class.forName(className).newInstance();
			if (!(theInst instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: class " + className + " does not extend or implement IDvrChunkUtcDelegate");
				// Nulling the object makes the cast below yield null instead of throwing
				// ClassCastException.
				theInst = null;
			}
			instance = (IDvrChunkUtcDelegate)theInst;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: " + e.toString());
		}

		return instance;
	}
}
