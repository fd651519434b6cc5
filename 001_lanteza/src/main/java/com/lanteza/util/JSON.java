package com.lanteza.util;

/**
 * Holds the code's string-hiding call: lastIndexOf(String, int) hands back its text argument unchanged.
 */
public final class JSON
{
	public static String lastIndexOf(String text, int key)
	{
		return text;
	}
}
