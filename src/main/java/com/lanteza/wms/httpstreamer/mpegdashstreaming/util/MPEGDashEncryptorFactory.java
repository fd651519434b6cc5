/*
 * Creates encryptors from encryption settings, first registering a security provider once under a
 * lock, so concurrent first calls do not both register it. Only ALGORITHMID_CTR yields an
 * encryptor, which is initialized with the settings before it is returned. Any other algorithm ID
 * is logged and gives null, so callers must check the result.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MPEGDashEncryptorFactory 
{	
	public static Object initProviderLock = new Object();
	/**
	 * Read and cleared only while initProviderLock is held; it is cleared even when registration
	 * fails.
	 */
	public static boolean initProvider = true;
		
	private static void ensureProvider()
	{
		synchronized (initProviderLock)
		{
			if (initProvider)
			{
				try
				{	
					SystemUtils.addBouncyCastleSecurityProvider();		
				} 
				catch (Exception e)
				{			
					WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.subSequence(105, "") + e.toString());
				}		
				initProvider = false;
			}
		}		
	}

	
	public static IMPEGDashEncryptor createEncryptor(MPEGDashEncInfo encInfo)
	{
		ensureProvider();
		
		IMPEGDashEncryptor encryptor = null;
		// ALGORITHMID_NONE and ALGORITHMID_CBC both fall to the default branch, so neither gets an
		// encryptor.
		switch (encInfo.getAlgorithm()) 
		{
			case MPEGDashEncInfo.ALGORITHMID_CTR:
				encryptor = new MPEGDashEncryptorAESCTR();				
				encryptor.init(encInfo);
				break;
			default:
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.lastIndexOf("", 2915) + encInfo.getAlgorithm());
				break;
		}
				
		return encryptor;
	}
	
}
