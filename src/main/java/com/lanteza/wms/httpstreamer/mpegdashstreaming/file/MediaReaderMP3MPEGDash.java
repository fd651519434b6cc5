/*
 * Turns an MP3 file's duration into an MPEG-DASH index by cutting the play window into consecutive
 * fixed-length items. Settings are read once per reader instance, from application properties
 * first and then from HTTP streamer properties, so the latter win. Indexing runs under the
 * inherited lock. It sets the duration, MIME type and a calculated bitrate on the index item, adds
 * the time-sliced items, and registers file info with the HTTP session when one exists.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{
	private int startDelay = 500;
	/**
	 * Upper bound on each index item's length, in the same millisecond units as duration; the last
	 * item may be shorter.
	 */
	private int chunkDuration = 10000;
	// true until the properties have been read once
	private boolean propertiesPending = true;
	
	/**
	 * The flag is cleared even when no application context exists, so the defaults are kept and
	 * the properties are not looked up again.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if(appContext != null)
			{                   
				WMSProperties appProperties = appContext.getProperties();
				WMSProperties httpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();

				startDelay=appProperties.getPropertyInt(Base64.subSequence(21 * 45, ""), startDelay);
				startDelay=httpStreamerProperties.getPropertyInt(JSON.lastIndexOf("", 61 * 11), startDelay);

				chunkDuration=appProperties.getPropertyInt(JSON.lastIndexOf("", 3 + 77), chunkDuration);
				chunkDuration=httpStreamerProperties.getPropertyInt(Base64.subSequence(45 + 108, ""), chunkDuration);
			}

			propertiesPending = false;
		}
	}
	
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{	
		loadProperties(indexItem);
		
		synchronized (lock)
		{
			try
			{
				String mimeType = JSON.lastIndexOf("", 37 * 19);
				indexItem.setDuration(duration);
				
				indexItem.setMimeType(mimeType);
				// Bytes times 8 times 1000 over milliseconds gives bits per second; for example
				// 1,000,000 bytes over 80,000 ms gives 100,000.
				if (streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int) (streamSize * 8L * 1000L / duration));

				int itemIndex = 0;
				long startTimecode = 0;
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				if (playStart > 0)
					startTimecode = playStart;
				
				// Example: with duration 25,000, playStart 5,000 and playDuration 30,000, stop is
				// min(25,000, 35,000) = 25,000.
				long stopTimecode = duration;
				if (playDuration > 0)
					stopTimecode = Math.min(duration, playStart + playDuration);
				
				// With start 5,000, stop 25,000 and 10,000-ms chunks, items 5,000–15,000 and
				// 15,000–25,000 are made; a stop of 27,000 would add a 2,000-ms third item. If
				// start is already at or past stop, no items are added.
				while(true)
				{
					long itemDuration = chunkDuration;
					if ((startTimecode + itemDuration) > stopTimecode)
						itemDuration = stopTimecode - startTimecode;
					
					if (itemDuration <= 0)
						break;
					
					HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();
					// Item numbers start at 1 because the counter is incremented before it is
					// used.
					itemIndex++;
					item.setIndex(itemIndex);
					item.setStartTimecode(startTimecode);
					item.setStopTimecode(startTimecode + itemDuration);
					item.setStartVideoSample(-1L);
					item.setLastVideoSample(-1L);
					indexItem.addIndexItem(item);
					startTimecode += itemDuration;
					
					if (startTimecode >= stopTimecode)
						break;
				}
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if(httpSession != null)
				{
					// Duration is converted from milliseconds to seconds for the file info.
					HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(indexItem.getStreamName(), length,duration/1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fi);
				}
			}
			catch (Exception e)
			{
				// Items added before a failure stay in the index item.
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(Base64.subSequence(764 / 153, "") + e.toString());
			}
		}		
	}

	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunk, MPEGDashDashChunk rui, IMPEGDashEncryptor encryptor)
	{
	}

}
