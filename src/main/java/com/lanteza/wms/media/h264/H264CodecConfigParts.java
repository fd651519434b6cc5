package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an H.264 decoder configuration record (avcC): the profile/level bytes,
 * the sequence parameter set and the picture parameter sets.
 */
public class H264CodecConfigParts
{
	// profile_idc, constraint flags and level_idc
	public byte[] profileLevel = null;
	public int nalUnitLen = 4;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * The profile-level-id of RFC 6184: the three profile/level bytes as hex.
	 */
	public String getProfileLevelIdStr()
	{
		// Example: bytes 0x42 0x00 0x1F give "42001f". The result is empty when profileLevel is
		// null.
		StringBuffer ret = new StringBuffer();
		if (profileLevel != null)
		{
			for (int i = 0; i < profileLevel.length; i++)
			{
				String hex = Integer.toHexString(profileLevel[i] & 0xFF);
				if (hex.length() < 2)
					ret.append('0');
				ret.append(hex);
			}
		}
		return ret.toString();
	}

	/**
	 * The sprop-parameter-sets of RFC 6184: the base64 SPS then each PPS, comma separated.
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(java.util.Base64.getEncoder().encodeToString(sps));
		if (ppss != null)
		{
			for (byte[] pps : ppss)
			{
				// The comma goes only between entries, so a missing SPS leaves no leading comma.
				if (ret.length() > 0)
					ret.append(',');
				ret.append(java.util.Base64.getEncoder().encodeToString(pps));
			}
		}
		return ret.toString();
	}
}
