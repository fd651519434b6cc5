package com.lanteza.wms.media.ac3;

import com.lanteza.util.BufferUtils;

/**
 * AC-3 and E-AC-3 (ATSC A/52) sync frame parsing, and the dac3/dec3 boxes that describe the
 * streams in MP4 files (ETSI TS 102 366 annex F). The codec config of an AC-3 stream is the
 * payload of its dac3 box (3 bytes), the one of an E-AC-3 stream the payload of its dec3 box
 * (5 bytes or more).
 */
public class AC3Utils
{
	public static final int SYNCWORD = 0x0B77;

	public static final int[] SAMPLERATES = { 48000, 44100, 32000 };
	public static final int[] SAMPLERATES_REDUCED = { 24000, 22050, 16000 };

	// bitrate in kbit/s for frmsizecod/2
	public static final int[] BITRATES = { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640 };

	// full bandwidth channels for each audio coding mode
	public static final int[] ACMOD_CHANNELS = { 2, 1, 2, 3, 3, 4, 4, 5 };

	public static final int[] NUMBLKS = { 1, 2, 3, 6 };

	// Smooth Streaming subformat GUIDs, in the byte order of the WAVEFORMATEXTENSIBLE structure
	public static final byte[] SUBFORMAT_AC3 = BufferUtils.decodeHexString("2C806DE046DBCF11B4D100805F6CBBEA");
	public static final byte[] SUBFORMAT_EAC3 = BufferUtils.decodeHexString("AF87FBA7022DFB42A4D405CD93843BDD");

	/**
	 * Size in bytes of an AC-3 frame.
	 * @return the size or -1 for an invalid frmsizecod/fscod
	 */
	public static int frameSizeAC3(int frmsizecod, int fscod)
	{
		// Each bitrate has two frmsizecod codes, so the valid codes are 0..37.
		if (frmsizecod < 0 || frmsizecod >= BITRATES.length * 2 || fscod < 0 || fscod >= SAMPLERATES.length)
			return -1;

		// At 192 kbit/s (frmsizecod 20 or 21): 48 kHz gives 384 words (768 bytes), 32 kHz gives
		// 576 words (1152 bytes). At 44.1 kHz frmsizecod 20 gives 417 words and 21 gives 418 (836
		// bytes).
		int kbps = BITRATES[frmsizecod >> 1];
		int words = 0;
		switch (fscod)
		{
		case 0:
			words = kbps * 2;
			break;
		case 1:
			words = (kbps * 96000) / 44100 + (frmsizecod & 0x01);
			break;
		case 2:
			words = kbps * 3;
			break;
		}
		return words * 2;
	}

