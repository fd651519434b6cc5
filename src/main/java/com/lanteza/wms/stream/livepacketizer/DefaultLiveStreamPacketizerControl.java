package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * The application instance's control when none is set: every configured packetizer runs.
 */
public class DefaultLiveStreamPacketizerControl implements ILiveStreamPacketizerControl
{
	/**
	 * Always true, whatever the packetizer name or stream.
	 */
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream)
	{
		return true;
	}
}
