/*
 * Binds Java to a native transcoding library. It holds constants for sample buffer sizes, decode
 * result flags and H.264 type identifiers, plus a static initializer and native entry points for
 * session lifecycle, licensing, VOD transcoding, audio and video decoding and encoding, and log
 * retrieval. The initializer reads a list file from the native library directory, passes the lines
 * it does not skip to System.load, closes the reader and then calls nativeInitialize. The JVM
 * links each native method to a loaded library on its first call; if no loaded library supplies
 * it, that call throws UnsatisfiedLinkError.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative 
{

	/**
	 * Sample buffer sizes per audio codec; AAC uses 1024, half the 2048 used by the other four.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;

	/**
	 * Each decode result value is a distinct single bit from 0x01 to 0x40, so one result can carry
	 * several of them and each is tested with a bitwise AND; for example, 0x06 has FRAMEREADY and
	 * FRAMEVALID set.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x01;
	public static final long DECODERESULT_FRAMEREADY = 0x02;
	public static final long DECODERESULT_FRAMEVALID = 0x04;
	public static final long DECODERESULT_FRAMESKIP = 0x08;
	public static final long DECODERESULT_FRAMEERROR = 0x10;
	public static final long DECODERESULT_SEQHEADER = 0x20;
	public static final long DECODERESULT_ERROR = 0x40;

	/**
	 * H.264 type identifiers numbered consecutively from 0 to 26.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	/**
	 * One past the last consecutive identifier, so a test such as value < H264_LAST_H264_TYPE
	 * covers exactly 0 to 26.
	 */
	public static final long H264_LAST_H264_TYPE = 27;
	/**
	 * Lies outside the 0 to 27 run, so a range test against H264_LAST_H264_TYPE does not include
	 * it.
	 */
	public static final long H264_HD_DVD_BD_MV = 64;

    /**
     * The flag is cleared on first entry, under lock, so the preload body runs at most once even
     * though the JVM already runs a static initializer once per class loader.
     */
    private static boolean loaded = true;
    private static Object lock = new Object();
    /**
     * Runs when the class is initialized, which must happen before any instance exists, so the
     * preload and nativeInitialize come before createInstance or any other native call.
     */
    static
    {
    	synchronized(lock)
    	{
	        if (loaded)
	        {
	        	loaded = false;
	        	
	        	// preload libraries
	            String path = Bootstrap.getNativeLibPath();
	            
	    		BufferedReader reader = null;
	    		try 
	    		{
	    			// The list file name is appended straight onto the native library path, so
	    			// that path must end in a separator for the file to fall inside the directory.
	    			File file = new File(path+Base64.subSequence(724 / 163, ""));
	    			
	    			// A missing list file is only logged as a warning, and the block still goes on
	    			// to nativeInitialize.
	    			if (!file.exists())
	    			{
	    				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.lastIndexOf("", 125 - 91)+path);
	    			}
	    			else	
	    			{
	    				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.lastIndexOf("", -61 - -29)+path+Base64.subSequence(58 + 121, ""));
	    				
	    				reader = new BufferedReader(new FileReader(file));
	    				String line = "";
	    				
	    				// Each line is trimmed first, so surrounding whitespace affects neither
	    				// the skip test nor the library path.
	    				while((line = reader.readLine()) != null)
	    				{
	    					line = line.trim();
	    					
	    					if (line.startsWith("") || line.length() == 0)
	    					{
	    						// skip this line
	    					}
	    					else
	    					{
	    						String libPath = line;
	    						
	    						if (!libPath.startsWith(""))
	    							libPath = path+""+libPath;	
	    						
	    						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(JSON.lastIndexOf("", 50 - 31)+libPath);
	    						// Exceptions from a single load are caught here, so the loop goes
	    						// on with the next line.
	    						try
	    						{
	    							System.load(libPath);	
	    						}
	    						catch(Exception ex)
	    						{
	    							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.subSequence(25 * 45, "")+path+""+line);
	    						}
	    					}
	    				}
	    			}
	    		}
	    		catch(Exception ex)
	    		{
	    			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.lastIndexOf("", 310 / 59)+ path);
	    		}
	    		
	    		// Closing sits outside the main try, so it runs both after a normal read and after
	    		// a caught exception; reader stays null if the file was missing or never opened.
	    		try
	    		{
	    			if (reader != null)
	    			{
	    				reader.close();
	    			}
	    			
	    			reader = null;
	    		}
	    		catch(Exception ex1)
	    		{
	    			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.subSequence(32 - 17, "")+ex1.toString());
	    		}
	    		
	    		// The native methods here are instance methods, so a temporary instance is created
	    		// just for this call; it runs whether or not the list file was found or read.
	    		new TranscoderSessionNative().nativeInitialize();
    		}
    	}
    }
	
	/**
	 * Called once from the static initializer, which discards the long result.
	 */
	public native long nativeInitialize();
	
	/**
	 * Every native method after createInstance takes a nativeSessionPtr as its first argument;
	 * destroyInstance takes the same kind of value.
	 */
	public native long createInstance();
	public native long destroyInstance(long nativeSessionPtr);
	/**
	 * The TranscoderLongByReference holder is an object reference, so the native side can write
	 * the challenge length into it; the response call passes only a length.
	 */
	public native long getLicenseChallenge(long nativeSessionPtr, TranscoderLongByReference challengeLenPtr);
	public native long setLicenseResponse(long nativeSessionPtr, long responseLen);
	public native long setNativeLibPath(long nativeSessionPtr, String path);
	public native long initInstance(long nativeSessionPtr);
	/**
	 * Both VOD calls take the same settings object; input frames go in as an array and
	 * outputPackets is a list the native side can add results to.
	 */
	public native long vodTranscoderTranscodeFrames(long nativeSessionPtr, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] videoPackets, List<TranscoderPacket> outputPackets);
	public native long vodTranscoderGetCodecConfig(long nativeSessionPtr, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket packet);
	public native long vodEncoderRun(long nativeSessionPtr);
	/**
	 * Two overloads, one with a width and one without; the audioDecoderCreate pair differs the
	 * same way by sampleRate.
	 */
	public native long videoDecoderCreate(long nativeSessionPtr, long frameSkip, long width, long implementation);
	public native long videoDecoderCreate(long nativeSessionPtr, long frameSkip, long implementation);
	/**
	 * Decoder buffers are addressed by a bufferIndex, separate from the decoderIndex used to
	 * create them and to transfer frames.
	 */
	public native long videoDecoderBuffersCreate(long nativeSessionPtr, long decoderIndex);
	public native long videoDecoderBufferGetVideoFrame(long nativeSessionPtr, long bufferIndex, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long nativeSessionPtr, long bufferIndex, TranscoderNativeVideoFrame overlayVideoFrame);
	
	public native long videoDecoderSetGPUID(long nativeSessionPtr, long decoderIndex);
	/**
	 * Decoder ApplyParameters takes no index, while the encoder versions below take an
	 * encoderIndex; parameter arrays are passed by reference, so they can be read or filled.
	 */
	public native long videoDecoderApplyParameters(long nativeSessionPtr);
	public native long videoDecoderSetParameterValues(long nativeSessionPtr, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderGetParameterValues(long nativeSessionPtr, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderInitialize(long nativeSessionPtr);
	public native long videoDecoderDecodeCodecConfig(long nativeSessionPtr, byte[] data, long dataOffset, long dataSize);
	/**
	 * Frame data is passed as an array with an offset and size, so a packet can be a slice of a
	 * larger array; isKey is a long flag rather than a boolean.
	 */
	public native long videoDecoderAddFrame(long nativeSessionPtr, byte[] data, long dataOffset, long dataSize, long pts, long isKey);
	public native long videoDecoderDecode(long nativeSessionPtr, long bufferIndex, TranscoderLongByReference width, TranscoderLongByReference height);
	public native long videoDecoderTransferFrame(long nativeSessionPtr, long bufferIndex, long decoderIndex);

	/**
	 * Encoder buffers are grouped into buffer sets, and most encoder calls below take a
	 * bufferSetIndex, an encoderIndex or both.
	 */
	public native long videoEncoderBufferSetsCreate(long nativeSessionPtr, long encoderIndex);

	/**
	 * Two overloads that both hand the new buffer index back through a TranscoderLongByReference
	 * holder: one takes an id with width and height, the other an encoder index.
	 */
	public native long videoEncoderBufferAdd(long nativeSessionPtr, long bufferSetIndex, long id, long width, long height, TranscoderLongByReference bufferIndex);
	public native long videoEncoderBufferAdd(long nativeSessionPtr, long bufferSetIndex, long encoderIndex, long bufferSetIndexID, TranscoderLongByReference bufferIndex);

	public native long videoEncoderBufferGetVideoFrame(long nativeSessionPtr, long bufferIndex, long bufferSetIndex, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long nativeSessionPtr, long bufferIndex, long bufferSetIndex, TranscoderNativeVideoFrame overlayVideoFrame);

	/**
	 * Each rectangle or size is passed as a long array whose element layout is fixed by the native
	 * side.
	 */
	public native long videoEncoderBufferSetCrop(long nativeSessionPtr, long bufferIndex, long[] cropRect);
	public native long videoEncoderBufferSetSourceRect(long nativeSessionPtr, long bufferIndex, long[] sourceRect);
	public native long videoEncoderBufferSetPadding(long nativeSessionPtr, long bufferIndex, long[] paddingSize);
	public native long videoEncoderBufferSetDestinationRect(long nativeSessionPtr, long bufferIndex, long[] destinationRect);

	/**
	 * The new encoder's index comes back through the TranscoderLongByReference argument.
	 */
	public native long videoEncoderAdd(long nativeSessionPtr, long bufferSetIndex, long id, TranscoderLongByReference encoderIndex);
	public native long videoEncoderSetDefaults(long nativeSessionPtr, long encoderIndex, long numberOfThreadsToUse, long encoderType);
	public native long videoEncoderSetBitrate(long nativeSessionPtr, long encoderIndex, long bitrate);
	public native long videoEncoderSetFrameSize(long nativeSessionPtr, long encoderIndex, long width, long height);

	public native long videoEncoderSetKeyFrameFollow(long nativeSessionPtr, long encoderIndex, long keyFrameFollow);
	/**
	 * Frame rate here and audio quality below are the only double parameters among these
	 * declarations.
	 */
	public native long videoEncoderSetFrameRate(long nativeSessionPtr, long encoderIndex, double frameRate);
	public native long videoEncoderSetGPUID(long nativeSessionPtr, long encoderIndex, long gpuID);

	public native long videoEncoderApplyParameters(long nativeSessionPtr, long encoderIndex);
	public native long videoEncoderGetParameterValues(long nativeSessionPtr, long encoderIndex, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderSetParameterValues(long nativeSessionPtr, long encoderIndex, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderInitialize(long nativeSessionPtr, long bufferSetIndex);
	/**
	 * Preprocessing takes a timeout in milliseconds; encoded output is collected later through the
	 * list passed to videoEncoderGetEncodedFrames.
	 */
	public native long videoEncoderPreprocessFrame(long nativeSessionPtr, long bufferSetIndex, long frameIndex, long timeoutMS);
	public native long videoEncoderAddFrame(long nativeSessionPtr, long bufferSetIndex, long frameIndex, long timecode, long keyFrame);
	public native long videoEncoderGetEncodedFrames(long nativeSessionPtr, long bufferSetIndex, List<TranscoderPacket> packets);

	public native long audioDecoderCreate(long nativeSessionPtr, long channelMode, long sampleRate, long implementation);
	public native long audioDecoderCreate(long nativeSessionPtr, long channelMode, long implementation);
	public native long audioDecoderApplyParameters(long nativeSessionPtr);
	public native long audioDecoderSetParameterValues(long nativeSessionPtr, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderGetParameterValues(long nativeSessionPtr, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderInitialize(long nativeSessionPtr);
	public native long audioDecoderDecodeCodecConfig(long nativeSessionPtr, byte[] data, long dataOffset, long dataSize);
	/**
	 * First-frame handling has its own calls: a status query, a dedicated decode and a reset of
	 * that state.
	 */
	public native long audioDecoderIsFirstFrameDecoded(long nativeSessionPtr);
	public native long audioDecoderDecodeFirstFrame(long nativeSessionPtr, byte[] data, long dataOffset, long dataSize);
	public native long audioDecoderDecodeFrame(long nativeSessionPtr, byte[] data, long dataOffset, long dataSize, long pts, long isKey);
	public native long audioDecoderResetDecodedFrameState(long nativeSessionPtr);
	public native long audioDecoderGetSampleRate(long nativeSessionPtr, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long nativeSessionPtr, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long nativeSessionPtr, long decoderIndex);
	/**
	 * Buffer allocation is sized in minutes and tagged with a channel ID.
	 */
	public native long audioDecoderBuffersAllocate(long nativeSessionPtr, long bufferIndex, long minutesToAllocate, long channelID);
	public native long audioEncoderAdd(long nativeSessionPtr, long bufferIndex, long encoderType, TranscoderLongByReference encoderIndex);
	public native long audioEncoderSetSampleRate(long nativeSessionPtr, long encoderIndex, long sampleRate);
	public native long audioEncoderSetChannels(long nativeSessionPtr, long encoderIndex, long channelCount);
	public native long audioEncoderSetQuality(long nativeSessionPtr, long encoderIndex, double quality);
	public native long audioEncoderSetBitrate(long nativeSessionPtr, long encoderIndex, long bitrate);
	public native long audioEncoderApplyParameters(long nativeSessionPtr, long encoderIndex);
	public native long audioEncoderSetParameterValues(long nativeSessionPtr, long encoderIndex, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderGetParameterValues(long nativeSessionPtr, long encoderIndex, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderInitialize(long nativeSessionPtr, long encoderIndex);
	/**
	 * Header packets and encoded packets both come back through lists the caller supplies.
	 */
	public native long audioEncoderGetHeaders(long nativeSessionPtr, long encoderIndex, List<TranscoderPacket> headerPackets);
	public native long audioEncoderAddSampleBuffer(long nativeSessionPtr, long encoderIndex, long bufferIndex, List<TranscoderPacket> packets);
	/**
	 * Native log statements for the session are gathered into the given list.
	 */
	public native long getLogStatements(long nativeSessionPtr, List<TranscoderLogStatement> list);
	
}
