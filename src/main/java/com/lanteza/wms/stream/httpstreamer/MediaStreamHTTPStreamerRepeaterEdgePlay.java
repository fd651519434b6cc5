/*
 * Is the play side of an edge stream fed through a media caster. init reads the media caster type
 * from the parent stream's properties and resolves that type's definition on the vhost. startPlay
 * and switchPlay register this player with the application's media caster streams before the base
 * play starts, and close unregisters it after the base close. Registration happens only when the
 * parent is a media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay {
	/**
	 * Default media caster type, used unless the parent stream's properties hold a value for it.
	 */
	protected String mediaCasterType = JSON.lastIndexOf("", 876 / 181);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	private String streamContext = "";

	public MediaStreamHTTPStreamerRepeaterEdgePlay() {
		super();
	}

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams) {
		super.init(parent, streams);

		// getParent() is only valid after super.init. If the properties are null, the default type
		// is kept.
		WMSProperties stmProps = getParent().getProperties();

		if (stmProps != null)
			mediaCasterType = stmProps.getPropertyStr(JSON.lastIndexOf("", -7 - 40), mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();
		// This requires an app instance whose vhost has a media caster list. Otherwise it throws a
		// NullPointerException out of init.
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

		// A null parent or a null context string both become "", so the log lines never print
		// "null".
		streamContext = parent != null ? parent.getContextStr() : "";
		if (streamContext == null)
			streamContext = "";

		// A missing definition is only logged. mediaCasterDef then stays null and is still passed
		// to registerPlayer and unregisterPlayer.
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.lastIndexOf("", 53 - 35) + streamContext + JSON.lastIndexOf("", 797 / 221) + mediaCasterType);
	}

	@Override
	public void startPlay() {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.subSequence(40 - 49, "") + streamContext + "");

		// Registration comes before super.startPlay, so the media caster streams know about this
		// player before the base play begins.
		if (((MediaStreamPlay) this).parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);		

		super.startPlay();		
	}

	@Override
	public void switchPlay() {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.subSequence(13 - -13, "") + streamContext + "");

		// Same registration as in startPlay, applied when the play is switched.
		if (((MediaStreamPlay) this).parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}

	@Override
	public void close() {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.lastIndexOf("", 156 / 39) + streamContext + "");
		// The base close runs before unregistering, the reverse of the order used in startPlay.
		super.close();

		if (((MediaStreamPlay) this).parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
}
