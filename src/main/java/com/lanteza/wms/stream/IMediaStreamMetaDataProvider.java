/*
 * Callback at stream start that receives a packet list and the last timecode.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> packets, long lastTimecode);
}