	/**
	 * Reads the header of the sync frame at offset.
	 * @return the frame or null if there is no valid sync frame at offset
	 */
	public static AC3Frame decodeAC3Frame(byte[] buf, int offset, int len)
	{
		// The checks cover only the 8 header bytes. Reading lfeon may go further, and getBit
		// yields 0 past the end of buf.
		if (buf == null || len < 8 || offset < 0 || offset + 8 > buf.length)
			return null;

		if (((buf[offset] & 0xff) << 8 | (buf[offset + 1] & 0xff)) != SYNCWORD)
			return null;

		// bsid sits at the same place in both syntaxes and selects one: up to 10 is AC-3, 11 to 16
		// is E-AC-3, anything higher is rejected.
		int bsid = (buf[offset + 5] >> 3) & 0x1f;

		AC3Frame frame = new AC3Frame();
		frame.bsid = bsid;

		if (bsid <= 10)
		{
			// AC-3: crc1 16, fscod 2, frmsizecod 6, bsid 5, bsmod 3, acmod 3, ...
			int fscod = (buf[offset + 4] >> 6) & 0x03;
			int frmsizecod = buf[offset + 4] & 0x3f;
			// fscod 3 is reserved in AC-3.
			if (fscod == 3)
				return null;

			int frameSize = frameSizeAC3(frmsizecod, fscod);
			if (frameSize <= 0)
				return null;

			frame.eac3 = false;
			frame.fscod = fscod;
			frame.frmsizecod = frmsizecod;
			frame.bsmod = buf[offset + 5] & 0x07;
			frame.acmod = (buf[offset + 6] >> 5) & 0x07;

			// skip cmixlev, surmixlev and dsurmod, which depend on acmod, to find lfeon
			int bit = 51; // bit position after acmod, counted from the sync word
			// bit is 51 = 16 sync + 16 crc1 + 8 + 5 + 3 + 3. cmixlev is present with three front
			// channels, surmixlev with surround, and dsurmod only for 2/0.
			if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
				bit += 2;
			if ((frame.acmod & 0x04) != 0)
				bit += 2;
			if (frame.acmod == 2)
				bit += 2;
			frame.lfeon = getBit(buf, offset, bit);

			frame.sampleRate = SAMPLERATES[fscod];
			frame.samplesPerFrame = 1536;
			frame.frameSize = frameSize;
			frame.bitrate = BITRATES[frmsizecod >> 1] * 1000;
		}
		else if (bsid <= 16)
		{
			// E-AC-3: strmtyp 2, substreamid 3, frmsiz 11, fscod 2, fscod2/numblkscod 2, acmod 3, lfeon 1, bsid 5
			int strmtyp = (buf[offset + 2] >> 6) & 0x03;
			int substreamid = (buf[offset + 2] >> 3) & 0x07;
			int frmsiz = ((buf[offset + 2] & 0x07) << 8) | (buf[offset + 3] & 0xff);
			int fscod = (buf[offset + 4] >> 6) & 0x03;
			int fscod2OrNumblkscod = (buf[offset + 4] >> 4) & 0x03;

			frame.eac3 = true;
			frame.strmtyp = strmtyp;
			frame.substreamid = substreamid;
			frame.fscod = fscod;
			// fscod 3 takes the rate from fscod2 at the reduced rates, always with six blocks.
			// fscod2 3 is reserved.
			if (fscod == 3)
			{
				if (fscod2OrNumblkscod == 3)
					return null;
				frame.fscod2 = fscod2OrNumblkscod;
				frame.numblkscod = 3;
				frame.sampleRate = SAMPLERATES_REDUCED[fscod2OrNumblkscod];
			}
			else
			{
				frame.numblkscod = fscod2OrNumblkscod;
				frame.sampleRate = SAMPLERATES[fscod];
			}
			frame.acmod = (buf[offset + 4] >> 1) & 0x07;
			frame.lfeon = buf[offset + 4] & 0x01;
			// This header gives no bsmod, so 0 is stored.
			frame.bsmod = 0;
			// numblkscod 3 gives 1536 samples, 0 gives 256.
			frame.samplesPerFrame = 256 * NUMBLKS[frame.numblkscod];
			// frmsiz is the frame size in 16-bit words minus one, so 767 gives 1536 bytes.
			frame.frameSize = (frmsiz + 1) * 2;
			// For example, 1536 bytes * 8 * 48000 / 1536 samples = 384000 bit/s.
			frame.bitrate = (int)(((long)frame.frameSize * 8L * frame.sampleRate) / frame.samplesPerFrame);
		}
		else
		{
			return null;
		}

		// acmod 7 with lfeon gives 6 channels. acmod 0 counts 2.
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		return frame;
	}

