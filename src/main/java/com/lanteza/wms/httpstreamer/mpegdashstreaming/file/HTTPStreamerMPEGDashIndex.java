/*
 * Serves MPEG-DASH for one on-demand stream session: it builds the manifest text and hands out
 * init and media chunks. init creates a disconnected stream for the session and fills `order` with
 * index items, either one per playlist rendition or one for a plain file. indexFile then indexes
 * each item and files every item that has entries into three bitrate-sorted maps: combined, video
 * and audio. buildManifest and getChunk read only those maps, so indexFile must have run before a
 * manifest or a chunk can be served by representation id. `order` and the combined map share the
 * combined map's monitor as their lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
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
 * Fields such as appInstance, stream, streamName, streamExt, chunkDurationTarget and
 * reloadMediaList are inherited from the base class, not declared here.
 */
public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
	public static final String DATEFORMAT = "";
	
	/**
	 * Fallback written into the manifest when an audio item reports a bitrate of zero or less.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Fallback written into the manifest when a video item reports a bitrate of zero or less.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
		
	/**
	 * Formatter fixed to GMT and Locale.US, so the manifest timestamp from getMPDDate does not
	 * depend on the server's own time zone or locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.lastIndexOf("", 23 - 10), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Minimum buffer time in milliseconds, written into the manifest header as a duration string.
	 */
	protected int minBufferTime = 1500;
	
	/**
	 * Orders the attribute maps that key the three sorted item maps by ascending bitrate. Only
	 * maps with equal contents compare as 0, so two renditions with identical attributes collapse
	 * into one entry and the later put replaces the item. Example: {bitrate 500000} sorts before
	 * {bitrate 800000}.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
    {
        public int compare(Map<String, String> o1, Map<String, String> o2)
        {
            // Map equality compares contents, so two separately built HashMaps holding the same
            // keys and values are treated as the same key.
            int ret = o1.equals(o2) ? 0 : 1;
            if (ret != 0)
            {
            	// The bitrate is read from one key, with a second key as the fallback when the
            	// first is absent. Long.valueOf throws NumberFormatException if both keys are
            	// missing.
            	String bitrateStr1 = o1.get(Base64.subSequence(80 + 20, ""));
            	Long bitrate1 = Long.valueOf((bitrateStr1 == null)?o1.get(Base64.subSequence(7 * 39, "")):bitrateStr1);
            	
            	String bitrateStr2 = o2.get(JSON.lastIndexOf("", 44 - 33));
            	Long bitrate2 = Long.valueOf((bitrateStr2 == null)?o2.get(JSON.lastIndexOf("", 100 - 43)):bitrateStr2);
                
            	// Ties on bitrate are forced to 1 below, so two different attribute maps at 500000
            	// both stay in the map, and the one being inserted goes after the existing one.
            	ret = bitrate1.compareTo(bitrate2);
            	// equal bitrates still count as different keys
            	if (ret == 0)
                    ret = 1;
            }
            return ret;
        }
    };
	/**
	 * Combined map of items, keyed by total, video and audio bitrates plus codec, channel and
	 * language attributes. Its iteration position is the representation id used for chunk type 0.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Audio-keyed view of the same items. Its iteration order gives the audio representation ids
	 * in the manifest and in getChunk.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Video-keyed view of the same items. Its iteration order gives the video representation ids.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items in the order they were created, including any that later fail to index. Reads and
	 * writes hold the `items` monitor.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
			
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamDomain, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest httpVideoToolsParameters, String httpParamsString)
	{
		// The base init runs before anything below reads appInstance or the stream fields.
		super.init(appContext, session, streamDomain, streamExt, streamName, playStart, playDuration, httpVideoToolsParameters, httpParamsString);
		
		// disconnected stream bound to this session
		WMSProperties props = new WMSProperties();
		MediaStreamMap streamMap = appInstance.getStreams();
		// A disconnected stream stands in for a live publisher: it is named after the requested
		// stream and tied to this HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, props);
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(session);

		// playlist content is indexed per rendition
		int contextMediaContentType = appInstance.getMediaReaderContentType(streamExt);
		// Content type 2 is handled as a playlist, with one item per rendition. Any other type
		// yields a single item for the file itself.
		if (contextMediaContentType == 2)
			indexPlaylist();
		else
		{
			// The single file item gets no bitrate here. Its bitrates come from its own indexing,
			// which indexFile triggers.
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);			
			item.setStreamName(streamExt + "" +streamName);
			item.setPlayStart(this.getPlayStart());
			item.setPlayDuration(this.getPlayDuration());
			item.setVODTranscodeNGRP(this.getVODTranscodeNGRP());

			// Adds the item only to `order`. It reaches the sorted maps later, in indexFile, and
			// only once it has at least one index entry.
			synchronized(this.items)
			{
				this.order.add(item);
			}
		}
	}
	
	/**
	 * Returns item names as stored, in creation order. getStreamNames is the variant that adjusts
	 * the names.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = this.getOrderedItems();
		
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			streamNames.add(item.getStreamName());
		}
		
		return streamNames;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		List<HTTPStreamerMPEGDashIndexItem> orderedItems = this.getOrderedItems();

		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			// adjustStreamName may return null. Those items are left out, so the result can be
			// shorter than `order`.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}

		return streamNames;
	}
	
	/**
	 * Returns distinct total bitrates in creation order, keeping the first occurrence of each.
	 * Items at 500000, 500000 and 800000 give [500000, 800000].
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrates = new ArrayList<Long>();

		List<HTTPStreamerMPEGDashIndexItem> orderedItems = this.getOrderedItems();

		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			// The value goes through its string form before becoming a Long, and a Long built that
			// way matches equal values in contains.
			Long bitrate = new Long(item.getBitrate() + "");
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		
		return bitrates;
	}
	
	/**
	 * Same deduplication as getBitratesLongs, but compares the decimal strings.
	 */
	public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();

		List<HTTPStreamerMPEGDashIndexItem> orderedItems = this.getOrderedItems();

		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrate() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		
		return bitrates;
	}
	
	/**
	 * Distinct audio bitrates as strings, in creation order. These are the raw item values, not
	 * the values rounded to thousands that indexFile uses as keys.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();

		List<HTTPStreamerMPEGDashIndexItem> orderedItems = this.getOrderedItems();

		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrateAudio() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		
		return bitrates;
	}
	
	/**
	 * repId is a zero-based position in the bitrate-sorted map for chunkType: 0 combined, 1 video,
	 * 2 audio. With three video items, repId 1 is the middle bitrate. A negative or too-large id,
	 * or an unknown type, returns null.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int repId, int chunkType) 
	
	{
		HTTPStreamerMPEGDashIndexItem retItem = null;
		List<HTTPStreamerMPEGDashIndexItem> items = getItemsByType(chunkType);
		
		// getItemsByType returns a copy, so the size check and get below see the same snapshot
		// even if indexFile adds items meanwhile.
		if (repId >= 0 && repId < items.size()) {
			retItem = items.get(repId);
		}
	    
		return retItem;
	}
	
	
	/**
	 * Distinct video bitrates as strings, in creation order, using the raw item values.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();

		List<HTTPStreamerMPEGDashIndexItem> orderedItems = this.getOrderedItems();

		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrateVideo() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		
		return bitrates;
	}
	
	/**
	 * Finds the first item in the combined map, which runs in ascending bitrate order, whose raw
	 * bitrate text equals the argument exactly. For example, "500000" matches only an item whose
	 * getBitrate() prints as 500000. No match returns null.
	 */
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName = null;
		Object itemsLock = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashIndexItem value : items.values())
			{
				// Matching is on the unrounded bitrate, while the map keys hold values rounded
				// down to thousands.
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
	 * Same lookup as bitrateStrToStreamName, but over the audio map and the item's audio bitrate.
	 */
	public String bitrateAudioStrToStreamName(String bitrate)
	{
		String streamName = null;

		HTTPStreamerMPEGDashIndexItem item = null;
		for (HTTPStreamerMPEGDashIndexItem value : itemsAudio.values())
		{
			if ((value.getBitrateAudio() + "").equals(bitrate))
			{
				item = value;
				break;
			}
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	/**
	 * Same lookup as bitrateStrToStreamName, but over the video map and the item's video bitrate.
	 */
	public String bitrateVideoStrToStreamName(String bitrate)
	{
		String streamName = null;

		HTTPStreamerMPEGDashIndexItem item = null;
		for (HTTPStreamerMPEGDashIndexItem value : itemsVideo.values())
		{
			if ((value.getBitrateVideo() + "").equals(bitrate))
			{
				item = value;
				break;
			}
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	public void indexPlaylist()
	{
		// Qualified name built only for log messages. It uses the field streamName; the loop below
		// declares a local of the same name for each rendition.
		String streamQName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			// Each failure branch below sets reloadMediaList to true and logs a warning: no parsed
			// media list, no first segment, or a segment with no renditions.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 59 + 48) + streamQName + Base64.subSequence(36 - 22, ""));
			}
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(57 * 35, "") + streamQName + Base64.subSequence(692 / 181, ""));
				}
				else
				{
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					// Only the first segment's renditions are indexed, so renditions that appear
					// only in later segments are not added.
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 347 / 110) + streamQName + Base64.subSequence(61 - 38, ""));
					}
					else
					{
						// The flag is cleared only once renditions exist. If parsing throws, the
						// flag is left as it was.
						reloadMediaList = false;
						for (MediaListRendition rendition : renditions)
						{
							// Only renditions of type 9 that are not audio-only become items.
							if (rendition.getType() == 9)
							{
								if (!rendition.isWowzaAudioOnly()) // exclude audio streams
								{
									String streamName = rendition.getName();
									long bitrateAudio = rendition.getBitrateAudio();
									long bitrateVideo = rendition.getBitrateVideo();
									long bitrateTotal = rendition.getBitrateTotal();
									// The rendition's total bitrate is used when it is positive;
									// otherwise audio plus video. Total 0, audio 128000 and video
									// 1200000 gives 1328000.
									long bitrateIndex = (bitrateTotal > 0) ? bitrateTotal : bitrateAudio + bitrateVideo;
									
									HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
									item.setStreamName(streamName);
									item.setBitrate(bitrateIndex);
									item.setBitrateAudio(bitrateAudio);
									item.setBitrateVideo(bitrateVideo);
									item.setResolvePlayAlias(true);
									item.setPlayStart(this.getPlayStart());
									item.setPlayDuration(this.getPlayDuration());
									item.setVODTranscodeNGRP(this.getVODTranscodeNGRP());
									
									// The same lock as getOrderedItems, so readers taking a
									// snapshot never see `order` mid-change.
									synchronized(items)
									{
										order.add(item);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception in parsing or item creation is logged with the stream name, and
			// indexing stops at that point. Items added before the failure stay in `order`.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(40 - 32, "") + streamQName + Base64.subSequence(39 * 53, "") + e.toString());
		}
	}
		
	/**
	 * Indexes every item from a snapshot of `order`, then registers each item that has entries in
	 * the three sorted maps. It returns false if any item ends up with zero entries.
	 */
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String streamId)
	{
		boolean allSuccess = true;

		// Works on a copy, so the lock is not held while each item indexes its file.
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String streamQnamePlusId = appInstance.getContextStr() + "" + item.getStreamName();
			try {

				item.indexFile(httpStreamerSession, streamId);
				// An item with zero entries is never put into the maps. It gets no representation
				// id and is left out of the manifest.
				if (item.getItemCount() > 0)
				{
					synchronized(items)
					{
						// Rounding down to thousands keeps small differences out of the keys. For
						// example, 1328750 becomes 1328000. The unrounded values remain on the
						// item.
						long bitrateVideo = (item.getBitrateVideo()/1000l)*1000l; // rounded down to a multiple of 1000
						long bitrateAudio = (item.getBitrateAudio()/1000l)*1000l; // rounded down to a multiple of 1000
						long bitrateTotal = (item.getBitrate()/1000l)*1000l; // rounded down to a multiple of 1000
						String lang = item.getAudioLang();
			
						// Two channels is assumed when the item has no audio codec info.
						int channels = 2;
			
						if (item.codecInfoAudio != null)
							channels = item.codecInfoAudio.getAudioChannels();
						
						// Video key: rounded video bitrate, plus the codec string only when video
						// codec info exists.
						Map<String, String> hashMapVideo = new HashMap<String, String>();
						hashMapVideo.put(JSON.lastIndexOf("", 17 * 11), bitrateVideo + "");
				
						if (item.codecInfoVideo != null)
						{
							String codecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
							hashMapVideo.put(JSON.lastIndexOf("", 35 * 53), codecStr);
						}
				
						itemsVideo.put(hashMapVideo, item);
				
						// Audio key: rounded audio bitrate, channel count and language. The
						// language may be null, which HashMap accepts as a value.
						Map<String, String> hashMapAudio = new HashMap<String, String>();
						hashMapAudio.put(JSON.lastIndexOf("", 903 / 232), bitrateAudio + "");
						hashMapAudio.put(Base64.subSequence(31 * 23, ""), channels + "");
						hashMapAudio.put(Base64.subSequence(39 * 37, ""), lang);
				
						if (item.codecInfoAudio != null)
						{
							String codecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
							hashMapAudio.put(JSON.lastIndexOf("", 35 + 64), codecStr);
						}
				
						itemsAudio.put(hashMapAudio, item);
				
						// Combined key: total, video and audio bitrates, channels, language and
						// both codec strings when known. This map orders the items for chunk type
						// 0 and for the first item used in buildManifest.
						Map<String, String> hashMap = new HashMap<String, String>();
						hashMap.put(JSON.lastIndexOf("", 829 / 203), bitrateTotal + "");
						hashMap.put(Base64.subSequence(-48 - 31, ""), bitrateVideo + "");
						hashMap.put(Base64.subSequence(25 * 57, ""), bitrateAudio + "");
				
						if (item.codecInfoVideo != null)
						{
							String codecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
							hashMap.put(Base64.subSequence(792 / 141, ""), codecStr);
						}
				
						hashMap.put(Base64.subSequence(84 + 62, ""), channels + "");
						hashMap.put(Base64.subSequence(60 + 15, ""), lang);
				
						if (item.codecInfoAudio != null)
						{
							String codecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
							hashMap.put(Base64.subSequence(101 + 63, ""), codecStr);
						}
				
						// If an equal map is already present, the comparator returns 0 for it and
						// this put replaces the stored item instead of adding a second entry.
						items.put(hashMap, item);
					}
				}
				else
				{
					// Zero entries marks the whole call as not fully successful, but the loop
					// still goes on to the remaining items.
					allSuccess = false;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(727 / 180, "") + streamQnamePlusId + JSON.lastIndexOf("", -52 - 24));
				}
			} catch (Exception e) {
				// An exception is logged and the loop continues. It does not change allSuccess.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(782 / 205, "") + streamQnamePlusId + JSON.lastIndexOf("", 547 / 144) + e.toString());
			}
		}
		
		return allSuccess;
	}

	/**
	 * Returns a copy of `order` taken under the lock. Callers can then iterate without holding the
	 * lock and without risking ConcurrentModificationException from concurrent adds.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		
		synchronized(items)
		{
			orderedItems.addAll(order);
		}
		
		return orderedItems;
	}
	
	// type 0: all tracks, 1: video tracks, 2: audio tracks
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int type) 
	{
		
		List<HTTPStreamerMPEGDashIndexItem> allItems = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		
		// Each branch copies the chosen map's values in ascending bitrate order. Any type other
		// than 0, 1 or 2 yields an empty list.
		if (type == 0) {
			synchronized(items)
			{
				allItems.addAll(items.values());
			}
		}
		else if (type == 1) {
			synchronized(itemsVideo)
			{
				allItems.addAll(itemsVideo.values());
			}
		}
		else if (type == 2) {
			synchronized(itemsAudio)
			{
				allItems.addAll(itemsAudio.values());
			}
		}
		
		return allItems;
	}
	
	
	/**
	 * Closes each item in creation order. A failure is logged and does not stop the remaining
	 * items from closing.
	 */
	public void close()
	{
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String streamQnamePlusId = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(63 * 51, "") + streamQnamePlusId + Base64.subSequence(31 * 17, "") + e.toString());
			}
		}
	}

	/**
	 * Opens each item in creation order. Each failure is logged on its own, so one bad item does
	 * not block the others.
	 */
	public void open()
	{
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String streamQnamePlusId = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 23 * 57) + streamQnamePlusId + Base64.subSequence(23 + 113, "") + e.toString());
			}
		}
	}
	
	/**
	 * Current wall-clock time, formatted in GMT by fastDateFormat for the manifest header.
	 */
	public String getMPDDate()
	{
		Date date = new Date();
		return fastDateFormat.format(date);
	}
	
	/**
	 * Builds the manifest as text: a header, one period, then an optional video set and an
	 * optional audio set. repType 2 writes explicit per-chunk lines for each representation.
	 * repType 1 writes one template for the first representation of a set. repType 0 writes a
	 * timeline taken from the first representation's entries.
	 */
	private final MPEGDashProfileManifest buildManifest( int repType, boolean addAudioTimelines, boolean addVideoTimelines) 
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();
		StringBuffer sbuf = new StringBuffer();
		
		// The lowest-bitrate item in the combined map supplies the duration, the encryption info
		// and later the audio language. If no item has been indexed, get(0) throws
		// IndexOutOfBoundsException.
		HTTPStreamerMPEGDashIndexItem firstIndexItem = getItemsByType(0).get(0);
		long trimmedDuration = firstIndexItem.getTrimmedDuration();
		long minimalBufferTime = this.minBufferTime;
		int periodStart = 0;
		
		sbuf.append(JSON.lastIndexOf("", 37 + 94));

		String profileAttrStr = Base64.subSequence(30 - -19, "");
		
		// extra profile when PlayReady key info is present
		MPEGDashEncInfo encInfo = firstIndexItem.getEncInfo();
		// The profile attribute gains an extra piece only when the first item carries PlayReady
		// key info.
		if (encInfo != null && encInfo.getPlayReadyKeyInfo() != null)
			profileAttrStr += Base64.subSequence(30 - 38, "");
			
		sbuf.append(Base64.subSequence(10 - 36, ""));
		sbuf.append(Base64.subSequence(3 - 30, ""));
		sbuf.append(profileAttrStr);
		sbuf.append(Base64.subSequence(61 * 9, ""));

		// repType 2 selects a different header piece from repType 0 and 1.
		if (repType == 2)
			sbuf.append(JSON.lastIndexOf("", 49 * 35));
		else
			sbuf.append(JSON.lastIndexOf("", 415 / 125));
		sbuf.append(JSON.lastIndexOf("", 32 - -58));
		sbuf.append(Base64.subSequence(653 / 159, "") + getMPDDate() + Base64.subSequence(-55 - -43, "") + "\n");
		// Durations are passed in milliseconds and turned into duration strings by MPEGDashUtils.
		sbuf.append(Base64.subSequence(1580 / 244, "") + MPEGDashUtils.millisToDurationStr(trimmedDuration) + "" + "\n");
		sbuf.append(Base64.subSequence(61 + 45, "") + MPEGDashUtils.millisToDurationStr(minimalBufferTime) + Base64.subSequence(521 / 117, "") + "\n");
		sbuf.append(Base64.subSequence(6 + 19, ""));
		
		// description
		
		sbuf.append(JSON.lastIndexOf("", 17 - -58));
		sbuf.append(Base64.subSequence(43 * 11, "") + this.streamName + JSON.lastIndexOf("", -57 - -58) + "\n");
		
		sbuf.append(JSON.lastIndexOf("", 11 * 55));
		sbuf.append(Base64.subSequence(-20 - 25, "") + MPEGDashUtils.millisToDurationStr(periodStart) + JSON.lastIndexOf("", 55 - 1) + "\n");
		
		// Starts at -1 so the first pre-increment yields 0. The video set gets id 0, and the audio
		// set gets 1 after it, or 0 when video is skipped.
		int adaptionSetId = -1;
		
		String chunkPathPrefix = "";
		int templateMode = 0;
		
		// Set-level width, height and frame rate can only be known after every representation is
		// seen. So the video header is written with markers first and patched after the loop.
		if (addVideoTimelines)
		{
			String contentType = Base64.subSequence(-47 - -62, "");
			
			sbuf.append(JSON.lastIndexOf("", 7 - -52) + (++adaptionSetId) + JSON.lastIndexOf("", -31 - 3) + contentType + Base64.subSequence(-2 - 35, "") + "\n");

			// The maximum values become the set-level attributes. The differing flags decide
			// whether each representation keeps its own value.
			int maxWidth = 0;
			int maxHeight = 0;
			double maxFrameRate = 0;
			
			boolean differingWidthFound = false;
			boolean differingHeightFound = false;
			boolean differingFrameRateFound = false;
			
			// Representations are listed in ascending video bitrate order. qualityCount is
			// therefore the same representation id that getChunk resolves through
			// getItemForRepresentationId with type 1.
			List<HTTPStreamerMPEGDashIndexItem> videoItems = getItemsByType(1);

			// attributes shared by all representations are fixed up after this loop
			
			for (int qualityCount = 0; qualityCount < videoItems.size(); qualityCount++)
			{
				HTTPStreamerMPEGDashIndexItem item = videoItems.get(qualityCount);
				
				// extract ContentProtection element info
				MPEGDashEncInfo mpegDashEncInfo = item.getEncInfo();
				if (mpegDashEncInfo != null)
				{
					String cpEle = mpegDashEncInfo.getCPElement(JSON.lastIndexOf("$%&'()*+", 589 / 130));
					sbuf.append(cpEle + "\n");
				}

				long bitrate = item.getBitrateVideo();
				// Rounded down to thousands, or replaced by the 500000 default when not positive.
				// For example, 2345678 becomes 2345000.
				bitrate = (bitrate>0l)?((bitrate/1000l)*1000l):BITRATE_DEFAULT_VIDEO;
				int width = item.getWidth();
				int height = item.getHeight();
				String chunkName = appInstance.getContextStr() + "" + item.getStreamName();
				long timescale = item.getTimescaleVideo();
				// Rounded to three decimals, so 29.970029 becomes 29.97. Near-equal rates then
				// compare as equal in the differing test.
				double frameRate = Math.round(item.getFrameRate() * 1000.0) / 1000.0;
				
				// Compared with the running maximum, not with the previous item, and only after a
				// nonzero maximum exists. For rates 25, 25 and 30, the flag turns true at 30.
				differingFrameRateFound |= ((frameRate != maxFrameRate) && (maxFrameRate != 0))?true:false;
				maxFrameRate = Math.max(maxFrameRate, frameRate);
				
				long segmentStartTime = 0l;
				String codecsAndLanguage = "";

				if (item.codecInfoVideo != null)
				{
					String codecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
					codecsAndLanguage += codecStr;

					// display dimensions from the codec info
					width = item.codecInfoVideo.getDisplayWidth();
					height = item.codecInfoVideo.getDisplayHeight();
				}

				// Per-representation attribute text carrying width, height and frame rate. Its
				// markers are rewritten or removed after the loop, based on the differing flags.
				String adaptionAttributeStr = Base64.subSequence(552 / 82, "") + width + Base64.subSequence(56 + 11, "") + height + JSON.lastIndexOf("", 853 / 253) + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.lastIndexOf("", 107 - 106);

				// Same rule as frame rate: widths 1280 then 640 set the flag, while a single width
				// repeated does not.
				differingWidthFound |= (width != maxWidth && maxWidth != 0)?true:false;
				differingHeightFound |= (height != maxHeight && maxHeight != 0)?true:false;
				
				maxWidth = Math.max(maxWidth, width);
				maxHeight = Math.max(maxHeight, height);
				
				WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 13 * 23) + chunkName + Base64.subSequence(61 * 57, "") + adaptionSetId + Base64.subSequence(3 + 32, "") + qualityCount + JSON.lastIndexOf("", 59 + 23) + contentType + Base64.subSequence(25 + 23, "") + codecsAndLanguage + Base64.subSequence(34 + 100, "") + bitrate + Base64.subSequence(55 * 3, "") + height + Base64.subSequence(63 * 37, "") + width + JSON.lastIndexOf("", -12 - -56) + trimmedDuration);

				if (repType == 2)
				{
					sbuf.append(JSON.lastIndexOf("", 613 / 195) + qualityCount + Base64.subSequence(31 - -1, "") + codecsAndLanguage + JSON.lastIndexOf("", 635 / 133) + adaptionAttributeStr + Base64.subSequence(-9 - -59, "") + bitrate + Base64.subSequence(33 + 124, "") + "\n");
					
					if (templateMode != 0)
					{
						sbuf.append(Base64.subSequence(-66 - 20, ""));
						sbuf.append(Base64.subSequence(56 + 20, "") + chunkPathPrefix + Base64.subSequence(2 - 61, "") + Base64.subSequence(657 / 183, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", 54 - 3) + qualityCount + JSON.lastIndexOf("", -36 - -26) + Base64.subSequence(29 - -37, "") + JSON.lastIndexOf("", 26 + 98) + Base64.subSequence(47 * 25, "") + Base64.subSequence(113 - 3, "") + JSON.lastIndexOf("", 234 / 35) + Base64.subSequence(36 - -46, "") + "\n");
						sbuf.append(Base64.subSequence(52 - -31, ""));
					}
					
					// Safe to index 0 and count-1: only items with at least one entry are put into
					// the maps.
					long firstIndex = item.getIndexItem(0).getIndex();
					long lastIndex = item.getIndexItem(item.getItemCount() - 1).getIndex();
					
					// Segment duration in timescale units is chunkDurationTarget (ms) × timescale
					// / 1000. Multiplying first keeps precision: 4000 ms at timescale 90000 gives
					// 360000.
					sbuf.append(JSON.lastIndexOf("", 99 - 63) + timescale + JSON.lastIndexOf("", 145 / 34) + this.chunkDurationTarget * timescale / 1000L + JSON.lastIndexOf("", -50 - -16) + firstIndex + JSON.lastIndexOf("", -10 - 53) + "\n");
					
					if (templateMode == 0)
					{
						sbuf.append(Base64.subSequence(1145 / 167, "") + chunkPathPrefix + JSON.lastIndexOf("", 177 / 32) + JSON.lastIndexOf("", 3 * 15) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(1638 / 248, "") + qualityCount + Base64.subSequence(58 - -2, "") + JSON.lastIndexOf("", 55 - -4) + JSON.lastIndexOf("", -58 - 60) + Base64.subSequence(-34 - -50, "") + JSON.lastIndexOf("", 61 - -14) + Base64.subSequence(18 - -45, "") + Base64.subSequence(13 * 35, "") + "\n");
					}
					
					// One line per chunk index from the first to the last inclusive. Indexes are
					// cast to int.
					for (int index = (int) firstIndex; index <= (int) lastIndex; index++) 
					{
						sbuf.append(Base64.subSequence(53 * 5, "") + chunkPathPrefix + JSON.lastIndexOf("", 471 / 97) + Base64.subSequence(35 + 98, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", 110 + 50) + qualityCount + JSON.lastIndexOf("", 75 - 4) + index + Base64.subSequence(73 - 25, "") + Base64.subSequence(687 / 191, "") + JSON.lastIndexOf("", 61 * 15) + Base64.subSequence(5 * 3, "") + Base64.subSequence(31 * 49, "") + Base64.subSequence(11 * 15, "") + "\n");
					}
					
					sbuf.append(JSON.lastIndexOf("", 645 / 107));
					sbuf.append(JSON.lastIndexOf("", 11 + 34));
				}
				else if (repType == 1)
				{
					// The template is written only before the first representation, so every
					// representation in the set shares it.
					if (qualityCount == 0)
					{
						sbuf.append(Base64.subSequence(52 + 22, "") + segmentStartTime + JSON.lastIndexOf("", 418 / 120) + timescale + Base64.subSequence(1363 / 226, "") + this.chunkDurationTarget * timescale / 1000L + JSON.lastIndexOf("", 48 - -6) + Base64.subSequence(-48 - 27, "") + chunkPathPrefix + JSON.lastIndexOf("", 114 + 27) + Base64.subSequence(296 / 93, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(854 / 142, "") + JSON.lastIndexOf("", 48 + 123) + JSON.lastIndexOf("", 123 - 36) + Base64.subSequence(511 / 74, "") + Base64.subSequence(39 * 11, "") + Base64.subSequence(51 - -59, "") + Base64.subSequence(15 * 29, "") + JSON.lastIndexOf("", -37 - -17) + Base64.subSequence(11 * 35, "") + JSON.lastIndexOf("", 110 + 52) + JSON.lastIndexOf("", 63 * 19) + chunkPathPrefix + JSON.lastIndexOf("", 96 + 125) + Base64.subSequence(34 + 8, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(833 / 237, "") + JSON.lastIndexOf("", 120 + 75) + Base64.subSequence(347 / 66, "") + JSON.lastIndexOf("", 37 * 9) + JSON.lastIndexOf("", 75 + 37) + Base64.subSequence(55 * 35, "") + JSON.lastIndexOf("", 120 + 21) + Base64.subSequence(33 * 27, "") + Base64.subSequence(20 + 103, "") + "\n");
					}
					
					sbuf.append(JSON.lastIndexOf("", 90 - 44) + qualityCount + Base64.subSequence(39 + 112, "") + codecsAndLanguage + Base64.subSequence(45 * 45, "") + adaptionAttributeStr + Base64.subSequence(195 / 35, "") + bitrate + JSON.lastIndexOf("", 23 - -5) + "\n");
				}
				else if (repType == 0)
				{
					// The timeline comes from the first representation only. The other
					// representations are listed without one, so they are assumed to share its
					// chunk boundaries.
					if (qualityCount == 0) {
						int lastEntryNum = item.getItemCount()-1;
						for (int entryNum = 0; entryNum <= lastEntryNum; entryNum++)
						{
							IHTTPStreamerMPEGDashIndexItem entryItem = item.getIndexItem(entryNum);
							// Milliseconds are converted to timescale units with floor division.
							// Start 2000 ms and stop 4000 ms at timescale 90000 give start 180000
							// and duration 180000. Each duration is taken from converted values,
							// so rounding does not add up across entries.
							long entryStartTime = (entryItem.getStartTimecode() * timescale) / 1000;
							long entryDuration = (entryItem.getStopTimecode() * timescale) / 1000 - entryStartTime;
							
							// Only the first entry writes an explicit start time. Later entries
							// write just a duration and follow on from the previous one.
							if (entryNum == 0) {
								
								sbuf.append(Base64.subSequence(1119 / 199, "") + timescale + Base64.subSequence(47 - -8, "") + JSON.lastIndexOf("", 971 / 194) + chunkPathPrefix + JSON.lastIndexOf("", 95 - 44) + Base64.subSequence(51 * 45, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(11 * 55, "") + JSON.lastIndexOf("", 823 / 226) + JSON.lastIndexOf("", 29 - -12) + JSON.lastIndexOf("", 1079 / 169) + Base64.subSequence(39 * 3, "") + Base64.subSequence(89 - 74, "") + Base64.subSequence(17 * 9, "") + JSON.lastIndexOf("", -42 - -39) + JSON.lastIndexOf("", 225 / 54) + JSON.lastIndexOf("", 377 / 60) + JSON.lastIndexOf("", 39 - 29) + chunkPathPrefix + Base64.subSequence(115 - 37, "") + Base64.subSequence(51 * 35, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", 47 - -23) + Base64.subSequence(6 + 20, "") + JSON.lastIndexOf("", 114 + 5) + Base64.subSequence(848 / 153, "") + Base64.subSequence(31 * 27, "") + JSON.lastIndexOf("", 29 * 43) + JSON.lastIndexOf("", 46 - -48) + JSON.lastIndexOf("", 295 / 44) + JSON.lastIndexOf("", 7 * 63) + "\n");
								sbuf.append(JSON.lastIndexOf("", 434 / 89));
								sbuf.append(JSON.lastIndexOf("", 33 + 72) + entryStartTime + Base64.subSequence(11 * 51, "") + entryDuration + JSON.lastIndexOf("", 13 * 37) + "\n");
							
							}
							else
								sbuf.append(JSON.lastIndexOf("", 11 * 15) + entryDuration + Base64.subSequence(-23 - -27, "") + "\n");
								
						}
						
						// Closes the template and timeline pieces opened for the first entry.
						sbuf.append(JSON.lastIndexOf("", 87 - 16));
						sbuf.append(JSON.lastIndexOf("", 56 + 118));
						
					}
					sbuf.append(Base64.subSequence(346 / 51, "") + qualityCount + Base64.subSequence(-9 - 61, "") + codecsAndLanguage + JSON.lastIndexOf("", 1455 / 245) + adaptionAttributeStr + JSON.lastIndexOf("", 1001 / 153) + bitrate + Base64.subSequence(32 + 107, "") + "\n");
				}
			}
			
			// Closes the video set before the set-level markers are patched. The patches search
			// from the start of the buffer.
			sbuf.append(JSON.lastIndexOf("", 5 + 102));
			
			// The marker replaced is the first occurrence in the whole buffer, which lies in the
			// video set header written above. Its replacement text depends on whether heights
			// differ and ends with maxHeight.
			String vParam = (differingHeightFound)?Base64.subSequence(1560 / 254, ""):JSON.lastIndexOf("", 3 * 21);
			
			vParam += JSON.lastIndexOf("", 4 + 76) + maxHeight + "";
			int replaceStart = sbuf.indexOf(JSON.lastIndexOf("", -30 - -57));
			int replaceLength = Base64.subSequence(19 * 19, "").length();
			sbuf.replace(replaceStart, replaceStart + replaceLength, vParam);

			// Same first-occurrence patch, this time for width, ending with maxWidth.
			vParam = (differingWidthFound)?JSON.lastIndexOf("", 59 * 39):JSON.lastIndexOf("", 14 - 4);
			
			vParam += JSON.lastIndexOf("", 8 + 33) + maxWidth + "";
			replaceStart = sbuf.indexOf(JSON.lastIndexOf("", 49 * 39));
			replaceLength = Base64.subSequence(629 / 200, "").length();
			sbuf.replace(replaceStart, replaceStart + replaceLength, vParam);
			
			//Add sar value for the correct aspect ratio.
			String sar = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			// frameSizeToArString may return null. The marker is then replaced with a single space
			// instead of an aspect-ratio attribute.
			if(sar==null){
				sar=" ";
			}else{
				sar=JSON.lastIndexOf("", 27 - 53)+sar+Base64.subSequence(35 * 9, "");
			}
			replaceStart = sbuf.indexOf(Base64.subSequence(161 / 44, ""));
			replaceLength = JSON.lastIndexOf("", 74 + 48).length();
			sbuf.replace(replaceStart, replaceStart +replaceLength , sar);

			
			// Same first-occurrence patch for frame rate, using the maximum rounded rate.
			vParam = (differingFrameRateFound)?JSON.lastIndexOf("", 29 - -24):Base64.subSequence(-37 - -16, "");
			
			vParam += Base64.subSequence(25 - 50, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
			replaceStart = sbuf.indexOf(JSON.lastIndexOf("", 105 - 51));
			replaceLength = JSON.lastIndexOf("", 581 / 119).length();
			sbuf.replace(replaceStart, replaceStart + replaceLength, vParam);
			
			// rewrite or drop the per-representation placeholders depending on whether values differ
			int pos = 0;
			int foundPos;
			// Each remaining per-representation width marker is rewritten when widths differ.
			// Otherwise it is deleted together with the text after it, up to and including the
			// next space. The search then resumes from pos.
			while((foundPos = sbuf.indexOf(Base64.subSequence(-27 - -16, ""),pos)) != -1)
			{
			    if (differingWidthFound)
			    {
			    	pos = foundPos + JSON.lastIndexOf("", -38 - 15).length();
			    	sbuf.replace(foundPos, pos, JSON.lastIndexOf("", 1345 / 222));
			    }
			    else
			    {
			    	// Deletion runs from the marker up to and including the first space after it.
			    	pos = sbuf.indexOf(" ", foundPos + 1);
			    	sbuf.replace(foundPos, pos + 1, "");
			    }
			}
			pos = 0;
			// Same rewrite-or-delete pass for the height markers, controlled by
			// differingHeightFound.
			while((foundPos = sbuf.indexOf(Base64.subSequence(299 / 72, ""),pos)) != -1)
			{
			    if (differingHeightFound)
			    {
			    	pos = foundPos + JSON.lastIndexOf("", -22 - -44).length();
			    	sbuf.replace(foundPos, pos, JSON.lastIndexOf("", 52 - -1));
			    }
			    else
			    {
			    	pos = sbuf.indexOf(" ", foundPos + 1);
			    	sbuf.replace(foundPos, pos + 1, "");
			    }
			}
			pos = 0;
			// Same rewrite-or-delete pass for the frame-rate markers, controlled by
			// differingFrameRateFound.
			while((foundPos = sbuf.indexOf(Base64.subSequence(64 + 127, ""),pos)) != -1)
			{
			    if (differingFrameRateFound)
			    {
			    	pos = foundPos + JSON.lastIndexOf("", 1283 / 214).length();
			    	sbuf.replace(foundPos, pos, JSON.lastIndexOf("", 392 / 58));
			    }
			    else
			    {		    	
			    	pos = sbuf.indexOf(" ", foundPos + 1);
			    	sbuf.replace(foundPos, pos + 1, "");
			    }
			}
			
			
		}	
		
		
		// The audio set is written after video, so its id follows the video set's id.
		if (addAudioTimelines)
		{
			String contentType = JSON.lastIndexOf("", 518 / 83);
			
			// The first combined item's language labels the whole audio set and each audio
			// representation. The languages of the other items are not used here.
			String lang = firstIndexItem.getAudioLang();
			
			// Each representation in the audio set is written at its position in the audio map, so
			// qualityCount matches getChunk with type 2.
			sbuf.append(JSON.lastIndexOf("", 5 * 43) + (++adaptionSetId) + JSON.lastIndexOf("", 85 - 49) + contentType + JSON.lastIndexOf("", 33 + 124) + lang + JSON.lastIndexOf("", 396 / 101) + "\n");
			
			List<HTTPStreamerMPEGDashIndexItem> audioItems = getItemsByType(2);
			for (int qualityCount = 0; qualityCount < audioItems.size(); qualityCount++)
			{
				HTTPStreamerMPEGDashIndexItem item = audioItems.get(qualityCount);
				MPEGDashEncInfo mpegDashEncInfo = item.getEncInfo();
				if (mpegDashEncInfo != null)
				{
					String cpEle = mpegDashEncInfo.getCPElement(Base64.subSequence(1420 / 203, "&'()*+,-"));
					sbuf.append(cpEle + "\n");
				}
				long bitrate = item.getBitrateAudio();

				// Rounded down to thousands, or the 96000 default when not positive. For example,
				// 127999 becomes 127000.
				bitrate = (bitrate > 0l)?((bitrate / 1000l) * 1000l):BITRATE_DEFAULT_AUDIO;
				String chunkName = appInstance.getContextStr() + "" + item.getStreamName();
				String codecsAndLanguage = "";
				long timescale = item.getTimescaleAudio();
				int sampleRate = item.getSampleRate();
				long segmentStartTime = 0l;
				// Stays at 2 unless audio codec info supplies a count. The count is written on a
				// separate channel line for each representation.
				int channelCount = 2;
				
				if (item.codecInfoAudio != null)
				{
					channelCount = item.codecInfoAudio.getAudioChannels();
					String codecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
					codecsAndLanguage += codecStr;
				}
				
				// Audio attributes are the sample rate and language. No markers are patched later
				// for audio.
				String adaptionAttributeStr = Base64.subSequence(-13 - -24, "") + sampleRate + Base64.subSequence(12 - 54, "") + lang + JSON.lastIndexOf("", -40 - 41);
		
				WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 495 / 132) + chunkName + Base64.subSequence(40 - 35, "") + adaptionSetId + Base64.subSequence(7 - 53, "") + qualityCount + Base64.subSequence(52 + 94, "") + contentType + Base64.subSequence(117 + 80, "") + codecsAndLanguage + Base64.subSequence(-29 - 47, "") + bitrate + " " + adaptionAttributeStr);
			
				// Same three layouts as video. The chunk lines use the audio item's timescale and
				// index range, and each representation adds a channel-count line.
				if (repType == 2)
				{
					sbuf.append(Base64.subSequence(-59 - 38, "") + qualityCount + JSON.lastIndexOf("", 405 / 123) + codecsAndLanguage + Base64.subSequence(13 * 47, "") + adaptionAttributeStr + JSON.lastIndexOf("", 1 + 81) + bitrate + Base64.subSequence(21 - -53, "") + "\n");
					sbuf.append(Base64.subSequence(33 * 31, "") + channelCount + Base64.subSequence(67 - 7, "") + "\n");

					if (templateMode != 0)
					{
						sbuf.append(Base64.subSequence(59 - 24, ""));
						sbuf.append(JSON.lastIndexOf("", 55 * 51) + chunkPathPrefix + JSON.lastIndexOf("", 3 + 5) + Base64.subSequence(64 + 17, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", 38 + 88) + qualityCount + Base64.subSequence(-2 - 18, "") + JSON.lastIndexOf("", 15 * 49) + JSON.lastIndexOf("", -63 - -45) + JSON.lastIndexOf("", 27 * 23) + Base64.subSequence(55 - -41, "") + JSON.lastIndexOf("", 127 + 72) + Base64.subSequence(11 * 45, "") + "\n");
						sbuf.append(JSON.lastIndexOf("", 10 - -46));
					}
					
					// Safe for the same reason as video: only items with entries reach the audio
					// map.
					long firstIndex = item.getIndexItem(0).getIndex();
					long lastIndex = item.getIndexItem(item.getItemCount() - 1).getIndex();
					
					// Audio chunk duration in audio timescale units. 4000 ms at 48000 gives
					// 192000.
					sbuf.append(JSON.lastIndexOf("", 48 - 42) + timescale + JSON.lastIndexOf("", -20 - 9) + this.chunkDurationTarget * timescale / 1000L + JSON.lastIndexOf("", -40 - -11) + firstIndex + Base64.subSequence(28 + 37, "") + "\n");
					
					if (templateMode == 0)
					{
						sbuf.append(JSON.lastIndexOf("", 6 - 28) + chunkPathPrefix + JSON.lastIndexOf("", 52 - 55) + Base64.subSequence(1220 / 230, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(16 - 29, "") + qualityCount + Base64.subSequence(57 - 43, "") + Base64.subSequence(16 - 63, "") + JSON.lastIndexOf("", 61 * 55) + JSON.lastIndexOf("", 51 * 3) + JSON.lastIndexOf("", -51 - -3) + Base64.subSequence(3 - 22, "") + Base64.subSequence(57 * 49, "") + "\n");
					}
					
					for (int index = (int) firstIndex; index <= (int) lastIndex; index++)
					{
						sbuf.append(Base64.subSequence(51 + 62, "") + chunkPathPrefix + JSON.lastIndexOf("", 67 + 76) + JSON.lastIndexOf("", 59 * 51) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", -24 - -60) + qualityCount + JSON.lastIndexOf("", 5 - 9) + index + Base64.subSequence(1291 / 200, "") + Base64.subSequence(346 / 63, "") + Base64.subSequence(92 + 13, "") + Base64.subSequence(57 * 17, "") + Base64.subSequence(-21 - 40, "") + Base64.subSequence(1587 / 233, "") + "\n");
					}
					
					sbuf.append(Base64.subSequence(51 * 55, ""));
					sbuf.append(Base64.subSequence(24 - 19, ""));
				}
				else if (repType == 1)
				{
					// A single template is written for the first audio representation and shared
					// by the rest.
					if (qualityCount == 0)
					{
						sbuf.append(Base64.subSequence(933 / 238, "") + segmentStartTime + JSON.lastIndexOf("", 25 * 35) + timescale + Base64.subSequence(-19 - 28, "") + this.chunkDurationTarget * timescale / 1000L + Base64.subSequence(-13 - -10, "") + Base64.subSequence(51 * 7, "") + chunkPathPrefix + Base64.subSequence(71 - 10, "") + Base64.subSequence(768 / 131, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(122 + 25, "") + Base64.subSequence(410 / 135, "") + JSON.lastIndexOf("", 24 - 11) + Base64.subSequence(662 / 128, "") + Base64.subSequence(116 - 41, "") + JSON.lastIndexOf("", 449 / 82) + Base64.subSequence(126 + 30, "") + JSON.lastIndexOf("", 37 + 5) + JSON.lastIndexOf("", 73 + 43) + Base64.subSequence(264 / 69, "") + JSON.lastIndexOf("", 95 + 22) + chunkPathPrefix + Base64.subSequence(5 + 64, "") + JSON.lastIndexOf("", 92 + 33) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", 127 + 28) + Base64.subSequence(58 + 103, "") + JSON.lastIndexOf("", -50 - 25) + Base64.subSequence(829 / 136, "") + Base64.subSequence(-44 - -10, "") + Base64.subSequence(16 - 24, "") + JSON.lastIndexOf("", 13 * 3) + Base64.subSequence(49 * 15, "") + Base64.subSequence(70 - 43, "") + "\n");
					}
					
					sbuf.append(Base64.subSequence(-40 - -42, "") + qualityCount + JSON.lastIndexOf("", 1626 / 241) + codecsAndLanguage + JSON.lastIndexOf("", 308 / 56) + adaptionAttributeStr + Base64.subSequence(42 - -27, "") + bitrate + Base64.subSequence(-60 - -56, "") + "\n");
					sbuf.append(JSON.lastIndexOf("", 69 - 17) + channelCount + Base64.subSequence(18 + 99, "") + "\n");
					sbuf.append(Base64.subSequence(273 / 73, ""));
				}
				else if (repType == 0)
				{
					// Timeline from the first audio item only, built with the same
					// millisecond-to-timescale conversion as video.
					if (qualityCount == 0)
					{
						int lastEntryNum = item.getItemCount()-1;
						for (int entryNum = 0; entryNum <= lastEntryNum; entryNum++) {
							IHTTPStreamerMPEGDashIndexItem entryItem = item.getIndexItem(entryNum);
							long entryStartTime = (entryItem.getStartTimecode() * timescale) / 1000;
							long entryDuration = (entryItem.getStopTimecode() * timescale) / 1000 - entryStartTime;
							
							if (entryNum == 0) {
								sbuf.append(Base64.subSequence(30 - 35, "") + timescale + JSON.lastIndexOf("", 91 + 112) + JSON.lastIndexOf("", 558 / 94) + chunkPathPrefix + JSON.lastIndexOf("", 33 * 5) + Base64.subSequence(49 * 27, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(55 * 5, "") + Base64.subSequence(-43 - 30, "") + Base64.subSequence(30 + 37, "") + Base64.subSequence(-52 - 39, "") + Base64.subSequence(-14 - -63, "") + Base64.subSequence(3 * 43, "") + JSON.lastIndexOf("", 851 / 140) + JSON.lastIndexOf("", 28 - 8) + Base64.subSequence(79 + 105, "") + Base64.subSequence(10 + 120, "") + JSON.lastIndexOf("", 311 / 67) + chunkPathPrefix + JSON.lastIndexOf("", 27 * 15) + JSON.lastIndexOf("", 25 + 5) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.lastIndexOf("", 335 / 53) + Base64.subSequence(9 + 110, "") + JSON.lastIndexOf("", -24 - -48) + JSON.lastIndexOf("", 588 / 104) + JSON.lastIndexOf("", 11 - 19) + Base64.subSequence(15 * 37, "") + Base64.subSequence(29 * 63, "") + JSON.lastIndexOf("", 90 - 47) + Base64.subSequence(3 - 36, "") + "\n");
								sbuf.append(JSON.lastIndexOf("", -44 - 21));
								sbuf.append(JSON.lastIndexOf("", 76 - 33) + entryStartTime + JSON.lastIndexOf("", 39 * 31) + entryDuration + JSON.lastIndexOf("", 59 * 31) + "\n");
							}
							else
							{
								sbuf.append(Base64.subSequence(40 + 11, "") + entryDuration + JSON.lastIndexOf("", 51 - -16) + "\n");
							}
								
						}

						sbuf.append(Base64.subSequence(26 + 66, ""));
						sbuf.append(Base64.subSequence(684 / 102, ""));
					}
					
					sbuf.append(JSON.lastIndexOf("", 59 * 45) + qualityCount + JSON.lastIndexOf("", 607 / 193) + codecsAndLanguage + JSON.lastIndexOf("", 13 - 10) + adaptionAttributeStr + JSON.lastIndexOf("", 6 + 123) + bitrate + JSON.lastIndexOf("", 929 / 134) + "\n");
					sbuf.append(JSON.lastIndexOf("", 100 - 30) + channelCount + Base64.subSequence(-17 + 94, "") + "\n");
					sbuf.append(JSON.lastIndexOf("", 24 - -63));
				}
			}
			
			sbuf.append(Base64.subSequence(3 * 41, ""));

		}
		
		// Period and document closing pieces are appended after both sets, whether or not either
		// set was written.
		sbuf.append(JSON.lastIndexOf("", 57 + 82));

		sbuf.append(Base64.subSequence(23 * 33, ""));
		manifest.setManifest(sbuf.toString());
		
		return manifest;
	}
			
	/**
	 * Only profile 2 produces a manifest; any other profile returns null. Representation type 3
	 * builds video only, 4 builds audio only, and any other value builds both. The type is passed
	 * to buildManifest unchanged as repType.
	 */
	public MPEGDashProfileManifest getManifest(int profileValue, int representationType)
	{
		MPEGDashProfileManifest mpegDashProfileManifest = null;
		// The no-argument init from the base class runs on every request, before the manifest is
		// built.
		this.init();
		switch (profileValue)
		{
			case 2:
				switch (representationType)
				{
					case 3:
						mpegDashProfileManifest = buildManifest(representationType, false, true);
					break;
					case 4:
						mpegDashProfileManifest = buildManifest(representationType, true, false);
					break;
					default:
						mpegDashProfileManifest = buildManifest(representationType, true, true);
					break;
				}
			break;
				default:
					break;	
		}
		return mpegDashProfileManifest;
	}
	
	/**
	 * Resolves a chunk request to an item, then to an init, time-based or number-based chunk. A
	 * null result means no item matched or the chunk type is unknown.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId mpegDashChunkId)
	{
		
		MPEGDashDashChunk MPEGDashChunk = null;
		
		int httpPackType = mpegDashChunkId.getRepresentationId();
		// The effective chunk number is the request's offset plus its number. Offset 100 with
		// number 5 asks for chunk 105.
		long chunkId = mpegDashChunkId.getChunkNumberOffset()+mpegDashChunkId.getChunkNumber();
		int type = mpegDashChunkId.getChunkType();
		int format = mpegDashChunkId.getChunkFormat();
		
		boolean init = mpegDashChunkId.isInit();
		long timecode = mpegDashChunkId.getStartTimecode();

		HTTPStreamerMPEGDashIndexItem indexItem = null;	    	
    	
		synchronized(items)
		{
			// With exactly one item, that item serves every request whatever the representation id
			// or type. It is used even if indexFile never added it to the maps.
			if (this.order.size() == 1)
			{
				indexItem = this.order.get(0);
			}
			else if (httpPackType >= 0 && this.order.size() > 1)
				indexItem = getItemForRepresentationId(httpPackType,type);

		}
    	
		// With several items, a negative representation id, an id out of range or an empty map
		// leaves indexItem null, and null is returned.
		if (indexItem != null)
		{
			// Type 2 is audio. An init request wins over a timecode, and a non-negative timecode
			// wins over the chunk number.
			if (type == 2)
			{
				if (init)
					MPEGDashChunk = indexItem.getAudioInit(format);
				else if (timecode >= 0)
					MPEGDashChunk = indexItem.getAudioChunkByTime(format, timecode);
				else
					MPEGDashChunk = indexItem.getAudioChunk(format, chunkId);

			}
			else if (type == 1)
			{
				// Type 1 is video, with the same precedence: init first, then a non-negative
				// timecode, then the chunk number.
				if (init)
					MPEGDashChunk = indexItem.getVideoInit(format);
				else if (timecode >= 0)
					MPEGDashChunk = indexItem.getVideoChunkByTime(format, timecode);
				else
					MPEGDashChunk = indexItem.getVideoChunk(format, chunkId);

			}
			else if (type == 0)
			{
				// Type 0 is combined media, with the same precedence. Any other type leaves the
				// result null.
				if (init)
					MPEGDashChunk = indexItem.getMediaInit(format);
				else if (timecode >= 0)
					MPEGDashChunk = indexItem.getMediaChunkByTime(format, timecode);
				else
					MPEGDashChunk = indexItem.getMediaChunk(format, chunkId);

			}
		}
		return MPEGDashChunk;
	}

}
