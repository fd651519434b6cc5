package com.lanteza.wms.request;

/**
 * Stream cipher of an encrypted RTMP connection; encrypt() works in place.
 */
public interface IRTMPEncrypt
{
	/**
	 * Transforms len bytes starting at offset in place. Any state carries over from one call to
	 * the next.
	 */
	public void encrypt(byte[] buffer, int offset, int len);
}
