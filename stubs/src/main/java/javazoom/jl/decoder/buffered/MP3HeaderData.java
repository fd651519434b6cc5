/*
 * Stand-in, written for this project: the fields of one MPEG audio frame header (ISO 11172-3 /
 * 13818-3), as MP3BufferedDecoder decodes them from the header's 32 bits. Not part of the jlayer release.
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3HeaderData
{
	/** the header's 32 bits, as syncHeader found them */
	public int header = 0;
	/** Header.MPEG1, Header.MPEG2_LSF or Header.MPEG25_LSF */
	public int h_version = 0;
	/** 1, 2 or 3 */
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	/** index into the Header.frequencies row of h_version */
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	/** 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel */
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public boolean h_copyright = false;
	public boolean h_original = false;

	/**
	 * The bit rate of this frame in bits per second (0 for the free format).
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3)
			return 0;
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
