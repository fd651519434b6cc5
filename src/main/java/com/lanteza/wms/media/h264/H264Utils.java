package com.lanteza.wms.media.h264;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 helpers: the decoder configuration record (avcC), the sequence parameter set and NAL
 * unit emulation prevention.
 */
public class H264Utils
{
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;

	/**
	 * Indexed by aspect_ratio_idc 1 to 16; entry 0 (unspecified) is never read.
	 */
	static final int[][] SAR_TABLE = { { 1, 1 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 }, { 24, 11 }, { 20, 11 }, { 32, 11 }, { 80, 33 }, { 18, 11 }, { 15, 11 }, { 64, 33 }, { 160, 99 }, { 4, 3 }, { 3, 2 }, { 2, 1 } };

	static final int[] VALID_PROFILES = { 44, 66, 77, 83, 86, 88, 100, 110, 118, 122, 128, 244 };
	static final int[] VALID_LEVELS = { 9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62 };

	/**
	 * Exp-Golomb bit reader over an unescaped RBSP.
	 */
	static class RBSPReader
	{
		byte[] data;
		int pos;
		int end;
		/**
		 * Bit index within data[pos]; 0 is the most significant bit.
		 */
		int bit = 0;

		RBSPReader(byte[] data, int offset, int len)
		{
			this.data = data;
			this.pos = offset;
			this.end = offset + len;
		}

		int u1()
		{
			// Reading past the end throws; decodeAVCC catches this as a RuntimeException.
			if (pos >= end)
				throw new ArrayIndexOutOfBoundsException("end of RBSP");
			int ret = (data[pos] >> (7 - bit)) & 0x01;
			bit++;
			if (bit == 8)
			{
				bit = 0;
				pos++;
			}
			return ret;
		}

		int u(int bits)
		{
			int ret = 0;
			for (int i = 0; i < bits; i++)
				ret = (ret << 1) | u1();
			return ret;
		}

		long u32()
		{
			// Two 16 bit reads, so a full 32 bit value stays unsigned in the long.
			return ((long) u(16) << 16) | u(16);
		}

		/**
		 * Exp-Golomb: n zeros, a 1, then n bits, giving 2^n - 1 + bits. Example: 00111 is 3 + 3 =
		 * 6.
		 */
		int ue()
		{
			int zeros = 0;
			while (u1() == 0)
			{
				zeros++;
				// More than 31 leading zeros cannot give a value that fits.
				if (zeros > 31)
					throw new IllegalStateException("bad exp-golomb code");
			}
			if (zeros == 0)
				return 0;
			return (int) ((1L << zeros) - 1 + u(zeros));
		}

		int se()
		{
			int value = ue();
			// Maps 1, 2, 3, 4 to 1, -1, 2, -2.
			return (value & 0x01) == 0x01 ? (value + 1) / 2 : -(value / 2);
		}
	}

	public static boolean isValidProfile(int profileIdc)
	{
		for (int i = 0; i < VALID_PROFILES.length; i++)
		{
			if (VALID_PROFILES[i] == profileIdc)
				return true;
		}
		return false;
	}

	public static boolean isValidLevel(int levelIdc)
	{
		for (int i = 0; i < VALID_LEVELS.length; i++)
		{
			if (VALID_LEVELS[i] == levelIdc)
				return true;
		}
		return false;
	}

	public static String profileIDCToString(int profileIdc)
	{
		switch (profileIdc)
		{
		case 44:
			return "CAVLC 4:4:4";
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 83:
			return "Scalable Baseline";
		case 86:
			return "Scalable High";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High 10";
		case 118:
			return "Multiview High";
		case 122:
			return "High 4:2:2";
		case 128:
			return "Stereo High";
		case 244:
			return "High 4:4:4";
		}
		return "" + profileIdc;
	}

	public static String levelIDCToString(int levelIdc)
	{
		// 9 is the code for level 1b. Other codes are tens and units: 31 is "3.1".
		if (levelIdc == 9)
			return "1b";
		if (levelIdc <= 0)
			return "" + levelIdc;
		return (levelIdc / 10) + "." + (levelIdc % 10);
	}

