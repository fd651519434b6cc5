package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

public class MPEGDashSampleAuxiliaryData
{
	/**
	 * Non-static inner class, so instances need an enclosing MPEGDashSampleAuxiliaryData.
	 */
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	/**
	 * Size in bytes of this sample's auxiliary information: the IV, the subsample count
	 * and 6 bytes per subsample (2 bytes clear size, 4 bytes encrypted size).
	 */
	public int getSize()
	{
		// For example, a 16-byte IV with 3 subsamples gives 16 + 2 + 18 = 36 bytes.
		int size = (iv == null ? 0 : iv.length);
		size += 2;
		size += subSamples.size() * 6;
		return size;
	}
}
