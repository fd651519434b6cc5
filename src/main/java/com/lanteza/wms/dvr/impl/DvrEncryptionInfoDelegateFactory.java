/*
 * Creates the encryption info delegate named by a class name through reflection, logging an error
 * and returning null when the class can't be loaded or built or isn't a
 * DvrBaseEncryptionInfoDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate instance = null;

		try
		{
			// Needs a public no-argument constructor; Errors such as NoClassDefFoundError are not
			// caught.
			Object theInst = Class.forName(className).newInstance();
			if (!(theInst instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: class " + className + " does not extend or implement DvrBaseEncryptionInfoDelegate");
				// Nulling the object makes the cast below yield null instead of throwing
				// ClassCastException.
				theInst = null;
			}
			instance = (DvrBaseEncryptionInfoDelegate)theInst;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + e.toString());
		}

		return instance;
	}
}
