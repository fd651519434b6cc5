/*
 * Chooses the ICupertinoEncryptor implementation for an encryption info's method code, and
 * registers the Bouncy Castle security provider the first time an encryptor is requested.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	/**
	 * Registration runs once per JVM under the lock. The flag is cleared even after a failure, so
	 * a failed registration is logged and never retried.
	 */
	private static void initSecurityProvider()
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
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(21 * 61, "") + e.toString());
				}

				initProvider = false;
			}
		}
	}

	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		ICupertinoEncryptor encryptor = null;
		initSecurityProvider();
		int encMethod = encInfo.getEncMethod();
		// NONE and unknown codes return null. The encryptor comes back without init having been
		// called, so the caller must call init.
		switch(encMethod)
		{
			case CupertinoEncInfo.METHOD_AES_128:
				encryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				encryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
		}
		return encryptor;
	}
}