	/**
	 * True if the bytes hold a sequence that must be escaped inside a NAL unit (two zero bytes
	 * followed by a byte up to 3).
	 */
	public static boolean needsNALEscape(byte[] buffer, int offset, int len)
	{
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xFF;
			// zeros counts the zero bytes just before b. 00 00 00, 00 00 01, 00 00 02 and 00 00 03
			// all need escaping.
			if (zeros >= 2 && b <= 3)
				return true;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return false;
	}

	/**
	 * Inserts the emulation prevention byte (0x03) after each pair of zero bytes that is followed
	 * by a byte up to 3.
	 */
	public static byte[] nalEscape(byte[] buffer, int offset, int len)
	{
		// At most one 0x03 is inserted per two input bytes, so len + len / 2 + 1 always fits.
		byte[] out = new byte[len + len / 2 + 1];
		int outPos = 0;
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xFF;
			if (zeros >= 2 && b <= 3)
			{
				out[outPos++] = 3;
				// The count restarts after the inserted 0x03; the byte written next may begin a
				// new pair.
				zeros = 0;
			}
			out[outPos++] = (byte) b;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		byte[] ret = new byte[outPos];
		System.arraycopy(out, 0, ret, 0, outPos);
		return ret;
	}

	/**
	 * Removes the emulation prevention bytes (the 0x03 after two zero bytes).
	 */
	public static byte[] nalUnescape(byte[] buffer, int offset, int len)
	{
		byte[] out = new byte[len];
		int outPos = 0;
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xFF;
			if (zeros >= 2 && b == 3)
			{
				// Resetting means 00 00 03 03 keeps the second 0x03.
				zeros = 0;
				continue;
			}
			out[outPos++] = (byte) b;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		byte[] ret = new byte[outPos];
		System.arraycopy(out, 0, ret, 0, outPos);
		return ret;
	}

	/**
	 * Splits a decoder configuration record (avcC) into its profile/level bytes, SPS and PPS.
	 * @return the parts or null if the record can not be read
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		// Seven bytes reach the SPS count and the first byte of the first SPS length.
		if (data == null || len < 7)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		try
		{
			int end = offset + len;
			parts.profileLevel = new byte[3];
			System.arraycopy(data, offset + 1, parts.profileLevel, 0, 3);
			// The low two bits are lengthSizeMinusOne: 0xFF gives 4 byte length fields.
			parts.nalUnitLen = (data[offset + 4] & 0x03) + 1;

			int pos = offset + 5;
			// Only the low five bits count SPS; the upper three are reserved.
			int numSPS = data[pos++] & 0x1F;
			for (int i = 0; i < numSPS; i++)
			{
				int spsLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				if (pos + spsLen > end)
					return null;
				byte[] sps = new byte[spsLen];
				System.arraycopy(data, pos, sps, 0, spsLen);
				pos += spsLen;
				// Only the first SPS is kept; later ones are read past.
				if (parts.sps == null)
					parts.sps = sps;
			}

			// A record that ends after the SPS list leaves ppss empty.
			if (pos < end)
			{
				int numPPS = data[pos++] & 0xFF;
				for (int i = 0; i < numPPS; i++)
				{
					int ppsLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
					pos += 2;
					// A truncated PPS ends the list but keeps the record, unlike a truncated SPS.
					if (pos + ppsLen > end)
						break;
					byte[] pps = new byte[ppsLen];
					System.arraycopy(data, pos, pps, 0, ppsLen);
					pos += ppsLen;
					parts.ppss.add(pps);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// A length field beyond the data ends up here.
			return null;
		}
		// A record without an SPS counts as unreadable.
		return parts.sps == null ? null : parts;
	}

	/**
	 * Builds a decoder configuration record (avcC) from the SPS and PPS of the info, with the
	 * profile/level bytes of the SPS.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo info)
	{
		return codecConfigInfoToAVCC(info, null);
	}

	/**
	 * Builds a decoder configuration record (avcC) from the SPS and PPS of the info.
	 * @param profileLevel profile, compatibility and level bytes or null to take them from the SPS
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo info, byte[] profileLevel)
	{
		if (info == null || info.sps == null)
			return null;
		// A missing PPS list is passed on as an empty one.
		List<byte[]> ppss = info.ppss == null ? new ArrayList<byte[]>() : info.ppss;
		return RTPUtils.formatH264CodecConfig(info.sps, ppss, profileLevel);
	}

	private static int readNALLen(byte[] buffer, int offset, int nalUnitLen)
	{
		int len = 0;
		for (int i = 0; i < nalUnitLen; i++)
			len = (len << 8) | (buffer[offset + i] & 0xFF);
		return len;
	}

	/**
	 * The FLV frame type of a run of length prefixed NAL units: 1 when it holds an IDR slice, 3
	 * (disposable) when its slices are not used for reference, else 2.
	 */
	public static int extractFrameType(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		int frameType = 2;
		boolean sliceFound = false;
		boolean allDisposable = true;
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen < end)
		{
			int nalLen = readNALLen(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = buffer[pos] & 0x1F;
			// nal_ref_idc 0 means no other picture refers to this slice.
			int nalRefIdc = (buffer[pos] >> 5) & 0x03;
			// An IDR slice makes a key frame at once, whatever else the run holds.
			if (nalType == 5)
				return 1;
			// Types 1 to 4 are non-IDR slices and slice data partitions.
			if (nalType >= 1 && nalType <= 4)
			{
				sliceFound = true;
				if (nalRefIdc != 0)
					allDisposable = false;
			}
			pos += nalLen;
		}
		// With no slice at all the type stays 2.
		if (sliceFound && allDisposable)
			frameType = 3;
		return frameType;
	}

