package com.lanteza.wms.transcoder.model;

/**
 * Settings of a VOD (chunk by chunk) video transcode handed to the native transcoder: output codec and
 * implementation, bitrate, frame size (fit mode and fourcc), frame rate, key frame interval and profile
 */
public class TranscoderNativeVODTranscoderSettings
{
	public int codec = 7;
	public int implementation = 0;
	public int bitrate = 0;
	public int width = 0;
	public int height = 0;
	public int fitMode = 0;
	public int fourcc = 0;
	public double frameRate = 0.0;
	public int keyFrameInterval = 0;
	public int profile = 0;
	/**
	 * codec and sourceCodec both start at 7. The other numbers start at 0, and sourceCodecConfig
	 * stays null until it is set.
	 */
	public int sourceCodec = 7;
	public byte[] sourceCodecConfig = null;

	public TranscoderNativeVODTranscoderSettings()
	{
	}
}
