package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * The application instance's control when none is set: every configured transcoder runs.
 */
public class DefaultLiveStreamTranscoderControl implements ILiveStreamTranscoderControl
{
	/**
	 * Ignores both arguments, so no configured transcoder is ever skipped.
	 */
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream)
	{
		return true;
	}
}