	/**
	 * The payload of the dac3 (AC-3) or dec3 (E-AC-3) box that describes the stream of frame.
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		if (frame == null)
			return null;

		if (!frame.eac3)
		{
			// fscod 2, bsid 5, bsmod 3, acmod 3, lfeon 1, bit_rate_code 5, reserved 5
			long bits = 0;
			// 2+5+3+3+1+5+5 = 24 bits, three bytes. bit_rate_code is frmsizecod / 2, and the last
			// 5 bits stay 0.
			bits = (bits << 2) | (frame.fscod & 0x03);
			bits = (bits << 5) | (frame.bsid & 0x1f);
			bits = (bits << 3) | (frame.bsmod & 0x07);
			bits = (bits << 3) | (frame.acmod & 0x07);
			bits = (bits << 1) | (frame.lfeon & 0x01);
			bits = (bits << 5) | ((frame.frmsizecod >> 1) & 0x1f);
			bits = (bits << 5);
			byte[] box = new byte[3];
			BufferUtils.longToByteArray(bits, box, 0, 3);
			return box;
		}

		// data_rate 13, num_ind_sub 3, then fscod 2, bsid 5, reserved 1, asvc 1, bsmod 3, acmod 3,
		// lfeon 1, reserved 3, num_dep_sub 4, reserved 1
		long bits = 0;
		// 13+3+2+5+1+1+3+3+1+3+4+1 = 40 bits, five bytes. data_rate is kbit/s masked to 13 bits.
		// num_ind_sub 0 means one independent substream. asvc, num_dep_sub and the reserved bits
		// are 0.
		bits = (bits << 13) | ((frame.bitrate / 1000) & 0x1fff);
		bits = (bits << 3);
		bits = (bits << 2) | (frame.fscod & 0x03);
		bits = (bits << 5) | (frame.bsid & 0x1f);
		bits = (bits << 1);
		bits = (bits << 1);
		bits = (bits << 3) | (frame.bsmod & 0x07);
		bits = (bits << 3) | (frame.acmod & 0x07);
		bits = (bits << 1) | (frame.lfeon & 0x01);
		bits = (bits << 3);
		bits = (bits << 4);
		bits = (bits << 1);
		byte[] box = new byte[5];
		BufferUtils.longToByteArray(bits, box, 0, 5);
		return box;
	}

	/**
	 * Reads the stream parameters back out of a dac3 or dec3 box payload.
	 */
	public static AC3Frame boxToAC3Frame(byte[] buf, int offset, int len, boolean enhancedAC3)
	{
		// Checks that the whole payload lies in buf. Each type then checks its own minimum length.
		if (buf == null || offset < 0 || offset + len > buf.length)
			return null;

		AC3Frame frame = new AC3Frame();
		frame.eac3 = enhancedAC3;
		if (!enhancedAC3)
		{
			if (len < 3)
				return null;
			// Bit positions count from the start of buf, since getBits passes offset 0.
			int bit = offset * 8;
			frame.fscod = getBits(buf, bit, 2);
			frame.bsid = getBits(buf, bit + 2, 5);
			frame.bsmod = getBits(buf, bit + 7, 3);
			frame.acmod = getBits(buf, bit + 10, 3);
			frame.lfeon = getBits(buf, bit + 13, 1);
			int bitRateCode = getBits(buf, bit + 14, 5);
			// Rejects fscod 3 and bit rate codes past the table.
			if (frame.fscod >= SAMPLERATES.length || bitRateCode >= BITRATES.length)
				return null;
			frame.frmsizecod = bitRateCode << 1;
			frame.sampleRate = SAMPLERATES[frame.fscod];
			frame.bitrate = BITRATES[bitRateCode] * 1000;
			frame.samplesPerFrame = 1536;
			frame.frameSize = frameSizeAC3(frame.frmsizecod, frame.fscod);
		}
		else
		{
			if (len < 5)
				return null;
			int bit = offset * 8;
			int dataRate = getBits(buf, bit, 13);
			// Fields start after the 16 bits of data_rate and num_ind_sub. Bit 23 (reserved) and
			// bit 24 (asvc) are skipped.
			frame.fscod = getBits(buf, bit + 16, 2);
			frame.bsid = getBits(buf, bit + 18, 5);
			frame.bsmod = getBits(buf, bit + 25, 3);
			frame.acmod = getBits(buf, bit + 28, 3);
			frame.lfeon = getBits(buf, bit + 31, 1);
			if (frame.fscod >= SAMPLERATES.length)
				return null;
			frame.sampleRate = SAMPLERATES[frame.fscod];
			frame.bitrate = dataRate * 1000;
			// The box carries no block count, so six blocks are assumed. 384 kbit/s at 48 kHz
			// gives 384000 * 1536 / (8 * 48000) = 1536 bytes.
			frame.numblkscod = 3;
			frame.samplesPerFrame = 1536;
			frame.frameSize = (int)(((long)frame.bitrate * frame.samplesPerFrame) / (8L * frame.sampleRate));
		}
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		return frame;
	}

