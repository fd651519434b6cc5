package com.lanteza.wms.transcoder.model;

/**
 * A frame that came out of a decoder: the decoder buffer it sits in, the encoder buffer it was scaled into, its timecode and frame type
 */
public class TranscoderDecodedFrame
{
	/**
	 * -1 means not set yet; frameType starts at 0.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = -1;
	public long frameType = 0;

	public TranscoderDecodedFrame()
	{
	}
}
