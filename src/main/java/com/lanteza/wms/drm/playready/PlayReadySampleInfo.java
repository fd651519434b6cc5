package com.lanteza.wms.drm.playready;

/**
 * Encryption values of one sample: its IV and the sub-sample map as pairs of {clear bytes, encrypted bytes} (null if the whole sample is encrypted)
 */
public class PlayReadySampleInfo
{
	public byte[] iv = null;
	/**
	 * Length is twice the sub-sample count; pair i sits at [2i] and [2i+1].
	 */
	public int[] subSample = null;

	public PlayReadySampleInfo()
	{
	}

	public PlayReadySampleInfo(byte[] iv, int[] subSample)
	{
		this.iv = iv;
		this.subSample = subSample;
	}
}
