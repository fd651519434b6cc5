/*
 * Ties live playback to a media caster. init reads a caster type from the parent stream's
 * properties and looks up its definition on the virtual host. startPlay and switchPlay register
 * this player with the application instance's media-caster stream map before delegating, and close
 * unregisters it after the superclass has closed. Registration and unregistration happen only when
 * the parent reports media-caster play. Both play overloads play a stream found under a per-caster
 * id instead of the parent itself.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept unless init finds a value in the parent's properties.
	 */
	protected String mediaCasterType = JSON.lastIndexOf("", 108 + 110);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		WMSProperties props = this.getParent().getProperties();
		if (props != null)
		{
			// The current value is passed as the default, so a missing property leaves the default
			// type in place.
			mediaCasterType = props.getPropertyStr(JSON.lastIndexOf("", 16 - 48), mediaCasterType);
		}
		
	 	IApplicationInstance appInstance = streamMap.getAppInstance();
	 	mediaCasterStreams = appInstance.getMediaCasterStreams();
		// The lookup can return null; that is only logged, and later register and unregister calls
		// then receive a null definition.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.lastIndexOf("", 668 / 115) + mediaCasterType);
		}
	}


	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.lastIndexOf("", 15 * 55));
		// Registration happens before super.startPlay runs; switchPlay keeps the same order.
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.lastIndexOf("", 447 / 90));
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.subSequence(100 + 1, ""));
		// Unregistration runs only after the superclass close has finished.
		super.close();
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream os, AMFObj audioMsg, AMFObj videoMsg, AMFObj dataMsg, long[] playbackTime)
	{
		IMediaStream stream = this.getParent();
		// The id combines the parent's name, packetizer and repeater, and is looked up in the
		// parent's stream map; when no stream has that id, nothing plays and 0 is returned.
		String mediaCasterStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		
		stream = this.getParent().getStreams().getStream(mediaCasterStreamName);
		if(stream == null)
			return 0;
		
		return super.play(stream, os, audioMsg, videoMsg, dataMsg, playbackTime);
	}

	public boolean play()
	{
		IMediaStream stream = this.getParent();
		String mediaCasterStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		
		stream = this.getParent().getStreams().getStream(mediaCasterStreamName);
		// A missing caster stream yields false rather than falling back to the parent stream.
		if(stream == null)
			return false;
		
		return super.play(stream);
	}
}
