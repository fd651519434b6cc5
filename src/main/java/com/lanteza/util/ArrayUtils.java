package com.lanteza.util;

/**
 * Null safe array helpers.
 */
public class ArrayUtils
{
	/**
	 * A null array and a zero-length array both count as empty.
	 */
	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}

	/**
	 * The length of array, 0 for null.
	 */
	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}
}
