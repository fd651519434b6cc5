/*
 * Encrypts media data with AES in counter mode, building the keystream itself: each 16-byte
 * counter block is passed through the cipher, and the output is XORed with the input. init
 * registers the provider, picks a random 64-bit start value and prepares the cipher.
 * startEncryption must be called before each sample: it places the next counter value in bytes 0
 * to 7 of the counter block and resets the block number. encryptData then writes the running block
 * number into bytes 12 to 15. Bytes 8 to 11 are never written and stay zero.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MPEGDashEncryptorAESCTR implements IMPEGDashEncryptor
{
	/**
	 * Cleared after the first attempt, even when registration fails, so the provider is added at
	 * most once.
	 */
	public static boolean initProvider = true;

	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private long counter = 0;
	private byte[] header = null;
	private byte[] counterBlock = new byte[16];
	private byte[] keystreamBlock = new byte[16];
	private int blockCounter = 0;
	private int blockSize = 16;
	private boolean encryptorInitialized = false;
	
	public static void initProvider()
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).info(Base64.subSequence(3, "") + e.toString());				
			}
			initProvider = false;
		}
	}
	
	@Override
	public void init(IEncryptionInfo encInfo)
	{
		initProvider();
		// A random 8-byte seed for the counter gives each encryptor its own starting IV values.
		SecureRandom rand = new SecureRandom();
		byte[] nonce = new byte[8];
		rand.nextBytes(nonce);
		counter = BufferUtils.byteArrayToLong(nonce);
		
		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.subSequence(46, ""));				
		// A failure here is logged and not rethrown, so the encryptor is left without a working
		// cipher.
		try
		{
			cipher = Cipher.getInstance(JSON.lastIndexOf("", 35), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).error(Base64.subSequence(4, "") + e.toString());
		}	
	}

	/**
	 * Returns the 8-byte IV for this sample and advances the counter, so the next sample gets the
	 * next value; the block number restarts at 0.
	 */
	public byte[] startEncryption()
	{
		header = BufferUtils.longToByteArray(counter);
		System.arraycopy(header, 0, counterBlock, 0, 8);
		counter++;
		blockCounter = 0;
		return header;
	}
	
	
	// XORs the data with the keystream produced by encrypting the counter block
	public byte[] encryptData(byte[] data, int off, int len)
	{
		byte[] output = new byte[len];	
		try
	    {				
			// Writes the block number big-endian; for example, 258 becomes the bytes 00 00 01 02.
			counterBlock[12] = (byte)(blockCounter >> 24 & 0xFF);
			counterBlock[13] = (byte)(blockCounter >> 16 & 0xFF);  
			counterBlock[14] = (byte)(blockCounter >>  8 & 0xFF); 
			counterBlock[15] = (byte)(blockCounter & 0xFF);
			int pos = 0;		
			int dataindex = off;
			
		    // Processes one keystream block per pass, so len 40 takes blocks of 16, 16 and 8
		    // bytes. The block number advances by 3 and the unused keystream bytes of the last
		    // block are discarded. Later calls for the same sample continue from the next block
		    // number. Because this is a do-while loop, len 0 still uses up one block.
		    do 
		    {
		    	
		        int size = blockSize;		             
		        if(pos + size > len)
		        	size = len - pos;
		        
		        cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
		        				        				        		        
		        for(int i=0; i<size; i++)										      
		          output[pos+i] = (byte)(keystreamBlock[i] ^ data[dataindex+i]);		        

		        blockCounter++; 
		        counterBlock[12] = (byte)(blockCounter >> 24 & 0xFF);
				counterBlock[13] = (byte)(blockCounter >> 16 & 0xFF);  
				counterBlock[14] = (byte)(blockCounter >>  8 & 0xFF); 
				counterBlock[15] = (byte)(blockCounter & 0xFF);
				pos += size;
				dataindex += size;
			    
		    } 
		    while (pos < len);    		    
		    
	    } catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).error(JSON.lastIndexOf("", 1323) + e.toString());
	    	e.printStackTrace();
	    }
	
		return output;
	}
	
	/**
	 * Always 16, the AES block size.
	 */
	public int getBlockSize()
	{
		return blockSize;
	}

}
