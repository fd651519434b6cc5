package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 "synchsafe" integers: 7 bits per byte, the top bit of every byte is zero.
 */
public class ID3V2Utils
{
	/**
	 * Writes the low 7*len bits big-endian, seven bits per byte; higher bits are dropped. Example:
	 * 300 in 2 bytes gives 0x02 0x2C.
	 */
	public static void intToByteArraySafeSync(int value, byte[] bytes, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			bytes[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}

	public static int byteArrayToIntSafeSync(byte[] bytes, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (bytes[offset + i] & 0x7f);
		return value;
	}
}
