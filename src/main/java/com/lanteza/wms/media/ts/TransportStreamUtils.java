package com.lanteza.wms.media.ts;

/**
 * MPEG-2 transport stream (ISO/IEC 13818-1) program tables for a single
 * program stream: PAT on PID 0 pointing at the PMT on PID 0x1000.
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int PAT_PID = 0x0000;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;
	public static final int NULL_PID = 0x1FFF;

	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_VIDEO_H265 = 0x24;
	public static final int STREAMTYPE_AUDIO_MP3 = 0x03;
	public static final int STREAMTYPE_AUDIO_AAC = 0x0F;

	private static int[] crcTable = null;

	/**
	 * The table is filled completely before being assigned, and the lock keeps concurrent first
	 * calls from building it twice.
	 */
	private static synchronized int[] getCRCTable()
	{
		if (crcTable == null)
		{
			int[] table = new int[256];
			for(int i = 0; i < 256; i++)
			{
				int crc = i << 24;
				for(int j = 0; j < 8; j++)
				{
					if ((crc & 0x80000000) != 0)
						crc = (crc << 1) ^ 0x04C11DB7;
					else
						crc <<= 1;
				}
				table[i] = crc;
			}
			crcTable = table;
		}
		return crcTable;
	}

	/**
	 * MPEG-2 CRC32 (polynomial 0x04C11DB7, initial value 0xFFFFFFFF, not reflected).
	 */
	public static int crc32(byte[] data, int offset, int len)
	{
		int[] table = getCRCTable();
		// There is no final XOR, so running this over a section with its CRC appended yields 0.
		int crc = 0xFFFFFFFF;
		for(int i = 0; i < len; i++)
			crc = (crc << 8) ^ table[((crc >>> 24) ^ data[offset + i]) & 0xff];
		return crc;
	}

	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return STREAMTYPE_VIDEO_H264;
		case 10:
			return STREAMTYPE_VIDEO_MPEG4;
		case 11:
			return STREAMTYPE_VIDEO_MPEG2;
		case 12:
			return STREAMTYPE_VIDEO_H265;
		}
		return -1;
	}

	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
		case 10:
			return STREAMTYPE_AUDIO_AAC;
		case 2:
		case 14:
			return STREAMTYPE_AUDIO_MP3;
		}
		return -1;
	}

	private static int writeTSHeader(byte[] block, int pos, int pid, long continuityCounter)
	{
		block[pos++] = (byte)TS_SYNCBYTE;
		// 0x40 sets payload_unit_start, which requires the pointer field written below.
		block[pos++] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		block[pos++] = (byte)(pid & 0xFF);
		// 0x10 means payload only with no adaptation field; the counter wraps modulo 16.
		block[pos++] = (byte)(0x10 | (continuityCounter & 0x0F));
		block[pos++] = 0; // pointer field
		return pos;
	}

	private static void finishSection(byte[] block, int packetStart, int sectionStart, int pos)
	{
		// The CRC covers the table id up to the byte before the CRC, and excludes the pointer
		// field.
		int crc = crc32(block, sectionStart, pos - sectionStart);
		block[pos++] = (byte)((crc >> 24) & 0xFF);
		block[pos++] = (byte)((crc >> 16) & 0xFF);
		block[pos++] = (byte)((crc >> 8) & 0xFF);
		block[pos++] = (byte)(crc & 0xFF);

		// The rest of the 188 bytes is stuffed with 0xFF.
		while (pos < packetStart + TS_PACKETLEN)
			block[pos++] = (byte)0xFF;
	}

	/**
	 * Writes a 188 byte TS packet holding the program association table at offset.
	 */
	public static void fillPAT(byte[] block, int offset, long continuityCounter)
	{
		int pos = writeTSHeader(block, offset, PAT_PID, continuityCounter);
		int sectionStart = pos;

		block[pos++] = 0x00; // table id
		block[pos++] = (byte)0xB0; // section syntax, section length high bits
		// 13 = 5 header bytes after the length field + 4 for the program entry + 4 for the CRC.
		block[pos++] = 13; // section length
		block[pos++] = 0x00; // transport stream id
		block[pos++] = 0x01;
		block[pos++] = (byte)0xC1; // version 0, current
		block[pos++] = 0x00; // section number
		block[pos++] = 0x00; // last section number
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		block[pos++] = (byte)(0xE0 | ((PMT_PID >> 8) & 0x1F));
		block[pos++] = (byte)(PMT_PID & 0xFF);

		finishSection(block, offset, sectionStart, pos);
	}

	/**
	 * Writes a 188 byte TS packet holding the program map table at offset. A
	 * stream type < 0 leaves that elementary stream out.
	 */
	public static void fillPMT(byte[] block, int offset, long continuityCounter, boolean disablePCRPID, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pos = writeTSHeader(block, offset, PMT_PID, continuityCounter);
		int sectionStart = pos;

		int streamCount = (videoStreamType >= 0 ? 1 : 0) + (audioStreamType >= 0 ? 1 : 0);
		// 13 = 9 fixed bytes after the length field + 4 for the CRC; each stream adds 5, e.g.
		// video plus audio gives 23.
		int sectionLength = 13 + (5 * streamCount);

		int pcrPID = NULL_PID;
		// Without a video stream the PCR uses audioPID, even when audio is left out as well.
		if (!disablePCRPID)
			pcrPID = videoStreamType >= 0 ? videoPID : audioPID;

		block[pos++] = 0x02; // table id
		block[pos++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		block[pos++] = (byte)(sectionLength & 0xFF);
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		block[pos++] = (byte)0xC1; // version 0, current
		block[pos++] = 0x00; // section number
		block[pos++] = 0x00; // last section number
		block[pos++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1F));
		block[pos++] = (byte)(pcrPID & 0xFF);
		block[pos++] = (byte)0xF0; // program info length 0
		block[pos++] = 0x00;

		if (videoStreamType >= 0)
		{
			block[pos++] = (byte)videoStreamType;
			block[pos++] = (byte)(0xE0 | ((videoPID >> 8) & 0x1F));
			block[pos++] = (byte)(videoPID & 0xFF);
			block[pos++] = (byte)0xF0; // ES info length 0
			block[pos++] = 0x00;
		}

		if (audioStreamType >= 0)
		{
			block[pos++] = (byte)audioStreamType;
			block[pos++] = (byte)(0xE0 | ((audioPID >> 8) & 0x1F));
			block[pos++] = (byte)(audioPID & 0xFF);
			block[pos++] = (byte)0xF0;
			block[pos++] = 0x00;
		}

		finishSection(block, offset, sectionStart, pos);
	}
}
