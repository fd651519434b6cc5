package com.lanteza.wms.mediareader.h264.atom;

/**
 * One entry of the font table ('ftab') of a 3GPP timed text sample description.
 */
public class QTTX3GFont
{
	public int fontId = 0;
	/**
	 * Decoded from a name of at most 255 bytes, since the length is one byte. Null until the entry
	 * is read.
	 */
	public String fontName = null;
}
