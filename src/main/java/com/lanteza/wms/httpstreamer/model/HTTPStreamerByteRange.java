/*
 * An HTTP byte range given by start and length. A length of -1 means open to the end.
 * testForOverlapAndExtend widens only this range to cover another that overlaps it or directly
 * follows it, leaving the argument unchanged.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	public String toString()
	{
		return (Base64.subSequence(2295, "") + rangeStart + ("") + ((rangeLen < 0) ? ("") : ((Object)(rangeStart + rangeLen - 1))));
	}
	
	public long getRangeStart()
	{
		return rangeStart;
	}
	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}
	public long getRangeLen()
	{
		return rangeLen;
	}
	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}

	/**
	 * Returns false when passed this same instance.
	 */
	public boolean testForOverlapAndExtend(HTTPStreamerByteRange bInfo)
	{
		boolean overlap = false;
		
		if (this != bInfo)
		{
			HTTPStreamerByteRange range1 = null;
			HTTPStreamerByteRange range2 = null;
			
			if (rangeStart <= bInfo.rangeStart)
			{
				range1 = this;
				range2 = bInfo;
			}
			else
			{
				range1 = bInfo;
				range2 = this;
			}
			
			// These are inclusive end offsets. An open range ends at Long.MAX_VALUE.
			long h1 = (range1.rangeLen != -1) ? (range1.rangeStart + range1.rangeLen - 1) : Long.MAX_VALUE;
			long h2 = (range2.rangeLen != -1) ? (range2.rangeStart + range2.rangeLen - 1) : Long.MAX_VALUE;
			
			// Touching ranges also merge. Example: this covers 0 to 99 (start 0, length 100) and
			// the other starts at 100 with length 100. Then h1+1 = 100 ≥ 100, h = 199, and the new
			// length is 199 − 0 + 1 = 200.
			if (h1 == Long.MAX_VALUE || h1+1 >= range2.rangeStart)
			{
				overlap = true;
				
				// If the other range starts earlier, this range takes its start.
				if (range1 != this)
					rangeStart = bInfo.rangeStart;
				
				// the merged range ends at the later of the two ends (inclusive)
				long h = Math.max(h1, h2);
				if (h != Long.MAX_VALUE)
					rangeLen = h - rangeStart + 1;
				else
					rangeLen = -1;
			}
		}
		
		return overlap;
	}
	
	
}
