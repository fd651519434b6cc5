package com.lanteza.wms.mediareader.h264.atom;

/**
 * The values of one track fragment ('tfhd' and the 'trun' boxes after it) inside one movie
 * fragment.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	// index (0 based) of the first sample of this track fragment in the whole track
	public long startSampleOffset = 0;
	// number of samples already read from the 'trun' boxes of this track fragment
	public long trunSampleOffset = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	// the data offset is relative to the media data that follows the fragment
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
