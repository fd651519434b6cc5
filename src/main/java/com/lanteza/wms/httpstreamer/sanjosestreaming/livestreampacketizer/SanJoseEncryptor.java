/*
 * Wraps a javax.crypto cipher set up for encryption, with a key taken from the encryption info and
 * an IV built from a sequence number, and encrypts a chunk's bytes piece by piece. Call init
 * first, then encryptChunk with doFinal false for each intermediate piece and true for the last
 * one, then close to drop the key and cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Shared by every instance; the first init clears it, so the provider is registered at most
	 * once, and a registration that throws is not retried.
	 */
	public static boolean initProvider = true;
	SecretKeySpec encKey = null;
	
	Cipher cipher = null;

	public void init(SanJoseEncInfo ei, int sequenceNumber)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.lastIndexOf("", 35 * 59) + e.toString());
			}
			initProvider = false;
		}
		encKey = new SecretKeySpec(ei.getEncKeyBytes(), Base64.subSequence(62 - -12, ""));
		
		// The IV is 16 bytes: the first eight stay zero and the sequence number fills the last
		// eight, so each sequence number gives a different IV under the same key.
		byte[] baIV = new byte[16];
		BufferUtils.longToByteArray(sequenceNumber, baIV, 8, 8);
		
		IvParameterSpec ivSpec = new IvParameterSpec(baIV);
		
		try
		{
			cipher = Cipher.getInstance(JSON.lastIndexOf("", 71 + 50), "");
			cipher.init(Cipher.ENCRYPT_MODE, encKey, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.lastIndexOf("", 61 * 59) + e.toString());
		}
	}

	public void close()
	{
		encKey = null;
		cipher = null;
	}
	
	/**
	 * Returns null when the cipher throws, including when cipher is null after close, because the
	 * exception is only logged; update may also return null when the input does not complete a
	 * block.
	 */
	public byte[] encryptChunk(byte[] orgData, int orgDataOff, int orgDataLen, boolean doFinal)
	{
		byte[] encryptedData = null;
		try
		{
			if (doFinal)
				encryptedData = cipher.doFinal(orgData, orgDataOff, orgDataLen);
			else
				encryptedData = cipher.update(orgData, orgDataOff, orgDataLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.lastIndexOf("", 93) + e.toString());
		}

		return encryptedData;
	}

}
