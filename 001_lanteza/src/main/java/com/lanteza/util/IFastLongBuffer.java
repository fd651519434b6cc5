package com.lanteza.util;

public interface IFastLongBuffer
{
	// number of entries
	public int getLength();

	// value of an entry
	public long get(int index);
}
