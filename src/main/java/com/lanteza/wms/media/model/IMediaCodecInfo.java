package com.lanteza.wms.media.model;

/**
 * Codec info that exposes its config bytes and can write itself into a byte array.
 */
public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	/**
	 * Writes the codec info into buffer at pos.
	 * @return the position after the written bytes
	 */
	public int serialize(byte[] buffer, int pos);
}
