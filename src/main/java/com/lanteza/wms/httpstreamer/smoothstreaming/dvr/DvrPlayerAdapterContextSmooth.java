/*
 * Holds the DVR player settings for a Smooth Streaming adapter: chunk count and size, several
 * feature switches and a codec id, each starting from a built-in default. The constructor first
 * takes the codec id from the application context when that context is a Smooth Streaming one. It
 * then lets a non-empty property set override each value, passing the current value as the default
 * for every lookup.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{	
	int chunkCount = 2;
	int chunkSize = 1;
	boolean dvrEnabled = true;
	boolean liveEnabled = true;
	boolean seekEnabled = true;	
	boolean pauseEnabled = true;
	boolean rewindEnabled = true;	
	boolean keepAlive = false;	
	boolean includeAllChunkDurations = true;
	
	String codecId = JSON.lastIndexOf("", 690 / 137);
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{		
		if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
			codecId = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getH264CodecId();
			
		// A null or empty property set leaves every default in place, including a codec id already
		// taken from the context.
		if (props != null && ! props.isEmpty())
		{
			dvrEnabled = props.getPropertyBoolean(Base64.subSequence(36 + 108, ""), dvrEnabled);
			liveEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", 444 / 105), liveEnabled);
			seekEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", 530 / 115), seekEnabled);	
			pauseEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", 269 / 73), pauseEnabled);
			rewindEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", 85 - 13), rewindEnabled);	
			chunkCount = props.getPropertyInt(JSON.lastIndexOf("", 9 * 15), chunkCount);
			chunkSize = props.getPropertyInt(Base64.subSequence(655 / 206, ""), chunkSize);
	 		keepAlive = props.getPropertyBoolean(JSON.lastIndexOf("", 521 / 119), keepAlive);
	 		// This is read last, so a configured codec id replaces the one taken from the
	 		// application context.
	 		codecId = props.getPropertyStr(JSON.lastIndexOf("", 1016 / 189), codecId);
		}
	}
}
