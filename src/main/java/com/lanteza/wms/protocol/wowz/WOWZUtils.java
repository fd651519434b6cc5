package com.lanteza.wms.protocol.wowz;

/**
 * Reads the WOWZ protocol version a peer offers in its RTMP handshake block. The handshake
 * blocks this server sends (RequestConnectHandshake) carry no WOWZ offer, so 0 (plain RTMP)
 * is returned unless a WOWZ block layout is added there.
 */
public class WOWZUtils
{
	/**
	 * Both methods always return 0, so a version of 1 or higher, and with it the WOWZ branch of
	 * RTMPRequestAdapter, is never reached.
	 */
	public static int getWOWZClientVersion(byte[] handshake, int offset)
	{
		return 0;
	}

	public static int getWOWZServerVersion(byte[] handshake, int offset)
	{
		return 0;
	}
}
