/*
 * Builds a media stream from a stream type that is defined on the application's virtual host. It
 * creates the type's base class by reflection, sets the stream type and the application's
 * packetizer, transcoder and DVR recorder lists, and then calls init with the type's properties.
 * If a play class is named, it creates that player, initializes it against the stream and attaches
 * it. An unknown type returns null, and an exception is logged and returns whatever stream was
 * built before it.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap mediaStreamMap, int streamId)
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = mediaStreamMap.getAppInstance();

		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			try
			{
				Class baseClass = Class.forName(streamDef.getBaseClass());
				if (baseClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence(2 - 4, "") + streamDef.getBaseClass());
				}
				else
				{
					stream = (IMediaStream) baseClass.newInstance();
					if (stream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.lastIndexOf("", 83 + 117) + streamDef.getBaseClass());
					}
					else
					{
						// The type and the three lists are in place before init runs, so anything
						// init reads from them is already set.
						stream.setStreamType(streamType);
						stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());	
						stream.setDvrRecorderList(appInstance.getDvrRecorderList());
						stream.init(mediaStreamMap, streamId, streamDef.getProperties());
	
						String playClassName = streamDef.getPlayClass();
	
						// A play class that is absent or empty leaves the stream without a player.
						if (playClassName != null && playClassName.length() != 0)
						{
							// A play class that cannot be found throws here; the catch logs it,
							// and the stream built above is still returned, without a player.
							Class playClass = Class.forName(playClassName);
							if (playClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.lastIndexOf("", 28 - -14) + playClassName);
							}
							else
							{
								IMediaStreamPlay player = (IMediaStreamPlay) playClass.newInstance();
								if (player == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.lastIndexOf("", 63 * 41) + playClassName);
								}
								else
								{
									// The player is initialized before it is attached, so the
									// stream is given only an initialized player.
									player.init(stream, mediaStreamMap);
									stream.setPlayer(player);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence(531 / 174, "") + streamType + Base64.subSequence(9 + 45, "") + e.toString());
				e.printStackTrace();
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.lastIndexOf("", 11 * 27) + streamType);
		}

		return stream;
	}
}
