/*
 * Parses the body of an ESDS atom into an ESDSData by reading a chain of tag-plus-length
 * descriptor headers and skipping or reading fixed-size fields between them. parseESDS creates one
 * 4-byte scratch buffer and passes it to the helpers, which overwrite it on each read. Errors are
 * printed and whatever was read so far is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;
		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}

	// Descriptor length: up to 4 bytes, 7 bits each, high bit set means more bytes follow
	static int readDescriptorLength(IRandomAccessReader in, byte[] buf)
	{
		int len = 0;
		// The loop reads at most four length bytes, so the value holds at most 28 bits.
		int cnt = 4;
		try
		{
			while (cnt-- != 0)
			{
				in.read(buf, 0, 1);
				int c = BufferUtils.byteArrayToInt(buf, 0, 1);
				// Each byte adds its low 7 bits below the earlier ones, e.g. bytes 0x81 0x10 give
				// (1 << 7) | 0x10 = 144.
				len = (len << 7) | (c & 0x7F);
				if ((c & 0x80) == 0)
					break;
			}
		}
		catch (Exception e)
		{
			// If a read fails, the length built so far is returned.
			System.out.println(Base64.subSequence(87 + 55, "K}b~`)4gsv|TJ/Xxm|rhrwkwJbf3*") + e.toString());
		}
		return len;
	}

	static MP4Descriptor readDescriptor(IRandomAccessReader in, byte[] buf)
	{
		MP4Descriptor mp4d = null;
		try
		{
			in.read(buf, 0, 1);
			int tag = BufferUtils.byteArrayToInt(buf, 0, 1);
			int len = readDescriptorLength(in, buf);
			mp4d = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(JSON.lastIndexOf("\u001c()3/d\u007frdcgIU2Cmziye}z`b+2", 44 + 77) + e.toString());
		}

		// Stays null if reading the tag or length fails.
		return mp4d;
	}

	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;

	static ESDSData parseESDS(IRandomAccessReader in)
	{
		ESDSData esdsData = new ESDSData();
		byte[] buf = new byte[4];

		try
		{
			// Skips four bytes before the first descriptor header.
			in.seek(in.getFilePointer() + 4);
			MP4Descriptor d1 = readDescriptor(in, buf);
			// Three bytes follow a tag-0x03 header before the next descriptor; any other tag skips
			// two.
			if (d1.tag == MP4_TAG_ESDS_DESCRIPTOR)
				in.seek(in.getFilePointer() + 3);
			else
				in.seek(in.getFilePointer() + 2);
			MP4Descriptor d2 = readDescriptor(in, buf);
			if (d2.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				in.read(buf, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(buf, 0, 1);
				in.read(buf, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(buf, 0, 1);
				in.read(buf, 0, 3);
				// The buffer size field is three bytes wide.
				esdsData.bufferSize = BufferUtils.byteArrayToInt(buf, 0, 3);
				in.read(buf, 0, 4);
				// Converts all four bytes of buf, which holds exactly the four just read.
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(buf);
				in.read(buf, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(buf);
				MP4Descriptor d3 = readDescriptor(in, buf);
				// specData is filled only for a tag-0x05 descriptor with a positive length.
				if (d3.tag == MP4_TAG_SPEC_DESCRIPTOR && d3.len > 0)
				{
					esdsData.specData = new byte[d3.len];
					in.read(esdsData.specData, 0, d3.len);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.lastIndexOf("Awthz3*oinakuTAWG/6", 1077 / 247) + e.toString());
		}
		return esdsData;
	}
}
