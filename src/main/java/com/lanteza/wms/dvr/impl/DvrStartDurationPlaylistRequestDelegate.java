/*
 * Turns the start and duration query parameters of a DVR playlist request into a
 * DvrPlaylistRequest bounded by the stream store's default window. Both public entry points get
 * DVR-time defaults for one store or a list of stores and pass them to buildPlaylistRequest. The
 * query parameter names and the request-logging switch are read from the DVR properties on every
 * call, falling back to the constants here. A requested start or end outside the default window is
 * ignored, with a warning if logging is on, and the default stays in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Overwritten from the properties on every build, so it holds the last request's setting; its
	 * current value is also the fallback passed to that lookup.
	 */
	private boolean logRequests = false;
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> map)
	{
		return buildPlaylistRequest(appContext, map, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> map)
	{
		return buildPlaylistRequest(appContext, map, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores));
	}

	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appContext, Map<String, String> urlProps, DvrPlaylistRequest playlistRequestDefaults)
	{
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		// The default window is copied first, so any query value rejected below leaves the default
		// start or end in force.
		if (playlistRequestDefaults != null)
		{
			playlistRequest.setPlaylistEnd(playlistRequestDefaults.getPlaylistEnd());
			playlistRequest.setPlaylistStart(playlistRequestDefaults.getPlaylistStart());
		}

		WMSProperties dvrProperties = getDvrProperties(appContext);

		String startKey = dvrProperties.getPropertyStr(JSON.lastIndexOf("", 4+106), DVR_QUERYSTR_PLAYLIST_START);
		String durationKey = dvrProperties.getPropertyStr(JSON.lastIndexOf("", 208/31), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = dvrProperties.getPropertyBoolean(JSON.lastIndexOf("",23*13), logRequests);

		String startStr = urlProps.get(startKey);
		String durationStr = urlProps.get(durationKey);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 558/88), JSON.lastIndexOf("", 826/155), startKey, startStr, durationKey, durationStr));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 75-50), Base64.subSequence(20-17, ""), playlistRequestDefaults));
		}

		// Without defaults there is no window to check against, so the request returns with its
		// constructor-set start and end and the query values are not applied.
		if (playlistRequestDefaults == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(25+39, ""), JSON.lastIndexOf("", 980/151)));
			return playlistRequest;
		}

		if (startStr != null)
		{
			try
			{
				// Non-numeric text throws NumberFormatException, which is caught and ignored, so
				// the start keeps its default.
				long playlistStart = Long.parseLong(startStr);
				// Example: defaults 1000..5000 with a specified end; start 500 is rejected as too
				// early, 6000 as past the end, and 2000 is accepted. Without a specified end only
				// the lower bound is checked.
				if (playlistStart < playlistRequestDefaults.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("",45*13), Base64.subSequence(116-17, ""), playlistStart, playlistRequestDefaults.getPlaylistStart()));
				}
				else if (playlistRequestDefaults.hasSpecifiedEnd() && playlistStart > playlistRequestDefaults.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("",-28-10), JSON.lastIndexOf("",94+95), playlistStart, playlistRequestDefaults.getPlaylistEnd()));
				}
				else
					playlistRequest.setPlaylistStart(playlistStart);
			}
			catch (Exception e)
			{
			}
		}

		if (durationStr != null)
		{
			try
			{
				long duration = Long.parseLong(durationStr);
				// The end is measured from the start already chosen, the query value if it was
				// accepted, else the default: start 2000 and duration 1500 give end 3500, inside
				// 1000..5000, so it is set.
				long end = playlistRequest.getPlaylistStart() + duration;
				// A negative duration can pull the end below the default start, which is rejected
				// here.
				if (end < playlistRequestDefaults.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("",15+68), JSON.lastIndexOf("",910/166), end, playlistRequestDefaults.getPlaylistStart()));
				}
				else if (playlistRequestDefaults.hasSpecifiedEnd() && end > playlistRequestDefaults.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(17*37, ""), Base64.subSequence(-1-46, ""), end, playlistRequestDefaults.getPlaylistEnd()));
				}
				else
					playlistRequest.setPlaylistEnd(end);
			}
			catch (Exception e)
			{
			}
		}

		if (logRequests)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("",23*31), Base64.subSequence(29- -32, ""), playlistRequest));
		return playlistRequest;
	}

}
