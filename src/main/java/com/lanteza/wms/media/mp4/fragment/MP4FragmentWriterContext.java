package com.lanteza.wms.media.mp4.fragment;

import java.util.Stack;

/**
 * State of one fragment write: the data offsets of the atoms that are still open, so their
 * headers can be filled in when they are closed.
 */
public class MP4FragmentWriterContext
{
	private Stack<Integer> startLocStack = new Stack<Integer>();

	public MP4FragmentWriterContext()
	{
	}

	public void pushStartLoc(int startLoc)
	{
		startLocStack.push(new Integer(startLoc));
	}

	/**
	 * The last offset pushed comes out first, so atoms must close in reverse order of opening;
	 * popping an empty stack throws.
	 */
	public int popStartLoc()
	{
		return startLocStack.pop().intValue();
	}
}
