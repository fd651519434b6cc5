/*
 * Holds a pair of int indexes, with -1 in both meaning no range.
 */
package com.lanteza.wms.dvr;

public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		return (startIndex < 0 || endIndex < 0);
	}

	/**
	 * Both bounds are inclusive, so [2-5] holds 2 and 5 but not 6; a negative bound empties the
	 * range, and with start above end no index is in it.
	 */
	public boolean isInRange(int index)
	{
		return (!isEmpty() && index >= startIndex && index <= endIndex);
	}

	public String toString()
	{
		return "[" + startIndex + "-" + endIndex + "]";
	}
}
