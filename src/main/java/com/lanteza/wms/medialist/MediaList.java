/*
 * Ordered list of segments that serialises to SMIL by wrapping each segment's own SMIL output, in
 * insertion order, in an empty head and a body.
 */
package com.lanteza.wms.medialist;

import java.util.ArrayList;
import java.util.List;

public class MediaList
{
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();

	public void addSegment(MediaListSegment segment)
	{
		segments.add(segment);
	}

	public MediaListSegment getFirstSegment()
	{
		// Null rather than an exception when no segment was added.
		return segments.isEmpty() ? null : segments.get(0);
	}

	/**
	 * The media list as a SMIL document (one switch per segment).
	 */
	public String toSMILString()
	{
		StringBuffer smil = new StringBuffer();
		smil.append("<smil><head></head><body>");
		for (MediaListSegment segment : segments)
			smil.append(segment.toSMILString());
		smil.append("</body></smil>");
		return smil.toString();
	}
}
