package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;

/**
 * Base of the server's response output streams (the class is configured per vhost). Besides the
 * bytes it carries the protocol of the connection it answers (1 RTMP, 3 RTMPT, 4 WOWZ) and, for
 * WOWZ connections, the WOWZ session that wraps what is written.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * Defaults to 1 (RTMP), the same value getProtocol(OutputStream) reports for streams of any
	 * other class.
	 */
	protected int protocol = 1;
	protected WOWZSession wowzSession = null;

	/**
	 * Copies length bytes of buf starting at offset into the stream: the bytes from position pos
	 * on of a message sent in chunks of chunkSize bytes at timecode.
	 * 
	 * @return the number of bytes written
	 */
	public abstract int write(byte[] buf, int offset, int length, int pos, int chunkSize, int timecode);

	/**
	 * Encrypts what the stream holds in place with the connection's RTMP encryption; with
	 * skipHeader the first byte (the header byte of an RTMPT reply) stays plain.
	 */
	public abstract void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipHeader);

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWOWZSession()
	{
		return wowzSession;
	}

	public void setWOWZSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	/**
	 * Streams of any other class count as RTMP (1) and never carry a WOWZ session; the static
	 * setters below leave them unchanged.
	 */
	public static int getProtocol(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).getProtocol();
		return 1;
	}

	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocol(protocol);
	}

	/**
	 * Null for streams of any other class, as well as when no session was set.
	 */
	public static WOWZSession getWOWZSession(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).getWOWZSession();
		return null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWOWZSession(wowzSession);
	}
}
