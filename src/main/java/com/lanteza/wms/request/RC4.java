/*
 * Keeps the RC4 permutation and its two indices between calls, so setKey must run before encrypt,
 * and successive encrypt calls continue one keystream across buffers.
 */
package com.lanteza.wms.request;

/**
 * RC4 stream cipher; encrypting and decrypting are the same operation.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public RC4()
	{
	}

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		x = 0;
		y = 0;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key repeats cyclically over its bytes, so len must be at least 1 for i % len.
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	public void encrypt(byte[] buffer, int offset, int len)
	{
		for (int i = 0; i < len; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			buffer[offset + i] = (byte)(buffer[offset + i] ^ state[(state[x] + state[y]) & 0xff]);
		}
	}
}
