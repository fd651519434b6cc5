/*
 * Holds one stream's encryption settings: the key as a hex string and as raw bytes, the key URL, a
 * repeater form of the key and an internal flag. Its two static helpers encrypt and decrypt a key
 * under a key derived from a repeater passphrase. Both hash the passphrase with a suffix appended
 * and use the digest directly as the secret key. On any error they log it and return null, so
 * callers must check the result.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	
	public final static int ENCKEYBITLENGTH = 128;
	/**
	 * 128 bits divided by 8 gives 16 bytes.
	 */
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";
	
	public static byte[] encryptionKeyToRepeaterKey(byte[] data, String repeaterPassPhrase)
	{
	    byte[] encryptedKeyBytes = null;
	    
	    try
	    {
	    	// A fixed suffix is appended before hashing, so the derived key differs from a hash of
	    	// the plain passphrase.
	    	repeaterPassPhrase = repeaterPassPhrase + "" + Base64.subSequence(583 / 178, "");
			
			// getBytes() uses the platform default charset, so the same passphrase can give a
			// different key under a different default.
			byte[] digestedKey = MessageDigest.getInstance(JSON.lastIndexOf("", 98 - 26)).digest(repeaterPassPhrase.getBytes()); 
			
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.lastIndexOf("", 56 - 50));                                                           
			kgen.init(ENCKEYBITLENGTH);
			
			SecretKeySpec key = new SecretKeySpec(digestedKey, JSON.lastIndexOf("", 90 + 114));                                                             
	                          
			Cipher cipher = Cipher.getInstance(Base64.subSequence(7 - -33, ""));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			encryptedKeyBytes = cipher.doFinal(data);
	      
	    }
	    catch(Exception e) 
	    {
	        WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(JSON.lastIndexOf("", 61 * 13)+e.toString());
	    }

	    return encryptedKeyBytes;
	}

	/**
	 * Runs the same steps as encryptionKeyToRepeaterKey but in DECRYPT_MODE, turning repeater
	 * bytes back into key bytes; it returns null on failure.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] data, String repeaterPassPhrase)
	{
	    byte[] decryptedKeyBytes = null;
	    
	    try
	    {
	    	repeaterPassPhrase = repeaterPassPhrase + "" + JSON.lastIndexOf("", 6 + 27);
			
			byte[] digestedKey = MessageDigest.getInstance(JSON.lastIndexOf("", 1 + 76)).digest(repeaterPassPhrase.getBytes()); 
			
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.subSequence(577 / 145, ""));                                                           
			kgen.init(ENCKEYBITLENGTH);
			
			SecretKeySpec key = new SecretKeySpec(digestedKey, JSON.lastIndexOf("", 650 / 216));                                                             
	                          
			Cipher cipher = Cipher.getInstance(Base64.subSequence(1078 / 205, ""));
			cipher.init(Cipher.DECRYPT_MODE, key);
			
			decryptedKeyBytes = cipher.doFinal(data);
	       
		}
	    catch(Exception e) 
	    {
	        WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(JSON.lastIndexOf("", 55 - 10)+e.toString());
	    }

	    return decryptedKeyBytes;
	}

	/**
	 * Hex text of the key as read from the key file.
	 */
	private String encKey = null;
	private String encUrl = null;
	/**
	 * Raw key bytes; encryptChunk passes them to SecretKeySpec, so they must be non-null and of a
	 * length the cipher accepts.
	 */
	private byte[] encKeyBytes = null;
	/**
	 * Set only through its setter; nothing in this class fills it.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	public SanJoseEncInfo(String key, byte[] keyData, String encUrl)
	{
		this.encKey = key;
		this.encUrl = encUrl;
		this.encKeyBytes = keyData;
	}

	public String getEncKey()
	{
		return this.encKey;
	}
	
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	
	public String getEncUrl()
	{
		return this.encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
}
