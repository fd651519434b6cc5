package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * The response an HTTP provider writes: status code, headers and body of the underlying
 * server response message.
 */
public class HTTPResponse implements IHTTPResponse
{
	/**
	 * Every method delegates here, so it must be set before use. The no-argument constructor
	 * leaves it null.
	 */
	protected RtmpResponseMessage resp = null;

	public HTTPResponse()
	{
	}

	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
	}

	/**
	 * Header changes go straight to the underlying message.
	 */
	public void setHeader(String name, String value)
	{
		resp.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		resp.removeHeader(name);
	}

	public void setResponseCode(int responseCode)
	{
		resp.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	/**
	 * Size in bytes of the status line and headers as they are written.
	 */
	public int getHeaderSize()
	{
		return RtmpResponseEncoder.outputHeader(resp, null);
	}
}
