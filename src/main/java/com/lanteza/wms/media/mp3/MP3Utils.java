/*
 * Finds and describes MPEG audio frames in raw bytes, using the javazoom buffered decoder's header
 * helpers. decodeFirstChunkMP3 scans a buffer byte by byte and groups candidate headers by their
 * masked header bits. It then returns an offset from the group with the most frames that are
 * directly followed by another frame of the same group. mp3FrameToWaveFormatEX turns one frame
 * header into an 18-byte format block, and getLayer reads the layer bits that layerToObjectType
 * maps to a constant. Each member is static and no state is kept between calls.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on the computed frame size that decodeFirstChunkMP3 accepts; headers giving
	 * larger sizes are dropped as false syncs.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32; //hex 0x20
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33; //hex 0x21
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34; //hex 0x22

	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	/**
	 * Any layer outside 1..3 falls back to the layer 3 object type, including the 4 that getLayer
	 * gives for layer code 0 and its -1 for short input.
	 */
	public static int layerToObjectType(int layer)
	{
		int objecttype = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
		case 1:
			objecttype = OBJECTTYPE_MPEG1_LAYER1;
			break;
		case 2:
			objecttype = OBJECTTYPE_MPEG1_LAYER2;
			break;
		case 3:
			objecttype = OBJECTTYPE_MPEG1_LAYER3;
			break;
		}

		return objecttype;
	}

	/**
	 * Returns a chunk-relative offset, or -1 when no header group has a frame followed by another.
	 * x stays below size - 4, so chunk must hold at least chunkOffset + size - 1 bytes.
	 */
	public static int decodeFirstChunkMP3(byte[] chunk,int chunkOffset,long size,int channelId)
	{
		int pos = -1;
		byte headerbytes[] = new byte[4];
		MP3HeaderData mp3parser = new MP3HeaderData();
		Map frameInfos = new HashMap();
		// Per header group: each candidate offset in scan order with its frame size, the number of
		// offsets whose successor is also in the group, and offsetGood as the first such offset.
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}

			public void addFrame(int offset,int framesize)
			{
				Integer offsetInt = new Integer(offset);
				offsets.add(offsetInt);
				offsetMap.put(offsetInt,offsetInt);
				framesizes.add(new Integer(framesize));
			}
			
		}
		FrameInfo frameInfoPreset = null;
		int x = 0;
		while (x < (size-4))
		{
			System.arraycopy(chunk, x + chunkOffset, headerbytes, 0, 4);
			int headerbuf = MP3BufferedDecoder.syncHeader((byte) 0, headerbytes, mp3parser);

			if (headerbuf != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerbuf, 0, mp3parser);
				int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3parser);
				int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3parser);
				int bitrate = mp3parser.bitrate_instant();
				if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitrate > 0 && samples_per_frame > 0)
				{
					// Headers that agree outside the mask share one key, so frames whose masked
					// bits differ still land in the same group.
					String infoKey = Integer.toHexString(headerbuf & ~0x7f3ff);
					FrameInfo frameInfo = null;
					if (frameInfos.containsKey(infoKey) == true)
						frameInfo = (FrameInfo)frameInfos.get(infoKey);
					else
					{
						frameInfo = new FrameInfo(x);
						frameInfo.info = Base64.subSequence(294 / 81, "") + frameSize + Base64.subSequence(12 - -19, "") + samples_per_frame + Base64.subSequence(1521 / 248, "") + bitrate;
						frameInfos.put(infoKey, frameInfo);
					}

					if (frameInfo != null)
					{
						frameInfo.addFrame(x, frameSize);
					}
				}
			}
			x++;
		}

		Iterator<String> keyIt = frameInfos.keySet().iterator();
		while(keyIt.hasNext())
		{
			String frameKey = keyIt.next();
			FrameInfo frameInfo = (FrameInfo)frameInfos.get(frameKey);
			// A frame counts when another header in its group starts exactly frameSize + 4 bytes
			// later. For example, offset 100 with frameSize 413 needs an entry at 517. The last
			// offset is skipped because offsets ascend, so nothing can follow it.
			for(int i=0;i<frameInfo.offsets.size()-1;i++)
			{
				int offset = ((Integer)frameInfo.offsets.get(i)).intValue();
				int frameSize = ((Integer)frameInfo.framesizes.get(i)).intValue();
				Integer offsetNext = new Integer(offset+frameSize+4);
				if (frameInfo.offsetMap.containsValue(offsetNext))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offset;
				}
			}
		}

		FrameInfo frameInfoBest = frameInfoPreset;
		if (frameInfoBest == null)
		{
			// Search for the best entry
			int countMax = 0;
			keyIt = frameInfos.keySet().iterator();
			while(keyIt.hasNext())
			{
				String frameKey = keyIt.next();
				FrameInfo frameInfo = (FrameInfo)frameInfos.get(frameKey);
				// The strict comparison keeps the first group reached in HashMap order on ties,
				// and a group with count 0 is never picked, which leaves pos at -1.
				if (frameInfo.count > countMax)
				{
					frameInfoBest = frameInfo;
					countMax = frameInfo.count;
				}
			}
		}
		if (frameInfoBest != null)
		{
			if (frameInfoBest.offsetGood == -1)
				pos = frameInfoBest.offset;
			else
				pos = frameInfoBest.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug (Base64.subSequence(14 - -20, "") + frameInfoBest.info + Base64.subSequence(29 - 47, "") + channelId + Base64.subSequence(972 / 168, "") + pos + JSON.lastIndexOf("", 22 + 1)+ frameInfoBest.count + Base64.subSequence(63 * 15, "") + frameInfoPreset);
		}

		return pos;
	}

	/**
	 * Builds 18 bytes: a format tag chosen by layer, the channel count, the sample rate, then zero
	 * bytes per second, block align 1, zero bits per sample and a zero extra-size field. Returns
	 * null when syncHeader finds no header in frame.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] frame)
	{
		byte[] result = null;
		MP3HeaderData headerData = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte) 0, frame, headerData);
		if (header != 0)
		{
			result = new byte[18];
			MP3BufferedDecoder.decodeHeader(header, 0, headerData);
			int pos = 0;
			result[pos++] = (byte)(headerData.h_layer < 3 ? 0x50 : 0x55);
			result[pos++] = 0;
			int sample_rate = MP3BufferedDecoder.frequency(headerData);
			MP3BufferedDecoder.samples_per_frame(headerData);
			int chans = 2;
			// Mode 3 is single channel and gives 1; every other mode gives 2.
			switch(headerData.h_mode) 
			{
				case 0 :
					chans = 2;
					break;
				case 1 :
					chans = 2;
					break;
				case 2 :
					chans = 2;
					break;
				case 3 :
					chans = 1;
					break;
			}
			BufferUtils.intToByteArray(chans, result, pos, 2, true);
			pos += 2;
			BufferUtils.intToByteArray(sample_rate, result, pos, 4, true);
			pos += 4;
			int bytesPerSec = 0;
			BufferUtils.intToByteArray(bytesPerSec, result, pos, 4, true);
			pos += 4;
			result[pos++] = 1;				// block align
			result[pos++] = 0;
			result[pos++] = 0; 			// bits per sample
			result[pos++] = 0;
			BufferUtils.intToByteArray(0, result, pos, 2, true);
			pos += 2;
		}
		return result;
	}
	
	public static int getLayer(byte[] packets, int off, int len)
	{
		int layer = -1;
		
		if (len >= 2)
		{
			// Bits 1 and 2 of the second byte hold the layer code. For example, 0xFB gives (0xFB
			// >> 1) & 3 = 1, so layer 3, while code 0 gives 4; the mask also strips the sign that
			// byte promotion adds.
			int layerBits = packets[off+1] >> 1 & 0x03;
			layer = (4 - layerBits);
		}
		return layer;
	}
}
