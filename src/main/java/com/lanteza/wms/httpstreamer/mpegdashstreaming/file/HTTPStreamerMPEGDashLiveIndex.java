/*
 * Builds and serves the live MPEG-DASH index for one requested stream. init finds one or more live
 * packetizers and records one index item per packetizer in the order list. It uses a parsed media
 * list when the reader content type is 2, and the stream name alone otherwise. indexFile must run
 * next: it has each item index its stream and files every item that has chunks into three sorted
 * maps keyed by rendition descriptors (combined, video, audio). The bitrate lists read the order
 * list, while the name lookups, buildManifest and getChunk read the maps, where a representation
 * id is a position in the map for its media type.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * One instance covers one request. The lock on the combined items map also guards the order list
 * and every write to the video and audio maps.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase {

	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";

	public static final String DATEFORMAT = "";

	/**
	 * Fallback bitrates written into the manifest when an item reports zero or a negative value.
	 * Otherwise the item's own bitrate is used, rounded down to whole thousands.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Formats the manifest timestamps in GMT with the US locale. FastDateFormat instances are
	 * thread-safe, so this one is shared by every call of getDateString.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.subSequence(-36 - 5, ""), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Length written into the manifest header as a duration through
	 * MPEGDashUtils.millisToDurationStr; the code shown never changes it from 6000 ms.
	 */
	private int timeShiftBufferMs = 6000;

	/**
	 * Sorts rendition descriptors in ascending order of a number parsed from the first of two keys
	 * present in each map. Equal maps compare as 0, so TreeMap.put replaces the item stored under
	 * them. Distinct maps carrying the same number are forced to 1 instead of 0, so both are kept
	 * as separate entries.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		public int compare(Map<String, String> map1, Map<String, String> map2)
		{
			int ret = map1.equals(map2) ? 0 : 1;
			if (ret != 0)
			{
				long v1 = 0;
				String v1Str = map1.get(Base64.subSequence(-42 + 90, ""));
				if (v1Str == null)
					v1Str = map1.get(Base64.subSequence(30 - -21, ""));
				// Long.valueOf throws NumberFormatException when neither key is present or the
				// value is not a whole number. Every descriptor put into the maps must therefore
				// carry one of the two keys with a numeric string.
				v1 = Long.valueOf(v1Str);
				long v2 = 0;
				String v2Str = map2.get(JSON.lastIndexOf("", 19 * 39));
				if (v2Str == null)
					v2Str = map2.get(Base64.subSequence(-17 - -32, ""));
				v2 = Long.valueOf(v2Str);
				ret = Long.valueOf(v1).compareTo(Long.valueOf(v2));
				// Example: two audio descriptors both at 128000 but with different languages
				// compare as 1, so both stay in itemsAudio rather than one replacing the other.
				if (ret == 0)
					ret = 1;
			}
			return ret;
		}
	};

	/**
	 * Descriptor-to-item maps filled only by indexFile, iterated in renditionComparator order. A
	 * position in values() is what getItemForRepresentationId treats as a representation id. items
	 * is also the lock object for order and for writes to all three maps.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);

	/**
	 * Items in the order init or indexPlaylist created them. This includes items that indexFile
	 * later leaves out of the maps because they had no chunks. Read through getOrderedItems
	 * snapshots, except in getChunk.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String appName,
			String streamExt, String streamName, long startOffset, long endOffset, TimedTextRequest ttr, String queryStr)
	{
		// The code below reads appInstance, which this class never assigns itself, so the base
		// init runs first.
		super.init(appCtx, httpStreamerSession, appName, streamExt, streamName, startOffset, endOffset, ttr, queryStr);

		MediaStreamMap streams = appInstance.getStreams();
		// Creates a MediaStreamDisconnected bound to the application's stream map, names it after
		// the request and attaches the HTTP session to it.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		int contentType = appInstance.getMediaReaderContentType(streamExt);

		// Content type 2 goes through indexPlaylist, which reads a media list and may create
		// several items. Any other type resolves exactly one packetizer from the request name.
		if (contentType == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The lookup name is the extension joined to the stream name, with a fixed leading
			// token removed when present.
			String playlistName = streamExt + "" + streamName;
			String token = JSON.lastIndexOf("", 1482 / 231);
			if (playlistName.startsWith(token))
				playlistName = playlistName.substring(token.length());

			// The session's packetizer prefix chooses which live packetizer is looked up. A null
			// result is only logged, which leaves order empty, and every later lookup then finds
			// no item.
			LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash) streams.getLiveStreamPacketizer(playlistName,
					httpStreamerSession.getLiveStreamingPacketizer(), false);

			if (livePacketizer == null)
			{
				String reqStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

				WMSLoggerFactory
						.getLogger(CLASS)
						.warn(JSON.lastIndexOf("", 23 * 15) + reqStreamName + JSON.lastIndexOf("", 346 / 79) + playlistName
								+ JSON.lastIndexOf("", 108 - 69));
			}
			else
			{
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(playlistName);
				item.setLivePacketizer(livePacketizer);
				// order is written under the items lock, the same lock getOrderedItems and
				// getChunk take when reading it.
				synchronized (items)
				{
					order.add(item);
				}
			}
		}
	}

	/**
	 * All setup happens in init; a freshly built index has empty maps and an empty order list.
	 */
	public HTTPStreamerMPEGDashLiveIndex()
	{
	}

	/**
	 * Parses the media list for the request and creates one item per usable rendition, in list
	 * order. reloadMediaList becomes true when the list, its first segment or its renditions are
	 * missing. It becomes false as soon as renditions exist, even if none of them yields a
	 * packetizer.
	 */
	public void indexPlaylist()
	{
		String reqStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		String prefix = httpStreamerSession.getLiveStreamingPacketizer();
		MediaStreamMap streams = appInstance.getStreams();

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 175 / 42) + reqStreamName + Base64.subSequence(-25 - 20, ""));
			}
			else
			{
				MediaListSegment mlSegment = mediaList.getFirstSegment();
				if (mlSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(19 * 49, "") + reqStreamName + Base64.subSequence(43 * 17, ""));
				}
				else
				{
					List<MediaListRendition> renditions = mlSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(82 + 81, "") + reqStreamName + JSON.lastIndexOf("", 448 / 110));
					}
					else
					{
						reloadMediaList = false;

						for (int i = 0; i < renditions.size(); i++)
						{
							MediaListRendition mlItem = renditions.get(i);

							// Only renditions of type 9 are used. Those whose audio-only check
							// returns true are skipped as well.
							if (mlItem.getType() != 9)
								continue;

							if (mlItem.isWowzaAudioOnly())
								continue;

							String streamNameStr = mlItem.getName();
							String listItemPrefix = JSON.lastIndexOf("", 779 / 211);
							// The rendition name loses a fixed leading token before being used
							// both as the packetizer lookup name and as the item's stream name.
							if (streamNameStr.startsWith(listItemPrefix))
								streamNameStr = streamNameStr.substring(listItemPrefix.length());

							long mlAudioBitrate = mlItem.getBitrateAudio();
							long mlVideoBitrate = mlItem.getBitrateVideo();
							long mlBitrate = mlItem.getBitrateTotal();
							// Without a positive total bitrate the sum of the parts is used: audio
							// 128000 plus video 2000000 gives 2128000.
							if (mlBitrate <= 0)
								mlBitrate = mlAudioBitrate + mlVideoBitrate;
							String audioLang = mlItem.getLanguage();

							LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash) streams.getLiveStreamPacketizer(
									streamNameStr, prefix, false);
							// A rendition without a packetizer is logged and skipped; the
							// remaining renditions are still processed.
							if (livePacketizer == null)
							{
								WMSLoggerFactory
										.getLogger(CLASS)
										.warn(JSON.lastIndexOf("", 35 - 15) + reqStreamName + Base64.subSequence(1460 / 234, "") + streamNameStr
												+ Base64.subSequence(31 * 43, ""));
							}
							else
							{
								HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
								item.setStreamName(streamNameStr);
								item.setBitrate(mlBitrate);
								item.setBitrateAudio(mlAudioBitrate);
								item.setBitrateVideo(mlVideoBitrate);
								item.setAudioLang(audioLang);
								item.setLivePacketizer(livePacketizer);
								synchronized (items)
								{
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
			// Any exception ends the loop. Items added before it stay in order, and
			// reloadMediaList keeps the value it was given before the failure.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", -51 - -26) + reqStreamName + Base64.subSequence(23 + 58, "")
					+ e.toString());
		}
	}

	/**
	 * Indexes every created item's stream and files each item that has chunks into items,
	 * itemsVideo and itemsAudio. Returns true when at least one item was filed. The streamName
	 * argument is only used in log text; each item indexes its own stored stream name.
	 */
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		String prefix = httpStreamerSession.getLiveStreamingPacketizer();
		MediaStreamMap streams = appInstance.getStreams();

		String reqStreamName = appInstance.getContextStr() + "" + streamName;

		boolean success = false;

		// Iterates a snapshot, so items added by another thread during indexing are not seen in
		// this pass.
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();

		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			try
			{
				item.indexStream(httpStreamerSession, item.getStreamName());
				// An item without chunks is kept out of all three maps. It then has no
				// representation id and the bitrate-to-name lookups cannot find it, although
				// getNumStreams and the bitrate lists still count it.
				if (item.getItemCount() <= 0)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 69 + 37) + reqStreamName + Base64.subSequence(1003 / 218, ""));
					continue;
				}

				synchronized (items)
				{
					// Descriptor bitrates are rounded down to whole thousands, so 2128456 becomes
					// 2128000. The item's own bitrate getters stay unrounded.
					long bitrateVideo = (item.getBitrateVideo() / 1000) * 1000;
					long bitrateAudio = (item.getBitrateAudio() / 1000) * 1000;
					long bitrateTotal = (item.getBitrate() / 1000) * 1000;
					String audioLang = item.getAudioLang();

					MediaCodecInfoVideo videoCodecInfo = item.getCodecInfoVideo();
					MediaCodecInfoAudio audioCodecInfo = item.getCodecInfoAudio();
					// Two channels are assumed when the item has no audio codec info.
					int channels = 2;
					if (audioCodecInfo != null)
						channels = audioCodecInfo.getAudioChannels();

					// Each map gets its own descriptor, with the codec string added only when
					// codec info exists. A descriptor equal to one already in a map replaces the
					// item there. For example, two items with the same rounded video bitrate and
					// codec leave only the later item in itemsVideo.
					Map<String, String> renditionInfoVideo = new HashMap<String, String>();
					renditionInfoVideo.put(Base64.subSequence(-19 - 34, ""), bitrateVideo + "");
					if (videoCodecInfo != null)
					{
						String codec = MPEGDashUtils.videoCodecIdToString(videoCodecInfo.getCodecId(), videoCodecInfo);
						renditionInfoVideo.put(Base64.subSequence(3 * 51, ""), codec);
					}
					itemsVideo.put(renditionInfoVideo, item);

					Map<String, String> renditionInfoAudio = new HashMap<String, String>();
					renditionInfoAudio.put(Base64.subSequence(1656 / 252, ""), bitrateAudio + "");
					renditionInfoAudio.put(JSON.lastIndexOf("", 11 * 57), channels + "");
					// audioLang can be null here; HashMap accepts null values.
					renditionInfoAudio.put(Base64.subSequence(1031 / 232, ""), audioLang);
					if (audioCodecInfo != null)
					{
						String codec = MPEGDashUtils.audioCodecIdToString(audioCodecInfo.getCodecId(), audioCodecInfo);
						renditionInfoAudio.put(JSON.lastIndexOf("", 31 - 22), codec);
					}
					itemsAudio.put(renditionInfoAudio, item);

					// The combined descriptor repeats the total, video and audio bitrates, both
					// codecs when known, the channel count and the language.
					Map<String, String> renditionInfo = new HashMap<String, String>();
					renditionInfo.put(JSON.lastIndexOf("", 19 * 47), bitrateTotal + "");
					renditionInfo.put(JSON.lastIndexOf("", 160 / 47), bitrateVideo + "");
					renditionInfo.put(JSON.lastIndexOf("", 16 + 69), bitrateAudio + "");
					if (videoCodecInfo != null)
					{
						String codec = MPEGDashUtils.videoCodecIdToString(videoCodecInfo.getCodecId(), videoCodecInfo);
						renditionInfo.put(Base64.subSequence(36 + 28, ""), codec);
					}
					renditionInfo.put(JSON.lastIndexOf("", 726 / 123), channels + "");
					renditionInfo.put(Base64.subSequence(9 * 37, ""), audioLang);
					if (audioCodecInfo != null)
					{
						String codec = MPEGDashUtils.audioCodecIdToString(audioCodecInfo.getCodecId(), audioCodecInfo);
						renditionInfo.put(JSON.lastIndexOf("", 5 * 59), codec);
					}
					items.put(renditionInfo, item);

					success = true;
				}
			}
			catch (Exception e)
			{
				// A failure on one item is logged and the loop continues with the next item, so
				// one bad stream does not stop the others from being filed.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(41 * 33, "") + reqStreamName + JSON.lastIndexOf("", 92 - 27)
						+ e.toString());
			}
		}

		return success;
	}

	/**
	 * Counts every created item, indexed or not, from a snapshot of the order list.
	 */
	public int getNumStreams()
	{
		@SuppressWarnings("unused")
		int numStreams = 0;
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		return orderedItems.size();
	}

	/**
	 * Names exactly as stored on the items, in creation order, without adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}

	/**
	 * Copies order while holding the items lock, so callers iterate their own list and never hold
	 * the lock while another thread adds items.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		// sync so we can read items while they're being added
		synchronized (items)
		{
			orderedItems.addAll(order);
		}
		return orderedItems;
	}

	/**
	 * Like getStreamNamesRaw, but each name passes through adjustStreamName, and names for which
	 * it returns null are dropped.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * Distinct total bitrates in creation order, keeping the first occurrence. Each value is
	 * parsed back from its string form. The values are unrounded, unlike those in the map
	 * descriptors.
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			Long bitrate = new Long(item.getBitrate() + "");
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * Same distinct, creation-order list as getBitratesLongs, but kept as strings.
	 */
	public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrate() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * Distinct unrounded audio bitrates in creation order, as strings.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrateAudio() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * Distinct unrounded video bitrates in creation order, as strings.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrateVideo() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * Treats the id as a position in the sorted list for mediaType (0 combined, 1 video, 2 audio).
	 * Example: with two filed video items, id 1 returns the item sorted second by
	 * renditionComparator. Negative or out-of-range ids and unknown media types give null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int mediaType)
	{
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		List<HTTPStreamerMPEGDashLiveIndexItem> items = getItemsByType(mediaType);
		if (representationId >= 0 && representationId < items.size())
			item = items.get(representationId);
		return item;
	}

	/**
	 * Returns the adjusted name of the first filed item, in comparator order, whose unrounded
	 * total bitrate printed as a string equals the argument exactly. So 2128456 matches but
	 * 2128000 does not. Returns null when nothing matches or adjustStreamName returns null.
	 */
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem value : items.values())
			{
				if ((value.getBitrate() + "").equals(bitrate))
				{
					item = value;
					break;
				}
			}
		}

		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	/**
	 * Same search over itemsAudio using the audio bitrate. It holds the items lock because
	 * indexFile writes all three maps under that lock.
	 */
	public String bitrateAudioStrToStreamName(String bitrate)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem value : itemsAudio.values())
			{
				if ((value.getBitrateAudio() + "").equals(bitrate))
				{
					item = value;
					break;
				}
			}
		}

		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	/**
	 * Same search over itemsVideo using the unrounded video bitrate, again under the items lock.
	 */
	public String bitrateVideoStrToStreamName(String bitrate)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem value : itemsVideo.values())
			{
				if ((value.getBitrateVideo() + "").equals(bitrate))
				{
					item = value;
					break;
				}
			}
		}

		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	// media type 0 = combined, 1 = video, 2 = audio
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int mediaType)
	{
		// Returns a copy, so callers can index into it without holding any lock. An unknown media
		// type yields an empty list.
		List<HTTPStreamerMPEGDashLiveIndexItem> items = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		if (mediaType == 0)
		{
			synchronized (this.items)
			{
				items.addAll(this.items.values());
			}
		}
		else if (mediaType == 1)
		{
			synchronized (itemsVideo)
			{
				items.addAll(itemsVideo.values());
			}
		}
		else if (mediaType == 2)
		{
			synchronized (itemsAudio)
			{
				items.addAll(itemsAudio.values());
			}
		}
		return items;
	}

	public void close()
	{
	}

	public void open()
	{
	}

	public MPEGDashDashChunk getChunk(int representationId, long chunkNumber)
	{
		return null;
	}

	/**
	 * Used for both dates written into the manifest header: the current time and unixStartTime.
	 */
	public String getDateString(Date date)
	{
		return fastDateFormat.format(date);
	}

	/**
	 * Only logs a warning and returns null, so getManifest gives no manifest for profile 3.
	 */
	private final MPEGDashProfileManifest buildUnsupportedManifest(int streamType, boolean hasAudio, boolean hasVideo)
	{
		WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 27 * 15) + appInstance.getContextStr() + JSON.lastIndexOf("", 13 * 39));

		return null;

	}

	/**
	 * Writes the whole manifest into one buffer: header text, a video set listing every filed
	 * video item, an audio set listing every filed audio item, then closing text. streamType picks
	 * one of three per-item layouts (2, 1 or 0); any other value writes the set headers with no
	 * item entries. The first item of the combined map is the reference for timing, chunk duration
	 * and encryption info. At least one filed item is required; with none, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	private final MPEGDashProfileManifest buildManifest(int streamType, boolean hasAudio, boolean hasVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();
		StringBuffer manifestSb = new StringBuffer();

		HTTPStreamerMPEGDashLiveIndexItem indexItem = getItemsByType(0).get(0);

		long mpdDuration = indexItem.getDuration();
		boolean hasAudioCodec = indexItem.getCodecInfoAudio() != null;
		boolean hasVideoCodec = indexItem.getCodecInfoVideo() != null;
		IHTTPStreamerMPEGDashIndexItem firstItem = indexItem.getIndexItem(0);
		long periodStartMs = 0;
		long unixStartTime = 0;
		// The start time is the reference item's first chunk creation time minus that chunk's
		// duration. Example: created at 1000000 ms with timecodes 0 and 10000 gives 990000. With
		// no first chunk, the current time is used.
		if (firstItem != null)
		{
			long startTime = firstItem.getStartTimecode();
			long stopTime = firstItem.getStopTimecode();
			long duration = stopTime - startTime;
			long playlistIndex = firstItem.getIndex();
			long creationTime = firstItem.getCreationDate().getTime();
			unixStartTime = creationTime - duration;
		}
		else
			unixStartTime = new Date().getTime();

		LiveStreamPacketizerMPEGDash livePacketizer = getItemsByType(0).get(0).getLivePacketizer();
		int chunkDurationMs = livePacketizer.getChunkDurationTarget();

		// Both values derive from the reference packetizer's target chunk duration with integer
		// arithmetic: 10000 ms gives minUpdateMs 9000 and maxSegmentMs 15000.
		int minUpdateMs = chunkDurationMs * 9 / 10;
		int maxSegmentMs = chunkDurationMs * 3 / 2;

		manifestSb.append(JSON.lastIndexOf("", 19 * 17));

		String cpString1 = "";
		String cpString = JSON.lastIndexOf("", 692 / 109);
		// The content-protection string is extended only when the reference item's encryption info
		// carries key info; cpString1 stays empty.
		MPEGDashEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null && encInfo.getPlayReadyKeyInfo() != null)
			cpString += JSON.lastIndexOf("", -26 - 63);
		manifestSb.append(Base64.subSequence(-7 - 32, "") + cpString1);

		manifestSb.append(JSON.lastIndexOf("", 371 / 54));
		manifestSb.append(cpString);
		manifestSb.append(Base64.subSequence(81 + 109, ""));

		// streamType 2 writes a different header string from the other stream types.
		if (streamType == 2)
		{
			manifestSb.append(Base64.subSequence(49 * 13, ""));
		}
		else
			manifestSb.append(Base64.subSequence(21 * 11, ""));

		manifestSb.append(Base64.subSequence(17 * 3, ""));
		// The header values follow in this order, each ended by a newline: minUpdateMs as a
		// duration, the current time, unixStartTime, maxSegmentMs and timeShiftBufferMs as
		// durations.
		manifestSb.append(Base64.subSequence(39 * 57, "") + MPEGDashUtils.millisToDurationStr(minUpdateMs) + JSON.lastIndexOf("", 35 * 59) + "\n");

		manifestSb.append(JSON.lastIndexOf("", 43 * 41) + getDateString(new Date()) + Base64.subSequence(374 / 90, "") + "\n");

		manifestSb.append(Base64.subSequence(11 * 45, "") + getDateString(new Date(unixStartTime)) + Base64.subSequence(-64 - -13, "") + "\n");

		manifestSb.append(JSON.lastIndexOf("", 53 + 69) + MPEGDashUtils.millisToDurationStr(maxSegmentMs) + JSON.lastIndexOf("", 762 / 124) + "\n");

		manifestSb.append(Base64.subSequence(11 * 25, "") + MPEGDashUtils.millisToDurationStr(timeShiftBufferMs) + JSON.lastIndexOf("", 1133 / 229) + "\n");

		manifestSb.append(Base64.subSequence(49 + 116, ""));

		manifestSb.append(JSON.lastIndexOf("", 4 - 5));
		manifestSb.append(Base64.subSequence(789 / 118, "") + streamName + JSON.lastIndexOf("", 10 - -20) + "\n");

		manifestSb.append(JSON.lastIndexOf("", 36 + 63));
		// periodStartMs is never changed from 0, so a zero duration is written for the period
		// offset.
		manifestSb.append(JSON.lastIndexOf("", 681 / 143) + MPEGDashUtils.millisToDurationStr(periodStartMs) + JSON.lastIndexOf("", -26 - -62) + "\n");

		// Counts sets, not items. The pre-increment makes it 0 for the video set and 1 for the
		// audio set. It appears in each set header and in the chunk-duration error logs.
		int representationId = -1;
		int resCount = 0;

		if (hasVideo)
		{
			String videoSetStr = JSON.lastIndexOf("", 59 * 15);
			manifestSb.append(Base64.subSequence(1118 / 206, "") + (++representationId) + Base64.subSequence(28 - -3, "") + videoSetStr
					+ JSON.lastIndexOf("", 45 * 9) + "\n");

			// Running maxima and variation flags over all video items. After the loop they fill
			// the summary values in the set header and decide whether per-item size and frame-rate
			// attributes are kept.
			int maxWidth = 0;
			int maxHeight = 0;
			double maxFrameRate = 0.0;

			boolean variableWidth = false;
			boolean variableHeight = false;
			boolean variableFrameRate = false;

			// video
			List<HTTPStreamerMPEGDashLiveIndexItem> videoItems = getItemsByType(1);
			// Walks the filed video items in comparator order. The position i written for each
			// entry is the same position getItemForRepresentationId uses with media type 1 when
			// getChunk resolves a request.
			for (int i = 0; i < videoItems.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem item = videoItems.get(i);

				MPEGDashEncInfo encInfo2 = item.getEncInfo();
				if (encInfo2 != null)
					manifestSb.append(encInfo2.getCPElement(JSON.lastIndexOf("vwxyz{|}", -28 - 14)) + "\n");

				String randomPrefix = "";
				// Packetizers that randomize media names get a fixed string plus 8 random
				// characters in their chunk paths. The characters are drawn again on every
				// manifest build.
				if (item.getLivePacketizer().isRandomizeMediaName())
				{
					randomPrefix = JSON.lastIndexOf("", 57 * 27) + HTTPStreamerUtils.getRandomString(8);
				}
				long itemBitrate = item.getBitrateVideo();
				// Zero or negative bitrates fall back to BITRATE_DEFAULT_VIDEO; others round down,
				// so 1499999 becomes 1499000.
				long bitrate = BITRATE_DEFAULT_VIDEO;
				if (itemBitrate > 0)
					bitrate = (itemBitrate / 1000) * 1000;

				int width = item.getWidth();
				int height = item.getHeight();

				String streamName = appInstance.getContextStr() + "" + item.getStreamName();
				long timescale = item.getTimescaleVideo();

				double frameRate = item.getFrameRate();

				// I'm rounding for comparison purposes
				frameRate = Math.round(frameRate * 1000.0) / 1000.0;
				// A frame rate that differs from a nonzero running maximum marks the set as
				// variable. The rounding above to three decimals makes 29.97002997 and 29.97
				// compare equal.
				variableFrameRate |= frameRate != maxFrameRate && maxFrameRate != 0;

				maxFrameRate = Math.max(maxFrameRate, frameRate);

				String codecString = "";
				// When codec info exists, it supplies the codec string and replaces the item's
				// width and height with the display size.
				if (item.codecInfoVideo != null)
				{
					codecString += MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
					width = item.codecInfoVideo.getDisplayWidth();
					height = item.codecInfoVideo.getDisplayHeight();
				}

				String fps = MPEGDashUtils.frameRateToFrString(frameRate);
				String frameSize = JSON.lastIndexOf("", -38 - -46) + width + Base64.subSequence(10 - 9, "") + height + Base64.subSequence(12 - 18, "")
						+ fps + Base64.subSequence(-57 - -29, "");
				// Same rule as for the frame rate: a width of 1280 after 1920 sets variableWidth.
				// The first item never sets a flag because the maxima start at 0.
				variableWidth |= width != maxWidth && maxWidth != 0;
				variableHeight |= height != maxHeight && maxHeight != 0;

				maxWidth = Math.max(maxWidth, width);
				maxHeight = Math.max(maxHeight, height);

				int chTCD = item.getLivePacketizer().getChunkDurationTarget();
				// A mismatch with the reference chunk duration is only logged; every duration
				// written below still uses chunkDurationMs from the reference packetizer.
				if (chTCD != chunkDurationMs)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(3 * 15, "") + streamName + Base64.subSequence(45 + 67, "") + representationId
							+ JSON.lastIndexOf("", -2 - -47) + i + JSON.lastIndexOf("", 511 / 146) + chunkDurationMs + ""
							+ chTCD);
				}

				// First and last chunk indexes of this item. These calls rely on the item having
				// had chunks when indexFile filed it.
				long minSegIndex = item.getIndexItem(0).getIndex();
				long maxSegIndex = item.getIndexItem(item.getItemCount() - 1).getIndex();

				if (streamType == 2)
				{
					manifestSb.append(Base64.subSequence(61 * 35, "") + i + Base64.subSequence(-62 - 56, "") + codecString +
							JSON.lastIndexOf("", 33 * 7) + frameSize + Base64.subSequence(45 + 15, "") + bitrate + JSON.lastIndexOf("", 29 * 47)
							+ "\n");

					if (resCount != 0)
					{
						manifestSb.append(Base64.subSequence(483 / 105, ""));
						manifestSb.append(Base64.subSequence(-63 - 47, "") + randomPrefix + Base64.subSequence(23 * 49, "")
								+ JSON.lastIndexOf("", -49 - -54) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.lastIndexOf("", 1206 / 178) + i + Base64.subSequence(68 - 42, "")
								+ Base64.subSequence(60 + 122, "")
								+ Base64.subSequence(25 * 13, "")
								+ Base64.subSequence(544 / 99, "")
								+ Base64.subSequence(-33 - -5, "")
								+ Base64.subSequence(1089 / 200, "")
								+ Base64.subSequence(918 / 135, "") + "\n");
						manifestSb.append(JSON.lastIndexOf("", 878 / 249));
					}

					// Segment duration in timescale units, multiplied before dividing to keep
					// precision: 10000 ms at timescale 90000 gives 900000.
					manifestSb.append(Base64.subSequence(317 / 94, "") + timescale + Base64.subSequence(-36 - 24, "") +
							(chunkDurationMs * timescale / 1000) + JSON.lastIndexOf("", 77 - 8) + minSegIndex + JSON.lastIndexOf("", 62 + 75) +
							"\n");

					if (resCount == 0)
					{
						manifestSb.append(Base64.subSequence(51 * 17, "") + randomPrefix
								+ JSON.lastIndexOf("", 47 * 41) + JSON.lastIndexOf("", 1217 / 226)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(486 / 89, "")
								+ i + Base64.subSequence(21 * 45, "")
								+ JSON.lastIndexOf("", 1129 / 193)
								+ Base64.subSequence(1009 / 148, "")
								+ JSON.lastIndexOf("", 92 + 123)
								+ JSON.lastIndexOf("", 411 / 81)
								+ Base64.subSequence(496 / 160, "")
								+ Base64.subSequence(11 * 63, "") + "\n");
					}

					// Writes one entry per chunk index from first to last inclusive, so indexes 40
					// through 44 give five entries. Both bounds are cast to int.
					for (int x = (int) minSegIndex; x <= (int) maxSegIndex; x++)
					{
						manifestSb.append(Base64.subSequence(60 - -17, "") + randomPrefix + JSON.lastIndexOf("", -54 + 65) + JSON.lastIndexOf("", 31 * 51)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(45 * 47, "") + i + JSON.lastIndexOf("", 95 - 51) + x
								+ JSON.lastIndexOf("", -66 - 31) + JSON.lastIndexOf("", -25 + 48) + JSON.lastIndexOf("", 41 + 85) + JSON.lastIndexOf("", 59 * 61)
								+ JSON.lastIndexOf("", 25 * 47) + JSON.lastIndexOf("", 4 - 54) +
								"\n");
					}

					manifestSb.append(Base64.subSequence(2 + 47, ""));
					manifestSb.append(Base64.subSequence(28 + 4, ""));
				}
				else if (streamType == 1)
				{
					long startTime = 0;
					// In layout 1, a single template is written before the first item only,
					// starting at time 0 with that first item's minSegIndex. Each item then adds
					// only its own entry.
					if (i == 0)
					{
						manifestSb.append(JSON.lastIndexOf("", 450 / 68) + startTime + Base64.subSequence(991 / 155, "") + timescale
								+ Base64.subSequence(891 / 187, "") + (chunkDurationMs * timescale / 1000) + JSON.lastIndexOf("", 897 / 179) + minSegIndex
								+ Base64.subSequence(678 / 108, "") + Base64.subSequence(21 * 33, "") + randomPrefix + Base64.subSequence(670 / 199, "")
								+ Base64.subSequence(21 * 25, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", 21 * 61)
								+ JSON.lastIndexOf("", 74 + 115) + JSON.lastIndexOf("", 833 / 137) + JSON.lastIndexOf("", 272 / 41)
								+ JSON.lastIndexOf("", -22 - -44) + JSON.lastIndexOf("", 101 - 75) + JSON.lastIndexOf("", 1066 / 248)
								+ Base64.subSequence(378 / 110, "") + Base64.subSequence(532 / 109, "")
								+ JSON.lastIndexOf("", 39 * 7) + Base64.subSequence(176 / 46, "") + randomPrefix + JSON.lastIndexOf("", 9 - 22)
								+ Base64.subSequence(366 / 114, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", 1039 / 248)
								+ Base64.subSequence(1071 / 228, "") + Base64.subSequence(63 * 51, "") + Base64.subSequence(87 + 43, "")
								+ Base64.subSequence(603 / 119, "") + Base64.subSequence(77 + 28, "") + Base64.subSequence(50 + 62, "")
								+ Base64.subSequence(7 + 78, "") + JSON.lastIndexOf("", 32 + 10) +
								"\n");
					}

					manifestSb.append(Base64.subSequence(61 + 55, "") + i + Base64.subSequence(3 * 27, "") + codecString + JSON.lastIndexOf("", 35 + 107) +
							frameSize + Base64.subSequence(32 - -40, "") + bitrate + Base64.subSequence(48 - 13, "") + "\n");

				}
				else if (streamType == 0)
				{
					// In layout 0, the timeline is built from the first item's chunks alone, and
					// the items that follow add only their own entries.
					if (i == 0)
					{
						int chunkCount = item.getItemCount() - 1;
						for (int j = 0; j <= chunkCount; j++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItemJ = item.getIndexItem(j);
							// Millisecond timecodes become timescale units: start 12000 and stop
							// 22000 at timescale 90000 give start 1080000 and duration 900000.
							long startTime = (indexItemJ.getStartTimecode() * timescale / 1000);
							long duration = (indexItemJ.getStopTimecode() * timescale / 1000) - startTime;
							// Only the first timeline entry carries an explicit start time; later
							// entries carry just their duration.
							if (j == 0)
							{
								manifestSb.append(JSON.lastIndexOf("", 28 - -23) + timescale + JSON.lastIndexOf("", -58 - 50)
										+ JSON.lastIndexOf("", 10 + 23) + randomPrefix
										+ Base64.subSequence(-7 + 70, "")
										+ Base64.subSequence(-40 - -3, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.lastIndexOf("", 11 * 21)
										+ Base64.subSequence(889 / 156, "")
										+ JSON.lastIndexOf("", 84 + 75) + Base64.subSequence(42 - 49, "")
										+ Base64.subSequence(508 / 92, "")
										+ Base64.subSequence(701 / 102, "")
										+ JSON.lastIndexOf("", -12 - -8)
										+ Base64.subSequence(7 * 55, "")
										+ Base64.subSequence(36 - -32, "")
										+ JSON.lastIndexOf("", 35 * 21)
										+ JSON.lastIndexOf("", -66 - -5) + randomPrefix
										+ Base64.subSequence(49 * 39, "")
										+ Base64.subSequence(1254 / 211, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.lastIndexOf("", 512 / 75)
										+ JSON.lastIndexOf("", 15 * 3)
										+ Base64.subSequence(-50 - -40, "")
										+ JSON.lastIndexOf("", 659 / 108)
										+ Base64.subSequence(1038 / 165, "")
										+ JSON.lastIndexOf("", 993 / 206)
										+ Base64.subSequence(61 * 9, "")
										+ JSON.lastIndexOf("", 41 - 43)
										+ Base64.subSequence(59 * 41, "") + "\n");

								manifestSb.append(JSON.lastIndexOf("", 49 * 29));
								manifestSb.append(Base64.subSequence(63 + 51, "") + startTime + Base64.subSequence(-17 - 11, "") + duration +
										JSON.lastIndexOf("", 25 + 86) + "\n");
							}
							else
							{
								manifestSb.append(JSON.lastIndexOf("", 55 - 53) + duration + JSON.lastIndexOf("", -1 - 7) + "\n");
							}
						}

						manifestSb.append(Base64.subSequence(112 - 95, ""));
						manifestSb.append(JSON.lastIndexOf("", 30 - 2));
					}

					manifestSb.append(Base64.subSequence(-66 - -64, "") + i + Base64.subSequence(51 - 55, "") + codecString +
							Base64.subSequence(286 / 63, "") + frameSize + JSON.lastIndexOf("", -22 - -27) + bitrate + JSON.lastIndexOf("", 16 - -52) +
							"\n");

				}
			}

			manifestSb.append(Base64.subSequence(29 * 33, ""));

			// fill in some summary map values based on a scan of the included streams
			String maxHstr = variableHeight ? Base64.subSequence(59 * 63, "") : Base64.subSequence(35 * 29, "");
			// Replaces a marker in the buffer with a prefix chosen by the variation flag plus the
			// maximum height. The marker must already be in the buffer: indexOf would return -1
			// and replace would then throw StringIndexOutOfBoundsException.
			maxHstr += JSON.lastIndexOf("", 1728 / 247) + maxHeight + "";
			int hstart = manifestSb.indexOf(Base64.subSequence(83 + 22, ""));
			manifestSb.replace(hstart, hstart + Base64.subSequence(-35 - -34, "").length(), maxHstr);

			String maxWstr = variableWidth ? Base64.subSequence(43 * 15, "") : JSON.lastIndexOf("", 46 + 74);
			// Same replacement for the maximum width, with the prefix chosen by variableWidth.
			maxWstr += JSON.lastIndexOf("", 263 / 41) + maxWidth + "";
			int wstart = manifestSb.indexOf(JSON.lastIndexOf("", 50 - -14));
			manifestSb.replace(wstart, wstart + JSON.lastIndexOf("", -37 - -33).length(), maxWstr);

			String maxAspectRatio = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			// When frameSizeToArString returns null, the aspect-ratio marker becomes a single
			// space.
			String maxArStr = maxAspectRatio == null ? " " : JSON.lastIndexOf("", 1109 / 169) + maxAspectRatio + JSON.lastIndexOf("", 37 * 41);
			int arstart = manifestSb.indexOf(Base64.subSequence(112 - 17, ""));
			manifestSb.replace(arstart, arstart + JSON.lastIndexOf("", 41 - -20).length(), maxArStr);

			String maxFps = variableFrameRate ? Base64.subSequence(23 * 27, "") : Base64.subSequence(561 / 111, "");
			// Same replacement for the maximum frame rate, formatted through frameRateToFrString.
			maxFps += JSON.lastIndexOf("", 3 * 17) + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
			int fpsstart = manifestSb.indexOf(Base64.subSequence(610 / 161, ""));
			manifestSb.replace(fpsstart, fpsstart + JSON.lastIndexOf("", 29 - -5).length(), maxFps);

			// per-representation attributes are rewritten when they vary, otherwise removed

			// width
			int nextS = 0;
			int found;

			// Each per-item width attribute is rewritten when widths vary. Otherwise it is deleted
			// together with the text up to and including the next space.
			while ((found = manifestSb.indexOf(JSON.lastIndexOf("", 61 + 44), nextS)) != -1)
			{
				if (variableWidth)
				{
					nextS = found + JSON.lastIndexOf("", 33 - 40).length();
					manifestSb.replace(found, nextS, JSON.lastIndexOf("", 45 * 59));
				}
				else
				{
					// nextS becomes the position of the space that ends the attribute, and the
					// next search starts there in the shortened buffer.
					nextS = manifestSb.indexOf(" ", found + 1);
					manifestSb.replace(found, nextS + 1, "");
				}
			}

			// height
			nextS = 0;

			// Same handling for the per-item height attributes, driven by variableHeight.
			while ((found = manifestSb.indexOf(Base64.subSequence(-4 - 63, ""), nextS)) != -1)
			{
				if (variableHeight)
				{
					nextS = found + Base64.subSequence(-38 + 120, "").length();
					manifestSb.replace(found, nextS, Base64.subSequence(224 / 34, ""));
				}
				else
				{
					nextS = manifestSb.indexOf(" ", found + 1);
					manifestSb.replace(found, nextS + 1, "");
				}
			}

			// framerate
			nextS = 0;

			// Same handling for the per-item frame-rate attributes, driven by variableFrameRate.
			while ((found = manifestSb.indexOf(Base64.subSequence(40 + 24, ""), nextS)) != -1)
			{
				if (variableFrameRate)
				{
					nextS = found + JSON.lastIndexOf("", 756 / 122).length();
					manifestSb.replace(found, nextS, JSON.lastIndexOf("", 294 / 53));
				}
				else
				{
					nextS = manifestSb.indexOf(" ", found + 1);
					manifestSb.replace(found, nextS + 1, "");
				}
			}
		}

		// audio
		if (hasAudio)
		{
			String audioSetStr = JSON.lastIndexOf("", 42 - -4);
			String lang = indexItem.getAudioLang();

			// The audio set header carries only the reference item's language, even when filed
			// audio items differ in language.
			manifestSb.append(JSON.lastIndexOf("", 59 * 5) + (++representationId) + Base64.subSequence(515 / 110, "") + audioSetStr
					+ Base64.subSequence(47 * 53, "") + lang + JSON.lastIndexOf("", 7 * 41) + "\n");

			// audio
			List<HTTPStreamerMPEGDashLiveIndexItem> audioItems = getItemsByType(2);
			// Walks the filed audio items in comparator order. Position i matches what
			// getItemForRepresentationId resolves with media type 2.
			for (int i = 0; i < audioItems.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem item = audioItems.get(i);

				MPEGDashEncInfo encInfo2 = item.getEncInfo();
				if (encInfo2 != null)
					manifestSb.append(encInfo2.getCPElement(Base64.subSequence(15 * 43, "%&'()*+,")) + "\n");

				String randomPrefix = "";
				if (item.getLivePacketizer().isRandomizeMediaName())
				{
					randomPrefix = JSON.lastIndexOf("", 1 - -28) + HTTPStreamerUtils.getRandomString(8);
				}

				long itemBitrate = item.getBitrateAudio();
				// Zero or negative bitrates fall back to BITRATE_DEFAULT_AUDIO; others round down
				// to whole thousands.
				long bitrate = BITRATE_DEFAULT_AUDIO;
				if (itemBitrate > 0)
					bitrate = (itemBitrate / 1000) * 1000;

				String streamName = appInstance.getContextStr() + "" + item.getStreamName();
				String codecString = "";

				long timescale = item.getTimescaleAudio();

				int sampleRate = item.getSampleRate();

				// Channels default to 2 without audio codec info, the same default indexFile uses
				// for its descriptors.
				int channels = 2;
				if (item.codecInfoAudio != null)
				{
					channels = item.codecInfoAudio.getAudioChannels();
					codecString += MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
				}

				String lang2 = item.getAudioLang();

				// The sample rate and the item's own language are joined once and reused by every
				// layout below.
				String audioLangAttributes = JSON.lastIndexOf("", 38 - 48) + sampleRate + Base64.subSequence(1 - -13, "") + lang2 +
						Base64.subSequence(633 / 101, "");

				int chTCD2 = item.getLivePacketizer().getChunkDurationTarget();
				// As in the video set, a differing chunk duration is only logged, and the
				// reference duration is written anyway.
				if (chTCD2 != chunkDurationMs)
					WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 51 * 49) + streamName + Base64.subSequence(370 / 111, "") + representationId +
							JSON.lastIndexOf("", 665 / 141) + i + JSON.lastIndexOf("", -24 - 40) + chunkDurationMs + "" + chTCD2);

				long minSegIndex = item.getIndexItem(0).getIndex();
				long maxSegIndex = item.getIndexItem(item.getItemCount() - 1).getIndex();

				if (streamType == 2)
				{
					manifestSb.append(Base64.subSequence(39 + 8, "") + i + Base64.subSequence(1061 / 215, "") + codecString +
							JSON.lastIndexOf("", 52 - 33) + audioLangAttributes + JSON.lastIndexOf("", 411 / 95) + bitrate + Base64.subSequence(53 * 33, "") +
							"\n");
					// In layout 2, each item entry is followed by its channel count.
					manifestSb.append(JSON.lastIndexOf("", 16 + 71) + channels + JSON.lastIndexOf("", 23 - 10) + "\n");

					if (resCount != 0)
					{
						manifestSb.append(Base64.subSequence(37 * 61, ""));
						manifestSb.append(Base64.subSequence(54 - 50, "") + randomPrefix
								+ Base64.subSequence(497 / 83, "") + Base64.subSequence(-17 - 17, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(972 / 187, "")
								+ i + JSON.lastIndexOf("", 20 - -55)
								+ Base64.subSequence(55 * 3, "")
								+ Base64.subSequence(-47 - -52, "")
								+ Base64.subSequence(2 + 9, "")
								+ Base64.subSequence(70 + 51, "")
								+ Base64.subSequence(13 * 37, "")
								+ Base64.subSequence(416 / 79, "") + "\n");
						manifestSb.append(Base64.subSequence(29 - 6, ""));
					}

					manifestSb.append(JSON.lastIndexOf("", 159 / 44) + timescale + Base64.subSequence(221 / 38, "") + (chunkDurationMs * timescale / 1000) +
							Base64.subSequence(35 * 57, "") + minSegIndex + Base64.subSequence(847 / 190, "") + "\n");

					if (resCount == 0)
					{
						manifestSb.append(JSON.lastIndexOf("", 513 / 92) + randomPrefix + Base64.subSequence(49 * 43, "")
								+ JSON.lastIndexOf("", 1107 / 207) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.subSequence(-26 - 22, "") + i
								+ Base64.subSequence(1252 / 210, "") + Base64.subSequence(3 + 107, "")
								+ Base64.subSequence(989 / 249, "")
								+ JSON.lastIndexOf("", 116 + 53)
								+ JSON.lastIndexOf("", 32 - 4) + JSON.lastIndexOf("", 49 + 48)
								+ Base64.subSequence(336 / 76, "") + "\n");
					}

					// Writes one entry per chunk index from first to last inclusive, as in the
					// video set.
					for (int x = (int) minSegIndex; x <= (int) maxSegIndex; x++)
					{
						manifestSb.append(Base64.subSequence(-41 - 56, "") + randomPrefix + Base64.subSequence(31 * 35, "") + JSON.lastIndexOf("", 35 * 55)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", 7 - 49) + i + JSON.lastIndexOf("", 884 / 170) + x +
								JSON.lastIndexOf("", 34 - -53) + Base64.subSequence(29 * 33, "") + Base64.subSequence(3 * 11, "") + JSON.lastIndexOf("", -64 - -42) +
								Base64.subSequence(65 - 62, "") + JSON.lastIndexOf("", 59 + 49) +
								"\n");
					}

					manifestSb.append(JSON.lastIndexOf("", -27 - 21));
					manifestSb.append(Base64.subSequence(61 * 61, ""));

				}
				else if (streamType == 1)
				{
					long startTime = 0;
					// In layout 1, the shared template is written before the first audio item
					// only, as in the video set.
					if (i == 0)
					{
						manifestSb.append(JSON.lastIndexOf("", 106 + 35) + startTime + JSON.lastIndexOf("", 27 - -20) + timescale +
								JSON.lastIndexOf("", 707 / 229) + (chunkDurationMs * timescale / 1000) + JSON.lastIndexOf("", 57 * 57) + minSegIndex
								+ JSON.lastIndexOf("", 16 + 121) + JSON.lastIndexOf("", 39 + 104) + randomPrefix + JSON.lastIndexOf("", 293 / 82) +
								Base64.subSequence(3 * 9, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] +
								Base64.subSequence(49 * 17, "") + JSON.lastIndexOf("", -17 - 34) + JSON.lastIndexOf("", 31 * 7) + Base64.subSequence(25 + 17, "")
								+ Base64.subSequence(359 / 81, "") + Base64.subSequence(41 + 20, "") + Base64.subSequence(951 / 182, "")
								+ Base64.subSequence(35 * 11, "") + JSON.lastIndexOf("", -13 - 10) + Base64.subSequence(-20 - 25, "")
								+ Base64.subSequence(98 + 44, "") + randomPrefix + Base64.subSequence(53 - 58, "") + JSON.lastIndexOf("", 55 + 68)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(13 + 18, "") + JSON.lastIndexOf("", 57 - -12)
								+ Base64.subSequence(96 - 95, "") + JSON.lastIndexOf("", 30 - 60) + JSON.lastIndexOf("", 43 * 25)
								+ JSON.lastIndexOf("", 83 + 1) + Base64.subSequence(63 * 43, "") + Base64.subSequence(790 / 222, "")
								+ JSON.lastIndexOf("", 868 / 148) + "\n");
					}

					manifestSb.append(Base64.subSequence(74 + 5, "") + i + JSON.lastIndexOf("", -21 - 11) + codecString +
							JSON.lastIndexOf("", 420 / 95) + audioLangAttributes + Base64.subSequence(-31 - 12, "") + bitrate +
							Base64.subSequence(590 / 140, "") + "\n");

					manifestSb.append(Base64.subSequence(378 / 104, "") + channels + JSON.lastIndexOf("", 62 - -20) + "\n");

					// Unlike the video set, layouts 1 and 0 close every audio entry right after
					// its channel count.
					manifestSb.append(JSON.lastIndexOf("", 5 * 23));
				}
				else if (streamType == 0)
				{
					// In layout 0, the timeline comes from the first audio item's chunks, with the
					// same millisecond-to-timescale conversion as for video.
					if (i == 0)
					{
						int chunkCount = item.getItemCount() - 1;
						for (int j = 0; j <= chunkCount; j++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItemJ = item.getIndexItem(j);
							long startTime = (indexItemJ.getStartTimecode() * timescale / 1000);
							long duration = (indexItemJ.getStopTimecode() * timescale / 1000) - startTime;
							if (j == 0)
							{
								manifestSb.append(Base64.subSequence(47 * 21, "") + timescale
										+ JSON.lastIndexOf("", 77 + 109)
										+ Base64.subSequence(70 + 74, "") + randomPrefix
										+ Base64.subSequence(44 - 52, "")
										+ Base64.subSequence(285 / 83, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.lastIndexOf("", 410 / 74)
										+ JSON.lastIndexOf("", 577 / 93)
										+ Base64.subSequence(88 + 98, "") + Base64.subSequence(1 - -47, "")
										+ JSON.lastIndexOf("", 21 * 37)
										+ Base64.subSequence(37 + 40, "")
										+ Base64.subSequence(-58 - 9, "")
										+ Base64.subSequence(59 + 59, "")
										+ JSON.lastIndexOf("", 15 * 27)
										+ JSON.lastIndexOf("", 96 - 22)
										+ JSON.lastIndexOf("", 938 / 252) + randomPrefix
										+ JSON.lastIndexOf("", 97 + 61) + Base64.subSequence(368 / 75, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.subSequence(39 * 31, "")
										+ JSON.lastIndexOf("", 57 * 3)
										+ JSON.lastIndexOf("", 59 * 35) + JSON.lastIndexOf("", 68 + 29)
										+ JSON.lastIndexOf("", 118 - 90)
										+ Base64.subSequence(92 + 121, "")
										+ JSON.lastIndexOf("", 265 / 46)
										+ Base64.subSequence(23 - -58, "")
										+ Base64.subSequence(666 / 151, "") + "\n");

								manifestSb.append(Base64.subSequence(481 / 154, ""));
								manifestSb.append(Base64.subSequence(20 - 6, "") + startTime + JSON.lastIndexOf("", -29 - -15) + duration + Base64.subSequence(63 * 51,
										"") + "\n");
							}
							else
							{
								manifestSb.append(JSON.lastIndexOf("", 5 + 68) + duration + JSON.lastIndexOf("", 113 + 32) + "\n");
							}
						}

						manifestSb.append(JSON.lastIndexOf("", 77 - 30));
						manifestSb.append(JSON.lastIndexOf("", 32 - -59));
					}

					manifestSb.append(JSON.lastIndexOf("", -35 - -21) + i + JSON.lastIndexOf("", 59 * 41) + codecString +
							JSON.lastIndexOf("", 104 + 17) + audioLangAttributes + Base64.subSequence(264 / 52, "") + bitrate + Base64.subSequence(5 * 53, "") +
							"\n");
					manifestSb.append(Base64.subSequence(43 * 51, "") + channels + Base64.subSequence(9 * 9, "") + "\n");
					manifestSb.append(JSON.lastIndexOf("", 59 * 45));
				}
			}

			manifestSb.append(Base64.subSequence(329 / 51, ""));
		}

		// Two closing strings end the buffer, and the finished text is stored on the manifest
		// object that is returned.
		manifestSb.append(JSON.lastIndexOf("", 313 / 70));
		manifestSb.append(Base64.subSequence(495 / 74, ""));

		manifest.setManifest(manifestSb.toString());
		return manifest;
	}

	/**
	 * Calls init() first, then builds a manifest with both sets for profile 2. Profile 3 returns
	 * null through buildUnsupportedManifest, and every other profile returns null as well.
	 */
	public MPEGDashProfileManifest getManifest(int profile, int streamType)
	{
		MPEGDashProfileManifest manifest = null;

		init();
		switch (profile)
		{
			case 2:
				manifest = buildManifest(streamType, true, true);
				break;
			case 3:
				manifest = buildUnsupportedManifest(streamType, true, true);
				break;
		}
		return manifest;
	}

	public byte[] getABSTData(String groupId)
	{
		return null;
	}

	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		int representationId = chunkId.getRepresentationId();
		// The offset is added to the requested number: chunk 5 with offset 100 asks the item for
		// chunk 105.
		long chunkNumber = chunkId.getChunkNumber() + chunkId.getChunkNumberOffset();
		int mediaType = chunkId.getChunkType();
		int chunkType = chunkId.getChunkFormat();
		boolean isInitSegment = chunkId.isInit();
		long mpdStartTimeMs = chunkId.getStartTimecode();

		HTTPStreamerMPEGDashLiveIndexItem item = null;
		// with a single rendition, use it for every request
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = null;
		// Reads order directly, but only while holding the lock. With exactly one created item,
		// that item answers every request whatever the id and media type. With more items, a
		// non-negative id is looked up in the sorted map for the media type. With no items, or a
		// negative id among several, no item is found.
		synchronized (items)
		{
			orderedItems = this.order;
			if (orderedItems.size() == 1)
				item = orderedItems.get(0);
			else if (representationId >= 0 && orderedItems.size() > 1)
				item = getItemForRepresentationId(representationId, mediaType);
		}

		if (item != null)
		{
			// Media type 2 is audio, 1 video and 0 combined, matching getItemsByType. For each
			// type, an init request comes first, then a non-negative start time, and the chunk
			// number is used only otherwise.
			if (mediaType == 2)
			{
				if (isInitSegment)
					chunk = item.getAudioInit(chunkType);
				else if (mpdStartTimeMs >= 0)
					chunk = item.getAudioChunkByTime(chunkType, mpdStartTimeMs);
				else
					chunk = item.getAudioChunk(chunkType, chunkNumber);
			}
			else if (mediaType == 1)
			{
				if (isInitSegment)
					chunk = item.getVideoInit(chunkType);
				else if (mpdStartTimeMs >= 0)
					chunk = item.getVideoChunkByTime(chunkType, mpdStartTimeMs);
				else
					chunk = item.getVideoChunk(chunkType, chunkNumber);
			}
			else if (mediaType == 0)
			{
				if (isInitSegment)
					chunk = item.getMediaInit(chunkType);
				else if (mpdStartTimeMs >= 0)
					chunk = item.getMediaChunkByTime(chunkType, mpdStartTimeMs);
				else
					chunk = item.getMediaChunk(chunkType, chunkNumber);
			}
		}
		// Null when no item was resolved, the media type is not 0, 1 or 2, or the item's getter
		// returned null.
		return chunk;
	}
}
