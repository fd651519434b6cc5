/*
 * Keeps an ordered list of chunk index items for one on-demand stream and turns it into playlist
 * text, chunk objects and caption text. Before any other call, the first init overload must run:
 * it stores the application context, session and play window and reads boolean overrides from
 * properties. The no-argument init lazily reads chunk and caption grouping settings once, and both
 * playlist builders call it first. An item's position in the list is the sequence number used in
 * playlist entries and the index used to find chunks. Chunk media comes from the abstract
 * fillChunk in subclasses, and caption text comes from an attached WebVTT provider.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

// base class for an HTTP Live Streaming VOD index: holds the chunk items of a stream
// and builds the chunk playlists and subtitle playlists from them

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	// internal members
	
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();										// list of IHTTPStreamerCupertinoIndexItem objects, one per chunk
	/**
	 * Appended after the duration on every entry line of both the media playlist and the subtitle
	 * playlist; it is empty by default.
	 */
	protected String titleStr = "";
	/**
	 * Only isDoEncryption and getEncURL read this class-level value; the key lines in the playlist
	 * are built from each item's own enc info instead.
	 */
	protected CupertinoEncInfo encInfo = null;
	
	/**
	 * Every playlist method casts this to HTTPStreamerApplicationContextCupertinoStreamer, so any
	 * other context type makes them throw ClassCastException.
	 */
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	
	protected String streamExt = null;
	protected String streamName = null;

	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;	// the httpStreamerSession session that is using this data 
	
	/**
	 * With the default 10000 ms, the playlist target duration starts at 10 seconds and the
	 * subtitle target at 25 * 10 = 250 seconds.
	 */
	protected int chunkDurationTarget = 10000;	// target chunk duration in milliseconds
	/**
	 * Stays true until init() has read the property overrides; clearing it turns every later
	 * init() call into a no-op.
	 */
	protected boolean init = true;
	/**
	 * Chooses between the two URI templates used for each entry in both playlists.
	 */
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * getPlaylistStr uses this mode as it is, except in update mode, where audioCodec or
	 * packetizeAllTS may replace it for that call only.
	 */
	protected int streamMode = 1;
	/**
	 * getStreamBitrates adds this to videoBitrate, so with both left at -1 the reported bitrate is
	 * -2.
	 */
	protected int audioBitrate = -1;
	/**
	 * In update mode getPlaylistStr maps values 1, 2 and 10 to stream modes 4, 2 and 3; any other
	 * value keeps the current mode.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;

	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();			// codec config data
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();			// codec config data
	
	/**
	 * getSubtitleChunk adds captions only when this request is non-null, even though the provider
	 * is queried with the query string and not with this request.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	/**
	 * When this is null, getSubtitleChunk returns only the header line and no captions.
	 */
	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	/**
	 * The number of consecutive index items covered by one subtitle chunk; it is also the divisor
	 * in getSubtitlelistStr, so it must not be zero.
	 */
	protected int numberGroupedCaptionChunks = 25;
	protected boolean useWebVTTForCaption = false;
	
	
	/**
	 * Each call stores the request state, sets fixed codec ids and then applies property
	 * overrides; appContext must be non-null because its application instance is read at once.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String src, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		
		this.streamExt = streamExt;
		this.streamName = streamName;
		
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		// These fixed ids are what getCodecsStr and getCodecsAudioStr turn into codec strings
		// unless a subclass changes the codec infos.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

		WMSProperties props1 = appContext.getProperties();
		WMSProperties props2 = this.appInstance.getProperties();
		
		WMSProperties headerProperties = appContext.getAppInstance().getTimedTextProperties();
		
		// Each lookup passes the current value as its default, so a key that is absent leaves the
		// value alone, and for a key set in both places the application instance properties read
		// second win.
		relativePlaylistItems = props1.getPropertyBoolean(JSON.lastIndexOf("", 22 - -60), relativePlaylistItems);
		relativePlaylistItems = props2.getPropertyBoolean(JSON.lastIndexOf("", 1444 / 220), relativePlaylistItems);

		// A second key pair is read after the first, so when both pairs are set, these lookups
		// decide relativePlaylistItems.
		relativePlaylistItems = props1.getPropertyBoolean(JSON.lastIndexOf("", 413 / 84), relativePlaylistItems);
		relativePlaylistItems = props2.getPropertyBoolean(JSON.lastIndexOf("", 13 * 53), relativePlaylistItems);
	
		relativePlaylistPlaylists = props1.getPropertyBoolean(JSON.lastIndexOf("", 112 - 103), relativePlaylistPlaylists);
		relativePlaylistPlaylists = props2.getPropertyBoolean(JSON.lastIndexOf("", 32 - -52), relativePlaylistPlaylists);

		relativePlaylistPlaylists = props1.getPropertyBoolean(Base64.subSequence(730 / 159, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = props2.getPropertyBoolean(Base64.subSequence(9 + 21, ""), relativePlaylistPlaylists);

		// Context properties are read first and timed text properties second, so a value in the
		// timed text properties wins.
		useWebVTTForCaption = props1.getPropertyBoolean(Base64.subSequence(33 * 7, ""), useWebVTTForCaption);
		useWebVTTForCaption = headerProperties.getPropertyBoolean(JSON.lastIndexOf("", 39 - 19), useWebVTTForCaption);
		
	}
	
	// override to resolve the stream name for a given bitrate
	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}
	
	/**
	 * Resolves a play alias through ApplicationInstance, so appInstance must be that class;
	 * returns null when alias resolution gives null, and getStreamNames then returns an empty
	 * list.
	 */
	protected String adjustStreamName(String streamName)
	{
		String newStreamName = "";
    	String streamExtDel = JSON.lastIndexOf("", 28 - -30);
        int pos;
        
        newStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
        if (newStreamName != null)
        {
            // decodeStreamExtension splits the resolved name into the name, taken from element 0,
            // and an extension, taken from element 1.
            String[] parts = ModuleUtils.decodeStreamExtension(newStreamName, streamExtDel);
            newStreamName = parts[0];
            String extension = parts[1];
        
            // Only when the marker is absent and the separator is found is the name cut to the
            // text before the separator.
            boolean hasMarker = newStreamName.indexOf(JSON.lastIndexOf("", 122 + 87)) >= 0;
            pos = newStreamName.indexOf("");
            if (!hasMarker && pos >= 0)
            {
            	streamName = newStreamName.substring(pos+1);
            	newStreamName = newStreamName.substring(0,pos);
            }
        }
              
        return newStreamName;
	}
	
	/**
	 * Does nothing in this class.
	 */
	public void close()
	{
		
	}

	/**
	 * Does nothing in this class.
	 */
	public void open()
	{
		
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}
	
	// return the original list of items that were passed in - non-adjusted path to aliases
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(this.streamName);
		return streamNames;
	}
	
	/**
	 * Returns either one name resolved through adjustStreamName or an empty list, never the raw
	 * name.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		String newStreamName = adjustStreamName(this.streamName);
        if (newStreamName != null)
        	streamNames.add(newStreamName);
		
		return streamNames;
	}
	
	/**
	 * Reports a single combined value; for example, video 800000 plus audio 128000 gives 928000.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> bds = new ArrayList<Long>();
		long bd = videoBitrate + audioBitrate;
		bds.add(bd);
		return bds;
	}
	
	/**
	 * Returns null when the file name gives a negative index or an index at or past the item
	 * count; otherwise a new chunk carrying that index is filled by the subclass.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean doDataOnly, long targetTotalBytes, boolean capChunkToTargetSize)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
		if (chunkIndex >= 0)
		{
			IHTTPStreamerCupertinoIndexItem seg = chunkIndex < items.size() ? items.get(chunkIndex) : null;
			if (seg != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);					
				fillChunk(seg, chunk, doDataOnly, targetTotalBytes, capChunkToTargetSize);
			}
		}
        
		return chunk;        
	}
	
	/**
	 * Reads the chunk duration target and the caption group size only on the first call; for the
	 * group size the timed text properties are read last and so win.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties props1 = appContext.getProperties();
			WMSProperties props2 = appContext.getAppInstance().getHTTPStreamerProperties();
			
			// As in the other init, each lookup keeps the earlier value as its default, so
			// properties read later take precedence.
			chunkDurationTarget = props1.getPropertyInt(JSON.lastIndexOf("", 7 * 43), chunkDurationTarget);
			chunkDurationTarget = props2.getPropertyInt(Base64.subSequence(41 * 51, ""), chunkDurationTarget);
			
			chunkDurationTarget = props1.getPropertyInt(JSON.lastIndexOf("", 1654 / 241), chunkDurationTarget);
			chunkDurationTarget = props2.getPropertyInt(Base64.subSequence(63 * 49, ""), chunkDurationTarget);
			
			numberGroupedCaptionChunks = props1.getPropertyInt(JSON.lastIndexOf("", 1067 / 219), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = props2.getPropertyInt(Base64.subSequence(35 * 15, ""), numberGroupedCaptionChunks);
			
			WMSProperties headerProperties = appContext.getAppInstance().getTimedTextProperties();
			numberGroupedCaptionChunks = headerProperties.getPropertyInt(JSON.lastIndexOf("", -60 - 47), numberGroupedCaptionChunks);
			
			init = false;
		}
	}
	
	// implement this method to fill the LiveStreamPacketizerCupertinoChunk with audio and video data
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem seg, LiveStreamPacketizerCupertinoChunk outChunk, boolean doDataOnly, long targetTotalTagSize, boolean capChunkToTargetSize);
	
	/**
	 * Returns null when the item has no enc info, when its method is not reported in the playlist,
	 * or when a key-header method has no URL; otherwise it returns one or more tag lines ending in
	 * newlines.
	 */
	private final String buildEncryptionKeyTag(IHTTPStreamerCupertinoIndexItem seg)
	{
		String keyTag = null;
		
		CupertinoEncInfo encInfo = seg.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encURLStr = encInfo.getEncUrl();
					if (encURLStr == null)
						return keyTag;
					
					String extraTagAttrs = "";
					// When present, the IV is written as a hex string from
					// BufferUtils.encodeHexString.
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes != null)
						extraTagAttrs += JSON.lastIndexOf("", 10 + 101) + BufferUtils.encodeHexString(encIVBytes);
					if (encInfo.getEncKeyFormat() != null)
						extraTagAttrs += Base64.subSequence(89 + 49, "") + encInfo.getEncKeyFormat() + "";
					if (encInfo.getEncKeyFormatVersion() != null)
						extraTagAttrs += JSON.lastIndexOf("", 118 + 85) + encInfo.getEncKeyFormatVersion() + "";
					
					keyTag = JSON.lastIndexOf("", 23 * 13).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + extraTagAttrs + "\n";
	
					String argChar = "";
					if (encURLStr.indexOf("") >= 0)
						argChar = "";
					
					// A suffix is appended to the key URL before the URL is put into the tag
					// template.
					encURLStr = encURLStr + argChar + Base64.subSequence(43 * 39, "") + "" + JSON.lastIndexOf("", 114 + 109);
	
					keyTag = keyTag.replace(Base64.subSequence(1155 / 198, ""), encURLStr);
				}
				
				// When a method passes both checks, the result of this branch replaces the key tag
				// built above rather than adding to it.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String extraTagAttrs = "";
					String encPRHeaderStr = encInfo.getEncPlayReadyHeader();
					if (encPRHeaderStr != null)
					{
						byte[] encIVBytes = encInfo.getEncIVBytes();
						if (encIVBytes != null)
							extraTagAttrs += Base64.subSequence(7 * 45, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";
						// The IV line, when present, is placed before the header line in the
						// returned text.
						keyTag = extraTagAttrs + JSON.lastIndexOf("", 142 / 37).replace("", encPRHeaderStr) + "\n";
					}
				}
			}
		}
		
		return keyTag;
	}
	
	// build the media playlist string listing every chunk of this stream
	public String getPlaylistStr(boolean updateMode)
	{
		// Makes sure chunkDurationTarget reflects property overrides before the target duration is
		// computed.
		init();
		
		StringBuffer sb = new StringBuffer();
		
		// The division is integer division, so 10500 ms gives "10" before Math.round sees it.
		String chunkDurationTargetStr = Math.round(chunkDurationTarget/1000) + "";
		
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		int codecStringFmtId = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
		boolean packetizeAllTS = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isPacketizeAllStreamsAsTS();
		int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistAllowCaching();
		String vodPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistType();
		
		// The header line always comes first, and the version line is added only for a positive
		// version.
		sb.append(Base64.subSequence(-13 - -7, ""));
		if (extXVersion > 0)
			sb.append(Base64.subSequence(9 - 4, "").replace("", extXVersion + "") + "\n");
		
		// loop through list and find max value (target duration in seconds)
		long maxDuration = 10;
		try	{maxDuration = Long.parseLong(chunkDurationTargetStr);}catch(Exception e){}
		
		// calculate the max size from the EXTINFs
		
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		// The first pass walks the same durations as the second pass only to raise maxDuration.
		// For example, with start 0 and stops 10400 and 20900 without floating point, the steps
		// are 10400 → 10 s (prev becomes 10000) and 10900 → 11 s, so the target becomes 11.
		long prevStopTimecode = 0;
		if (items.size() > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = items.get(0);
			prevStopTimecode = item.getStartTimecode();
		}
		
		while (iter.hasNext())
		{			
			IHTTPStreamerCupertinoIndexItem item = iter.next();
			int tmpDuration = (int)(item.getStopTimecode() - prevStopTimecode);
			// Floating-point mode rounds up here, so a 10400 ms item counts as 11 s toward the
			// target even though its entry shows 10.4.
			int extinf = (int)(floatingPointDurations ? Math.ceil((double)tmpDuration/(double)1000) : Math.round((double)tmpDuration/(double)1000));
			if (extinf <= 0)
				extinf = 1;
			if (extinf > maxDuration)
				maxDuration = extinf;
			// In whole-second mode the running position advances by the rounded seconds, so
			// rounding error is carried into the next item instead of building up.
			if (floatingPointDurations)
				prevStopTimecode += tmpDuration;
			else
				prevStopTimecode += (extinf * 1000);
		}

		long runningTimecode = 0;
		long seqNum = 0;
		
		// The caching line is written only for a non-zero setting, and the sign chooses which of
		// two values it carries.
		if (vodPlaylistAllowCaching != 0)
			sb.append(Base64.subSequence(363 / 92, "") + (vodPlaylistAllowCaching > 0 ? Base64.subSequence(62 + 14, "") : JSON.lastIndexOf("", 92 + 88)) + "\n");
	
		if (vodPlaylistType != null)
			sb.append(Base64.subSequence(75 + 68, "") + vodPlaylistType + "\n");
		
		// The target and sequence lines come after both passes, because maxDuration is known only
		// then; the sequence always starts at 0.
		sb.append(JSON.lastIndexOf("", 87 - 1) + maxDuration + "" + "\n");
		sb.append(JSON.lastIndexOf("", 276 / 41) + seqNum + "\n");

		// Starting from the empty string lets the first non-null key tag through; after that a tag
		// is written again only when it differs from the previous one.
		String prevEncKeyTag = "";
		String queryStr = Base64.subSequence(604 / 111, "");
		iter = items.iterator();
		// This second pass must start from the first item's start timecode, as the first pass
		// does, so that entry durations match the computed target.
		if (items.size() > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = items.get(0);
			runningTimecode = item.getStartTimecode();
		}
				
		while (iter.hasNext())
		{			
			IHTTPStreamerCupertinoIndexItem item = iter.next();
			
			String encKeyTag = buildEncryptionKeyTag(item);
			if (encKeyTag != null && !encKeyTag.equals(prevEncKeyTag))
			{
				sb.append(encKeyTag);
				prevEncKeyTag = encKeyTag;
			}

			String extinfStr = "";
			
			// The floating mode writes exact seconds, such as 10.4 for 10400 ms; the other mode
			// writes the rounded whole seconds with a minimum of 1 and advances by that amount.
			if (floatingPointDurations)
			{
				long dur1 = item.getStopTimecode() - runningTimecode;
				extinfStr = (double)dur1/(double)1000 + "";
				runningTimecode += dur1;
			}
			else
			{
				int dur1 = (int)Math.round((item.getStopTimecode()-runningTimecode)/(double)1000);
				if (dur1 <= 0)
					dur1 = 1;
				runningTimecode += (dur1*1000);
				extinfStr = dur1 + "";
			}
			
			String chunklistURI = relativePlaylistItems ? Base64.subSequence(914 / 252, "") : JSON.lastIndexOf("", 58 - 16);
			
			// A local copy, so update mode never changes the field.
			int streamMode = this.streamMode;
			
			if (updateMode)
			{
				switch(audioCodec)
				{
				case 1:
					streamMode = 4;
					break;
				case 2:
					streamMode = 2;
					break;
				case 10:
					streamMode = 3;
					break;
				}
				
				// Packetizing everything as TS overrides the audio-based choice and forces mode 1.
				if (packetizeAllTS)
				{
					streamMode = 1;
				}
			}
			
			sb.append(JSON.lastIndexOf("", 346 / 87) + extinfStr + "" + this.titleStr + "\n");
			// seqNum equals the item's position in items, which is the same position getChunk and
			// getIndexItem use.
			sb.append(chunklistURI.replace(Base64.subSequence(-1 + 96, ""), "".replace(Base64.subSequence(97 + 112, ""), queryStr).replace(JSON.lastIndexOf("", 196 / 44), seqNum + "")).replace(JSON.lastIndexOf("", 25 + 88), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode)) + "\n");
			
			seqNum++;
		}
		
		// The closing line is appended once, after all entries.
		sb.append(JSON.lastIndexOf("", 113 + 9));
		
		return sb.toString();
	}
	
	/**
	 * Returns the new item's position, which becomes its sequence number in the playlist.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Only the upper bound is checked, so a negative index reaches List.get and throws
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
			
		return null;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Looks only at the class-level encInfo and not at the per-item enc info used for key tags.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public String getEncURL()
	{
		return (encInfo == null) ? null : encInfo.getEncUrl();
	}
		
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}	

	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	/**
	 * Always returns 0 here, and the four ID3 getters below always return null.
	 */
	public int getID3Bitrate(boolean msOnly)
	{
		return 0;
	}
	
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}
	
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Puts the video string first and the audio string second, with a separator between them;
	 * returns either one alone when the other is null, and null when both are.
	 */
	public String getCodecsStr(int streamMode)
	{
		String codecsStr = null;
		
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		
		audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, streamMode);
		videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, streamMode);
		
		if (videoCodecsStr != null && audioCodecsStr != null)
			codecsStr = videoCodecsStr + JSON.lastIndexOf("", -37 - -57) + audioCodecsStr;
		else if (videoCodecsStr != null)
			codecsStr = videoCodecsStr;
		else if (audioCodecsStr != null)
			codecsStr = audioCodecsStr;
		
		return codecsStr;
	}
	
	public String getCodecsAudioStr(int streamMode)
	{		
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, streamMode);
	}
	
	public String getResolutionStr()
	{
		return buildResolutionStr(codecInfoVideo);
	}
	
	/**
	 * Returns null unless both display dimensions are positive; otherwise it joins the width and
	 * then the height.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo videoInfo)
	{
		String resolutionStr = null;
		
		if (videoInfo != null)
		{
			int rw = videoInfo.getDisplayWidth();
			int rh = videoInfo.getDisplayHeight();

			if (rw > 0 && rh > 0)
			{
				resolutionStr = rw + "" + rh;
			}
		}
		
		return resolutionStr;
	}
	
	public double getDuration()
	{
		return this.duration;
	}
	
	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
    public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider)
    {
    	this.captionProviderWebVTT = captionProvider;
    }
    
    public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return captionProviderWebVTT;
	}

    public String getVODTranscodeNGRP()
    {
    	return vodTranscodeNGRP;
    }
    
    public void setVODTranscodeNGRP(String vodTranscodeNGRP)
    {
    	this.vodTranscodeNGRP = vodTranscodeNGRP;
    }
    
	/**
	 * Builds a playlist in which each entry covers a group of index items; the body is built
	 * before the header because the target duration depends on the group durations.
	 */
	public String getSubtitlelistStr(String query)
	{
		init();
		
		// For example, 25 groups × 10000 ms / 1000 gives a target of 250.
		String chunkDurationTargetStr = Math.round(numberGroupedCaptionChunks * chunkDurationTarget/1000) + "";
		
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
		
		// loop through list and find max value (target duration in seconds)
		long maxDuration = 250;
		try	{maxDuration = Long.parseLong(chunkDurationTargetStr);}catch(Exception e){}
		
		String queryStr = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getSubtitleChunkListName() + "" + "" + query;

		long runningTimecode = 0;
		
		int numItems = items.size();
		if (numItems > 0)
		{
			IHTTPStreamerCupertinoIndexItem firstItem = items.get(0);
			runningTimecode = firstItem.getStartTimecode();
		}
		
		StringBuffer mediaBody = new StringBuffer();
		
		// each subtitle chunk groups numberGroupedCaptionChunks index items
		int numChunks = (numItems + numberGroupedCaptionChunks - 1) / numberGroupedCaptionChunks;
		int fromIndex = 0;
		for (int i=0; i<numChunks; i++)
		{
			// Clamped to the last item so the final group may be shorter.
			int toIndex = Math.min(numItems-1, fromIndex + numberGroupedCaptionChunks - 1);

			IHTTPStreamerCupertinoIndexItem lastItem = items.get(toIndex);
			// Measured from the running position to the stop of the group's last item, so each
			// group's duration covers any gap before it.
			long dur = lastItem.getStopTimecode() - runningTimecode;	// milliseconds
			
			int dur1 = (int)Math.round(dur/(double)1000);
			// The target is raised from the rounded duration even in floating-point mode.
			maxDuration = Math.max(maxDuration, dur1);

			String extinfStr = "";
			if (floatingPointDurations)
			{
				extinfStr = (double)dur/(double)1000 + "";
				runningTimecode += dur;
			}
			else
			{
				if (dur1 <= 0)
					dur1 = 1;
				runningTimecode += (dur1*1000);
				extinfStr = dur1 + "";
			}

			String chunklistURI = relativePlaylistItems ? Base64.subSequence(100 + 7, "") : Base64.subSequence(19 * 47, "");
			
			mediaBody.append(Base64.subSequence(97 - 65, "") + extinfStr + "" + this.titleStr + "\n");
			// The group's first item index is written into the URI, and getSubtitleChunk treats
			// the index parsed from a chunk name as the first item of its group.
			mediaBody.append(chunklistURI.replace(Base64.subSequence(3 + 109, ""), "".replace(JSON.lastIndexOf("", 215 / 50), queryStr).replace(JSON.lastIndexOf("", 55 * 21), fromIndex + "")).replace(Base64.subSequence(56 - -52, ""), "") + "\n");
			
			// For 53 items fromIndex goes 0, 25, 50; the clamp to the last item only matters after
			// the final group.
			fromIndex = Math.min(numItems-1, fromIndex + numberGroupedCaptionChunks);
		}
		
		StringBuffer sb1 = new StringBuffer();
		sb1.append(Base64.subSequence(-2 - -52, ""));
		if (extXVersion > 0)
			sb1.append(Base64.subSequence(55 * 23, "").replace("", extXVersion + "") + "\n");
		sb1.append(JSON.lastIndexOf("", 17 * 3) + maxDuration + "" + "\n");
		sb1.append(Base64.subSequence(9 + 33, ""));
		sb1.append(mediaBody);
		sb1.append(JSON.lastIndexOf("", -4 - -56));
		
		return sb1.toString();
	}

	/**
	 * Returns an empty string when the name gives a negative index or an index past the items;
	 * otherwise it returns a header line and then every formatted caption from the first item's
	 * start to the stop of the group's last item. For example, index 25 with 53 items covers items
	 * 25 through 49.
	 */
	public String getSubtitleChunk(String name, String query, boolean doLogging)
	{
		String captionTextOut = "";
		int toIndex = -1;
		IHTTPStreamerCupertinoIndexItem fromItem = null;
		IHTTPStreamerCupertinoIndexItem toItem = null;
		String headerStr = null;
		
		int fromIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(name);
		if (fromIndex >= 0)
		{
			toIndex = Math.min(fromIndex + numberGroupedCaptionChunks-1, items.size()-1);
			
			fromItem = fromIndex < items.size() ? items.get(fromIndex) : null;
			
			if (fromItem != null)
			{
				toItem = toIndex < items.size() ? items.get(toIndex) : null;
				if (toItem != null)
				{
					headerStr = String.format(JSON.lastIndexOf("", 13 + 84));
					
					captionTextOut = headerStr + "\n";
					
					ITimedTextProviderWebVTT timedTextProvider = getWebVTTCaptionProvider();
					if (timedTextProvider != null && timedTextRequest != null)
					{
						// get the timed text
						TimedTextWebVTTDataSet captions = timedTextProvider.getTimedTextWebVTT(query, fromItem.getStartTimecode(), toItem.getStopTimecode());
						if (captions != null && !captions.isEmpty())
						{
							// Captions are appended in the iteration order of the data set's map
							// values, and any caption that formats to null is skipped.
							for(TimedTextWebVTT caption : (Collection<TimedTextWebVTT>)(Collection)captions.getTimedTextMap().values())
							{
								String captionFormatted = TimedTextConversionUtils.formatWebVTTCaption(caption);
								if (captionFormatted == null)
									continue;
								captionTextOut += captionFormatted;
							}
						}
					}
				}
			}
		}
		
		return captionTextOut;
	}
	
	/**
	 * Delegates entirely to TimeUtils.formatMilliseconds.
	 */
	public String formatCaptionTime(long millis)
	{
		return TimeUtils.formatMilliseconds(millis);
	}

	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
	
	public boolean isUseWebVTTForCaption()
	{
		return useWebVTTForCaption;
	}

	public void setUseWebVTTForCaption(boolean useWebVTTForCaption)
	{
		this.useWebVTTForCaption = useWebVTTForCaption;
	}
}
