/*
 * Contract of a live stream packetizer as LiveStreamPacketizerRunner drives it. The runner checks
 * isActive before reusing a cached packetizer. It calls startStream only when getAndSetStartStream
 * returns a stream other than the current one, then handlePacket, and it calls resetStream on
 * timecode resets.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public WMSProperties getProperties();
	public String getContextStr();
	public boolean isActive();
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void resetStream(IMediaStream stream);
	public long getRepeaterLastSeqence();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public void shutdown();
}
