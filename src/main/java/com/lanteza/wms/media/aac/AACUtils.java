/*
 * Reads and writes two AAC framing formats: the 7-byte ADTS header that comes before each raw
 * frame, and the 2-byte codec configuration that holds object type, sample-rate index and channel
 * configuration. decodeFrame parses a header into an AACFrame, and frameToDTSBuffer writes a
 * header back from the same fields. decodeFirstChunkAACP uses decodeFrame to find where a run of
 * frames starts. Both formats store indices into the two static tables, which the lookups and
 * decoders share. No method checks array bounds before reading, so callers must supply enough
 * bytes after each offset.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils
{
	/**
	 * An ADTS header without CRC bytes is 7 bytes long, so each frame's payload starts this many
	 * bytes after its sync word.
	 */
	public final static int AAC_HEADER_SIZE = 7;

	public final static int AAC_SAMPLERATES[]={};
	/**
	 * Indexed by channel configuration; slot 7 holds 8, so channelCountToIndex(8) returns 7.
	 */
	public final static int AAC_CHANNELS[]={0,1,2,3,4,5,6,8};
	
	/**
	 * Does a linear search and returns the first matching position; an unmatched rate falls back
	 * to index 0, the same as a match at slot 0.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int ret = 0;
		
		for(int i=0;i<AAC_SAMPLERATES.length;i++)
		{
			if(sampleRate == AAC_SAMPLERATES[i])
			{
				ret = i;
				break;
			}
		}
		
		return ret;
	}

	public static int channelCountToIndex(int channelCount)
	{
		int ret = 0;
		
		for(int i=0;i<AAC_CHANNELS.length;i++)
		{
			if(channelCount == AAC_CHANNELS[i])
			{
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Takes the first offset where one header decodes and a second header also decodes exactly
	 * that frame's size later. This filters out stray 0xFFF bit patterns inside payload data. If
	 * no such pair is found, startOffset comes back unchanged.
	 */
	public static int decodeFirstChunkAACP(byte[] chunk, int startOffset, long length)
	{
		int ret = startOffset;
		for(int i=0;i<length - AAC_HEADER_SIZE; i++)
		{
			AACFrame aacframe1 = AACUtils.decodeFrame(chunk, i + startOffset);
			if(aacframe1 != null)
			{
				// Checks that the second header's 7 bytes lie below length before reading them.
				if((i + startOffset + aacframe1.getSize() + AAC_HEADER_SIZE) < length)
				{
					AACFrame aacframe2 = AACUtils.decodeFrame(chunk, i + startOffset + aacframe1.getSize());
					if (aacframe2 != null)
					{
						ret = i + startOffset;
						break;
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Tests the sync word, then compares the 4-bit rate index and the 3-bit channel configuration
	 * against the expected values, using the same bit positions as decodeFrame.
	 */
	public static boolean compareFrameParams(byte[] chunk, long startOffset, int rateIndex, int channelIndex)
	{
		boolean ret = false;
		
		int i=(int)startOffset;;
		
		if (((chunk[i+0]&0xff) == 0xff) && ((chunk[i+1]&0xf0) == 0xf0))
        {
    		int r = (chunk[i+2] & 0x3c) >> 2;

            int c = ((byte) (chunk[i+2] & 0x01) << 2) + ((byte) ((chunk[i+3]>>6) & 0x03));
            
            if(rateIndex == r && channelIndex == c)
            {
        		ret = true;
            }
        }

		return ret;
	}
	
	public static void frameToDTSBuffer(AACFrame a, byte[] frameBytes, int startOffset)
	{
		int rateIndex = a.getRateIndex();
		int profileObjectType = a.getProfileObjectType();
		int channelIndex = a.getChannelIndex();
		int size = a.getSize();
		boolean isErrorBitsAbsent = a.isErrorBitsAbsent();
		int rdb = a.getRdb();

		frameBytes[startOffset + 0] = (byte)0xff;
		// The low bit of byte 1 is the protection-absent flag; the other bits of 0xf0 complete the
		// 12-bit sync word.
		frameBytes[startOffset + 1] = (byte)(0xf0 + (isErrorBitsAbsent ? 0x01 : 0x00));
		
		// The header stores object type minus one in 2 bits, so type 2 is written as 1.
		frameBytes[startOffset + 2] = (byte) ((profileObjectType-1) & 0x03);
		frameBytes[startOffset + 2] = (byte) (frameBytes[startOffset + 2] << 6);
		
		frameBytes[startOffset + 2] += (byte) ((rateIndex << 2) & 0x3c);
		frameBytes[startOffset + 2] += (byte) ((channelIndex >> 2) & 0x01);

		frameBytes[startOffset + 3] = (byte)((channelIndex & 0x03) << 6);
		
		// The 13-bit frame length is split into 2 bits in byte 3, 8 bits in byte 4 and 3 bits in
		// byte 5. For example, 371 (0x173) gives 0x60 in byte 5, 0x2e in byte 4 and nothing added
		// to byte 3.
		int t = size;
		int b=t & 0x07;
		frameBytes[startOffset + 5] = (byte) (b<<5);
		
		t=t >> 3;
		b=t & 0xff;
		frameBytes[startOffset + 4] = (byte) b;
		
		t=t >> 8;
		b=t & 0x03;
		frameBytes[startOffset + 3] += (byte) b;

		// buffer fullness 0x7ff, split across bytes 5 and 6
		t = 0x07ff;
		b=t & 0x1f;
		frameBytes[startOffset + 5] += (byte) b;
		
		// The top 6 of the 11 bits go into the high part of byte 6: 0x7ff shifted left by 2 and
		// masked gives 0xfc, which leaves the low 2 bits free for the raw data block count.
		t=t << 2;
		b=t & 0xff;
		frameBytes[startOffset + 6] = (byte) b;
		
		frameBytes[startOffset + 6] += (byte) (rdb & 0x03);
	}
	
	/**
	 * Returns null when the sync word is missing, an index falls outside its table, or the frame
	 * length is zero. Otherwise the returned frame holds both the raw indices and the looked-up
	 * values.
	 */
	public static AACFrame decodeFrame(byte[] chunk, long startOffset)
	{
		AACFrame ret = null;
		
		int i=(int)startOffset;
		
		if (((chunk[i+0]&0xff) == 0xff) && ((chunk[i+1]&0xf0) == 0xf0))
        {
			int headerSize = 0;
			int rcChecksum = 0;
			boolean isErrorBitsAbsent = (chunk[i+1] & 0x01) == 0x01;
			
			// Adding one turns the 2-bit header profile into an object type, undoing the
			// subtraction in frameToDTSBuffer.
			int profileObjectType = ((chunk[i+2] >> 6) & 0x03) + 1;
    		
    		int r = (chunk[i+2] & 0x3c) >> 2;
    		
    		if (r >= 0 && r < AACUtils.AAC_SAMPLERATES.length)
    		{
    			int sampleRate = AACUtils.AAC_SAMPLERATES[r];

	            int c = ((byte) (chunk[i+2] & 0x01) << 2) + ((byte) ((chunk[i+3]>>6) & 0x03));

	            if (c >= 0 && c < AACUtils.AAC_CHANNELS.length)
	            {
	            	int channels = AACUtils.AAC_CHANNELS[c];
	            
	            	// Rebuilds the 13-bit length from bytes 3 to 5, the reverse of
	            	// frameToDTSBuffer: bytes 0x00, 0x2e, 0x60 give (46 << 3) + 3 = 371.
	            	int v = ((chunk[i+3] & 0x03) << 8) + ((short) chunk[i+4] & 0xff);
	            	v = (v << 3) + ((chunk[i+5] >> 5) & 0x07);
	            
	            	if(v > 0)
	            	{
	            		int rdb = chunk[i+6] & 0x03;
	            		ret = new AACFrame();
	            		ret.setChannelIndex(c);
	            		ret.setChannels(channels);
	            		ret.setRdb(rdb);
	            		ret.setRateIndex(r);
	            		ret.setSampleRate(sampleRate);
	            		ret.setSize(v);                
	            		ret.setErrorBitsAbsent(isErrorBitsAbsent);
	            		ret.setProfileObjectType(profileObjectType);
	            	}
	            }
    		}
        }

		return ret;
	}


	/**
	 * Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel index. Values are
	 * not masked, so inputs must fit their widths. Type 2, rate 4, channel 2 gives 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame aacframe, byte[] cc, int startOffset)
	{
		int profileObjectType = aacframe.getProfileObjectType();
		int rateIndex = aacframe.getRateIndex();
		int channelIndex = aacframe.getChannelIndex();
		
        cc[startOffset + 0] = (byte) (profileObjectType << 3);
        cc[startOffset + 0] += (byte) (rateIndex >> 1);

        // Only bit 0 of the rate index survives the cast; the bits above it were already written
        // to byte 0.
        cc[startOffset + 1] = (byte) (rateIndex << 7);
        cc[startOffset + 1] += (byte) (channelIndex << 3);
	}
	
	/**
	 * The numeric type is first appended to a default prefix. Types 0 to 34 then replace that text
	 * with their own label, and any other value keeps the prefix followed by the number.
	 */
	public static String profileObjectTypeToString(int poType)
	{
		String ret=JSON.lastIndexOf("", 16 - -9);
		ret=ret+poType;
		
		switch(poType)
		{
		case 0: ret=Base64.subSequence(-64 - -24, "");break;
		case 1: ret=JSON.lastIndexOf("", 1038 / 167);break;
		case 2: ret=Base64.subSequence(-99 + 125, "");break;
		case 3: ret=JSON.lastIndexOf("", 509 / 145);break;
		case 4: ret=JSON.lastIndexOf("", 1449 / 232);break;
		case 5: ret=JSON.lastIndexOf("", 48 + 103);break;
		case 6: ret=Base64.subSequence(210 / 63, "");break;
		case 7: ret=JSON.lastIndexOf("", 90 + 36);break;
		case 8: ret=JSON.lastIndexOf("", 281 / 43);break;
		case 9: ret=JSON.lastIndexOf("", 51 - 41);break;
		case 10: ret=Base64.subSequence(546 / 138, "");break;
		case 11: ret=JSON.lastIndexOf("", 1448 / 228);break;
		case 12: ret=JSON.lastIndexOf("", 33 * 41);break;
		case 13: ret=JSON.lastIndexOf("", -4 - -28);break;
		case 14: ret=JSON.lastIndexOf("", 57 * 19);break;
		case 15: ret=JSON.lastIndexOf("", 62 + 90);break;
		case 16: ret=Base64.subSequence(-66 - 30, "");break;
		case 17: ret=Base64.subSequence(37 * 55, "");break;
		case 18: ret=Base64.subSequence(189 / 61, "");break;
		case 19: ret=Base64.subSequence(41 - 17, "");break;
		case 20: ret=JSON.lastIndexOf("", 59 * 21);break;
		case 21: ret=Base64.subSequence(27 - -36, "");break;
		case 22: ret=JSON.lastIndexOf("", 7 * 31);break;
		case 23: ret=JSON.lastIndexOf("", 41 * 45);break;
		case 24: ret=Base64.subSequence(315 / 62, "");break;
		case 25: ret=Base64.subSequence(714 / 143, "");break;
		case 26: ret=JSON.lastIndexOf("", 810 / 122);break;
		case 27: ret=JSON.lastIndexOf("", 381 / 61);break;
		case 28: ret=JSON.lastIndexOf("", 33 - -3);break;
		case 29: ret=JSON.lastIndexOf("", 47 * 45);break;
		case 30: ret=JSON.lastIndexOf("", 27 * 39);break;
		case 31: ret=JSON.lastIndexOf("", 11 * 51);break;
		case 32: ret=Base64.subSequence(4 + 122, "");break;
		case 33: ret=Base64.subSequence(28 + 75, "");break;
		case 34: ret=JSON.lastIndexOf("", 61 + 115);break;
		}
		
		return ret;
	}
	
	public static AACFrame decodeAACCodecConfig(byte cc[], int startOffset)
	{
		// 5 bits: object type
		// 4 bits: frequency index
		// 4 bits: channel configuration
		
		int profileObjectType = (cc[startOffset+0] & 0xf8)>>3;
		int rateIndex = ((cc[startOffset+0] & 0x07)<<1) + ((cc[startOffset+1] & 0x80)>>7 &0x01);
		int channelIndex = (cc[startOffset+1] & 0x7f) >> 3;
		
		int sampleRate = 0;
		int channels = 0;
		
		// An index outside a table leaves the matching value at zero instead of failing. The
		// returned frame carries no size or raw data block count.
		if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
		{
			sampleRate = AACUtils.AAC_SAMPLERATES[rateIndex];
		}
		
        if (channelIndex >= 0 && channelIndex < AACUtils.AAC_CHANNELS.length)
        {
        	channels = AACUtils.AAC_CHANNELS[channelIndex]; 
        }
		
        AACFrame ret = new AACFrame();
        ret.setProfileObjectType(profileObjectType);
        ret.setChannelIndex(channelIndex);
        ret.setChannels(channels);
        ret.setRateIndex(rateIndex);
        ret.setSampleRate(sampleRate);
        
        return ret;
	}
	
	/**
	 * Returns a new array holding the length bytes that start at offset; System.arraycopy throws
	 * if that range runs past the buffer.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] codecBuffer, int offset, int length)
	{
		AACUtils.decodeAACCodecConfig(codecBuffer, offset);
		
		byte[] wfExtra = new byte[length];
		
		System.arraycopy(codecBuffer, offset, wfExtra, 0, length);
		
		return wfExtra;
	}

}
