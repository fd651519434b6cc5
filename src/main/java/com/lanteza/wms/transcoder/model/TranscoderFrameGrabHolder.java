package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab request: where to send the frame and the wanted size (0 = size of the frame)
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult grabResult = null;
	public int width = 0;
	public int height = 0;

	/**
	 * Width and height stay 0, so the frame is delivered at its own size.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult)
	{
		this.grabResult = grabResult;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		this.grabResult = grabResult;
		this.width = width;
		this.height = height;
	}
}
