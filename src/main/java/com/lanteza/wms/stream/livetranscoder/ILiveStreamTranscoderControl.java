package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides per stream whether a configured live stream transcoder runs on a published stream.
 */
public interface ILiveStreamTranscoderControl
{
	/**
	 * Returning false keeps the named transcoder off this stream.
	 */
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream);
}
