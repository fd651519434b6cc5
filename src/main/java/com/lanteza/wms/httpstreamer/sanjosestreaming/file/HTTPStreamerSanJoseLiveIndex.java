/*
 * Builds a live index for a San Jose HTTP streamer session from a parsed media list, with one item
 * per qualifying rendition keyed by its total bitrate. init sets up a disconnected stream named
 * from param and ext, then indexes the playlist only for one media reader content type. The items
 * map and order list are shared state guarded by the items monitor. Readers copy order through
 * snapshotItems and map names through adjustStreamName. The file-oriented methods do nothing or
 * return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal text of each item's total bitrate, so a rendition at 800000 is found
	 * under "800000". If two renditions share a bitrate, the later one replaces the earlier here,
	 * while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Holds items in the order their renditions appear in the first segment; every list getter
	 * reads a copy of it.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String path, String ext, String param, long cupertinoWindowDuration, long cupertinoCurrentMediaTime, TimedTextRequest timedTextRequest, String requestQueryStr)
	{
		super.init(appContext, httpSession, path, ext, param, cupertinoWindowDuration, cupertinoCurrentMediaTime, timedTextRequest, requestQueryStr);
		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream object carries the name and session, since a live index has no
		// file-backed stream of its own.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(param, null, ext, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		// Only this content type triggers indexing; for any other type the index stays empty.
		if (appInstance.getMediaReaderContentType(ext)==2)
		{
			indexPlaylist();
		}
	}

	public void indexPlaylist()
	{
		// The application, instance, extension and stream name are joined without separators; the
		// result is used only in log messages.
		String appName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// Each failure path asks for a reload; the flag is cleared only once a non-empty
				// rendition list is reached.
				reloadMediaList = true;
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class);
				
				logger.warn(Base64.subSequence(5 * 59, "") + appName + JSON.lastIndexOf("", 614 / 145));
			}
			else
			{
				MediaListSegment seg = mediaList.getFirstSegment();
				if (seg == null)
				{
					reloadMediaList = true;
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class);
					
					logger.warn(Base64.subSequence(338 / 57, "") + appName + JSON.lastIndexOf("", 24 + 20));
				}
				else
				{
					List<MediaListRendition> renditions = seg.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class);
						
						logger.warn(Base64.subSequence(30 - -57, "") + appName + JSON.lastIndexOf("", -4 - -54));
					}
					else
					{
						reloadMediaList = false;
						for (MediaListRendition r : renditions)
						{
							// Skips renditions flagged audio-only and any whose type is not 9, so
							// an all-audio list yields an empty index with no reload requested.
							if ((r.getType() == 9) && (!r.isWowzaAudioOnly()))
							{
								String videoRepPath = r.getName();
								long bitrate = r.getBitrateTotal();

								HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
								item.setStreamName(videoRepPath);
								item.setBitrate(bitrate);

								// Both collections are updated under one lock so snapshotItems and
								// bitrateStrToStreamName never see a map entry without its
								// matching order entry.
								synchronized (items)
								{
									items.put(bitrate + "", item);
									order.add(item);
								}
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any exception is logged with its text and swallowed, and items added before the
			// failure stay in the index.
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
			logger.error(Base64.subSequence(-59 - -25, "") + appName + JSON.lastIndexOf("", 40 - 5) + e.toString());
		}

	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// This is a live index so nothing to index
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();

		List<HTTPStreamerSanJoseLiveIndexItem> newOrder = snapshotItems();

		for (HTTPStreamerSanJoseLiveIndexItem item : newOrder)
			streamNames.add(item.getStreamName());

		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		List<HTTPStreamerSanJoseLiveIndexItem> newOrder = snapshotItems();

		for (HTTPStreamerSanJoseLiveIndexItem item : newOrder)
		{
			// adjustStreamName may return null, and those items are dropped, so this list can be
			// shorter than getStreamNamesRaw.
			String streamName = adjustStreamName(item.getStreamName());

			if (streamName != null)
				streamNames.add(streamName);
		}

		return streamNames;
	}
	
	// Copies the ordered items under the lock so callers can iterate without holding it
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> newOrder = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized (items)
		{
			newOrder.addAll(order);
		}
		return newOrder;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();

		List<HTTPStreamerSanJoseLiveIndexItem> newOrder = snapshotItems();

		// Bitrates come back in the same order as getStreamNamesRaw, one per item, duplicates
		// included.
		for (HTTPStreamerSanJoseLiveIndexItem item : newOrder)
			bitrates.add(new Long(item.getBitrate()));

		return bitrates;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;

		HTTPStreamerSanJoseLiveIndexItem item = null;

		synchronized (items)
		{
			// An unknown bitrate string gives null here, and the method then returns null.
			item = items.get(bitrateStr);
		}

		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}

		return streamName;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	@Override
	public String getPlaylistStr()
	{
		// A live index builds no playlist text here, so callers get null.
		return null;
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkIndex, long duration)
	{
		return null;
	}

	@Override
	public byte[] getABSTData(String streamName)
	{
		return null;
	}
}
