package com.lanteza.util;

public interface IFastIntBuffer
{
	// number of entries
	public int getLength();

	// value of a column (0 based) of an entry
	public int get(int index, int column);
}
