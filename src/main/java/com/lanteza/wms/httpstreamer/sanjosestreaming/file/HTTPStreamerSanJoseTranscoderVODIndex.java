package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * Index of the transcoder VOD renditions of an HDS session; the renditions themselves
 * are kept in the session's destinations map, this holds the largest frame size.
 */
public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * Largest frame width and height among the renditions; 0 means none has been recorded yet.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
}
