/*
 * Builds an outgoing response from its status line fields, its headers, a body written into an
 * output stream, and the flags and listeners that RtmpResponseEncoder reads. Headers are looked up
 * without regard to case and keep insertion order. The body stream comes from the named vhost when
 * it supplies one, else it is a new FasterByteArrayOutputStream. The body is read back by calling
 * the stream's toByteArray.
 */
package com.lanteza.wms.server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class RtmpResponseMessage
{
	private String vhostName = null;
	private OutputStream outputStream = null;
	private int clientId = -1;
	private boolean didClose = false;
	private boolean immediateIdle = false;

	private String protocolStr = "HTTP/1.1";
	private int responseCode = 200;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Maps each lower-cased header name to the spelling stored in headers, so lookups ignore case
	 * while output keeps the most recent spelling set.
	 */
	private Map<String, String> headerLookup = new HashMap<String, String>();
	private boolean sendHeader = true;
	private boolean sendBody = true;
	/**
	 * -1 means no forced length, and the encoder then uses the body size.
	 */
	private long forcedContentLength = -1;

	private List<IResponseListener> responseListeners = null;

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
		// When no vhost stream is obtained, a private byte array stream is used, so there is
		// always a body to write to.
		IVHost vhost = vhostName == null ? null : VHostSingleton.getInstance(vhostName);
		if (vhost != null)
			outputStream = vhost.getOutputStream();
		if (outputStream == null)
			outputStream = new FasterByteArrayOutputStream();
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	private byte[] getBodyBytes()
	{
		// Any other stream is read through a public toByteArray method found by reflection; if
		// there is none or the call fails, the body reads as empty.
		if (outputStream instanceof FasterByteArrayOutputStream)
			return ((FasterByteArrayOutputStream)outputStream).toByteArray();
		try
		{
			java.lang.reflect.Method m = outputStream.getClass().getMethod("toByteArray");
			return (byte[])m.invoke(outputStream);
		}
		catch(Exception e)
		{
		}
		return new byte[0];
	}

	public int getBodyLength()
	{
		// getBodyLength and getContentLength both build the body array just to measure it.
		return getBodyBytes().length;
	}

	public int getContentLength()
	{
		return getBodyLength();
	}

	/**
	 * The body bytes ready to be written to the session.
	 */
	public ByteBuffer getBody()
	{
		byte[] bytes = getBodyBytes();
		// Allocates a heap buffer sized to the body and flips it, so it is ready to read.
		ByteBuffer bb = ByteBuffer.allocate(bytes.length, false);
		bb.put(bytes);
		bb.flip();
		return bb;
	}

	public byte[] getBodyBytesArray()
	{
		return getBodyBytes();
	}

	/**
	 * Drops every header; the status line fields are untouched.
	 */
	public void initHeadersMinimal()
	{
		headers.clear();
		headerLookup.clear();
	}

	public void setHeader(String name, String value)
	{
		// Example: setHeader("content-type", a) followed by setHeader("Content-Type", b) leaves
		// one entry, spelled Content-Type with value b, at the end of the order. name must not be
		// null.
		String key = headerLookup.get(name.toLowerCase());
		if (key != null)
			headers.remove(key);
		headers.put(name, value);
		headerLookup.put(name.toLowerCase(), name);
	}

	public String getHeader(String name)
	{
		String key = headerLookup.get(name.toLowerCase());
		return key == null ? null : headers.get(key);
	}

	public void removeHeader(String name)
	{
		String key = headerLookup.remove(name.toLowerCase());
		if (key != null)
			headers.remove(key);
	}

	public Map<String, String> getHeaders()
	{
		// The live map; writing to it directly bypasses the case-insensitive lookup.
		return headers;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	/**
	 * The list is created lazily, so getResponseListeners returns null until the first add and the
	 * live list after that.
	 */
	public synchronized void addResponseListener(IResponseListener listener)
	{
		if (responseListeners == null)
			responseListeners = new ArrayList<IResponseListener>();
		responseListeners.add(listener);
	}

	public synchronized List<IResponseListener> getResponseListeners()
	{
		return responseListeners;
	}
}
