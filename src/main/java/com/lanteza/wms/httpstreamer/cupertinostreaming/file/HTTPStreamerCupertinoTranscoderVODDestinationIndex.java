/*
 * Holds public, mutable per-destination fields for a transcoded VOD output: codec and resolution
 * text, audio and video flags, and an audio-only parameter flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

public class HTTPStreamerCupertinoTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	public String codecStr = "";
	public String resolutionStr = "";
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean addAudioOnlyParam = false;
}
