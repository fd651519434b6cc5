/*
 * Contract for resolving a stream name to the Verimatrix resource used for key requests. init
 * receives the application instance before any lookup, and each streamToResource overload returns
 * a VerimatrixResourceToStream describing that stream.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IVerimatrixStreamToResourceMapper
{

	public void init(IApplicationInstance appInstance);
	
	public VerimatrixResourceToStream streamToResource(String streamName);
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer);
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpStreamerSession);
}
