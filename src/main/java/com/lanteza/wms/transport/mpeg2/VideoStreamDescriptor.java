/*
 * Reads and writes an MPEG-2 video stream descriptor with tag 2. One flag byte packs a
 * multiple-frame-rate bit, a 4-bit frame rate code, and mpeg1Only, constrained-parameter and
 * still-picture bits, and two optional bytes carry profile/level, chroma format and a
 * frame-rate-extension bit. DecodeDescriptorData fills the public fields from a buffer, toBin
 * writes them back after a tag and length header, and toString renders them as text.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor {
	
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;
	
	public boolean multipleFrameRate = false;
	/**
	 * -1 marks a code that was never decoded or set; decoded values fall in 0..15, and 1..8 match
	 * the constants above.
	 */
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;

	
	public VideoStreamDescriptor() {
		super();
		tag = 2;
		length = 5;
	}
	
	public VideoStreamDescriptor(ByteBuffer bb) {
		super(bb);
	}
	
	public void DecodeDescriptorData(ByteBuffer bb) {
 		byte b = bb.get();
		multipleFrameRate = (b & 0x80) == 0x80;
		// Mask 0x78 keeps bits 6..3. For example, byte 0x1C gives (0x1C & 0x78) >> 3 = 3, which is
		// FRAME_RATE_25, and also sets mpeg1Only through bit 0x04.
		frameRateCode = (b & 0x78) >> 3;
		mpeg1Only = (b & 0x04) == 0x04;
		constrainedParameter = (b & 0x02) == 0x02;
		stillPicture = (b & 0x01) == 0x01;
		
		// The two extra bytes are read when the mpeg1Only bit is set or when the descriptor length
		// is greater than one.
		if(mpeg1Only || length > 1) {
			// Masking with 0xFF turns the signed byte into 0..255.
			mpeg1ProfileLevel = bb.get() & 0xFF;
			b = bb.get();
			// The byte is sign-extended first, but masking with 0xC0 before the shift still gives
			// a chroma format of 0..3.
			mpeg1ChromaFormat = (b & 0xC0) >> 6;
			mpeg1FrameRateExt = (b & 0x20) == 0x20;
		}
	}
	
	public void toBin(ByteBuffer bb) {
		bb.put((byte)tag);
		// The length byte counts only the bytes after the tag and length: 5 - 2 = 3.
		bb.put((byte)(binarySize() - 2));
		byte b = 0;

		if(multipleFrameRate)
			b |= 0x80;
		
		// The mask keeps only four bits, so out-of-range codes wrap. For example, 17 << 3 = 0x88
		// becomes 0x08, which is code 1, and an unset -1 becomes 0x78, which is code 15.
		b |= (frameRateCode << 3) & 0x78;
		
		if(mpeg1Only)
			b |= 0x04;

		if(constrainedParameter)
			b |= 0x02;
		
		if(stillPicture)
			b |= 0x01;
	
		bb.put(b);
		b = 0;
		
		if(mpeg1Only) {
			bb.put((byte)mpeg1ProfileLevel);
			b |= (mpeg1ChromaFormat << 6) & 0xC0;
			if(mpeg1FrameRateExt)
				b |= 0x20;
		}
		
		bb.put(b);
	}
	
	public int binarySize() {
		return 5;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The header holds the short class name and the tag, and the frame rate text follows it.
		sb.append(String.format(Base64.subSequence(491 / 98, ""), getShortClassName(), tag));
		
		if(multipleFrameRate)
		{
			sb.append(Base64.subSequence(37 + 63, ""));
			
		}
		else
		{
			// Each known code appends its own fixed text. Any other value, such as an unset -1,
			// goes to the default branch, which formats the raw number.
			switch(frameRateCode)
			{
				case FRAME_RATE_23_976:
					sb.append(JSON.lastIndexOf("", 10 - 35));
					break;
				case FRAME_RATE_24:
					sb.append(Base64.subSequence(1192 / 214, ""));
					break;
				case FRAME_RATE_25:
					sb.append(Base64.subSequence(822 / 191, ""));
					break;
				case FRAME_RATE_29_97:
					sb.append(JSON.lastIndexOf("", -51 - 35));	
					break;
				case FRAME_RATE_30:
					sb.append(Base64.subSequence(1531 / 230, ""));
					break;
				case FRAME_RATE_50:
					sb.append(Base64.subSequence(-12 - -34, ""));
					break;
				case FRAME_RATE_59_94:
					sb.append(Base64.subSequence(118 + 46, ""));
					break;
				case FRAME_RATE_60:
					sb.append(JSON.lastIndexOf("", 861 / 152));
					break;
				default:
					sb.append(String.format(Base64.subSequence(57 * 61, ""),frameRateCode));
					break;
			}
		}

		// The MPEG-1 details are printed only when mpeg1Only is set, whatever was decoded.
		if(mpeg1Only)
		{
			sb.append(JSON.lastIndexOf("", -17 + 29));
			sb.append(String.format(JSON.lastIndexOf("", -48- -21),mpeg1ProfileLevel));
			sb.append(String.format(JSON.lastIndexOf("", 352 / 63),mpeg1ChromaFormat));
			if(mpeg1FrameRateExt)
				sb.append(Base64.subSequence(41 - -43, ""));
			
			sb.append("");
		}
		
		if(constrainedParameter)
			sb.append(Base64.subSequence(-9 - 20, ""));

		if(stillPicture)
			sb.append(Base64.subSequence(100 + 111, ""));
		
		return sb.toString();
	}
}
