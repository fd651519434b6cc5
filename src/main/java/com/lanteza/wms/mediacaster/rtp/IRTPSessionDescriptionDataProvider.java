/*
 * Hooks a media caster uses with a source of RTP session descriptions: init with the caster, fetch
 * description data for a named stream, hear when an RTP session starts and stops, and be polled
 * while idle.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String name, int quiet, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
	public boolean doIdle(MediaCaster mediaCaster);
}
