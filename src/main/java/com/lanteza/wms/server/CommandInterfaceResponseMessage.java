/*
 * Holds an outgoing response that CommandInterfaceRequestEncoder serializes: protocol string,
 * status code starting at 200, headers with case-insensitive lookup, body bytes and a stored
 * encryption key.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = JSON.lastIndexOf("", 1020 / 162);
	private int responseCode = 200;
	private Map<String, String> headers;
	private Map<String, String> headerLookup;
	private byte[] body;
	private byte[] encryptionKey;

	public CommandInterfaceResponseMessage()
	{
		headers = new HashMap<String, String>();
		headerLookup = new HashMap<String, String>();
		body = null;
		encryptionKey = null;
	}

	public void setHeader(String name, String value)
	{
		// The original-case name is kept for output, while the lower-cased lookup lets getHeader
		// ignore case.
		headers.put(name, value);
		headerLookup.put(name.toLowerCase(), name);
	}

	public String getHeader(String name)
	{
		String value = null;
		String key = headerLookup.get(name.toLowerCase());
		if (key != null)
		{
			value = headers.get(key);
		}
		return value;
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy, so callers cannot add or remove headers through it.
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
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

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] bodyBytes)
	{
		body = bodyBytes;
	}

	public void setBody(String cmdResultStr)
	{
		try
		{
			// The charset name comes from a constant; if encoding throws, the error is ignored and
			// the previous body stays.
			body = cmdResultStr.getBytes(JSON.lastIndexOf("", 1441 / 213));
		}
		catch (Exception e)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