	/**
	 * Finds the SPS and PPS NAL units of a frame in start code (Annex B) format.
	 * @return the parameter sets or null if the frame has no SPS
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		RTPPacketCodecConfigInfo info = null;
		int end = offset + len;
		int nalStart = -1;
		int pos = offset;
		while (pos <= end)
		{
			// Finds three byte start codes (00 00 01); a four byte one is found by its last three
			// bytes.
			boolean atStartCode = pos + 3 <= end && buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1;
			if (atStartCode || pos == end)
			{
				if (nalStart >= 0)
				{
					int nalEnd = pos;
					// A zero just before a start code is taken as the first byte of a four byte
					// start code and dropped.
					if (atStartCode && nalEnd > nalStart && buffer[nalEnd - 1] == 0)
						nalEnd--;
					int nalType = buffer[nalStart] & 0x1F;
					if (nalEnd > nalStart && (nalType == NALTYPE_SPS || nalType == NALTYPE_PPS))
					{
						byte[] nal = new byte[nalEnd - nalStart];
						System.arraycopy(buffer, nalStart, nal, 0, nal.length);
						if (info == null)
							info = new RTPPacketCodecConfigInfo();
						// A later SPS replaces an earlier one; each PPS is added.
						if (nalType == NALTYPE_SPS)
							info.sps = nal;
						else
							info.ppss.add(nal);
					}
				}
				// Reaching end flushes the unit after the last start code.
				if (pos == end)
					break;
				pos += 3;
				nalStart = pos;
				continue;
			}
			pos++;
		}
		return (info == null || info.sps == null) ? null : info;
	}

	/**
	 * The codec private data of a Smooth Streaming H.264 track: the SPS and each PPS, each after
	 * a four byte start code.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		int size = 4 + parts.sps.length;
		for (byte[] pps : parts.ppss)
			size += 4 + pps.length;
		byte[] ret = new byte[size];
		int pos = 0;
		// Start code 00 00 00 01; the first three bytes are already zero in the new array.
		ret[pos + 3] = 1;
		pos += 4;
		System.arraycopy(parts.sps, 0, ret, pos, parts.sps.length);
		pos += parts.sps.length;
		for (byte[] pps : parts.ppss)
		{
			ret[pos + 3] = 1;
			pos += 4;
			System.arraycopy(pps, 0, ret, pos, pps.length);
			pos += pps.length;
		}
		return ret;
	}

	/**
	 * Rewrites the NAL unit length fields of a run of NAL units from fromLen to toLen bytes.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] buffer, int offset, int len, int fromLen, int toLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		int pos = offset;
		int end = offset + len;
		while (pos + fromLen <= end)
		{
			int nalLen = readNALLen(buffer, pos, fromLen);
			pos += fromLen;
			// Unlike the other scans, a zero length is kept as an empty unit.
			if (nalLen < 0 || pos + nalLen > end)
				break;
			// Big endian: toLen 2 and a length of 300 give 01 2C.
			for (int i = toLen - 1; i >= 0; i--)
				out.write((nalLen >> (8 * i)) & 0xFF);
			out.write(buffer, pos, nalLen);
			pos += nalLen;
		}
		return out.toByteArray();
	}

	/**
	 * Fixes a run of NAL units where start code (Annex B) delimited units follow length prefixed
	 * ones: from the first start code (a length field of 1) the rest is split at its start codes
	 * and each unit gets a 4 byte length field. The bytes before offset are kept.
	 * @param limit the maximum number of units to convert (0 for no limit)
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buffer, int offset, int len, int limit)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(offset + len + 16);
		out.write(buffer, 0, offset);
		int pos = offset;
		int end = offset + len;
		while (pos + 4 <= end)
		{
			int nalLen = readNALLen(buffer, pos, 4);
			// A 4 byte field of 1 reads as 00 00 00 01, the first start code.
			if (nalLen == 1)
				break;
			if (nalLen <= 0 || pos + 4 + nalLen > end)
			{
				// On a bad length field the rest is copied unchanged.
				out.write(buffer, pos, end - pos);
				return out.toByteArray();
			}
			out.write(buffer, pos, 4 + nalLen);
			pos += 4 + nalLen;
		}

		int fixes = 0;
		// Skips the four byte start code at pos.
		int nalStart = pos + 4;
		int scan = nalStart;
		while (pos + 4 <= end && nalStart <= end)
		{
			// find the next start code
			int next = -1;
			int nextStart = -1;
			for (int i = scan; i + 3 <= end; i++)
			{
				if (buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 1)
				{
					// A zero before 00 00 01 belongs to a four byte start code and is not counted
					// in the unit.
					next = (i > nalStart && buffer[i - 1] == 0) ? i - 1 : i;
					nextStart = i + 3;
					break;
				}
			}
			int nalEnd = next < 0 ? end : next;
			int unitLen = nalEnd - nalStart;
			for (int i = 3; i >= 0; i--)
				out.write((unitLen >> (8 * i)) & 0xFF);
			out.write(buffer, nalStart, unitLen);
			fixes++;
			if (next < 0)
				return out.toByteArray();
			// Past the limit, the remaining units keep their start codes.
			if (limit > 0 && fixes >= limit)
			{
				// keep the rest as it is
				out.write(buffer, next, end - next);
				return out.toByteArray();
			}
			nalStart = nextStart;
			scan = nextStart;
		}
		if (pos < end && pos + 4 > end)
			out.write(buffer, pos, end - pos);
		return out.toByteArray();
	}

	/**
	 * Adds a fragment (starting at the NAL header byte) for each SEI NAL unit of a run of length
	 * prefixed NAL units.
	 */
	public static void getSEINALUnits(byte[] buffer, int offset, int len, List seiNALUnits, int nalUnitLen)
	{
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen < end)
		{
			int nalLen = readNALLen(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			if ((buffer[pos] & 0x1F) == H264SEIMessages.NALTYPE_SEI)
				seiNALUnits.add(new PacketFragment(buffer, pos, nalLen));
			pos += nalLen;
		}
	}

