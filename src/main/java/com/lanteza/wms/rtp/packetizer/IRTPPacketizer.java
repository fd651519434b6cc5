/*
 * Contract for a per-track packetizer that turns AMF media packets into RTP output. init binds it
 * to an application instance and an RTP session. handleAMFPacket and flushPackets write to the
 * given output stream and return an int. getDescribeInfo builds an RTPDescribeInfo for a track
 * from its first and codec config packets.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket codecInfoPacket);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket codecConfigPacket, int startTime, int timescale);
	public void setRTPWrapped(boolean isRTPWrapped);
	public void setSDPTypeId(int sdpTypeId);
}
