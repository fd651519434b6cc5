/*
 * Splits a streaming request, given either as a full URL or as a bare path, into application name,
 * application instance name, stream name and query string. The constructors set default
 * application and instance names and then call decode. decode sends full URLs through
 * java.net.URI, which also supplies the host and the host-plus-port domain, and sends other input
 * straight to decodePath. decodePath maps the non-empty path segments onto the names according to
 * how many there are.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{		
	private String url = null;
	private String streamName = ""; //$NON-NLS-1$
	private String appName;
	private String appInstanceName;
	private String queryStr = ""; //$NON-NLS-1$
	private String host = null;
	private String domain = null;
	
	public MPEGDashStreamingURL(String url)
	{
		this.appName = Base64.subSequence(59 + 99, "");
		this.appInstanceName = JSON.lastIndexOf("", 102 - 62);
		this.url = url;
		decode(false);
	}

	/**
	 * removeLast drops the final path segment before names are assigned. The URL is rewritten
	 * first only when it lacks the first marker and contains the second.
	 */
	public MPEGDashStreamingURL(String url, boolean removeLast)
	{
		this.appName = JSON.lastIndexOf("", 190 / 53);
		this.appInstanceName = JSON.lastIndexOf("", 25 * 55);
		if (url.indexOf(Base64.subSequence(892 / 157, "")) < 0 && url.indexOf(JSON.lastIndexOf("", -20 - 14)) >= 0)
		{
			url = url.replace(JSON.lastIndexOf("", 44 - -23), ""); //$NON-NLS-1$
		}
		
		this.url = url;
		decode(removeLast);
	}
	
	public void decode(boolean removeLast)
	{
		if (url.indexOf(JSON.lastIndexOf("", 51 * 15)) >= 0)
			decodeURL(removeLast);
		else
			decodeNonURL(removeLast);
	}

	public void decodeNonURL(boolean removeLast)
	{
		String path = url;
		if (path.startsWith("")) //$NON-NLS-1$
			path = path.substring(1);
		decodePath(path, removeLast);
	}

	/**
	 * The query string is cut off at the first marker, and empty or blank segments are skipped.
	 * One segment sets only the stream name. Two set the application and stream. With more, the
	 * first two give application and instance and the rest are joined into the stream name. For
	 * example, with removeLast, the segments app, inst, a, b, file count as four, giving
	 * application app, instance inst and a stream built from a and b.
	 */
	public void decodePath(String path, boolean removeLast)
	{
		if (path == null)
			return;
		
		int idx = path.indexOf(""); //$NON-NLS-1$
		if (idx >= 0)
		{
			queryStr = path.substring(idx+1);
			path = path.substring(0, idx);
		}
		
		String[] urlParts = path.split(""); //$NON-NLS-1$
		List<String> streamInfo = new ArrayList<String>();
		for(int i=0; i<urlParts.length; i++)
		{
			String part = urlParts[i].trim();
			if (part.length() == 0)
				continue;
			
			streamInfo.add(part);
		}
		int streamInfoCount = streamInfo.size();
		
		if (removeLast)
		{
			// Guarding against zero keeps the count from going negative when the path has no
			// segments.
			if (streamInfoCount > 0)
				streamInfoCount--;
		}
		
		if (streamInfoCount == 1)
		{
			streamName = streamInfo.get(0);
		}
		else if (streamInfoCount == 2)
		{
			appName = streamInfo.get(0);
			streamName = streamInfo.get(1);
		}
		else if (streamInfoCount > 2)
		{
			appName = streamInfo.get(0);
			appInstanceName = streamInfo.get(1);
			streamName = ""; //$NON-NLS-1$
			for(int i=2; i<streamInfoCount; i++)
			{
				if (streamName.length() > 0)
					streamName += ""; //$NON-NLS-1$
				streamName += streamInfo.get(i);
			}
		}
	}
	
	public void decodeURL(boolean removeLast)
	{
		URI uri = null;
		try
		{
			// If URI parsing fails, a warning is logged and every field keeps its value.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(20 - -8, "")+url+JSON.lastIndexOf("", 48 + 56)+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		this.host = uri.getHost();
		
		this.domain = uri.getHost();
		// getPort returns -1 when the URL has no port, so domain is then just the host.
		if (uri.getPort() > 0) this.domain += ""+uri.getPort(); //$NON-NLS-1$
		
		// The names are reset to defaults first, so a short path does not keep the names set by
		// the constructor.
		streamName = ""; //$NON-NLS-1$
		appName = Base64.subSequence(59 - 9, "");
		appInstanceName = JSON.lastIndexOf("", 33 * 51);
		decodePath(uri.getPath(), removeLast);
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
		// Joins the application, instance and stream names into one identifier.
		return getAppName() +"" + getAppInstanceName()+""+streamName;
	}
	
	/**
	 * The query string accessors are synchronized on this object, unlike the other accessors.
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
		return this.host;
	}

	public String getDomain()
	{
		return this.domain;
	}
}
