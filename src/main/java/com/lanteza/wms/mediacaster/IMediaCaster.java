/*
 * Contract callers use to read a media caster's identity and source stream, flag it running, and
 * force a reset.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;

public interface IMediaCaster
{
	public String getMediaCasterId();
	public int getMediaCasterType();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public IMediaStream getStream();
	public void setStreamRunning(boolean streamRunning);
	public long getIdleTimeout();
	public void forceReset();
}
