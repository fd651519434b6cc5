/*
 * Parses and repackages MPEG-2 video in RTPPacket payloads by scanning for 00 00 01 start codes.
 * decodeConfigBytes reads size, aspect, frame rate, profile and level, and extractCodecBytes pulls
 * out sequence headers as config bytes. The formatPacket overloads label frames by picture coding
 * type, and the list form also splits multi-picture packets and assigns timecodes. debugPacket
 * prints the start codes it finds.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
    /**
     * Indexed by the 4-bit aspect code, with each row holding numerator then denominator; it is
     * read only when the code is below its length.
     */
    public static final int[][] ff_mpeg2_aspect = {
    };

    public static final double[] ff_mpeg1_aspect =
    {
        0.0,
        1.0,
        0.6735,
        0.7031,
        0.7615,
        0.8055,
        0.8437,
        0.8935,
        0.9157,
        0.9815,
        1.0255,
        1.0695,
        1.0950,
        1.1575,
        1.2015,
    };
	 
    /**
     * Indexed by the 4-bit frame rate code, with each row holding numerator then denominator; both
     * readers guard the index against its length.
     */
    public static final int[][] ff_frame_rate_tab =
    {
    };

    public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buf, int bufOfs, int bufLen)
    {
    	MPEG2CodecConfigInfo info = new MPEG2CodecConfigInfo();
    	
		// A later B3 header overwrites fields set by an earlier one. Running out of bits before an
		// extension ends the whole scan.
		for (int i=0;i<bufLen-5;i++)
		{
			if (buf[i+bufOfs+0] == 0 && buf[i+bufOfs+1] == 0 && buf[i+bufOfs+2] == 1 && buf[i+bufOfs+3] == (byte)0xB3)
			{
				int remLen = bufLen - (i+4+0);
				if (remLen <= 0)
					break;
				byte[] remBytes = new byte[remLen];
				System.arraycopy(buf, i+bufOfs+4, remBytes, 0, remBytes.length);
				BitReader bitReader = new BitReader(remBytes);
				// Reads 12-bit width, 12-bit height, a 4-bit aspect code and a 4-bit rate code.
				// For example, bytes 2D 02 40 give width 0x2D0=720 and height 0x240=576.
				info.frameWidth = bitReader.getInt(12);
				info.frameHeight = bitReader.getInt(12);
				info.aspect_ratio_info = bitReader.getInt(4);
				if (info.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					info.aspect_num = ff_mpeg2_aspect[info.aspect_ratio_info][0];
					info.aspect_den = ff_mpeg2_aspect[info.aspect_ratio_info][1];
				}
				info.frame_rate_index = bitReader.getInt(4);
				if (info.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[info.frame_rate_index][1] > 0)
						info.frameRate = (double)ff_frame_rate_tab[info.frame_rate_index][0] / (double)ff_frame_rate_tab[info.frame_rate_index][1];
				}
				
				// Remainder of the sequence header
				bitReader.skip(18); // bit_rate_value 18
				bitReader.skip(1); // marker_bit 1
				bitReader.skip(10); // vbv_buffer_size_value 10
				bitReader.skip(1); // constrained_parameters_flag 1
				// Each set load-matrix flag is followed by a 64-entry 8-bit quantiser matrix,
				// which is skipped.
				if (bitReader.getInt(1) > 0)
					bitReader.skip(8*64); // 1+8*64
				if (bitReader.getInt(1) > 0)
					bitReader.skip(8*64); // 1+8*64
				
				if (bitReader.remaining() <= 0)
					break;
				
				// The next start code is read as two 16-bit halves: the first is discarded and the
				// second must be 01 B5.
				bitReader.getInt(16);
				if (bitReader.getInt(16) == 0x1B5)
				{
					// Extension id 1 is the sequence extension; any other id leaves profile, level
					// and the size extensions untouched.
					if (bitReader.getInt(4) == 1)
					{
						info.escx = bitReader.getInt(1);
						info.profile = bitReader.getInt(3);
						info.level = bitReader.getInt(4);
						info.progressive = bitReader.getInt(1) > 0;
						
						bitReader.skip(2);	// chroma_format
						int extFrameWidth = bitReader.getInt(2);
						// The 2-bit extensions supply bits 12-13, so ext 1 on width 0x780 (1920)
						// gives 0x1780 (6016).
						if (extFrameWidth > 0)
							info.frameWidth |= (extFrameWidth<<12);
						int extFrameHeight = bitReader.getInt(2);
						if (extFrameHeight > 0)
							info.frameHeight |= (extFrameHeight<<12);
						
						bitReader.skip(12); // 12 bits 
						bitReader.skip(1); // marker_bit
						
						bitReader.skip(8); // 8 bits
						
						bitReader.skip(1); // low_delay
						int frame_rate_extension_n = bitReader.getInt(2);
						int frame_rate_extension_d = bitReader.getInt(5);
						info.ext_frame_num = (frame_rate_extension_n + 1);
						info.ext_frame_den = (frame_rate_extension_d + 1);
					}
				}
			}
		}
		
		// calculate display width from aspect ratio
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only width is rescaled, and it is derived from height: 576*16/9 gives 1024.
		if (info.aspect_num > 0 && info.aspect_den > 0)
			info.displayWidth = info.displayHeight*info.aspect_num/info.aspect_den;
    	
		return info;
    }
    
	/**
	 * Splits the payload into units running from one start code (0xB0-0xBF, 0x00, 0x01, 0xAF) to
	 * the next. It keeps each B3 unit, plus a B5 unit only when that B5 directly follows a B3. For
	 * example, B3, B5, B8, 00 yields B3+B5, while a B5 after a picture is dropped. Returns null
	 * when there is no B3.
	 */
	public static byte[] extractCodecBytes(RTPPacket inPacket)
	{
		int offset = 0;
		int startPos = -1;
		int endPos = 0;
		int inCount = inPacket.getSize();
		byte[] inBuf = inPacket.toArray();
		if (inBuf == null)
			return null;
		
		boolean lastSeqHeader = false;
		boolean seqHeaderPresent = false;
		List<PacketFragment> outPacketFragments = new ArrayList<PacketFragment>();
		int seqHeaderLen = 0;
		
		// Stopping five bytes short keeps the start-code reads in bounds, so a start code in the
		// last five bytes is not a boundary.
		while (offset < (inCount-5))
		{
			boolean isM2VFrame = false;
			if (inBuf[offset+0] == 0 && inBuf[offset+1] == 0 && inBuf[offset+2] == 1)
			{
				if (		(inBuf[offset+3]&0xf0)==0xb0
						||	inBuf[offset+3]==0x00	// picture start code
						||	inBuf[offset+3]==0x01
						||	inBuf[offset+3]==(byte)0xaf
					)
					isM2VFrame = true;
			}
			
			if (isM2VFrame)
			{
				if (startPos >= 0)
				{
					endPos = offset;

					if (	inBuf[startPos+0] == 0 && inBuf[startPos+1] == 0 && inBuf[startPos+2] == 1 && 
							(inBuf[startPos+3] == (byte)0xb3 || inBuf[startPos+3] == (byte)0xb5))
					{
						if (inBuf[startPos+3] == (byte)0xb3)
							seqHeaderPresent = true;

						if (inBuf[startPos+3] == (byte)0xb3 || lastSeqHeader)
						{
							seqHeaderLen += (endPos-startPos);
							PacketFragment pf = new PacketFragment(inBuf, startPos, (endPos-startPos));
							
							outPacketFragments.add(pf);
						}

						// Only a B3 unit arms lastSeqHeader, so at most one B5 is kept after each
						// B3.
						lastSeqHeader = inBuf[startPos+3] == (byte)0xb3;
					}
					else
						lastSeqHeader = false;
				}
				
				startPos = offset;
			}
			offset++;
		}
		
		if (startPos >= 0)
		{
			endPos = inCount;
			if (	inBuf[startPos+0] == 0 && inBuf[startPos+1] == 0 && inBuf[startPos+2] == 1 &&
					(inBuf[startPos+3] == (byte)0xb3 || inBuf[startPos+3] == (byte)0xb5))
			{
				if (inBuf[startPos+3] == (byte)0xb3)
					seqHeaderPresent = true;
				if (inBuf[startPos+3] == (byte)0xb3 || lastSeqHeader)
				{
					seqHeaderLen += (endPos-startPos);
					PacketFragment pf = new PacketFragment(inBuf, startPos, (endPos-startPos));

					outPacketFragments.add(pf);
				}
			}
		}

		if (!seqHeaderPresent)
			return null;
		
		byte[] outputBuf = null;
		if (outPacketFragments.size() >= 1)
		{
			outputBuf = new byte[seqHeaderLen];
			int bufofs = 0;
			
			for(PacketFragment pf : outPacketFragments)
			{
				System.arraycopy(pf.getBuffer(), pf.getOffset(), outputBuf, bufofs, pf.getLen());
				bufofs += pf.getLen();
			}
		}
		
		return outputBuf;
	}

	static long sentinelValue = -1;
	/**
	 * Appends the mapped string and the offset for every offset whose next four bytes match an
	 * idMap key. frameType ends as the type of the last picture header found, default 2, and its
	 * FLVUtils name replaces one fixed string in the output.
	 */
	public static void debugPacket(RTPPacket inPacket)
	{
		int offset = 0;
		int count = inPacket.getSize();
		byte[] inBuf = inPacket.toArray();
		if (inBuf == null)
			return;

		int frameType = 2;
		Map<Long, String> idMap = new HashMap<Long, String>();
		idMap.put(new Long(0x000001B7), JSON.lastIndexOf("", 40+77));
		idMap.put(new Long(0x000001B3), Base64.subSequence(830/247, ""));
		idMap.put(new Long(0x000001B8), Base64.subSequence(52 - -9, ""));
		idMap.put(new Long(0x00000100), JSON.lastIndexOf("", 288/79));
		idMap.put(new Long(0x00000101), JSON.lastIndexOf("", 79+57));
		idMap.put(new Long(0x000001AF), JSON.lastIndexOf("", 9*39));
		idMap.put(new Long(0x000001B5), JSON.lastIndexOf("", 126+116));
		idMap.put(new Long(0x000001B2), Base64.subSequence(-1-51, ""));

		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(1459/211, "") + inPacket.getTimecode() + JSON.lastIndexOf("", -29 - -18)+inPacket.getTimeoffset()+JSON.lastIndexOf("", 32+34));
		
		long dataVal = 0;
		
		while (offset < (count-3))
		{
			if (inBuf[offset+0] == 0 && inBuf[offset+1] == 0 && inBuf[offset+2] == 1 && inBuf[offset+3] == 0)
			{
				BitReader bitReader = new BitReader(inBuf, offset+4, inBuf.length-(offset+4));
				
				bitReader.skip(10); // temporal_reference
				int frameCodingType = bitReader.getInt(3); // picture_coding_type
				if (frameCodingType == 1)
					frameType = 1;	// I
				else if (frameCodingType == 3 || frameCodingType == 4)
					frameType = 3;	// P,B
			}
			dataVal = BufferUtils.byteArrayToLong(inBuf, offset, 4);
			String logStr = idMap.get(new Long(dataVal));
			if (logStr != null)
				sb.append(logStr+Base64.subSequence(937/158, "")+offset+"\n");
			offset+=1;
		}
		sb.append(Base64.subSequence(692/222, ""));
		System.out.println(sb.toString().replace(Base64.subSequence(92-73, ""), FLVUtils.frameTypeToString(frameType)));
	}
	
	public static List<RTPPacket> formatPacket(RTPPacket inPacket, long packetTime)
	{
		List<RTPPacket> muxList = new ArrayList<RTPPacket>();
		int offset = 0;
		int count = inPacket.getSize();
		byte[] inBuf = inPacket.toArray();
		if (inBuf == null)
			return muxList;

		int oframerate = 0;
		int oframedecimatorrate = 0;
		boolean hasExtData = false;
		int muxPacketType;
		int packetType = 2;

		int mpegPacketCount = 0;
		boolean isBRef = false;
		boolean isConcealed = false;
		int startOffset = 0;
		int seqHeaderOffset = -1;
		boolean isM2VFrame;
		// Steps three bytes at a time, so one byte of any 00 00 01 is sampled. That byte is 0 or
		// 1, so the look-back of up to two bytes realigns onto the prefix.
		while (offset < (count-3))
		{
			if ((inBuf[offset+0]&0xff) <= 1)
			{
				isM2VFrame = false;
				
				// make sure we have the 3 start code prefix
				for (int i=0;i<=2;i++)
				{
					if (offset-i >= 0)
					{
						if (inBuf[offset-i+0] == 0 && inBuf[offset-i+1] == 0 && inBuf[offset-i+2] == 1)
						{
							isM2VFrame = true;
							offset-=i;
							break;
						}
					}
				}

				if (isM2VFrame)
				{
					if (		inBuf[offset+0] == 0 && inBuf[offset+1] == 0 && inBuf[offset+2] == 1 
							&&	inBuf[offset+3] == (byte)0xb3)
					{
						if (count-offset >= 8)
						{
							// The low nibble of the fourth byte after the start code is the frame
							// rate code.
							int frameRate = inBuf[offset+7]&0x0f;
							if (frameRate < ff_frame_rate_tab.length)
							{
								oframerate = ff_frame_rate_tab[frameRate][0];
								oframedecimatorrate = ff_frame_rate_tab[frameRate][1];
							}
						}					
						seqHeaderOffset = offset;
					}
					if (		inBuf[offset+0] == 0 && inBuf[offset+1] == 0 && inBuf[offset+2] == 1 
							&&	inBuf[offset+3] == (byte)0xb5)
					{
						// The high nibble is the extension id. For id 8, the low two bits of the
						// third byte set isBRef on 1, hasExtData on 2, and isConcealed otherwise.
						byte mpegStreamType = 0;
						if (count-offset >= 5)
							mpegStreamType = (byte)((inBuf[offset+4]>>4)&0x0f);
						if (mpegStreamType == 0x01)
						{
							if (count-offset >= 6)
							{
								byte nonIntraQuantMatrixFlag 	= 	(byte)((inBuf[offset+4]>>3)&0x01);
								byte cwave 						=	(byte)(inBuf[offset+4]&0x07);
								byte cepc 						= 	(byte)((inBuf[offset+5]>>4)&0x0f);
								byte pasc 						= 	(byte)((inBuf[offset+5]>>3)&0x01);
							}						
						}
						else if (mpegStreamType == 0x08)
						{
							if (count-offset >= 9)
							{
								int offsetTmp = 4;
								offsetTmp++;
								offsetTmp++;
								byte off = (byte)(inBuf[offset+offsetTmp]&0x03);
								offsetTmp++;
								offsetTmp++;
								byte val = (byte)((inBuf[offset+offsetTmp]>>7)&0x01);
								if (off == 1)
									isBRef = true;
								else if (off == 2)
									hasExtData = true;
								else
									isConcealed = true;
							}
						}
					}
					if (		inBuf[offset+0] == 0 && inBuf[offset+1] == 0 && inBuf[offset+2] == 1 
							&&	inBuf[offset+3] == (byte)0x00)
					{
						muxPacketType = 2;
						if (count-offset >= 6)
						{
							// Coding type sits in bits 3-5 of the header's second byte, after the
							// 10-bit temporal reference. A value of 1 gives type 1, 3 or 4 give
							// type 3, and anything else stays 2.
							int frameCodingType = ((inBuf[offset+5]>>3)&0x07);
							if (frameCodingType == 1)
								muxPacketType = 1;
							else if (frameCodingType == 3 || frameCodingType == 4)
								muxPacketType = 3;
						}
						
						// skip a picture when exactly one of the two extension flags is set
						if (!isConcealed && isBRef != hasExtData)
						{
							// A skipped picture keeps its flags and adds no boundary, so its bytes
							// fall inside the packet emitted at the next counted picture.
							offset+=3;
							continue;
						}
						
						mpegPacketCount++;
						
						if (mpegPacketCount > 1)
						{					
							RTPPacket muxPacket = inPacket.clone();
							// the previous picture ends where a sequence header for this picture starts
							int endOffset = (seqHeaderOffset >= 0) ? seqHeaderOffset : offset;
							
							muxPacket.setFrameType(packetType);
							muxPacket.clearFragments();
							muxPacket.addFragment(new PacketFragment(inBuf, startOffset, (endOffset-startOffset)));
							muxList.add(muxPacket);
						}
						
						isConcealed = false;
						hasExtData = false;
						isBRef = false;
						packetType = muxPacketType;
						startOffset = (seqHeaderOffset >= 0) ? seqHeaderOffset : offset;
						seqHeaderOffset = -1;
					}
				}
			}
			offset+=3;
		}
		
		// A single picture keeps the whole buffer in inPacket itself, including the bytes before
		// its start code.
		if (mpegPacketCount == 1)
		{
			inPacket.setFrameType(packetType);
			inPacket.clearFragments();
			inPacket.addFragment(new PacketFragment(inBuf, 0, count));
			muxList.add(inPacket);
		}
		else if (mpegPacketCount > 1)
		{
			// add the final mux packet to the list
			RTPPacket muxPacket = inPacket.clone();
			muxPacket.setFrameType(packetType);
			muxPacket.clearFragments();
			muxPacket.addFragment(new PacketFragment(inBuf, startOffset, count-startOffset));
			muxList.add(muxPacket);
			
			// Without a frame rate from a B3 in this packet, 25/1 is assumed, giving 40 ms per
			// picture.
			if (oframerate <= 0 || oframedecimatorrate <= 0)
			{
				oframerate = 25;
				oframedecimatorrate = 1;
			}
			
			int threeBCount = 0;
			long muxPacketTime;
			long packetTimecode;
			// Works from the last packet back to index 1, giving each a timecode of packetTime
			// plus its index in frames. Type-3 packets get offset 0 and extend a run, and the next
			// other packet gets its timecode plus (run+1) frames. At 25/1 with types 1,2,3,3, i=3
			// and i=2 get +120 and +80 ms. i=1 gets +40 ms with offset 120, and index 0 is
			// untouched.
			for (int i=muxList.size()-1;i>=1;i--)
			{
				muxPacket = muxList.get(i);
				
				packetType = muxPacket.getFrameType();
				packetTimecode = packetTime + i * oframedecimatorrate * 1000 / oframerate;
				
				muxPacketTime = packetTimecode;
				if (packetType == 3)
				{
					threeBCount++;
				}
				else
				{
					if (threeBCount > 0)
						packetTimecode = packetTime + (i+threeBCount+1) * oframedecimatorrate * 1000 / oframerate;
					else
						packetTimecode = packetTime + (i) * oframedecimatorrate * 1000 / oframerate;					
					threeBCount = 0;
				}
				
				muxPacket.setTimecodeMillis(muxPacketTime);
				muxPacket.setTimeoffset(packetTimecode-muxPacketTime);
			}
		}
		return muxList;
	}

	/**
	 * Labels the packet from the first picture header found, defaulting to 2, and resets its
	 * fragments to one covering the whole buffer. Returns false only when there is no byte array.
	 */
	public static boolean formatPacket(RTPPacket inPacket, byte[] encSampleData)
	{
		int offset = 0;
		int count = inPacket.getSize();
		byte[] inBuf = inPacket.toArray();
		if (inBuf == null)
			return false;

		int packetType = 2;
		while (offset < (count-5))
		{
			if (inBuf[offset+0] == 0 && inBuf[offset+1] == 0 && inBuf[offset+2] == 1 && inBuf[offset+3] == (byte)0x00)
			{
				if (count-offset >= 6)
				{
					int frameCodingType = ((inBuf[offset+5]>>3)&0x07);
					if (frameCodingType == 1)
						packetType = 1;
					else if (frameCodingType == 3 || frameCodingType == 4)
						packetType = 3;
				}
				break;
			}
			offset+=1;
		}
		
		inPacket.setFrameType(packetType);
		inPacket.clearFragments();
		inPacket.addFragment(new PacketFragment(inBuf, 0, count));

		return true;
	}
}
