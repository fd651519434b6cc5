package com.lanteza.wms.mediareader.h264.atom;

/**
 * The 'avcC' box of an H.264 sample description: the raw decoder configuration record and the
 * profile, compatibility flags and level read from its first bytes.
 */
public class AVCCData
{
	/**
	 * Null until setAvccBytes is called. The setter stores the given array without copying, so
	 * later changes by the caller show through.
	 */
	byte[] avccBytes = null;
	int avcProfile = 0;
	int avcProfileCompat = 0;
	int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
