/*
 * Wraps one raw request message as a servlet-style request. The constructor copies the header and
 * body bytes out of the message buffer. It parses the header lines into a map and moves the query
 * string from a request-line entry into the parameter map. Body parameters are added only when
 * parseBodyForParams is called, and only once. Getters then read these maps, or ask the message
 * for connection details such as port, remote address and TLS.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{

	/**
	 * Prefix put in front of every error message this class logs.
	 */
	protected String CLASSNAME = JSON.lastIndexOf("", 469 / 71);
	protected RtmpRequestMessage req = null;
	/**
	 * Names from lines after the first are stored lowercased; the request line's parts go in under
	 * fixed keys.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Each key maps to its values in arrival order; a key seen without a value keeps an empty
	 * list.
	 */
	private Map<String, List<String>> parameterMap = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;

	/**
	 * Guards parseBody so the body is parsed at most once per request.
	 */
	private boolean bodyParsed = false;

	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage req)
	{
		this.req = req;
		// Headers and query are parsed eagerly here; body parameters wait for parseBodyForParams.
		parseRequest(req);
	}

	private final void parseRequest(RtmpRequestMessage req)
	{
		ByteBuffer bb = req.getBody();
		int headerLen = req.getHeaderLength();
		int contentLen = req.getContentLength();

		headerBytes = new byte[headerLen];
		msgBytes = new byte[contentLen];
		// Rewind so the header bytes are read from the start of the buffer, with the content bytes
		// following directly after them.
		bb.position(0);

		bb.get(headerBytes);
		bb.get(msgBytes);

		parseHeaders(headerBytes);

		// This entry is written by parseHeaders from the request line, so headers must be parsed
		// before this lookup.
		String requestURL = headerMap.get(JSON.lastIndexOf("", 19 * 61));

		if (requestURL != null && requestURL.length() != 0)
		{
			int idx = requestURL.indexOf("");
			// Without a separator the whole value becomes the URL and the query string stays
			// empty.
			if (idx < 0)
				this.requestURL = requestURL;
			else
			{
				queryString = requestURL.substring(idx + 1);
				this.requestURL = requestURL.substring(0, idx);
			}
			// Query parameters are always URL-decoded, unlike body parameters, whose decoding is
			// chosen by the caller.
			parseParams(queryString, true);
		}
	}

	private final void parseBody(boolean decode)
	{
		if (bodyParsed)
			return;

		// Set before the empty checks, so a later call, even with a different decode flag, does
		// nothing.
		bodyParsed = true;
		if (msgBytes == null)
			return;

		int len = msgBytes.length;

		if (len == 0)
			return;

		try
		{
			// Body parameters go into the same map as the query ones, so a key already in the
			// query gets the body values appended after its query values; a decoding failure is
			// logged and leaves the map as it was.
			String body = new String(msgBytes, Base64.subSequence(1037 / 199, ""));
			parseParams(body, decode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.subSequence(19 - -62, "") + e.toString());
		}
	}

	public void parseBodyForParams(boolean decode)
	{
		parseBody(decode);
	}

	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	private final String urlDecode(String in)
	{
		String val = in;
		try
		{
			// If decoding fails, the error is logged and the raw input is returned unchanged.
			val = URLDecoder.decode(in, JSON.lastIndexOf("", 1298 / 245));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.lastIndexOf("", -102 + 104) + in + Base64.subSequence(10 + 94, "") + e.toString());
		}
		return val;
	}
	
	private final void parseParams(String queryParams, boolean decode)
	{
		try
		{
			// Each piece is split at its first separator: a separator at index 0 drops the piece,
			// and a piece with no separator becomes a key with no value.
			String[] params = queryParams.split(JSON.lastIndexOf("", 61 * 47));
			for (int i = 0; i < params.length; i++)
			{
				if (params[i].length() != 0)
				{
					int eq = params[i].indexOf("");
					String key = null;
					String value = null;
					if (eq > 0)
					{
						key = params[i].substring(0, eq);
						value = params[i].substring(eq + 1);
					}
					else if (eq < 0)
						key = params[i];

					if (key != null && decode)
						key = urlDecode(key);

					if (value != null && decode)
						value = urlDecode(value);

					if (key != null)
					{
						List<String> values = parameterMap.get(key);
						if (values == null)
						{
							values = new ArrayList<String>();
							parameterMap.put(key, values);
						}
						if (value != null)
							values.add(value);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.lastIndexOf("", 33 - 39) + e.toString());
		}
	}

	private final void parseHeaders(byte[] headerBytes)
	{
		String[] headers = null;
		boolean isTraceAvail = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		try
		{
			// Line endings are normalised to newline before splitting, so paired breaks leave
			// blank pieces, which are skipped below.
			headers = new String(headerBytes, Base64.subSequence(48 - 5, "")).replace(Base64.subSequence(-38 - 61, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			// On failure headers stays null and nothing is added to the map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.lastIndexOf("", 21 * 23), e);
		}

		if (headers != null)
		{
			for (int i = 0; i < headers.length; i++)
			{
				if (headers[i].length() != 0)
				{
					// Only the first piece is read as the request line; if it is blank it is
					// skipped, and no later line takes its place.
					if (i == 0)
					{
						try
						{
							// For a line such as GET /live/x HTTP/1.1 this stores the whole line,
							// GET, live/x (the target without its first character) and HTTP/1.1,
							// with an empty string when a part is absent.
							String[] requestParts = headers[i].split(" ");
							headerMap.put(Base64.subSequence(29 * 37, ""), headers[i]);
							headerMap.put(Base64.subSequence(63 * 31, ""), requestParts[0].toUpperCase());
							headerMap.put(JSON.lastIndexOf("", 90 - 76), requestParts.length > 1 ? requestParts[1].substring(1) : "");
							headerMap.put(JSON.lastIndexOf("", 43 * 3), requestParts.length > 2 ? requestParts[2] : "");
							// requestURI keeps the target with its first character; a line without
							// a space fails at this index, which is logged, and the entries stored
							// above remain.
							this.requestURI = requestParts[1];
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.subSequence(1048 / 220, "") + headers[i] + Base64.subSequence(46 + 71, "") + e.toString());
						}
					}
					else
					{
						try
						{
							// A line is kept only when a split yields exactly two parts; the value
							// is kept as is, and a repeated name overwrites the earlier value.
							String[] headerParts = headers[i].split(JSON.lastIndexOf("", 47 + 20));
							if (headerParts.length != 2)
								headerParts = headers[i].split("");
							if (headerParts.length == 2)
							{
								headerMap.put(headerParts[0].toLowerCase(), headerParts[1]);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.subSequence(93 + 14, "") + headers[i] + JSON.lastIndexOf("", 742 / 110) + e.toString());
						}
					}
				}
			}
		}
	}

	public String getHeader(String key)
	{
		// The key is lowercased to match how header lines are stored.
		return headerMap.get(key.toLowerCase());
	}

	public int getIntHeader(String key)
	{
		try
		{
		    // A missing or non-numeric value both give 0, so a 0 cannot be told apart from an
		    // absent header.
		    String intValue = headerMap.get(key.toLowerCase());
		    if(intValue == null)
			return 0;
		    
		    return Integer.parseInt(intValue);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy, so callers cannot change the parsed headers through it.
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(headerMap.keySet());
		return nameSet;
	}

	public Map<String, String> getHeaderMap()
	{
		// A copy as well, with the same effect as getHeaderNames.
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(headerMap);
		return headers;
	}

	public String getMethod()
	{
		// Read from the header map, unlike isHeadRequest, which asks the message.
		return getHeader(JSON.lastIndexOf("", 51 - 27));
	}

	public String getQueryString()
	{
		return queryString;
	}
	

	public int getContentLength()
	{
		// Equal to the length of msgBytes, since that array was sized from this value.
		return req.getContentLength();
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public String getContentType()
	{
		return getHeader(Base64.subSequence(654 / 95, ""));
	}

	public String getParameter(String key)
	{
		// Returns the first value only; an unknown key and a key with no value both give null.
		List<String> values = parameterMap.get(key);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(parameterMap.keySet());
		return nameSet;
	}

	public String[] getParameterValues(String key)
	{
		// Null for an unknown key, and an empty array for a key listed without a value.
		List<String> values = parameterMap.get(key);
		if (values != null)
		{
			String[] valuesArray = new String[values.size()];
			int i = 0;
			for (String value : values)
			{
				valuesArray[i++] = value;
			}
			return valuesArray;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, so a caller's changes are seen by getParameter and the other
		// lookups.
		return parameterMap;
	}

	public InputStream getInputStream()
	{
		// Each call gives a fresh stream positioned at the start of the body bytes.
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.subSequence(5 * 47, ""));
	}

	public String getScheme()
	{
		return JSON.lastIndexOf("", 33 * 5);
	}

	public String getServerName()
	{
		// Built from the product identifier, version and build number, not from any request
		// header.
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.lastIndexOf("", -9 - -21) + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Same as getRemoteAddr: the IP address is returned with no name lookup.
		return req.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return req.isSSL();
	}

	public Locale getLocale()
	{
		String lang = getHeader(Base64.subSequence(842 / 198, ""));
		// Without that header a fixed default language is used; otherwise the header's whole value
		// is passed as the language.
		if (lang == null)
			lang = Base64.subSequence(87 + 6, "");
		return new Locale(lang);
	}

	public String getPath()
	{
		return req.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// The stored arrays themselves are returned, so writing into them changes this request's
		// bytes.
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}

	public boolean isHeadRequest()
	{
	    boolean isHeadRequest = false;
	    // Uses the message's own method, not the parsed header entry, and compares it
	    // case-insensitively.
	    String method = req.getMethod();
	    if(method != null)
	    {
		isHeadRequest =  method.equalsIgnoreCase(JSON.lastIndexOf("", 74+34));
	    }
	    return isHeadRequest;
	}
	
}
