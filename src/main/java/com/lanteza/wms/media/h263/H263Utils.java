package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;

/**
 * H.263 helpers.
 */
public class H263Utils
{
	// picture sizes by source format: sub-QCIF, QCIF, CIF, 4CIF, 16CIF
	static final int[][] SOURCE_FORMAT_SIZES = { { 0, 0 }, { 128, 96 }, { 176, 144 }, { 352, 288 }, { 704, 576 }, { 1408, 1152 } };

	/**
	 * Decodes the picture header (from the picture start code) of an H.263 frame, including the
	 * extended PLUSPTYPE header of H.263 version 2.
	 * @return the header values or null if the data does not start with a picture start code
	 */
	public static H263Frame decodeH263Header(byte[] buffer, int offset, int len)
	{
		// The fields read, from the start code to the picture coding type, take 39 bits, so at
		// least five bytes are needed.
		if (len < 5)
			return null;
		try
		{
			BitReader r = new BitReader(buffer, offset, len);
			if (r.getInt(22) != 0x20) // picture start code
				return null;

			H263Frame frame = new H263Frame();
			frame.temporalReference = r.getInt(8);
			r.skip(2); // always 1, always 0
			r.skip(3); // split screen, document camera, freeze picture release
			frame.sourceFormat = r.getInt(3);
			// Source format 7 marks the extended PLUSPTYPE header, which carries the real format
			// only when UFEP is 1.
			if (frame.sourceFormat != 7)
			{
				// Format 6 has no size entry, so width and height stay 0.
				if (frame.sourceFormat < SOURCE_FORMAT_SIZES.length)
				{
					frame.width = SOURCE_FORMAT_SIZES[frame.sourceFormat][0];
					frame.height = SOURCE_FORMAT_SIZES[frame.sourceFormat][1];
				}
				// A coding type bit of 0 is an intra picture, reported as a key frame.
				frame.frameType = r.getInt(1) == 0 ? 1 : 2;
			}
			else
			{
				// When UFEP is not 1, the source format stays 7 and the size stays 0.
				int ufep = r.getInt(3);
				if (ufep == 1)
				{
					frame.sourceFormat = r.getInt(3);
					if (frame.sourceFormat < SOURCE_FORMAT_SIZES.length)
					{
						frame.width = SOURCE_FORMAT_SIZES[frame.sourceFormat][0];
						frame.height = SOURCE_FORMAT_SIZES[frame.sourceFormat][1];
					}
					r.skip(15); // rest of the optional part
				}
				int pictureCodingType = r.getInt(3);
				// Coding type 0 is intra and 3 is disposable; every other type counts as an inter
				// frame.
				if (pictureCodingType == 0)
					frame.frameType = 1;
				else if (pictureCodingType == 3)
					frame.frameType = 3;
				else
					frame.frameType = 2;
			}
			return frame;
		}
		catch (Exception e)
		{
			// Any read past the data while decoding is reported the same way as a missing start
			// code.
			return null;
		}
	}
}
