package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * Index of the transcoder VOD renditions of a Smooth Streaming session; the renditions
 * themselves are kept in the session's destinations map.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * Index-wide values. Each one starts at 0, and each rendition keeps its own width and height.
	 */
	public int audioBitrate = 0;
	public int maxWidth = 0;
	public int maxHeight = 0;
}
