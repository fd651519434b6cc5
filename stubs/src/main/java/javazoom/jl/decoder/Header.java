/*
 * Stand-in, written for this project: one MPEG audio frame header (ISO 11172-3 / 13818-3) as
 * Bitstream reads it, with the bit rate and sampling frequency tables that MP3HeaderData and
 * MP3BufferedDecoder index. Only the members this project calls. Not part of the jlayer release.
 */
package javazoom.jl.decoder;

public final class Header
{
	/** values of the version field (and first index of frequencies and bitrates) */
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	/** sampling frequency in Hz by [version][sampling frequency index], 0 for the reserved index */
	public static final int[][] frequencies = {
		{22050, 24000, 16000, 0},
		{44100, 48000, 32000, 0},
		{11025, 12000, 8000, 0}
	};

	/** bit rate in bits per second by [version][layer - 1][bit rate index], 0 for free format and the reserved index */
	public static final int[][][] bitrates = {
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
		},
		{
			{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
			{0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}
		},
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
		}
	};

	private int bits = 0;
	private int version = MPEG1;
	private int layer = 3;
	private int protectionBit = 1;
	private int bitrateIndex = 0;
	private int frequencyIndex = 0;
	private int paddingBit = 0;
	private int mode = 0;

	// from a Xing/Info or VBRI header in the first frame
	private boolean vbr = false;
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	Header()
	{
	}

	/**
	 * True when the 32 bits are a usable frame header: the 11 sync bits set, version, layer and
	 * sampling frequency index not reserved, and a bit rate index other than free format (whose
	 * frame length the header doesn't tell) or reserved.
	 */
	static boolean isValid(int bits)
	{
		if ((bits & 0xffe00000) != 0xffe00000)
			return false;
		if (((bits >>> 19) & 0x03) == 1 || ((bits >>> 17) & 0x03) == 0)
			return false;
		int bitrateIndex = (bits >>> 12) & 0x0f;
		return bitrateIndex != 0 && bitrateIndex != 0x0f && ((bits >>> 10) & 0x03) != 3;
	}

	void set(int bits)
	{
		this.bits = bits;
		int versionBits = (bits >>> 19) & 0x03;
		version = versionBits == 3 ? MPEG1 : (versionBits == 2 ? MPEG2_LSF : MPEG25_LSF);
		layer = 4 - ((bits >>> 17) & 0x03);
		protectionBit = (bits >>> 16) & 0x01;
		bitrateIndex = (bits >>> 12) & 0x0f;
		frequencyIndex = (bits >>> 10) & 0x03;
		paddingBit = (bits >>> 9) & 0x01;
		mode = (bits >>> 6) & 0x03;
	}

	/**
	 * The whole frame length in bytes, header included; 0 for the free format.
	 */
	int frameLength()
	{
		int bitrate = bitrates[version][layer - 1][bitrateIndex];
		// In this stub the reserved sampling frequency index gives 0 from frequencies, where
		// jlayer's table holds 1. The check below relies on that 0 to return 0.
		int frequency = frequencies[version][frequencyIndex];
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		if (layer == 1)
			return ((12 * bitrate / frequency) + paddingBit) * 4;
		if (layer == 3 && version != MPEG1)
			return (72 * bitrate / frequency) + paddingBit;
		return (144 * bitrate / frequency) + paddingBit;
	}

	/**
	 * Looks for a Xing/Info or VBRI header in the data that follows the 4 header bytes of the first
	 * frame, and keeps its frame and byte counts. "Xing" and "VBRI" mark a variable bit rate stream.
	 */
	void readVBRInfo(byte[] data, int size)
	{
		vbr = false;
		vbrFrames = 0;
		vbrBytes = 0;
		if (layer != 3)
			return;

		int sideInfo;
		if (version == MPEG1)
			sideInfo = (mode == 3) ? 17 : 32;
		else
			sideInfo = (mode == 3) ? 9 : 17;
		int pos = sideInfo + (protectionBit == 0 ? 2 : 0);

		if (pos + 8 <= size && (tagAt(data, pos, "Xing") || tagAt(data, pos, "Info")))
		{
			vbr = data[pos] == 'X';
			int flags = readInt(data, pos + 4);
			pos += 8;
			if ((flags & 0x01) != 0 && pos + 4 <= size)
			{
				vbrFrames = readInt(data, pos);
				pos += 4;
			}
			if ((flags & 0x02) != 0 && pos + 4 <= size)
				vbrBytes = readInt(data, pos);
			return;
		}

		// VBRI: 32 bytes after the header; id, version, delay, quality, bytes, frames
		pos = 32;
		if (pos + 18 <= size && tagAt(data, pos, "VBRI"))
		{
			vbr = true;
			vbrBytes = readInt(data, pos + 10);
			vbrFrames = readInt(data, pos + 14);
		}
	}

	private static boolean tagAt(byte[] data, int pos, String id)
	{
		for (int i = 0; i < id.length(); i++)
		{
			if (data[pos + i] != id.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] data, int pos)
	{
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}

	/**
	 * The sampling frequency in Hz.
	 */
	public int frequency()
	{
		return frequencies[version][frequencyIndex];
	}

	/**
	 * The bit rate in bits per second: the stream's average when the first frame told the frame
	 * and byte counts of a variable bit rate stream, else the bit rate of this frame.
	 */
	public int bitrate()
	{
		int frequency = frequency();
		if (vbr && vbrFrames > 0 && vbrBytes > 0 && frequency > 0)
			return (int)((vbrBytes * 8L * frequency) / ((long)vbrFrames * samples_per_frame()));
		return bitrates[version][layer - 1][bitrateIndex];
	}

	/**
	 * The number of audio samples (per channel) a frame holds.
	 */
	public int samples_per_frame()
	{
		if (layer == 1)
			return 384;
		if (layer == 3 && version != MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel.
	 */
	public int mode()
	{
		return mode;
	}

	/**
	 * 1, 2 or 3.
	 */
	public int layer()
	{
		return layer;
	}

	/**
	 * True when the first frame holds a Xing or VBRI header.
	 */
	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * The number of frames in streamsize bytes of audio: the count of a Xing/Info or VBRI header when
	 * there is one, else streamsize divided by the mean frame length of this frame's bit rate, rounded.
	 */
	public int max_number_of_frames(int streamsize)
	{
		// Without a frame count, this stub divides streamsize by the mean frame length and rounds.
		// jlayer instead divides by this frame's length less its padding byte and truncates.
		if (vbrFrames > 0)
			return vbrFrames;
		int bitrate = bitrates[version][layer - 1][bitrateIndex];
		int frequency = frequency();
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		double frameLength = (samples_per_frame() / 8.0) * bitrate / frequency;
		return (int)Math.round(streamsize / frameLength);
	}

	/**
	 * Writes the 4 header bytes into syncHeader[0..3].
	 */
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)((bits >>> 24) & 0xff);
		syncHeader[1] = (byte)((bits >>> 16) & 0xff);
		syncHeader[2] = (byte)((bits >>> 8) & 0xff);
		syncHeader[3] = (byte)(bits & 0xff);
	}
}
