/*
 * Single-method interface that hands out a transcoder VOD destination.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

public interface IHTTPStreamerTranscoderVODDestinationIndex
{
	public TranscoderVODDestination getTranscoderVODDestination();
}
