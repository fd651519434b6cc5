/*
 * The methods follow a recorder's life: init with the stream name, recorder name, application
 * instance and definition; startStream, handlePacket and resetStream for a publishing stream; and
 * shutdown at the end.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void setDvrRecorderId(int id);
	public LicenseHolder getLicenseHolder();
	public void startStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void resetStream(IMediaStream stream);
	public void shutdown();
}
