package com.lanteza.wms.media.h263;

/**
 * The values of an H.263 picture header: the temporal reference, the source format and size,
 * and the frame type (1 key frame, 2 inter frame, 3 disposable frame).
 */
public class H263Frame
{
	public int temporalReference = 0;
	public int sourceFormat = 0;
	public int width = 0;
	public int height = 0;
	/**
	 * Defaults to an inter frame; it is overwritten only once a header is decoded.
	 */
	public int frameType = 2;

	public String toString()
	{
		return "{H263Frame: temporalReference:" + temporalReference + " sourceFormat:" + sourceFormat + " size:" + width + "x" + height + " frameType:" + frameType + "}";
	}
}
