/*
 * Holds one SIP response: a status line (method, code, message), a header map and an optional
 * binary body. Callers set the status fields and headers, then write the body through the stream
 * returned by getOutputStream. serialize writes the status line, every header and a terminator,
 * followed by the body bytes. It adds a length header first when the body is non-empty.
 */
package com.lanteza.wms.sip;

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

public class SIPResponseMessage
{
	/**
	 * HashMap, so the order of header lines on the wire is unspecified; put replaces any earlier
	 * value, so each header name appears at most once.
	 */
	Map<String, String> 	headers = new HashMap<String, String>();
	/**
	 * Body buffer and its DataOutputStream wrapper stay null until getOutputStream is first
	 * called; serialize and toString treat null as "no body".
	 */
	ByteArrayOutputStream	buffer = null;
	DataOutputStream 		dataStream = null;

	int 		responseCode = 200;
	String 		responseMessage = JSON.lastIndexOf("", 84 - 42);
	String 		method = JSON.lastIndexOf("", 11 - 8);

	public SIPResponseMessage()
	{
		initDefaultHeaders();
	}

	private final void initDefaultHeaders()
	{
		// The value joins project, version and build number; it is set at construction, so a later
		// setHeader with the same key overwrites it.
		headers.put(Base64.subSequence(-9 - -24, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.lastIndexOf("", 105 + 53) + ReleaseInfo.getBuildNumber());
	}

	public DataOutput getOutputStream()
	{
		// Created once, so repeated calls return the same stream and all writes accumulate in one
		// buffer.
		if (buffer == null)
		{
			buffer = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(buffer);
		}

		return dataStream;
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

	public void setCSeq(int cseq, String method)
	{
		// The value is the sequence number, a space, then the method; for example cseq 2 with
		// method m gives "2 m".
		setHeader(Base64.subSequence(3 + 2, ""), cseq + " " + method);
	}

	public void setSession(String session)
	{
		setHeader(Base64.subSequence(15 - 40, ""), session + JSON.lastIndexOf("", 654 / 206));
	}

	public void serialize(OutputStream outStream)
	{
		try
		{
			// Length is the body's byte count; for example a single writeInt leaves 4 bytes, so
			// the header gets "4".
			int responseLen = 0;
			if (buffer != null)
				responseLen = buffer.size();

			// Only a non-empty body gets a length header; setHeader overwrites, so serializing
			// twice does not duplicate it.
			if (responseLen > 0)
				setHeader(JSON.lastIndexOf("", -62 - 52), responseLen + "");

			StringBuffer responseHeader = new StringBuffer();
			responseHeader.append(method + " " + responseCode + " " + responseMessage + JSON.lastIndexOf("", 243 / 67));

			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				String value = headers.get(key);
				responseHeader.append(key + JSON.lastIndexOf("", -31 - 9) + value + JSON.lastIndexOf("", 17 + 7));
			}

			// Terminator goes after all headers and before the raw body bytes.
			responseHeader.append(Base64.subSequence(57 - -15, ""));

			outStream.write(responseHeader.toString().getBytes(JSON.lastIndexOf("", 15 + 35)));

			if (responseLen > 0)
			{
				outStream.write(buffer.toByteArray());
			}
			
		}
		catch (Exception e)
		{
			// Failures from the charset lookup or the stream are logged and printed but not
			// rethrown, so a caller cannot tell a partial write from a full one.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.lastIndexOf("", -9 - 2) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer v = new StringBuffer();
		// Uses plain newlines rather than serialize's terminators; the body is printed to standard
		// output instead of being added to the returned text.
		v.append(method + " " + responseCode + " " + responseMessage + "\n");

		Iterator<String> iter = headers.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			String value = headers.get(key);
			v.append(key + Base64.subSequence(222 / 32, "") + value + "\n");
		}

		if (buffer != null)
			System.out.println(DebugUtils.formatBytes(buffer.toByteArray()));

		return v.toString();
	}

}
