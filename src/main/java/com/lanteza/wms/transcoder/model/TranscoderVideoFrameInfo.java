package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * Side information of a source video frame (such as its SEI NAL units) kept by timecode so the encoder can carry it over
 */
public class TranscoderVideoFrameInfo
{
	/**
	 * Ties side data to the decoded frame it came from. The SEI NAL unit list is untyped and stays
	 * null until set.
	 */
	private TranscoderDecodedFrame decodedFrame = null;
	@SuppressWarnings("rawtypes")
	private List seiNALUnits = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	@SuppressWarnings("rawtypes")
	public List getSEINALUnits()
	{
		return seiNALUnits;
	}

	@SuppressWarnings("rawtypes")
	public void setSEINALUnits(List seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}
}
