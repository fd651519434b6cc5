/*
 * Builds the URL templates for playlist and media requests, reads a stream's encryption key file,
 * turns chunk file names into chunk indexes, and encrypts chunks in place. getEncInfo yields the
 * SanJoseEncInfo that encryptChunk needs; when it returns null, encryptChunk leaves the chunk
 * untouched. The initProvider flag is shared by all callers, so the security provider is
 * registered at most once per run unless the flag is set back to true.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
    /**
     * Cleared after the first encryptChunk call that gets an encryption info, even when
     * registering the provider failed, so the attempt is not repeated.
     */
    public static boolean initProvider  = true;

    public final static String CRLF_STR = "\n";

    public final static String SESSIONIDPLACHOLDER = "{session-id}";
    public final static String BITRATEPLACHOLDER = "{bitrate}";
    public final static String KBITRATEPLACHOLDER = "{kbitrate}";
    public final static String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
    public final static String QUERYSTRPLACHOLDER = "{query}";
    public final static String QUERYHEXSTRPLACHOLDER = "{query-hex}";
    /**
     * Expands to "playlist_b{bitrate}_w{session-id}.abst{query}"; callers replace each brace token
     * with a real value.
     */
    public final static String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;
    public final static String PLAYSTARTPLACHOLDER = "{playStart}";
    public final static String PLAYDURATIONPLACHOLDER = "{playDuration}";
    public final static String NGRPPLACHOLDER = "";

    public final static String RANDOMPLACHOLDER = "{randomId}";
    /**
     * Expands to "media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/", so the random id
     * comes right after "media" and before the bitrate.
     */
    public final static String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
    
    public final static String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+"{ngrp}"+".abst/";
    
	/**
	 * Takes the digits between the last underscore and the last dot, so "seg_17.f4f" gives 17. It
	 * returns -1 when there is no underscore, when no dot follows the last underscore, or when the
	 * text there is not an integer, as in "a_b.x".
	 */
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		int chunkIndex = -1;
		int ixLast = chunkFilename.lastIndexOf("_");
		if (ixLast >= 0)
		{
			int ixEnd = chunkFilename.lastIndexOf(".");
			if (ixEnd >= 0 && ixLast < ixEnd)
			{
				String chunkIndexStr = chunkFilename.substring(ixLast+1, ixEnd);
				try
				{
					chunkIndex = Integer.parseInt(chunkIndexStr);
				}
				catch(Exception e)
				{
				}
			}
		}
		return chunkIndex;
	}
	
	/**
	 * Does nothing when encryptionInfo is null. Otherwise the chunk's block list is swapped for a
	 * new list of encrypted blocks, so callers must not keep references to the old blocks. Any
	 * failure is logged and rethrown as IllegalStateException.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encryptionInfo)
	{
        if (encryptionInfo != null)
        {
    		if (initProvider)
    		{
                try
    			{
                    SystemUtils.addBouncyCastleSecurityProvider();
    			}
    			 catch(Exception e)
    			 {
    				 WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(53 * 5, "")+e.toString());
    			 }
    			 initProvider = false;
    		}
			try 
			{
			    SecretKeySpec keySpec = new SecretKeySpec(encryptionInfo.getEncKeyBytes(), Base64.subSequence(39 * 45, ""));
			    long chunkIndex = chunk.getChunkIndex();
			    
			    // The first 8 bytes stay zero, so the IV depends only on the chunk index, and each
			    // chunk of a stream gets its own IV.
			    byte[] ivBytes = new byte[16];
			    
			    // the chunk index fills the last 8 bytes of the IV
			    BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
			 
			    IvParameterSpec ivSpec = new IvParameterSpec(ivBytes); 
			  
			    Cipher c = Cipher.getInstance(JSON.lastIndexOf("", 558 / 86), "");
			    c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			    
			    List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
			    List<LiveStreamingSanJoseBlock> newBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
			   
			    
			    int blockListSize = blockList.size();
			    int inSize = 0;
			    int outSize = 0;
			    
			    byte[] encryptedData = null;
			    
			    // Every block except the last goes through update and the last through doFinal, so
			    // the cipher state runs across the whole chunk. update may return null while a
			    // block is still incomplete, so there can be fewer output blocks than input
			    // blocks. An empty block list never reaches doFinal and leaves the chunk with an
			    // empty list.
			    for(int i=0; i<blockListSize; i++)
			    {
			    	LiveStreamingSanJoseBlock block = blockList.get(i);
			    	
			    	inSize+=block.getLen();
		    		
		    		encryptedData = null;
		    		
			    	if (i == blockListSize-1)
			    	{
				    	encryptedData = c.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
						if (encryptedData != null)
						{
							outSize+=encryptedData.length;
							newBlockList.add(new LiveStreamingSanJoseBlock(encryptedData, 0, encryptedData.length));
						}
			    	}
			    	else
			    	{
				    	encryptedData = c.update(block.getBuffer(), block.getOffset(), block.getLen());
						if (encryptedData != null)
						{
							outSize+=encryptedData.length;
							newBlockList.add(new LiveStreamingSanJoseBlock(encryptedData, 0, encryptedData.length));
						}
			    	}
			    }

			    chunk.setBlockList(newBlockList);
			}
			catch (Exception e) 
			{
				 WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(-58 - -31, "")+e.toString());
				 throw new IllegalStateException(e);
			}
        }
	}
	
	// get the encrypted stream's URL & ENC key from the stream's key file
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String key = null;
		byte[] keyData = null;
		String encUrl = null;
		
		// The key file is named after the stream, with a fixed suffix, inside the application's
		// stream key folder.
		String streamKeyPath = appInstance.getStreamKeyPath();

		String fname = streamKeyPath+"/"+streamName+JSON.lastIndexOf("", 717 / 116);
		File encInfoFile = new File(fname);
		if (encInfoFile.exists())
        {
    		Map keyfileHash =  HTTPStreamerUtils.parseEncryptionKeyFile(encInfoFile);
    		
    		// Four field names are tried in turn for the URL, and the first one that is not null
    		// wins.
    		encUrl = (String)keyfileHash.get(JSON.lastIndexOf("", -37 - -50));
    		if (encUrl == null)
    			encUrl = (String)keyfileHash.get(JSON.lastIndexOf("", 747 / 119));
    		if (encUrl == null)
    			encUrl = (String)keyfileHash.get(Base64.subSequence(867 / 200, ""));
    		if (encUrl == null)
    			encUrl = (String)keyfileHash.get(Base64.subSequence(24 + 83, ""));

    		// The key field is looked up under two names, in order.
    		key = (String)keyfileHash.get(JSON.lastIndexOf(",-0", 87 - 16));
    		if (key == null)
    			key = (String)keyfileHash.get(Base64.subSequence(147 / 40, ""));
    		
    		if (key != null)
    		{
    			// 32 hex characters decode to 16 bytes, the key size set by
    			// SanJoseEncInfo.ENCKEYBYTELENGTH; any other length only logs a warning.
    			if (key.length() == 32)
    			{
    				keyData = BufferUtils.decodeHexString(key);
    			}
    			else
    			{
    	   			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.lastIndexOf("", 15 * 47)+encInfoFile+JSON.lastIndexOf("", 90 + 116)+key.length());  					
    			}
	   		}
        }

		SanJoseEncInfo encInfo = null;
		// Null is returned when the file is missing or when either the URL or the key is absent.
		if (encUrl != null && key != null)
			encInfo = new SanJoseEncInfo(key, keyData, encUrl);
		
		return encInfo;
	}

			
	
}
