/*
 * Builds and initializes a depacketizer for an item. It merges the item's properties and then the
 * application instance's RTP properties, so the latter override duplicate keys. It can optionally
 * create a wrapper class named in those properties, then creates the item's base class and wraps
 * it if both exist. Failures are logged and result in null rather than an exception.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	/**
	 * Same as the three-argument form with no application instance, so only the item's properties
	 * apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		return createInstance(rtpContext, dePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;

		try
		{
			WMSProperties properties = new WMSProperties();
			if (dePacketizerItem != null)
				properties.putAll(dePacketizerItem.getProperties());
			if (appInstance != null)
				properties.putAll(appInstance.getRTPProperties());

			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;

			String dePacketizerWrapperName = properties.getPropertyStr(Base64.subSequence(67 - 12, ""));
			if (dePacketizerWrapperName != null)
			{
				try
				{
					// If the wrapper cannot be created, the error is logged and the depacketizer
					// is returned unwrapped.
					Class clazz = Class.forName(dePacketizerWrapperName);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)clazz.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.lastIndexOf("", 48 - -13)+dePacketizerWrapperName+JSON.lastIndexOf("", 80 + 15)+e.toString());
					e.printStackTrace();
					rtpDePacketizerWrapper = null;
				}
			}

			// The item is dereferenced here, so a null item ends in the outer catch and the method
			// returns null.
			String className = dePacketizerItem.getBaseClass();
			try
			{
				Class clazz = Class.forName(className);
				if (clazz == null)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.subSequence(10 - -37, "")+dePacketizerWrapperName+"");
				else
					rtpDePacketizer = (IRTPDePacketizer)clazz.newInstance();
			}
			catch (Exception e)
			{
				// A LicensingException is swallowed without logging, and null is returned.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.subSequence(986 / 166, "")+className+Base64.subSequence(-18 - 43, "")+e.toString());
					e.printStackTrace();
				}
			}

			if (rtpDePacketizer != null)
			{
				if (rtpDePacketizerWrapper != null)
				{
					// The wrapper takes the real depacketizer and replaces it, so the properties
					// and init below go to the wrapper.
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}

				// setProperties must come before init, because init reads settings from the merged
				// properties.
				rtpDePacketizer.setProperties(properties);
				rtpDePacketizer.init(rtpContext, dePacketizerItem);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.lastIndexOf("", 236 / 68)+e.toString());
			e.printStackTrace();
		}

		return rtpDePacketizer;
	}

}
