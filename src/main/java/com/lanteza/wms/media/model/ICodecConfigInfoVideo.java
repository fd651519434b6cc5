/*
 * Read-only view of a decoded video codec configuration: frame and display size, profile, level,
 * frame rate and codec.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public int getProfile();

	public int getLevel();

	public double getFrameRate();

	public int getCodec();
}
