/*
 * Adds a raw pause callback and a callback that receives the metadata packet to the stream action
 * listener.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onPauseRaw(IMediaStream stream, boolean isPause, long location);
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
}
