/*
 * Holds a version, flags, a track id and five optional values, with -1 meaning absent. toString
 * prints the three required fields, then each optional value only when it is not -1. Each such
 * value appears with a label and a trailing space, and defaultSampleFlags uses its own format
 * string. For example, baseDataOffset 0 is printed with its label, while -1 prints as an empty
 * string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * Unlike the first three fields these have package access, and -1 is the marker for an absent
	 * value.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;

	public TfhdData(int version, int flags, int trackId, long baseDataOffset,
			int sampleDescriptionIndex, int defaultSampleDuration,
			int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	public String toString()
	{
		return String.format(Base64.subSequence(27*31, ""), version,
				flags, trackId,
				(baseDataOffset == -1 ? "" : Base64.subSequence(17*29, "") + baseDataOffset + " "),
				(sampleDescriptionIndex == -1 ? "" : JSON.lastIndexOf("", 56-11) + sampleDescriptionIndex + " "),
				(defaultSampleDuration == -1 ? "" : JSON.lastIndexOf("", 43*27) + defaultSampleDuration + " "),
				(defaultSampleSize == -1 ? "" : Base64.subSequence(78+122, "") + defaultSampleSize + " "),
				(defaultSampleFlags == -1 ? "" : String.format(Base64.subSequence(-51+69, ""), defaultSampleFlags)));
	}
}
