/*
 * Contract of a live stream transcoder. LiveStreamTranscoderRunner calls handlePacket,
 * handleOnMetadata, resetStream, close and shutdown one queued event at a time, passing the stream
 * each time. LiveStreamTranscoderBase stores the init arguments.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public void setTranscoderType(int transcoderType);
	public WMSProperties getProperties();
	public LicenseHolder getLicenseHolder();
	public boolean isTemplateLoaded();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket dataPacket, long timecode, boolean hasPrefix);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
}
