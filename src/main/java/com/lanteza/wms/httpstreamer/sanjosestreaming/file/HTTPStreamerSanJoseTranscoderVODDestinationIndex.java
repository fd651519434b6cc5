/*
 * Adds public per-rendition fields to the transcoder VOD destination base: which tracks are
 * present and transcoded, frame size and rate, and profile and level, all zero or false until
 * assigned.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

public class HTTPStreamerSanJoseTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isAudioTranscode = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public double frameRate = 0;
	public int profile = 0;
	public int level = 0;
}