	/**
	 * Converts a run of length prefixed NAL units to start code (Annex B) format; a key frame
	 * gets the SPS and PPS first.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		PacketFragmentList ret = new PacketFragmentList();
		// The same four byte array backs every start code fragment.
		byte[] startCode = { 0, 0, 0, 1 };
		// Parameter sets are prepended to key frames only.
		if (frameType == FLVUtils.FLV_KFRAME && parts != null && parts.sps != null)
		{
			ret.addPacketFragment(new PacketFragment(startCode, 0, 4));
			ret.addPacketFragment(new PacketFragment(parts.sps, 0, parts.sps.length));
			for (byte[] pps : parts.ppss)
			{
				ret.addPacketFragment(new PacketFragment(startCode, 0, 4));
				ret.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		// Without parts, the length fields are taken as 4 bytes.
		int nalUnitLen = parts == null ? 4 : parts.nalUnitLen;
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen < end)
		{
			int nalLen = readNALLen(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			ret.addPacketFragment(new PacketFragment(startCode, 0, 4));
			ret.addPacketFragment(new PacketFragment(buffer, pos, nalLen));
			pos += nalLen;
		}
		return ret;
	}

	static final int[][] LEVEL_LIMITS = {
			// level_idc, MaxMBPS, MaxFS, MaxBR (kbit/s)
			{ 10, 1485, 99, 64 }, { 11, 3000, 396, 192 }, { 12, 6000, 396, 384 }, { 13, 11880, 396, 768 },
			{ 20, 11880, 396, 2000 }, { 21, 19800, 792, 4000 }, { 22, 20250, 1620, 4000 },
			{ 30, 40500, 1620, 10000 }, { 31, 108000, 3600, 14000 }, { 32, 216000, 5120, 20000 },
			{ 40, 245760, 8192, 20000 }, { 41, 245760, 8192, 50000 }, { 42, 522240, 8704, 50000 },
			{ 50, 589824, 22080, 135000 }, { 51, 983040, 36864, 240000 }, { 52, 2073600, 36864, 240000 } };

	/**
	 * The lowest level (level_idc) whose frame size, macroblock rate and bit rate (bits per
	 * second) limits hold the stream.
	 */
	public static int estimateLevel(int width, int height, double frameRate, int bitrate)
	{
		// Macroblocks per frame, rounded up: 1280x720 is 80 * 45 = 3600.
		long frameSize = (long) ((width + 15) / 16) * ((height + 15) / 16);
		// Without a frame rate, 30 is used: 3600 macroblocks at 30 fps is 108000 per second, which
		// fits level 31.
		double mbps = frameSize * (frameRate > 0.0 ? frameRate : 30.0);
		for (int i = 0; i < LEVEL_LIMITS.length; i++)
		{
			// bitrate is in bit/s and the table in kbit/s.
			if (frameSize <= LEVEL_LIMITS[i][2] && mbps <= LEVEL_LIMITS[i][1] && bitrate <= LEVEL_LIMITS[i][3] * 1000L)
				return LEVEL_LIMITS[i][0];
		}
		// Beyond every limit, the highest listed level (52) is returned.
		return LEVEL_LIMITS[LEVEL_LIMITS.length - 1][0];
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return data == null ? null : decodeAVCC(data, 0);
	}