	/**
	 * AC-3 keeps at most the 3 dac3 bytes. E-AC-3 keeps the whole dec3 payload.
	 */
	public static byte[] boxToCodecConfig(byte[] buf, boolean enhancedAC3)
	{
		if (buf == null)
			return null;

		int len = enhancedAC3 ? buf.length : Math.min(3, buf.length);
		byte[] codecConfig = new byte[len];
		System.arraycopy(buf, 0, codecConfig, 0, len);
		return codecConfig;
	}

	public static byte[] getCodecConfig(AC3Frame frame)
	{
		return ac3FrameToBox(frame);
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		// The two are told apart by length alone: 3 bytes is AC-3, 5 or more is E-AC-3.
		return codecConfig != null && codecConfig.length >= 5;
	}

	/**
	 * CodecPrivateData for Smooth Streaming: the WAVEFORMATEXTENSIBLE extension (samples per
	 * block, channel mask, subformat GUID) followed by the dac3/dec3 payload.
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		if (frame == null || box == null)
			return null;

		byte[] subFormat = frame.eac3 ? SUBFORMAT_EAC3 : SUBFORMAT_AC3;
		// Layout: 2-byte samples per frame and 4-byte channel mask, both little endian, then the
		// subformat GUID, then the box payload.
		byte[] data = new byte[2 + 4 + subFormat.length + box.length];
		int pos = 0;
		pos = putLittleEndian(data, pos, frame.samplesPerFrame, 2);
		pos = putLittleEndian(data, pos, channelMask(frame.acmod, frame.lfeon), 4);
		System.arraycopy(subFormat, 0, data, pos, subFormat.length);
		pos += subFormat.length;
		System.arraycopy(box, 0, data, pos, box.length);
		return data;
	}

	/**
	 * WAVEFORMATEXTENSIBLE speaker mask for an audio coding mode.
	 */
	public static int channelMask(int acmod, int lfeon)
	{
		final int FL = 0x1, FR = 0x2, FC = 0x4, LFE = 0x8, BL = 0x10, BR = 0x20, BC = 0x100;
		int mask = 0;
		switch (acmod)
		{
		// acmod 0 (two independent mono channels) maps to left and right.
		case 0:
		case 2:
			mask = FL | FR;
			break;
		case 1:
			mask = FC;
			break;
		case 3:
			mask = FL | FR | FC;
			break;
		case 4:
			mask = FL | FR | BC;
			break;
		case 5:
			mask = FL | FR | FC | BC;
			break;
		case 6:
			mask = FL | FR | BL | BR;
			break;
		case 7:
			mask = FL | FR | FC | BL | BR;
			break;
		}
		if (lfeon != 0)
			mask |= LFE;
		return mask;
	}

	/**
	 * Writes the low len bytes of value, least significant first, and returns the position after
	 * them.
	 */
	private static int putLittleEndian(byte[] data, int pos, int value, int len)
	{
		for (int i = 0; i < len; i++)
			data[pos + i] = (byte)((value >> (8 * i)) & 0xff);
		return pos + len;
	}

	/**
	 * bit counts from the most significant bit of buf[offset]. A byte past the end of buf reads as
	 * 0.
	 */
	private static int getBit(byte[] buf, int offset, int bit)
	{
		int index = offset + (bit >> 3);
		if (index >= buf.length)
			return 0;
		return (buf[index] >> (7 - (bit & 0x07))) & 0x01;
	}

	/**
	 * Reads count bits most significant first, so count must stay below 32.
	 */
	private static int getBits(byte[] buf, int bit, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
			value = (value << 1) | getBit(buf, 0, bit + i);
		return value;
	}
}
