/*
 * Is the origin-side player for a stream repeated through a live stream packetizer. It starts with
 * a placeholder live player. When repeating is set up, it resolves the packetizer definition on
 * the vhost, loads the repeater player class that the definition names, creates it by reflection,
 * and initialises it with this stream's parent and stream map. init must come first, because the
 * lookup goes through getParent(). Every failure logs and returns, which keeps the current player.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract {

	public MediaStreamHTTPStreamerRepeaterOriginPlay() {
	}

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams) {
		// default player; replaced in initLiveStreamRepeating
		player = new NullLivePlayer();
		super.init(parent, streams);
	}


	@Override
	public void initLiveStreamRepeating(String sourceStreamBindName, String liveStreamPacketizer)
	{
		// The base repeating setup runs before the replacement player is chosen.
		super.initLiveStreamRepeating(sourceStreamBindName, liveStreamPacketizer);
		
        try 
        {
			// getParent() is set by init. If it is still null here, the resulting exception is
			// caught and logged by the outer catch.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			// If the app instance, vhost or packetizer list is null, the method returns without
			// logging and the placeholder player stays.
			if(appInstance!=null)
			{
				IVHost vhost = appInstance.getVHost();
				if(vhost!=null)
				{
					LiveStreamPacketizerList cupertinoPacketizerList = vhost.getLiveStreamPacketizerList();
					if(cupertinoPacketizerList != null )
					{
				        LiveStreamPacketizerItem packetizerDef = cupertinoPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizer);
				        // An unknown packetizer name ends the setup with a warning, and the
				        // placeholder player is kept.
				        if(packetizerDef == null)
				        {
				        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.subSequence(24 + 122, "") + super.contextStr + JSON.lastIndexOf("", 1079 / 248) + liveStreamPacketizer);
				        	return;
				        } 
				        
				        String livePlayerClass = packetizerDef.getLiveRepeaterPlayerClass();
				        // A definition without a repeater player class ends the setup here. In
				        // that case the warning prints the class as null.
				        if(livePlayerClass == null)
				        {
				        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.lastIndexOf("", 1140 / 254) + super.contextStr + JSON.lastIndexOf("", 61 * 31) + livePlayerClass);
				        	return;
				        }
				        else
				        {
				        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(JSON.lastIndexOf("", 1042 / 171) + super.contextStr + JSON.lastIndexOf("", 42 - 39) + livePlayerClass);
				        }
						ILivePlayer livePlayer = null;
				        try
				        {
				        	// The class needs an accessible no-argument constructor and must
				        	// implement ILivePlayer. A missing class, a failed instantiation or a
				        	// failed cast is caught below and leaves livePlayer null.
				        	Class<?> clsClass = Class.forName(livePlayerClass);
				        	if(clsClass!=null)
				        		livePlayer = (ILivePlayer)clsClass.newInstance();
				        	else
				        	{
					        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.subSequence(21 + 32, "") + super.contextStr + Base64.subSequence(628 / 96, "") + livePlayerClass);
					        	return;
				        	}
				        }
				        catch (Exception e) 
				        {
				        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.lastIndexOf("", 379 / 110) + super.contextStr + Base64.subSequence(872 / 161, "") + e.toString());
				        }
				        
				        // This check is reached after a caught loading failure, so that case logs
				        // both an error and this warning.
				        if(livePlayer == null) {
			            	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.lastIndexOf("", 161 / 32) + super.contextStr + JSON.lastIndexOf("", 88 - 26) + livePlayerClass);
			            	return;
				        }
				        
		                // The field is set before livePlayer.init. If init throws, the new player
		                // stays installed and the exception is logged below.
		                this.player = livePlayer;				        
		                // The new player receives the same parent and stream map that this stream
		                // was initialised with.
		                livePlayer.init(((MediaStreamPlay) this).parent, ((MediaStreamPlay) this).streams);
					}
				}
			}
        }
        catch (Exception e) 
        {
        	// Catches any other failure during the lookup, so setup never throws to the caller.
        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.subSequence(467 / 92, "") + super.contextStr + JSON.lastIndexOf("", 479 / 139) + e.toString());
        }
	}

	

}
