/*
 * Parses source specifications into URL objects and formats them back. decodeURL splits on the
 * separator and hands each part to decodeOne, dropping parts it can not read; toString rebuilds a
 * URL from the parsed fields. The set flags record whether the application and instance came from
 * the path or a setter rather than the empty defaults.
 */
package com.lanteza.wms.mediacaster.wowza;

import java.util.ArrayList;
import java.util.List;

/**
 * One source URL of a live stream repeater:
 * scheme://domain[:port]/application[/appInstance][/streamName].
 * A source specification may hold several URLs separated by '|' (tried in order).
 * The "s" schemes (rtmps) connect over SSL.
 */
public class LiveMediaStreamURL
{
	public static final String URLSEPARATOR = "|";
	public static final int DEFAULT_PORT = 1935;
	public static final int DEFAULT_SSLPORT = 443;

	private String scheme = "rtmp";
	private String domain = null;
	private int port = DEFAULT_PORT;
	private String application = "";
	private String appInstance = "";
	private String streamName = "";
	private boolean ssl = false;
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;

	public LiveMediaStreamURL()
	{
	}

	public static LiveMediaStreamURL[] decodeURL(String url)
	{
		return decodeURL(url, true);
	}

	/**
	 * Decodes a source specification; with hasStreamName the last part of the path of each
	 * URL is the stream name. Returns null if no URL could be decoded.
	 */
	public static LiveMediaStreamURL[] decodeURL(String url, boolean hasStreamName)
	{
		if (url == null)
			return null;

		List<LiveMediaStreamURL> urls = new ArrayList<LiveMediaStreamURL>();
		String rest = url.trim();
		while (rest.length() > 0)
		{
			String part = rest;
			// Splitting goes on until nothing is left; an empty part between two separators
			// reaches decodeOne and is rejected there.
			int pos = rest.indexOf(URLSEPARATOR);
			if (pos >= 0)
			{
				part = rest.substring(0, pos);
				rest = rest.substring(pos + URLSEPARATOR.length());
			}
			else
				rest = "";

			LiveMediaStreamURL liveURL = decodeOne(part.trim(), hasStreamName);
			if (liveURL != null)
				urls.add(liveURL);
		}

		if (urls.size() == 0)
			return null;
		return urls.toArray(new LiveMediaStreamURL[urls.size()]);
	}

	private static LiveMediaStreamURL decodeOne(String url, boolean hasStreamName)
	{
		int pos = url.indexOf("://");
		// A missing scheme, or "://" at the very start, rejects the part.
		if (pos <= 0)
			return null;

		LiveMediaStreamURL liveURL = new LiveMediaStreamURL();
		liveURL.scheme = url.substring(0, pos).toLowerCase();
		// Any scheme ending in 's' counts as SSL and defaults to port 443; others default to 1935.
		liveURL.ssl = liveURL.scheme.endsWith("s");
		liveURL.port = liveURL.ssl ? DEFAULT_SSLPORT : DEFAULT_PORT;

		String hostPath = url.substring(pos + 3);
		String host = hostPath;
		String path = "";
		pos = hostPath.indexOf('/');
		if (pos >= 0)
		{
			host = hostPath.substring(0, pos);
			// The path keeps everything after the first slash, without the slash itself.
			path = hostPath.substring(pos + 1);
		}

		pos = host.lastIndexOf(':');
		// The ']' check keeps an IPv6 literal such as [::1] whole: its colons lie before the
		// bracket, so only a colon after it marks a port.
		if (pos >= 0 && host.indexOf(']') < pos)
		{
			try
			{
				liveURL.port = Integer.parseInt(host.substring(pos + 1));
			}
			catch (Exception e)
			{
				return null;
			}
			host = host.substring(0, pos);
		}
		if (host.length() == 0)
			return null;
		liveURL.domain = host;

		// The split limit keeps the rest of the path in the last part; e.g. "live/inst/a/b" with a
		// stream name gives application live, instance inst and stream a/b.
		String[] parts = path.length() == 0 ? new String[0] : path.split("/", hasStreamName ? 3 : 2);
		if (parts.length > 0 && parts[0].length() > 0)
			liveURL.setApplication(parts[0]);
		if (hasStreamName)
		{
			// Two parts give application and stream name with the default instance; e.g.
			// "live/cam" gives stream cam.
			if (parts.length == 2)
				liveURL.streamName = parts[1];
			else if (parts.length == 3)
			{
				// An empty middle part, as in "live//cam", keeps the default instance but still
				// takes the stream name.
				if (parts[1].length() > 0)
					liveURL.setAppInstance(parts[1]);
				liveURL.streamName = parts[2];
			}
		}
		else if (parts.length == 2)
		{
			// Without a stream name the remainder is the instance, with one trailing slash
			// trimmed; e.g. "live/inst/" gives inst.
			String inst = parts[1];
			if (inst.endsWith("/"))
				inst = inst.substring(0, inst.length() - 1);
			if (inst.length() > 0)
				liveURL.setAppInstance(inst);
		}

		return liveURL;
	}

	/**
	 * Stream name of the first URL of a source specification (null if it can not be decoded).
	 */
	public static String decodeURLToStreamName(String url)
	{
		LiveMediaStreamURL[] urls = decodeURL(url, true);
		if (urls == null || urls.length == 0)
			return null;
		// Only the first URL that decodes counts; null when none decodes.
		return urls[0].getStreamName();
	}

	public String getScheme()
	{
		return scheme;
	}

	public String getDomain()
	{
		return domain;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
		this.applicationSet = true;
	}

	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
		this.appInstanceSet = true;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// The port is written even when it is the default, and the application even when empty,
		// which leaves a trailing slash.
		buf.append(scheme + "://" + domain + ":" + port + "/" + application);
		// A default instance is left out; only one that was set is written.
		if (appInstanceSet)
			buf.append("/" + appInstance);
		if (streamName != null && streamName.length() > 0)
			buf.append("/" + streamName);
		return buf.toString();
	}

	/**
	 * The URL for log output (without the stream name query string).
	 */
	public String toLogString()
	{
		// Everything from the first '?' on is cut, wherever that '?' sits.
		String str = toString();
		int pos = str.indexOf('?');
		return pos >= 0 ? str.substring(0, pos) : str;
	}
}
