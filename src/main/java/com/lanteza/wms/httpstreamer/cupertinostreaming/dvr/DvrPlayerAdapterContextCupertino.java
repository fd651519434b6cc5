/*
 * Holds the DVR HTTP streaming player options, such as live or non-live playlist forcing, gzip use
 * and threshold, caching, end-tag placement, and whether DvrCupertinoTSPacketizer resets its
 * counters before each TS chunk header. Each field keeps its default unless the given properties
 * contain its key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;

	public boolean useGzip = true;
	public int gzipThreshold = 4000;

	public boolean onChunkStartResetCounter = false; 

	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;
	
	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// With null or empty properties the field defaults stand, for example useGzip true and
		// gzipThreshold 4000. Each lookup passes the current field as its fallback.
		if (props != null && !props.isEmpty())
		{
			forceLivePlaylist = props.getPropertyBoolean(JSON.lastIndexOf("", 55 + 78), forceLivePlaylist);
			forceNonLivePlaylist = props.getPropertyBoolean(Base64.subSequence(37 + 107, ""), forceNonLivePlaylist);
			useGzip = props.getPropertyBoolean(JSON.lastIndexOf("", 21 - -63), useGzip);
			gzipThreshold = props.getPropertyInt(Base64.subSequence(1097 / 219, ""), gzipThreshold);
			allowCaching = props.getPropertyBoolean(Base64.subSequence(834 / 230, ""), allowCaching);
			onChunkStartResetCounter = props.getPropertyBoolean(JSON.lastIndexOf("", 7 * 49), onChunkStartResetCounter);
			putEndTagBeforeChunks = props.getPropertyBoolean(Base64.subSequence(55 * 49, ""), putEndTagBeforeChunks);
		}
	}
}
