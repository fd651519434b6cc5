package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Converts the data of a sample of a data track to a serialized AMF data packet.
 */
public interface IQTDataDataToAMF
{
	/**
	 * @return the AMF bytes or null to keep the sample data as it is
	 */
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] data, int offset, int len);
}
