/*
 * Splits a streaming request address into application, instance and stream names, plus the query
 * string, host and domain. Each constructor sets default application and instance names and then
 * calls decode. decode either parses a full URI, which also fills host and domain, or treats the
 * text as a bare path. Both routes end in decodePath, which assigns the names from the path
 * segments.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = ""; 
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		appName = Base64.subSequence(528/104, "");
		appInstanceName = JSON.lastIndexOf("", 68+40);
		this.url = url;
		decode(0);
	}
	
	public SanJoseStreamingURL(String url, int requestFileSegmentIndex)
	{
		appName = JSON.lastIndexOf("", 102+34);
		appInstanceName = Base64.subSequence(-88+117, "");
		if (url.indexOf(JSON.lastIndexOf("",-29-(-30))) < 0 && url.indexOf(Base64.subSequence(34+77,"")) >= 0)
			url = url.replace(JSON.lastIndexOf("",51+110), "");
		
		this.url = url;
		decode(requestFileSegmentIndex);
	}
	
	public void decode(int requestFileSegmentIndex)
	{
		if (url.indexOf(JSON.lastIndexOf("",5*63)) >= 0)
			decodeURL(requestFileSegmentIndex);
		else 
			decodeNonURL(requestFileSegmentIndex);
	}
	
	public void decodeNonURL(int requestFileSegmentIndex)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path,requestFileSegmentIndex);
	}
	
	public void decodePath(String path, int requestFileSegmentIndex)
	{
		if (path == null)
			return;
		
		// The query is split off first so it never reaches the stream name.
		int qpos = path.indexOf("");
		if (qpos >= 0)
		{
			queryStr = path.substring(qpos+1);
			path = path.substring(0, qpos);
		}
		
		String[] pathParts = path.split("");
		
		List<String> segs = new ArrayList<String>();
		for(int i=0; i<pathParts.length; i++)
		{
			String seg = pathParts[i].trim();
			if (seg.length() == 0)
				continue;
			
			segs.add(seg);
		}
		int segCount = segs.size();
		// The last requestFileSegmentIndex segments are ignored. For example, segments a, b, c, d,
		// file with index 1 leave segCount 4, giving app a, instance b, and stream c and d joined
		// by the separator. With no segments left, no name is assigned.
		while(requestFileSegmentIndex > 0 && segCount > 0)
		{
			segCount--;
			requestFileSegmentIndex--;
		}
		
		if (segCount == 1)
		{
			streamName = segs.get(0);
		}
		else if (segCount == 2)
		{
			appName = segs.get(0);
			streamName = segs.get(1);
		}
		else if (segCount > 2)
		{
			appName = segs.get(0);
			appInstanceName = segs.get(1);
			streamName = "";
			for(int i=2; i<segCount; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += segs.get(i);
			}
		}
	}

	public void decodeURL(int requestFileSegmentIndex)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(11*37,"")+url+JSON.lastIndexOf("",29*41)+e.toString());
			// Returning here keeps the constructor's names, since the reset below is not reached.
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the domain is then the bare host.
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();
		
		// These reset values replace whatever the constructor set before the path is read.
		streamName = "";
		appName = JSON.lastIndexOf("",-31-(-49));
		appInstanceName = JSON.lastIndexOf("", 523/80);

		decodePath(uri.getPath(), requestFileSegmentIndex);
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
	 * Only the query-string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String reqParams)
	{
		this.queryStr = reqParams;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}