	/**
	 * Decodes a decoder configuration record (avcC) and its first SPS.
	 * @return the info or null if the record can not be read
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null)
			return null;
		// The record is taken to run to the end of data.
		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
		if (parts == null)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.nalUnitLen = parts.nalUnitLen;
		info.sps = parts.sps;
		info.ppss = parts.ppss;
		info.profileIDC = parts.profileLevel[0] & 0xFF;
		info.profileCompatibility = parts.profileLevel[1] & 0xFF;
		info.levelIDC = parts.profileLevel[2] & 0xFF;
		try
		{
			// SPS values overwrite those of the record. A parse error keeps whatever was decoded
			// before it.
			decodeSPS(parts.sps, 0, parts.sps.length, info);
		}
		catch (RuntimeException e)
		{
			// keep the values of the record
		}
		return info;
	}

	private static void skipScalingList(RBSPReader r, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int delta = r.se();
				// Scales wrap modulo 256; once nextScale is 0, no more deltas are read and
				// lastScale repeats.
				nextScale = (lastScale + delta + 256) % 256;
			}
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	/**
	 * Decodes a sequence parameter set NAL unit (starting at its NAL header byte) into info:
	 * profile, level, the cropped frame size, the display size from the sample aspect ratio and
	 * the frame rate from the VUI timing info.
	 */
	public static void decodeSPS(byte[] buffer, int offset, int len, H264CodecConfigInfo info)
	{
		// Skips the NAL header byte and removes emulation prevention bytes before reading bits.
		byte[] rbsp = nalUnescape(buffer, offset + 1, len - 1);
		RBSPReader r = new RBSPReader(rbsp, 0, rbsp.length);

		info.profileIDC = r.u(8);
		info.profileCompatibility = r.u(8);
		info.levelIDC = r.u(8);
		r.ue(); // seq_parameter_set_id

		int chromaFormatIdc = 1;
		boolean separateColourPlane = false;
		int p = info.profileIDC;
		// Only these profiles carry chroma format, bit depth and scaling lists; the others default
		// to 4:2:0.
		if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
		{
			chromaFormatIdc = r.ue();
			if (chromaFormatIdc == 3)
				separateColourPlane = r.u1() == 1;
			r.ue(); // bit_depth_luma_minus8
			r.ue(); // bit_depth_chroma_minus8
			r.u1(); // qpprime_y_zero_transform_bypass_flag
			if (r.u1() == 1) // seq_scaling_matrix_present_flag
			{
				// Eight lists, or twelve for 4:4:4. The first six have 16 entries (4x4) and the
				// rest 64 (8x8).
				int count = chromaFormatIdc != 3 ? 8 : 12;
				for (int i = 0; i < count; i++)
				{
					if (r.u1() == 1)
						skipScalingList(r, i < 6 ? 16 : 64);
				}
			}
		}

		r.ue(); // log2_max_frame_num_minus4
		int picOrderCntType = r.ue();
		if (picOrderCntType == 0)
		{
			r.ue(); // log2_max_pic_order_cnt_lsb_minus4
		}
		else if (picOrderCntType == 1)
		{
			r.u1(); // delta_pic_order_always_zero_flag
			r.se(); // offset_for_non_ref_pic
			r.se(); // offset_for_top_to_bottom_field
			int cycle = r.ue();
			for (int i = 0; i < cycle; i++)
				r.se();
		}
		r.ue(); // max_num_ref_frames
		r.u1(); // gaps_in_frame_num_value_allowed_flag

		int widthInMbs = r.ue() + 1;
		int heightInMapUnits = r.ue() + 1;
		int frameMbsOnly = r.u1();
		info.frameMbsOnly = frameMbsOnly == 1;
		if (frameMbsOnly == 0)
			r.u1(); // mb_adaptive_frame_field_flag
		r.u1(); // direct_8x8_inference_flag

		int cropLeft = 0;
		int cropRight = 0;
		int cropTop = 0;
		int cropBottom = 0;
		if (r.u1() == 1)
		{
			cropLeft = r.ue();
			cropRight = r.ue();
			cropTop = r.ue();
			cropBottom = r.ue();
		}

		int chromaArrayType = separateColourPlane ? 0 : chromaFormatIdc;
		int cropUnitX = 1;
		// Without chroma, the vertical unit is 1 for frames and 2 when fields are allowed.
		int cropUnitY = 2 - frameMbsOnly;
		if (chromaArrayType != 0)
		{
			int subWidthC = chromaFormatIdc == 3 ? 1 : 2;
			int subHeightC = chromaFormatIdc == 1 ? 2 : 1;
			cropUnitX = subWidthC;
			// For 4:2:0 progressive both units are 2, so a bottom crop of 4 removes 8 lines.
			cropUnitY = subHeightC * (2 - frameMbsOnly);
		}

		info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		// Example: 120 by 68 macroblocks, frame only, bottom crop 4 gives 1920x1080.
		info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
		info.displayWidth = info.width;
		info.displayHeight = info.height;

		if (r.u1() == 1) // vui_parameters_present_flag
		{
			if (r.u1() == 1) // aspect_ratio_info_present_flag
			{
				int aspectRatioIdc = r.u(8);
				// 255 is Extended_SAR, with explicit 16 bit numerator and denominator.
				if (aspectRatioIdc == 255)
				{
					info.sarNum = r.u(16);
					info.sarDen = r.u(16);
				}
				else if (aspectRatioIdc > 0 && aspectRatioIdc < SAR_TABLE.length)
				{
					info.sarNum = SAR_TABLE[aspectRatioIdc][0];
					info.sarDen = SAR_TABLE[aspectRatioIdc][1];
				}
				// Only the width is scaled: 720x576 with SAR 16:11 is shown as 1047x576.
				if (info.sarNum > 0 && info.sarDen > 0 && info.sarNum != info.sarDen)
					info.displayWidth = (int) Math.round((double) info.width * info.sarNum / info.sarDen);
			}
			if (r.u1() == 1) // overscan_info_present_flag
				r.u1();
			if (r.u1() == 1) // video_signal_type_present_flag
			{
				r.u(3);
				r.u1();
				if (r.u1() == 1) // colour_description_present_flag
					r.u(24);
			}
			if (r.u1() == 1) // chroma_loc_info_present_flag
			{
				r.ue();
				r.ue();
			}
			if (r.u1() == 1) // timing_info_present_flag
			{
				long numUnitsInTick = r.u32();
				long timeScale = r.u32();
				if (numUnitsInTick > 0 && timeScale > 0)
					info.frameRate = (double) timeScale / (2.0 * numUnitsInTick);
			}
		}
	}
}
