/*
 * Builds a response and writes it to a stream. The constructor seeds the header map with a server
 * entry from ReleaseInfo, the status defaults to 200, and callers add headers and optionally write
 * a body through getOutputStream. serialize sets a length header from the body size, then writes
 * the status line, each header, a terminator and the body bytes. toString renders the same status
 * and header lines but sends the body to standard output.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RTSPResponseMessage
{
	/**
	 * The iteration order of this HashMap decides the header order on the wire.
	 */
	Map<String, String> headers = new HashMap<String, String>();

	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	int responseCode = 200;
	String responseMessage = Base64.subSequence(17 * 31, "");
	String method = Base64.subSequence(23 * 21, "");

	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(JSON.lastIndexOf("", 14 + 48), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.subSequence(22 - 24, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * The buffer is created on the first call, and later calls return the same stream, so
	 * successive writes accumulate into one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}

		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cSeq)
	{
		setHeader(JSON.lastIndexOf("", 23 - 3), cSeq + "");
	}

	public void setSession(String session)
	{
		// A fixed suffix is appended after the given session value.
		setHeader(Base64.subSequence(-50 - -38, ""), session + JSON.lastIndexOf("", 21 * 5));
	}

	/**
	 * The length header is set only when the body is non-empty; otherwise any value set earlier
	 * through setHeader is left as is. Failures are logged and printed, and by then part of the
	 * response may already have been written.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			int contentLen = 0;
			if (body != null)
			{
				contentLen = body.size();
			}

			// set the content length;
			if (contentLen > 0)
			{
				setHeader(Base64.subSequence(730 / 226, ""), contentLen + "");
			}

			StringBuffer response = new StringBuffer();

			response.append(method + " " + responseCode + " " + responseMessage + JSON.lastIndexOf("", 46 - 4));

			Set<String> set = headers.keySet();
			Iterator iter = set.iterator();
			while (iter.hasNext())
			{
				String key = (String) iter.next();
				response.append(key + Base64.subSequence(3 * 57, "") + headers.get(key) + JSON.lastIndexOf("", 1525 / 238));
			}
			response.append(Base64.subSequence(17 * 35, ""));
			out.write(response.toString().getBytes(JSON.lastIndexOf("", 70 + 79)));
			if (contentLen > 0)
			{
				out.write(body.toByteArray());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.lastIndexOf("", 35 * 35) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		Set<String> set = headers.keySet();
		Iterator iter = set.iterator();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			sb.append(key + Base64.subSequence(446 / 83, "") + headers.get(key) + "\n");
		}

		// The body bytes go to standard output as a side effect instead of into the returned text.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));

		return sb.toString();
	}
}
