/*
 * Builds the multi-bitrate index for one HTTP streaming session and renders its bootstrap data,
 * playlist document and media chunks. init creates a disconnected stream and either one index item
 * for a plain file or, for a media list, one item per eligible rendition via indexPlaylist. Every
 * item sits in the ordered list `order`, and playlist renditions are also keyed by total bitrate
 * in `items`; both are guarded by the monitor of `items`. The public methods iterate a snapshot of
 * `order`. getPlaylistStr encodes getABSTData output per item, and getChunk resolves a media id to
 * an item the same way getABSTData does.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Items keyed by the decimal string of their total bitrate; only indexPlaylist fills it, so a
	 * single-file index leaves it empty. Equal bitrates overwrite each other here but both stay in
	 * `order`.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in insertion order, which sets the order of stream names, bitrates and playlist
	 * entries; read and written only while holding the monitor of `items`.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	/**
	 * Runs the base init first so appInstance, streamName, streamExt and the play window are set
	 * before they are used below.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String mediaRoot, 
			String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String transcodeNGRP)
	{
		super.init(appContext, httpSession, mediaRoot, streamExt, streamName, playStart, playDuration, timedTextRequest, transcodeNGRP);
		
		MediaStreamMap streamsContainer = appInstance.getStreams();
		
		// Each index gets its own disconnected stream bound to this HTTP session and named from
		// the extension and stream name.
		stream = new MediaStreamDisconnected();
		stream.init(streamsContainer, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		int mediaReaderId = appInstance.getMediaReaderContentType(streamExt);
		
		// content type 2 is a media list (multi-bitrate playlist)
		if (mediaReaderId != 2)
		{
			// Plain file: one item covering the whole stream with the session's play window. It
			// goes into `order` only, so lookups by bitrate string miss it, and getABSTData and
			// getChunk reach it through their single-item shortcut.
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamExt+""+streamName);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());
			
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
		else
			indexPlaylist();
		
	}
	
	/**
	 * Returns the stored item stream names unchanged, in `order`, without passing them through
	 * adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> orderedItems = copyOrderedItems();
		for(HTTPStreamerSanJoseIndexItem item : orderedItems)
			list.add(item.getStreamName());
		return list;
	}

	/**
	 * Names go through adjustStreamName and nulls are dropped, so this list can be shorter than
	 * getBitrates and not index-aligned with it.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> orderedItems = copyOrderedItems();
		for(HTTPStreamerSanJoseIndexItem item : orderedItems)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				list.add(streamName);
		}
		return list;
	}
	
	/**
	 * One bitrate per item, in the same order as getStreamNamesRaw.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> orderedItems = copyOrderedItems();
		for(HTTPStreamerSanJoseIndexItem item : orderedItems)
			list.add(new Long(item.getBitrate()));
		return list;
	}

	/**
	 * Looks up by the bitrate key used in indexPlaylist, for example "800000". Returns null when
	 * the key is absent, which is always the case for a single-file index.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = null;
		
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	/**
	 * Parses the media list and adds one item per eligible rendition. A missing list, a missing
	 * first segment or an empty rendition list each set reloadMediaList and return without adding
	 * items. Exceptions are logged, and items added before the failure remain.
	 */
	public void indexPlaylist()
	{
		String name = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName,streamExt, httpStreamerSession);
			
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.subSequence(18 + 86, "")+name+Base64.subSequence(541 / 121, ""));
				return;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.lastIndexOf("", -17 - 23)+name+Base64.subSequence(51 + 50, ""));
				return;
			}
			
			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.lastIndexOf("", 21 * 5)+name+JSON.lastIndexOf("", 890 / 202));
				return;
			}
			
			// Cleared only once a usable rendition list exists, before any items are added.
			reloadMediaList = false;

			for (MediaListRendition mediaListRendition : renditions)
			{
				// only video renditions that are not audio-only
				if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
					continue;
				// The rendition name becomes the item's stream name, and its total bitrate becomes
				// both the item bitrate and its map key.
				String bitrateStr = mediaListRendition.getName();
				long bitrateTotal = mediaListRendition.getBitrateTotal();
		
				HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
				indexItem.setStreamName(bitrateStr);
				indexItem.setBitrate(bitrateTotal);

				// Playlist items resolve play aliases and use each rendition's own play window
				// instead of the session's.
				indexItem.setResolvePlayAlias(true);
				indexItem.setPlayStart(mediaListRendition.getPlayStart());
				indexItem.setPlayDuration(mediaListRendition.getPlayDuration());
				indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());

				synchronized(items)
				{
					// Key is the bitrate as a decimal string, matching what getChunk builds from a
					// positive mediaID.
					items.put(bitrateTotal+"", indexItem);
					order.add(indexItem);
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.lastIndexOf("", -56 - -48)+name+Base64.subSequence(12 - 5, "")+e.toString());
		}
		
	}
	
	/**
	 * Indexes every item in order. Each item's exception is caught and logged so one failing
	 * rendition does not stop the rest.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> orderedItems = copyOrderedItems();
		for(HTTPStreamerSanJoseIndexItem indexItem : orderedItems)
		{
			String name = appInstance.getContextStr()+""+indexItem.getStreamName();
			try
			{
				indexItem.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.lastIndexOf("", 94 + 6)+name+Base64.subSequence(-38 - 51, "")+e.toString());
			}
		}
	}

	/**
	 * Copies `order` under the lock so callers iterate without holding it; item work such as
	 * indexFile, open and close then neither blocks other callers nor meets concurrent
	 * modification.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> copyOrderedItems()
    {
		List<HTTPStreamerSanJoseIndexItem> list = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			list.addAll(order);
		}
		return list;
    }
	
	
	/**
	 * Closes every item, logging and continuing past any that throws.
	 */
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> orderedItems = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : orderedItems)
		{
			String name = appInstance.getContextStr()+""+indexItem.getStreamName();
			try
			{
				indexItem.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.lastIndexOf("", -21 + 93)+name+JSON.lastIndexOf("", -3 - -50)+e.toString());
			}
		}
	}
	
	/**
	 * Opens every item, logging and continuing past any that throws.
	 */
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> orderedItems = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : orderedItems)
		{
			String name = appInstance.getContextStr()+""+indexItem.getStreamName();
			try
			{
				indexItem.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(263 / 72, "")+name+Base64.subSequence(91 - 29, "")+e.toString());
			}
		}
	}
	
	/**
	 * With exactly one item, that item is used whatever bitrateStr is, including null. With
	 * several items, bitrateStr must match a key in `items`. With none, the result is null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		
		byte[] buf = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
        synchronized(items)
        {
            if (order.size() == 1)
                indexItem = order.get(0);
            else if (bitrateStr != null)
            {
            	if (order.size() > 1)
                    indexItem = items.get(bitrateStr);
            }
        }
        
        if (indexItem != null)
			buf = getABSTData(indexItem);
		return buf;
	}
	
	/**
	 * Serialises the bootstrap box for one item into a buffer sized exactly in advance. Returns
	 * null when the item is null, has no index entries, or the write throws; the exception is
	 * logged.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		
		byte[] abstData = null;
		
		if (indexItem != null)
		{
			int len = 0;

			try
			{
				int indexItemCount = indexItem.getIndexCount();
				if (indexItemCount > 0)
				{
					// One segment run entry declares a single segment holding all fragments.
					int refCount = 1;
					
			        String movieId = "";
			        String qualityIds = "";
			        String drm = "";
			        String metaData = "";
			        String segmentQualityIds = "";
			        String fragmentQualityIds = "";
			        int fragmentCount = indexItemCount;
				    
				    // The fixed parts add up to 88 bytes, plus 8 per segment run entry and 16 per
				    // fragment (4 number + 8 timestamp + 4 duration), plus six string lengths. For
				    // example, 10 fragments give 88 + 8 + 160 = 256 bytes before the strings.
				    len += 8; // atom size and name
				    len += 4; // version and flags
				    len += 4; // bootstrap info version
				    len += 1; // profile, live and update flags
				    len += 4; // time scale
				    len += 8; // current media time
				    len += 8; // SMPTE time code offset
				    len += SanJoseUtilities.getABSTStringLength(movieId);
				    len += 1; // server entry count
				    len += 1; // empty server entry
				    len += 1; // quality entry count
					len += SanJoseUtilities.getABSTStringLength(qualityIds);
					len += SanJoseUtilities.getABSTStringLength(drm);
					len += SanJoseUtilities.getABSTStringLength(metaData);
					len += 1; // segment run table count
					
					len += 8; // segment run table atom size and name
					len += 4; // version and flags
					len += 1; // quality entry count
					len += SanJoseUtilities.getABSTStringLength(segmentQualityIds);
				    len += 4; // segment run entry count
				    len += (refCount << 3);
				    
				    len += 1; // fragment run table count
				    len += 8; // fragment run table atom size and name
				    len += 4; // version and flags
				    len += 4; // time scale
				    len += 1; // quality entry count
				    len += SanJoseUtilities.getABSTStringLength(fragmentQualityIds);
				    len += 4; // fragment run entry count
				    len += fragmentCount << 4;
				    
					// The buffer is created with the computed length, so the byte count written
					// below must match the sum above.
					SanJoseRandomAccessBuffer out = new SanJoseRandomAccessBuffer(len);

					// Scratch arrays are reused for every field; each write uses only the leading
					// bytes just filled.
					byte[] intBuf = new byte[4];
					byte[] longBuf = new byte[8];
					
					// START ATOM ABST
					
					long filePos = out.getFilePointer();
					// Four placeholder bytes reserve the box size, filled in later by
					// writeAtomSize(filePos) once the whole box, nested tables included, has been
					// written.
					out.write(intBuf); // temp size
					out.write(JSON.lastIndexOf("", 62 - -23).getBytes()); // atom name
					
					BufferUtils.longToByteArray(1, intBuf, 0, 1); // version
					out.write(intBuf,0,1);

					BufferUtils.longToByteArray(0, intBuf, 0, 3); // flags
					out.write(intBuf,0,3);

					BufferUtils.intToByteArray(1, intBuf, 0, 4); // bootstrap info version
					out.write(intBuf);

					int profile = 0;
					boolean isLive = false;
					boolean isUpdate = false;
					// Profile goes in the top two bits, live adds 32 and update adds 1; with
					// profile 0, not live and not update, the byte is 0.
					BufferUtils.intToByteArray((profile << 6)+(isLive?32:0)+(isUpdate?1:0), intBuf, 0, 1);
					out.write(intBuf,0,1);
					
					BufferUtils.longToByteArray(1000, longBuf, 0, 4); // time scale
					out.write(longBuf,0,4);
					
					// The current media time is the stop timecode of the last index entry, in the
					// 1000-per-second time scale written above.
					BufferUtils.longToByteArray(indexItem.getIndexItem(indexItemCount-1).getStopTimecode(), longBuf, 0, 8); // current media time
					out.write(longBuf);
					
					BufferUtils.longToByteArray(0L, longBuf, 0, 8); // SMPTE time code offset
					out.write(longBuf);
					
					// Each string is written as its bytes followed by a zero terminator, so an
					// empty string costs one byte.
					out.write(movieId.getBytes());
					out.write(0);
					
					out.write(1); // server entry count
					out.write(0); // empty server entry
					out.write(1); // quality entry count
					
					out.write(qualityIds.getBytes());
					out.write(0);
					
					out.write(drm.getBytes());
					out.write(0);
					
					out.write(metaData.getBytes());
					out.write(0);

					out.write(1); // segment run table count

					// SEGMENT RUN TABLE

					long segmentTablePos = out.getFilePointer();
					out.write(intBuf); // temp size
					out.write(Base64.subSequence(307 / 69, "").getBytes()); // atom name
					
					BufferUtils.longToByteArray(1, intBuf, 0, 1); // version
					out.write(intBuf,0,1);

					BufferUtils.longToByteArray(0, intBuf, 0, 3); // flags
					out.write(intBuf,0,3);
					
					out.write(1); // quality entry count
					out.write(segmentQualityIds.getBytes());
					out.write(0);

					BufferUtils.longToByteArray(refCount, intBuf, 0, 4); // segment run entry count
					out.write(intBuf);

					int firstSegment = 1;
					// With refCount 1 this writes one entry: first segment 1, with fragments per
					// segment equal to the index count.
					for (int i = 0; i < refCount; i++)
					{
						BufferUtils.longToByteArray(firstSegment, intBuf, 0, 4); // first segment
						out.write(intBuf);
						
						BufferUtils.longToByteArray(indexItemCount, intBuf, 0, 4); // fragments per segment
						out.write(intBuf);
						
						firstSegment++;
					}

					// Back-patches the segment table size before the parent continues writing.
					out.writeAtomSize(segmentTablePos);
					
					out.write(1); // fragment run table count
					
					// FRAGMENT RUN TABLE
					
					long fragmentTablePos = out.getFilePointer();
					out.write(intBuf); // temp size
					out.write(JSON.lastIndexOf("", 21 * 33).getBytes()); // atom name
					
					BufferUtils.longToByteArray(1, intBuf, 0, 1); // version
					out.write(intBuf,0,1);

					BufferUtils.longToByteArray(0, intBuf, 0, 3); // flags
					out.write(intBuf,0,3);

					BufferUtils.longToByteArray(1000, intBuf, 0, 4); // time scale
					out.write(intBuf);
					
					out.write(1); // quality entry count
					out.write(fragmentQualityIds.getBytes());
					out.write(0);

					BufferUtils.longToByteArray(fragmentCount, intBuf, 0, 4); // fragment run entry count
					out.write(intBuf);
					
					// One entry per index entry, numbered from 1. For example, an entry from 0 to
					// 4000 writes number 1, timestamp 0 and duration 4000.
					for (int i = 0; i < indexItemCount; i++)
					{
						int fragmentNumber = i + 1;
						IHTTPStreamerSanJoseIndexItem item = indexItem.getIndexItem(i);
						long startTimecode = item.getStartTimecode();
						// Duration is truncated to 4 bytes while the timestamp keeps 8.
						long duration = item.getStopTimecode() - item.getStartTimecode();
						
						BufferUtils.longToByteArray(fragmentNumber, intBuf, 0, 4); // first fragment
						out.write(intBuf);
						
						BufferUtils.longToByteArray(startTimecode, longBuf, 0, 8); // fragment timestamp
						out.write(longBuf);
						
						BufferUtils.longToByteArray(duration, intBuf, 0, 4); // fragment duration
						out.write(intBuf);
					}

					out.writeAtomSize(fragmentTablePos);

					// END ATOM ABST
					
					out.writeAtomSize(filePos);
					
					out.close();
					
					abstData = out.toArray();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.lastIndexOf("", 7 * 5)+e.toString());
				e.printStackTrace();
			}
		}
		
		return abstData;
	}
	
	/**
	 * Builds the playlist text. A header carries the largest resolution, duration and mime type;
	 * then comes one entry per indexed item, or, with a VOD transcoder session, one entry per
	 * transcoder destination. Exceptions while appending are logged and the partial text is still
	 * returned.
	 */
	public String getPlaylistStr()
	{
		init();
		
		// A non-null VOD session switches the body from per-item entries to per-destination
		// entries.
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();	

		StringBuffer out = new StringBuffer();
		int w = -1;
		int h = -1;
		long d = -1;
		String mimeType = null;
		byte[] bytes = null;
		List<HTTPStreamerSanJoseIndexItem> orderedItems = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : orderedItems)
		{
			int curW = indexItem.getWidth();
			int curH = indexItem.getHeight();
			if (curH > 0 && curW > 0)
			{
				// Replaces the kept size only when both dimensions are strictly larger. 1280x720
				// then 1920x1080 keeps 1920x1080, but 640x360 then 480x480 keeps 640x360.
				if (curW > w && curH > h)
				{
					w = curW;
					h = curH;
				}
			}
			
			// Duration, mime type and metadata bytes come from the first item that supplies a
			// value.
			if (d < 0)
				d = indexItem.getTrimmedDuration();
			
			if (mimeType == null)
				mimeType = indexItem.getMimeType();
			
			if (vodSession != null && bytes == null)
				bytes = indexItem.getMetaDataBytes();
			
		}

		HTTPStreamerSanJoseTranscoderVODIndex vodMediaIndex = null;
		
		// Positive maximum dimensions from the transcoder index override those taken from the
		// items.
		if (vodSession != null)
			vodMediaIndex = (HTTPStreamerSanJoseTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();

		if (vodMediaIndex != null)
		{
			if (vodMediaIndex.maxWidth > 0 && vodMediaIndex.maxHeight > 0)
			{
				w = vodMediaIndex.maxWidth;
				h = vodMediaIndex.maxHeight;
			}
		}
		
		try
		{
			out.append(JSON.lastIndexOf("", 3 - 1));
			out.append(Base64.subSequence(1357 / 239, ""));
			if (streamName != null)
				out.append(JSON.lastIndexOf("", -8 - 36)+xmlCleanStr(streamName)+Base64.subSequence(-47 - -30, "")+"\n");
			if (w > 0 && h > 0)
			{
				out.append(JSON.lastIndexOf("", 23 * 9)+w+JSON.lastIndexOf("", -5 - -37)+"\n");
				out.append(Base64.subSequence(54 - 60, "")+h+Base64.subSequence(39 * 57, "")+"\n");
			}
			if (d > 0)
				out.append(Base64.subSequence(99 - 91, "")+(((double)d)/1000.0)+Base64.subSequence(-37 - -19, "")+"\n");
			if (mimeType != null)
				out.append(Base64.subSequence(801 / 193, "")+mimeType+JSON.lastIndexOf("", 1012 / 186)+"\n");

			out.append(JSON.lastIndexOf("", 63 - 52));
			out.append(Base64.subSequence(41 * 45, ""));
			
			int streamIndex = 1;
			
			// Maps the bootstrap data's CRC to the id it was first written under; abstID starts at
			// 1 and grows only when new data is seen.
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int abstID = 1;
			for (HTTPStreamerSanJoseIndexItem indexItem : orderedItems)
			{
				byte[] abstData = getABSTData(indexItem);
				String streamIdStr = Base64.subSequence(7 * 47, "");
			
				int cacheIndex = 0;
				if (abstData != null)
				{
					// With several items, identical bootstrap data is emitted once. Data A, A, B
					// yields ids 1, 1, 2 and two bootstrap entries.
					if (order.size() > 1)
					{
						// identical bootstrap data is written once and shared
						Checksum dataCrc = new CRC32();
						dataCrc.update(abstData, 0, abstData.length);
						long crcValue = dataCrc.getValue();
						
						ABSTCacheItem abstCacheItem = abstCache.get(streamIdStr+""+crcValue);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(abstID, Base64.encodeBytes(abstData, 8));
							abstID++;
							abstCache.put(streamIdStr+""+crcValue, abstCacheItem);
							out.append(Base64.subSequence(48 - 14, "")+
									streamIdStr+
									Base64.subSequence(-27 - -23, "")+
									abstCacheItem.cacheIndex+
									JSON.lastIndexOf("", 7 * 35)+
									abstCacheItem.cacheKey+
									Base64.subSequence(123 + 105, "")+
									"\n"
							);
						}
						cacheIndex = abstCacheItem.cacheIndex;
					}
					else
					{
						// A single item always uses id 1 and is written without hashing.
						cacheIndex = 1;
						out.append(Base64.subSequence(29 * 31, "")+
								streamIdStr+
								Base64.subSequence(530 / 85, "")+
								cacheIndex+
								JSON.lastIndexOf("", 76 + 63)+
								Base64.encodeBytes(abstData, 8)+
								JSON.lastIndexOf("", -29 - 33)+
								"\n"
						);
					}
				}
				
				// Per-item media entries are written only without a VOD session; otherwise the
				// bootstrap entries above are the only per-item output.
				if (vodSession == null)
				{
					// Falls back from the declared bitrate to the calculated one, then to 125000.
					long bitrate = 1000 * 1000 / 8;
					if (indexItem.getBitrate() > 0)
						bitrate = indexItem.getBitrate();
					else if (indexItem.getCalculatedBitrate() > 0)
						bitrate = indexItem.getCalculatedBitrate();

					// Integer division by 1024 turns 125000 into 122; anything under 1024 is
					// raised to 1.
					long kbitrate = bitrate / 1024;
					if (kbitrate <= 0)
						kbitrate = 1;
					
					String bitrateStr = bitrate + "";
					String kbitrateStr = kbitrate + "";
					String resolutionStr = "";
					// w and h are reused here for this item's own size, after the header has
					// already been written.
					w = indexItem.getWidth();
					h = indexItem.getHeight();
					if (w > 0 && h > 0)
						resolutionStr = Base64.subSequence(28 - 20, "") + w + Base64.subSequence(61 * 49, "") + h
								+JSON.lastIndexOf("", 41 * 15);
					
					
					// Each optional part of the media id template is filled with its value when
					// positive or non-null, or removed otherwise. The final replace inserts the
					// bitrate, which getChunk later receives back as mediaID.
					String mediaId = JSON.lastIndexOf("", -4 - 6);
					
					if (playStart > 0L)
						mediaId = mediaId.replace(Base64.subSequence(7 - 1, ""), Base64.subSequence(70 - 54, "") + playStart);
					else
						mediaId = mediaId.replace(JSON.lastIndexOf("", 368 / 61), "");
					
					if (playDuration > 0L)
						mediaId = mediaId.replace(Base64.subSequence(63 * 9, ""), Base64.subSequence(56 + 35, "") + playDuration);
					else
						mediaId = mediaId.replace(JSON.lastIndexOf("", -39 - -15), "");

					if (vodTranscodeNGRP != null)
						mediaId = mediaId.replace(JSON.lastIndexOf("", 23 * 47), Base64.subSequence(41 - 21, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						mediaId = mediaId.replace(JSON.lastIndexOf("", 35 - -57), "");					
					
					mediaId = mediaId.replace(JSON.lastIndexOf("", 210 / 51), bitrateStr);

					out.append(Base64.subSequence(-36 - -47, "") +
							streamIndex + Base64.subSequence(4 - 50, "") +
							cacheIndex + JSON.lastIndexOf("", 102 + 113) +
							resolutionStr + JSON.lastIndexOf("", 77 + 55) +
							kbitrateStr + JSON.lastIndexOf("", 1 - -20) +
							mediaId + Base64.subSequence(62 - 12, "")+
							"\n");
					
					String metaData = indexItem.getMetaData();
					if (metaData != null)
					{
						out.append(Base64.subSequence(9 - -34, "") +
								metaData + Base64.subSequence(503 / 164, "")+
								"\n");
					}
					
					out.append(Base64.subSequence(21 * 41, ""));
					
					// Counts only the entries actually written, so ids stay consecutive from 1.
					streamIndex++;
				}
			}

			if (vodSession != null)
			{
				// Holding the session lock keeps the destination order and map consistent while
				// they are read.
				synchronized (vodSession.getLock())
				{
					List<String> destOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map destMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for (String key : destOrder)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex destIndex = (HTTPStreamerSanJoseTranscoderVODDestinationIndex)destMap.get(key);
						if (destIndex == null)
							continue;
						AMFDataList metaDataList = null;
						AMFDataMixedArray metaData = null;
						if (bytes != null)
						{
							try
							{
								// The metadata is parsed afresh for each destination, so values
								// written for one destination do not carry into the next. A parse
								// failure leaves metaData null and the entry is written without
								// metadata.
								metaDataList = new AMFDataList(bytes);
								if (metaDataList != null && metaDataList.size() >= 2)
								{
									// type 8 is a mixed array
									if (metaDataList.getType(1) == 8)
										metaData = (AMFDataMixedArray)metaDataList.get(1);
								}
							}
							catch (Exception e1)
							{}
						}
						// Only video transcodes have frame rate, level, profile and dimensions
						// replaced with the destination's values.
						if (metaData != null)
						{
							if (destIndex.isVideoTranscode)
							{
								metaData.put(Base64.subSequence(1133 / 178, ""), new AMFDataItem(Base64.subSequence(7 + 29, "")));
								metaData.put(Base64.subSequence(41 * 31, ""), new AMFDataItem(destIndex.frameRate));
								metaData.put(JSON.lastIndexOf("", 157 / 48), new AMFDataItem(destIndex.frameRate));
								metaData.put(JSON.lastIndexOf("", 98 + 51), new AMFDataItem(destIndex.level));
								metaData.put(JSON.lastIndexOf("", 121 + 31), new AMFDataItem(destIndex.profile));
								metaData.put(JSON.lastIndexOf("", 124 + 31), new AMFDataItem(destIndex.width));
								metaData.put(Base64.subSequence(-32 - -35, ""), new AMFDataItem(destIndex.height));
								metaData.put(Base64.subSequence(-12 + 116, ""), new AMFDataItem(destIndex.width));
								metaData.put(Base64.subSequence(1262 / 193, ""), new AMFDataItem(destIndex.height));
								metaData.put(JSON.lastIndexOf("", 13 + 121), new AMFDataItem(destIndex.width));
								metaData.put(Base64.subSequence(57 * 43, ""), new AMFDataItem(destIndex.height));
							}
						}
						byte[] bytesData = null;
						// The whole list is serialised, so the edited mixed array goes out with
						// the list's other elements.
						if (metaData != null)
							bytesData = metaDataList.serialize();
						String metaDataStr = null;
						if (bytesData != null)
							metaDataStr = Base64.encodeBytes(bytesData, 8);
						
						// This path writes only the kbps value, with the same floor of 1 as above.
						long bitrate = (long) ((destIndex.getBitrate()));
						long kbitrate = bitrate / 1024;
						if (kbitrate <= 0)
							kbitrate = 1;
						String bitrateStr = kbitrate + "";
						// Every destination entry points at bootstrap id 1.
						int cacheIndex = 1;
						String resolutionStr = "";
						w = destIndex.width;
						h = destIndex.height;
						if (w > 0 && h > 0)
							resolutionStr = Base64.subSequence(103 + 99, "") + w + JSON.lastIndexOf("", 63 * 63) + h
									+ JSON.lastIndexOf("", 20 + 36);

						String mediaId = Base64.subSequence(926 / 138, "");

						if (playStart > 0L)
							mediaId = mediaId.replace(JSON.lastIndexOf("", 143 / 43), Base64.subSequence(37 * 13, "") + playStart);
						else
							mediaId = mediaId.replace(Base64.subSequence(61 * 25, ""), "");

						if (playDuration > 0L)
							mediaId = mediaId.replace(Base64.subSequence(-29 - -22, ""), JSON.lastIndexOf("", 954 / 230) + playDuration);
						else
							mediaId = mediaId.replace(Base64.subSequence(-14 - -7, ""), "");

						if (vodTranscodeNGRP != null)
							mediaId = mediaId.replace(Base64.subSequence(932 / 138, ""), Base64.subSequence(33 * 45, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							mediaId = mediaId.replace(JSON.lastIndexOf("", 126 + 76), "");

						// The destination key, not a bitrate, fills the last slot of the media id.
						mediaId = mediaId.replace(JSON.lastIndexOf("", 26 - 42), key);

						out.append(Base64.subSequence(24 - 15, "") + streamIndex + JSON.lastIndexOf("", 186 / 57)
								+ cacheIndex + JSON.lastIndexOf("", -4 - -41) + resolutionStr + JSON.lastIndexOf("", 1592 / 249)
								+ bitrateStr + JSON.lastIndexOf("", 29 * 55) + mediaId + Base64.subSequence(-34 - 54, "") + "\n");

						if (metaDataStr != null)
						{
							out.append(JSON.lastIndexOf("", -26 - 32) + metaDataStr + JSON.lastIndexOf("", 105 + 119)+"\n");
						}

						out.append(JSON.lastIndexOf("", 21 * 47));

						streamIndex++;
					}
				}
			}
			
			out.append(JSON.lastIndexOf("", 690 / 129));
	        
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(28 + 115, "")+e.toString());
		}
		
		// Returns whatever was appended, even after an exception.
		return out.toString();
	}
	

	/**
	 * Non-positive mediaID gives a null key, which still finds the only item of a single-item
	 * index. Otherwise the decimal string must match a bitrate key, for example 800000 gives
	 * "800000". Returns null when no item is found.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int mediaID, long chunkID)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		String bitrateStr = null;
		
		if (mediaID > 0)
			bitrateStr = mediaID + "";
		
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
        synchronized(items)
        {
            if (order.size() == 1)
                indexItem = order.get(0);
            else if (bitrateStr != null)
            {
            	if (order.size() > 1)
                    indexItem = items.get(bitrateStr);
            }
        }
        
        if (indexItem != null)
			chunk = indexItem.getChunk(chunkID, mediaID);
		return chunk;
	}
	
}
