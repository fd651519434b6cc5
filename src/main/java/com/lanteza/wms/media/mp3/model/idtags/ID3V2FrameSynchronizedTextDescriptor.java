package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One entry of a synchronized text (SYLT) frame: a text and its time stamp.
 */
public class ID3V2FrameSynchronizedTextDescriptor
{
	/**
	 * Both values are fixed at construction; the class has no setters.
	 */
	private long timecode = 0;
	private String value = null;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
