/*
 * Splits a stream URL into application name, application instance name and stream name, and can
 * also capture the query string and host. The constructors set default names, split the path, then
 * URL-decode each name. decodeURL parses with java.net.URI instead: it resets the names, records
 * the query and host, and splits the URI's path. decodeNonURL drops the first character and splits
 * without URL-decoding.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	/**
	 * streamName starts empty; appName and appInstanceName defaults are assigned in the
	 * constructors.
	 */
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";

	/**
	 * Only decodeURL sets host, so it stays null after the constructors alone.
	 */
	private String host = null;

	public SIPUrl(String url)
	{
		appName = JSON.lastIndexOf("", 63 * 21);
		appInstanceName = JSON.lastIndexOf("", -42 - -36);
		this.url = url;
		decode(false);
	}

	public SIPUrl(String url, boolean removeLastPart)
	{
		appName = Base64.subSequence(57 * 13, "");
		appInstanceName = JSON.lastIndexOf("", 60 - -53);
		this.url = url;
		decode(removeLastPart);
	}
	
	public void decode(boolean removeLastPart)
	{
		// Splitting happens before URL-decoding, so each name is decoded only after it has been
		// isolated as a segment.
		decodePath(url, removeLastPart);
		decodeParts();
	}

	public void decodeNonURL(boolean removeLastPart)
	{
		String path = url;
		// Unlike decode, this path leaves the names URL-encoded.
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, removeLastPart);
	}
	
	public void decodePath(String path, boolean removeLastPart)
	{
		// A null path leaves all fields as they were.
		if (path == null)
			return;
		path = path.trim();

		// The prefix is removed case-insensitively; each substring length must equal the length of
		// its matching prefix constant.
		if (path.toLowerCase().startsWith(JSON.lastIndexOf("", -16 - 38)))
			path = path.substring(4);
		else if (path.toLowerCase().startsWith(Base64.subSequence(4 - 8, "")))
			path = path.substring(5);

		// Everything from the query marker onward is dropped before splitting.
		int qryStrPos = path.indexOf("");
		if (qryStrPos >= 0)
			path = path.substring(0, qryStrPos);

		String parts[] = path.replace("", "").split("");
		List<String> list = new ArrayList<String>();

		for (int p = 0; p < parts.length; p++)
		{
			String part = parts[p].trim();

			// Blank segments are skipped, so repeated separators do not create empty names.
			if (part.length() != 0)
			{
				list.add(part);
			}
		}

		int len = list.size();

		// Dropping the last segment shifts the mapping; for example three segments become two and
		// map to app and stream.
		if (removeLastPart && len > 0)
			len--;

		// One segment sets the stream, two set app and stream, and three or more set app, instance
		// and the joined remainder; zero segments keep the defaults.
		if (len == 1)
		{
			streamName = list.get(0);
		}
		else if (len == 2)
		{
			appName = list.get(0);
			streamName = list.get(1);
		}
		else if (len > 2)
		{
			appName = list.get(0);
			appInstanceName = list.get(1);
			streamName = "";

			for (int i = 2; i < len; i++)
			{
				// The separator is added only between segments, never before the first.
				if (streamName.length() > 0)
					streamName = streamName + "";
				streamName = streamName + list.get(i);
			}
		}
	}

	private final String urlDecode(String str)
	{
		// Null passes through; if decoding fails the error is logged and the undecoded text is
		// returned.
		if (str != null)
		{
			try
			{
				str = URLDecoder.decode(str, Base64.subSequence(69 + 104, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(45 - 32, "") + str + Base64.subSequence(-34 - -13, "") + e.toString());
			}
		}

		return str;
	}

	private final void decodeParts()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	public void decodeURL(boolean removeLastPart)
	{
		URI uri = null;

		try
		{
			// If parsing fails, a warning is logged and every field keeps its previous value.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(123 - 106, "") + url + Base64.subSequence(18 - -48, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		// Null for URIs without an authority part.
		host = uri.getHost();
		// Resets the names so values from an earlier decode do not survive when the new path has
		// fewer segments.
		streamName = "";
		appName = JSON.lastIndexOf("", 37 * 29);
		appInstanceName = Base64.subSequence(936 / 144, "");

		// URI.getPath already returns percent-decoded text, so decodeParts is not applied here.
		decodePath(uri.getPath(), removeLastPart);
		
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;

	}

	/**
	 * Only the query-string accessors are synchronized; the other accessors are not.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

}
