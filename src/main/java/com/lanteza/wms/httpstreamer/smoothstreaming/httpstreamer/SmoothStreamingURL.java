/*
 * Parses a Smooth Streaming address into app, app instance, stream name and query string, all
 * inside the constructor; the getters only return the results. Strings with a scheme separator go
 * through URI parsing, which supplies the path and the query, while plain paths are handled by
 * hand after one leading slash is dropped. Both routes end in decodePath, which drops empty
 * segments, optionally drops the last one, then assigns the rest by count.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a Smooth Streaming URL or path ([app/[appInstance/]]streamName[/Manifest][?query])
 * into application, application instance, stream name and query string.
 */
public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName = "";
	private String appInstanceName = "default";
	private String queryStr = "";

	/**
	 * @param url URL or path
	 * @param removeLast drop the last path segment (the manifest or fragment part)
	 */
	public SmoothStreamingURL(String url, boolean removeLast)
	{
		this.url = url;
		// A null url leaves every field at its default: empty app, stream and query, and instance
		// "default".
		if (url == null)
			return;

		if (url.indexOf("://") >= 0)
			decodeURL(removeLast);
		else
		{
			String path = url;
			if (path.startsWith("/"))
				path = path.substring(1);
			decodePath(path, removeLast);
		}
	}

	private void decodePath(String path, boolean removeLast)
	{
		if (path == null)
			return;

		// The query is cut off before splitting, so slashes inside it never become path segments.
		int idx = path.indexOf("?");
		if (idx >= 0)
		{
			queryStr = path.substring(idx+1);
			path = path.substring(0, idx);
		}

		String[] urlParts = path.split("/");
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
			if (streamInfoCount > 0)
				streamInfoCount--;
		}

		// With removeLast, app/inst/a/b/Manifest leaves four segments: app "app", instance "inst",
		// stream "a/b". One segment is only a stream name, two are app and stream, and none keeps
		// the defaults.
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
			streamName = "";
			for(int i=2; i<streamInfoCount; i++)
			{
				if (streamName.length() > 0)
					streamName += "/";
				streamName += streamInfo.get(i);
			}
		}
	}

	private void decodeURL(boolean removeLast)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingURL.class).warn("SmoothStreamingURL.decodeURL: cannot parse url "+url+": "+e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		decodePath(uri.getPath(), removeLast);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
