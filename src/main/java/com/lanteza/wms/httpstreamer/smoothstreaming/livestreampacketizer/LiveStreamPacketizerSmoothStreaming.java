/*
 * Packages a live stream into Smooth Streaming fragments and keeps a manifest of them. Incoming
 * packets go to a SmoothStreamingPacketHandler. The handler calls back per track (audio and video)
 * in this order: startFragment…, then add…MediaPacket for each chunk, then endFragment…, then
 * setFragment…Header. That sequence turns a pending record into a completed fragment in the
 * track's fragment list. Each step also posts a holder to the audio or video repeater list under
 * reapeaterItemsLock, bumping one sequence counter shared by both lists. Every completed fragment
 * rebuilds the manifest strings, which readers fetch under ismcXMLLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Timecodes are in units of a ten-thousandth of a millisecond: logging and getPlaylistDuration
	 * divide by this to get milliseconds, so 20,000,000 units become 2000 ms.
	 */
	public final static int MILLISTOSILVERLIGHT = 10000;
	/**
	 * Units per second (10,000,000), used to turn playlistWindowSeconds into a timecode span in
	 * the manifest header.
	 */
	public final static long SECONDSTOSILVERLIGHT = (1000l * MILLISTOSILVERLIGHT);
	/**
	 * Largest whole number of seconds whose value in these units still fits in a long, about
	 * 922,337,203,685 seconds.
	 */
	public final static long MAXTIMECODE_BIGINTEGER = (Long.MAX_VALUE / SECONDSTOSILVERLIGHT);
	
	/**
	 * Completed fragments per track, added by their start timecode; they supply the manifest
	 * sample windows and the bytes served by getAudioPacket and getVideoPacket.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Fragments still being assembled, keyed by their start timecode; an entry lives from
	 * startFragment… until setFragment…Header removes it.
	 */
	protected Map<Long,SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	protected Map<Long,SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	/**
	 * Full manifest text; replaced only by a successful rebuild in updateISMCXML, so it keeps its
	 * previous value while every fragment list is empty or a rebuild throws.
	 */
	protected String xmlISMC  = Base64.subSequence(843 / 242, "");
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo= "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio= "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * Guards all xml* fields so a reader never sees parts from two different rebuilds; the same
	 * object is handed to dataTracks, so data track changes share this lock.
	 */
	protected Object ismcXMLLock = new Object();
	/**
	 * Receives every packet and drives the fragment callbacks below; internalResetStream swaps in
	 * a fresh one.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	// the properties
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	/**
	 * Defaults that init may override from properties and then pushes into all three fragment
	 * lists, which use them when trimming.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	/**
	 * In milliseconds; updateISMCXML multiplies it by MILLISTOSILVERLIGHT, so the default 24000
	 * gives a minimum manifest window of 240,000,000 units.
	 */
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	/**
	 * Passed to the repeater lists' trim, which runs only when a fragment ends.
	 */
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 2000 * 10;
	// state
	protected long nextFragmentIdVideo = 0;
	/**
	 * Per-track fragment ids, assigned in startFragment… and also used to limit fragment logging;
	 * they start at zero and are not reset by clearFragment….
	 */
	protected long nextFragmentIdAudio = 0;
	/**
	 * Negative turns fragment logging off, zero logs every fragment, and a positive value logs
	 * only fragment ids up to it, so 10 logs ids 0 through 10.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;
	/**
	 * Guards both repeater lists, repeaterSeq and the PlayReady fields.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Incremented once for every holder posted to either repeater list, so a changed value tells a
	 * reader that something new was queued on audio or video.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	/**
	 * Set only through setPlayReadKeyInfo; when present, the manifest gains a protection section
	 * and each track gets its own encryptor.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	// logging
	protected String contextStr = "";
	
	// app context
	protected IHTTPStreamerApplicationContext appContext = null;
	
	// data tracks
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	/**
	 * Ids for data fragments, counted apart from audio and video.
	 */
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	
	/**
	 * Stays empty unless the timecode-based segments flag is on; then it is a fixed prefix plus
	 * eight random characters, spliced into the manifest's stream index and data track templates.
	 */
	private String randomString = "";
	/**
	 * Seconds; written to the manifest header after multiplying by SECONDSTOSILVERLIGHT, so 30
	 * becomes 300,000,000.
	 */
	private long playlistWindowSeconds = 0;
	
	/**
	 * Callers that hold this lock while calling several XML getters get pieces from a single
	 * rebuild, because the getters and the commit step of updateISMCXML synchronize on the same
	 * object.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

	/**
	 * Both repeater lists share reapeaterItemsLock, so adding to either list, bumping repeaterSeq
	 * and trimming happen as one step.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		// audio repeater list
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		// video repeater list
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	@Override
	public void init(String streamName, String streamExt, IApplicationInstance appInstance,LiveStreamPacketizerItem packetizerItem)
	{
		// The base init runs first so getProperties below returns this packetizer's properties.
		super.init(streamName, streamExt,appInstance, packetizerItem);
		
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(59 - 30, ""), true);
		
		contextStr = appInstance.getContextStr()+""+streamName;
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// Each setting keeps its field default when the property is absent.
		readAheadSize = props.getPropertyInt(JSON.lastIndexOf("", -7 + 91), readAheadSize);
		
		// load values for create
		smoothBufferTargetDuration = props.getPropertyInt(JSON.lastIndexOf("", -63 - 2),smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.lastIndexOf("", 906 / 242),smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.subSequence(-49 - 35, ""),smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(JSON.lastIndexOf("", 21 + 64), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(JSON.lastIndexOf("", 223 / 33),smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.subSequence(40 - 43, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.subSequence(59 * 53, ""), smoothRepeaterMinFragmentCount);
		
		playlistWindowSeconds = props.getPropertyLong(JSON.lastIndexOf("", 29 * 3), playlistWindowSeconds);
		
		smoothPlayReadyH264ClearSize = props.getPropertyInt(JSON.lastIndexOf("", 62 + 98),smoothPlayReadyH264ClearSize);
		
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.subSequence(1496 / 236, ""),smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(JSON.lastIndexOf("", 80 + 73),smoothFragmentMaximumAudioDuration);
		
		alignAudioWithVideo = props.getPropertyBoolean(JSON.lastIndexOf("", 61 * 63),alignAudioWithVideo);
		
		// logging
		maxChunkLogCount = props.getPropertyInt(JSON.lastIndexOf("", 1088 / 171), maxChunkLogCount);
		// The second read uses the first result as its default, so the second property wins when
		// both are set; the same pattern applies to packetSortTime.
		maxChunkLogCount = props.getPropertyInt(Base64.subSequence(909 / 158, ""), maxChunkLogCount);
		
		// sorting
		packetSortTime = props.getPropertyInt(JSON.lastIndexOf("", 39 + 76), packetSortTime);		
		packetSortTime = props.getPropertyInt(Base64.subSequence(568 / 106, ""), packetSortTime);		
		
		enableDataEvents = props.getPropertyBoolean(Base64.subSequence(49 * 39, ""),enableDataEvents);
		// Application properties are read after stream properties and use them as the default, so
		// an application-level value overrides the stream-level one.
		enableDataEvents = appProps.getPropertyBoolean(JSON.lastIndexOf("", 608 / 121),enableDataEvents);
		dataEventFrequency = props.getPropertyInt(JSON.lastIndexOf("", 252 / 53),dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(JSON.lastIndexOf("", 17 * 3),dataEventFrequency);

		// set the values on the fragment list objects
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		// load values for manifest XML
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.subSequence(1025 / 217, ""),smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.subSequence(35 - -29, ""),smoothStreamingMediaMinorVersion);

		// Application properties again take precedence over stream properties for the manifest
		// version numbers.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.subSequence(427 / 97, ""),smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(JSON.lastIndexOf("", 20 - -51),smoothStreamingMediaMinorVersion);
		
		// Three reads chained through one variable: each one that finds its property replaces the
		// value, and the last one set wins.
		boolean moduleBFramesEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", 26 - 44),false);
		moduleBFramesEnabled = appProps.getPropertyBoolean(JSON.lastIndexOf("", 929 / 175),moduleBFramesEnabled);
		moduleBFramesEnabled = props.getPropertyBoolean(Base64.subSequence(1388 / 204, ""),moduleBFramesEnabled);
		
		// The timecode-based segments flag falls back to the B-frames setting when the application
		// property is absent.
		boolean enableTimecodeBasedSegments = appProps.getPropertyBoolean(JSON.lastIndexOf("", 55 * 15), moduleBFramesEnabled);
		
		// append a random string to the stream URLs
		if (enableTimecodeBasedSegments)
		{
			randomString = JSON.lastIndexOf("", 42 + 119) + HTTPStreamerUtils.getRandomString(8) + "";
		}

		// load play ready info through module
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);

		// Key info that is not complete is dropped, which leaves the stream unencrypted and the
		// manifest without a protection section.
		if (keyInfo != null)
			if (!keyInfo.isComplete())
				keyInfo = null;
		
		if (keyInfo != null)
		{
			setPlayReadKeyInfo(keyInfo);
		}
				
		// The packet handler is initialised last, after every property it may read from this
		// packetizer has been loaded.
		packetHandler.init(this);
	}	
	
	/**
	 * Swaps the key info and builds separate audio and video encryptors from it under the repeater
	 * lock, so the fields change together; passing null removes encryption.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized (reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;
			if (keyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		
		// Logs the algorithm and key id outside the lock.
		if (keyInfo!= null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(37 * 47, "")+contextStr+JSON.lastIndexOf("", 85 + 20)+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+Base64.subSequence(-55 - 49, "")+keyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Reads under the same lock as setPlayReadKeyInfo so a caller never sees the field mid-update.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Starts over with a new packet handler and empties the audio and video fragments, pending and
	 * complete. Each clear also posts a clear holder to its repeater list. Data fragments are left
	 * as they are.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(-30 - 31, "")+stream.getContextStr()+"");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * Records the packet's arrival time before handing the packet to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) 
	{
		long curTime = System.currentTimeMillis();
		touch(curTime);
		packetHandler.handlePacket(curTime,stream,packet);
	}
	
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems,long lastSeq)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, lastSeq);		
	}
	
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	/**
	 * Global counter across both tracks, unlike the per-list getters above.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized (reapeaterItemsLock)
		{
			seq = repeaterSeq;
		}
		return seq;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems,long lastSeq)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, lastSeq);
	}

	/**
	 * Adds a holder and bumps the shared sequence as one locked step. Only endFragmentAudio passes
	 * true, which trims the list by count and target duration against the older of the two tracks'
	 * last start timecodes.
	 */
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder,boolean deleteOldFragments)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (deleteOldFragments)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount,smoothRepeaterTargetDuration,getMinLastStartTimecode());
		}
	}	
	
	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder,boolean deleteOldFragments)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (deleteOldFragments)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount,smoothRepeaterTargetDuration,getMinLastStartTimecode());
		}
	}	
	
	
	/**
	 * Turns a pending record into a stored fragment. The stop is start plus the pending duration,
	 * so that duration must already be set by endFragment…. The bytes are the header followed by
	 * each chunk's fragment list in arrival order. The fragment is added at its start timecode,
	 * the list is trimmed, and the manifest is rebuilt on every call.
	 */
	private final void completePendingFragment(SmoothStreamingFragments trackFragments,SmoothStreamingPendingFragment pendingFragment,SmoothStreamingFragmentHeader fragHeader,long compareTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);		
		PacketFragmentList fragmentBytes = fragment.getFragmentList();
		// The header must come first in the fragment bytes, ahead of the media chunks.
		fragmentBytes.addPacketFragment(fragHeader.getHeaderData());
		Iterator<IMP4MediaPacket> chunks = pendingFragment.frames.iterator();
		while(chunks.hasNext())
		{
			IMP4MediaPacket chunk = chunks.next();
			fragmentBytes.addPacketFragments(chunk.getFragmentList());
		}
		trackFragments.addFragment(fragment.getStartTimecode(), fragment);
		// Trim runs after the add, so the new fragment takes part in deciding what is dropped.
		trackFragments.trim(compareTimecode);
		// Rebuilds the manifest now so it lists the new fragment.
		updateISMCXML();		
	}

	
	/**
	 * Drops all audio state and rebuilds the manifest, which keeps its previous text if video and
	 * data are also empty. A repeater holder of type 5 then tells repeater readers to clear.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		addAudioRepeaterHolder(repeaterHolder,false);
	}

	/**
	 * Opens a pending audio fragment with the next id and posts a type 1 holder; a second start at
	 * the same timecode replaces the earlier pending record in the map.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTimecode), pendingFragment);
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		addAudioRepeaterHolder(repeaterHolder,false);
	}

	/**
	 * Null chunks are ignored. A chunk whose start timecode has no pending fragment, because it
	 * was never started or already completed by its header, is only logged.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode,SmoothStreamingMediaPacket mediaPacketChunk)
	{
		if (mediaPacketChunk != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacketChunk);
				
				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTimecode);
				repeaterHolder.setMediaPacket(mediaPacketChunk);
				addAudioRepeaterHolder(repeaterHolder,false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.lastIndexOf("", -10 - -3)+getContextStr()+JSON.lastIndexOf("", -4 - -3)+startTimecode);				
			}
			
		}
	}

	/**
	 * Returns the smaller positive last start timecode of audio and video. With audio 5000 and
	 * video 4000 it returns 4000. With audio 0 and video 4000 it returns 4000. It returns -1 when
	 * neither is positive.
	 */
	private final long getMinLastStartTimecode()
	{
		long lastStartTimecodeAudio = audioFragments.getLastStartTimecode();
		long lastStartTimecodeVideo = videoFragments.getLastStartTimecode();
		if (lastStartTimecodeAudio > 0 && lastStartTimecodeVideo > 0)
			return Math.min(lastStartTimecodeAudio, lastStartTimecodeVideo);
		else if (lastStartTimecodeAudio > 0)
			return lastStartTimecodeAudio;
		else if (lastStartTimecodeVideo > 0)
			return lastStartTimecodeVideo;
		return -1;
	}
	
	/**
	 * Completes the pending audio fragment, using the duration set by endFragmentAudio, then posts
	 * a type 3 holder with the header and media info. Removing the entry means later calls for
	 * this start timecode find nothing; a header with no pending fragment is silently ignored.
	 */
	public void setFragmentAudioHeader(long startTimecode,SmoothStreamingFragmentHeader fragmentHeader,SmoothStreamingMediaInfoAudio mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTimecode));
		if (pendingFragment != null)
		{
			
			pendingFragment.mediaInfoAudio = mediaInfo;
			completePendingFragment(audioFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfo);
			addAudioRepeaterHolder(repeaterHolder,false);
			
			// Example with maxChunkLogCount 10: fragment 7 is logged and fragment 11 is not; the
			// logged duration is divided down to milliseconds.
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.lastIndexOf("", 100 + 2)+getContextStr()+Base64.subSequence(-23 - 56, "")+pendingFragment.fragmentId+Base64.subSequence(301 / 44, "")+pendingFragment.frames.size()+JSON.lastIndexOf("", -40 - -50)+pendingFragment.duration/MILLISTOSILVERLIGHT);				
			}
		}
	}
	
	/**
	 * Sums the gaps between consecutive chunk timecodes, then the gap from the last chunk to
	 * lastTimecode. A backward gap is replaced by the last forward one. Chunks at 0, 100, 50 and
	 * 150 with lastTimecode 200 give 100 + 100 + 100 + 50 = 350. With no chunks it returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long lastTimecode)
	{
		long duration = 0l;
		
		long startTimecode = -1l;
		// last non-negative step, used in place of backward timecode jumps
		long dur = 0;
		
		Iterator<IMP4MediaPacket> chunks = pendingFragment.frames.iterator();
		while(chunks.hasNext())
		{
			IMP4MediaPacket chunk = chunks.next();
			long ts = chunk.getTimecode();
			
			if(startTimecode >= 0)
			{
				long delta = ts - startTimecode;
				if(delta < 0)
				{
					delta = dur;
				}
				else
				{
					dur = delta;
				}
				
				duration += delta;
			}
			startTimecode = ts;
		}
		
		// The final gap closes the fragment at lastTimecode; it too falls back to the last forward
		// gap when negative.
		if (startTimecode >= 0)
		{
			long delta = lastTimecode - startTimecode;
			if(delta < 0)
			{
				delta = dur;
			}
			duration += delta;
		}

		
		return duration;
	}

	/**
	 * The second argument is used as the end timecode: duration becomes it minus the start, and it
	 * is stored as the holder's end time. When the end is before the start, the duration is
	 * rebuilt from the chunk timecodes instead.
	 */
	public void endFragmentAudio(long startTimecode,long duration)
	{
		
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = duration - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, duration);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(duration);
			// Only this end-of-fragment holder trims the repeater list.
			addAudioRepeaterHolder(repeaterHolder,true);
			
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(19 * 7, "")+getContextStr()+Base64.subSequence(61 + 37, "")+startTimecode);
		}
	}

	/**
	 * Video counterpart of clearFragmentAudio, posting its clear holder to the video repeater
	 * list.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		addVideoRepeaterHolder(repeaterHolder,false);
	}

	/**
	 * Video counterpart of startFragmentAudio: same id assignment, map keying and type 1 holder.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTimecode), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		addVideoRepeaterHolder(repeaterHolder,false);
	}

	/**
	 * Video counterpart of addFragmentAudioMediaPacket.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode,SmoothStreamingMediaPacket mediaPacketChunk)
	{
		if(mediaPacketChunk != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
			if(pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacketChunk);
				
				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTimecode);
				repeaterHolder.setMediaPacket(mediaPacketChunk);
				addVideoRepeaterHolder(repeaterHolder,false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.lastIndexOf("", 21 * 3)+getContextStr()+Base64.subSequence(23 * 57, "")+startTimecode);				
			}
		}
	}

	/**
	 * Video counterpart of setFragmentAudioHeader; the pending entry is removed before the
	 * fragment completes.
	 */
	public void setFragmentVideoHeader(long startTimecode,SmoothStreamingFragmentHeader fragmentHeader,SmoothStreamingMediaInfoVideo mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTimecode));
		if(pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfo;
			completePendingFragment(videoFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfo);
			addVideoRepeaterHolder(repeaterHolder,false);
			
			if(maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.lastIndexOf("", 7 * 47)+getContextStr()+Base64.subSequence(46 + 11, "")+pendingFragment.fragmentId+JSON.lastIndexOf("", 92 - 66)+pendingFragment.frames.size()+JSON.lastIndexOf("", 41 - 26)+ pendingFragment.duration / MILLISTOSILVERLIGHT);				
			}
		}
	}

	/**
	 * Video counterpart of endFragmentAudio: the second argument is an end timecode, and the
	 * repeater list is trimmed.
	 */
	public void endFragmentVideo(long startTimecode,long duration)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = duration - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, duration);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(duration);
			addVideoRepeaterHolder(repeaterHolder,true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.lastIndexOf("", 19 + 51)+getContextStr()+JSON.lastIndexOf("", 101 + 106)+startTimecode);
		}
	}

	/**
	 * Builds every manifest piece into locals first, then commits them all under ismcXMLLock in
	 * one block. If all three lists are empty nothing is committed. If an exception is thrown, it
	 * is logged and the previous cached strings stay in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();
			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();
			StringBuffer samplesData = new StringBuffer();
			StringBuffer live = new StringBuffer();
			StringBuffer protection = new StringBuffer();
			int videoCount = videoFragments.size();
			int audioCount = audioFragments.size();
			int dataCount = dataFragments.size();
			boolean hasData = videoCount > 0 || audioCount > 0 || dataCount > 0;
			if(hasData)
			{
				
				long sampleTimecode;
				long sampleTimecodeEnd;
				
				// Each range is read as index 0 start, 1 stop and 2 a duration, and can be null
				// for a track with nothing to report.
				long[] rangeTimecodeAudio = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] rangeTimecodeVideo = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				
				// The window is at least the manifest target, widened to either track's reported
				// duration.
				long durationMax = (long)smoothManifestTargetDuration * MILLISTOSILVERLIGHT;
				if(rangeTimecodeAudio != null)
					durationMax = Math.max(durationMax, rangeTimecodeAudio[2]);
				if(rangeTimecodeVideo != null)
					durationMax = Math.max(durationMax, rangeTimecodeVideo[2]);
				
				// default
				sampleTimecode = -1;
				sampleTimecodeEnd = -1;

				// With both tracks present the window is fitted to their overlap. Example: target
				// 240,000,000 and ranges no longer than that; audio 0 to 300,000,000 and video
				// 10,000,000 to 310,000,000 overlap for 290,000,000. The window then ends at
				// 300,000,000 and starts at 60,000,000.
				if(rangeTimecodeAudio != null && rangeTimecodeVideo != null)
				{
					// get start
					long init = Math.max(rangeTimecodeAudio[0], rangeTimecodeVideo[0]);
					// get end
					long end = Math.min(rangeTimecodeAudio[1], rangeTimecodeVideo[1]);
					long duration = end - init;

					if(duration >= durationMax)
					{
						// adjust end timecode
						sampleTimecodeEnd = end;
						// adjust start timecode
						sampleTimecode = sampleTimecodeEnd - durationMax;
						// A window that would start before zero is moved to start at zero, keeping
						// its full length.
						if(sampleTimecode < 0)
						{
							sampleTimecode = 0;
							sampleTimecodeEnd = sampleTimecode + durationMax;
						}
					}
					else if(duration > 0)
					{
						// adjust to end found
						sampleTimecode = init;
						
						// expand duration to match min
						duration = durationMax;
						sampleTimecodeEnd = sampleTimecode + duration;
						if(sampleTimecodeEnd > Math.max(rangeTimecodeAudio[1], rangeTimecodeVideo[1]))
						{
							sampleTimecodeEnd = Math.max(rangeTimecodeAudio[1], rangeTimecodeVideo[1]);
							sampleTimecode = sampleTimecodeEnd - durationMax;
							
							// check lower bound
							if(sampleTimecode < 0)
							{
								sampleTimecode = 0;
								sampleTimecodeEnd = sampleTimecode + durationMax;
							}
						}
					}
					else
					{
						sampleTimecodeEnd = Math.max(rangeTimecodeAudio[1], rangeTimecodeVideo[1]);
						sampleTimecode = sampleTimecodeEnd - durationMax;
						
						// check lower bound
						if(sampleTimecode < 0)
						{
							sampleTimecode = 0;
							sampleTimecodeEnd = sampleTimecode + durationMax;
						}
					}
				}
				else if(rangeTimecodeAudio != null)
				{
					sampleTimecodeEnd = rangeTimecodeAudio[1];
					sampleTimecode = sampleTimecodeEnd - durationMax;
					
					// check lower bound
					if(sampleTimecode < 0)
					{
						sampleTimecode = 0;
						sampleTimecodeEnd = sampleTimecode + durationMax;
					}
				}
				else if(rangeTimecodeVideo != null)
				{
					sampleTimecodeEnd = rangeTimecodeVideo[1];
					sampleTimecode = sampleTimecodeEnd - durationMax;
					
					// check lower bound
					if(sampleTimecode < 0)
					{
						sampleTimecode = 0;
						sampleTimecodeEnd = sampleTimecode + durationMax;
					}
				}				
				
				
				// Header carries the version numbers, read-ahead size and the playlist window
				// converted to timecode units.
				String manifestHeader = JSON.lastIndexOf("", 91 - 23) + smoothStreamingMediaMajorVersion + Base64.subSequence(23 * 63, "") + smoothStreamingMediaMinorVersion + JSON.lastIndexOf("", 33 * 37) + readAheadSize + JSON.lastIndexOf("", 27 + 114) + playlistWindowSeconds * SECONDSTOSILVERLIGHT + Base64.subSequence(7 * 29, "") + "\n";

				if(audioCount > 0)
				{
					// Holding the audio list lock keeps the media info and time samples from one
					// consistent state of the list.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
						streamIndexAudio = Base64.subSequence(698 / 169, "") + randomString + Base64.subSequence(17 + 121, "") + JSON.lastIndexOf("", 450 / 82) + JSON.lastIndexOf("", 56 - 4) + JSON.lastIndexOf("", 45 * 45) + JSON.lastIndexOf("", 57 * 49) + "\n";
						String codecPrivateData = "";
						if(mediaInfo.getAudioWaveFormatEx() != null)
						{
							codecPrivateData = JSON.lastIndexOf("", 47 + 112) + BufferUtils.encodeHexString(mediaInfo.getAudioWaveFormatEx()) + "";
						}
						
						String fourCC = mediaInfo.getAudioFourCC();
						
						qualityLevelAudio = JSON.lastIndexOf("", 25 * 61) + fourCC + JSON.lastIndexOf("", -41 + 68) + mediaInfo.getAudioSamplingRate() + Base64.subSequence(7 - -8, "") + mediaInfo.getAudioChannels() + JSON.lastIndexOf("", 122 - 93) + mediaInfo.getAudioBitsPerSample() + Base64.subSequence(13 * 25, "") + mediaInfo.getAudioPacketSize() + JSON.lastIndexOf("", 436 / 88) + mediaInfo.getAudioTag() + "" + codecPrivateData + JSON.lastIndexOf("", 671 / 114) + "\n";
						
						// Only the last sample line carries an explicit duration, stop minus
						// start; earlier samples have none. Samples at 0 to 20M and 20M to 40M
						// write the first plain and the second with duration 20,000,000.
						List<long[]> timeSamples = audioFragments.getTimeInfo(sampleTimecode, sampleTimecodeEnd, smoothManifestMinFragmentCount);
						Iterator<long[]> itr = timeSamples.iterator();
						int count = 0;
						while(itr.hasNext())
						{
							long[] times = itr.next();
							count++;
							String durationStr = "";
							if(count == timeSamples.size())
							{
								durationStr = Base64.subSequence(1317 / 221, "") + (times[1] - times[0]) + "";
							}
							samplesAudio.append(Base64.subSequence(56 - -50, "") + times[0] + "" + durationStr + Base64.subSequence(33 * 25, "") + "\n");
						}
					}
				}
				
				if(videoCount > 0)
				{
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
						streamIndexVideo = JSON.lastIndexOf("", 59 * 21) + mediaInfo.getVideoWidth() + Base64.subSequence(311 / 74, "") + mediaInfo.getVideoHeight() + Base64.subSequence(5 * 51, "") + mediaInfo.getDisplayWidth() + JSON.lastIndexOf("", 33 * 49) + mediaInfo.getDisplayHeight() + JSON.lastIndexOf("", 120 + 15) + randomString + JSON.lastIndexOf("", 11 - 15) + Base64.subSequence(61 + 27, "") + Base64.subSequence(12 - -27, "") + JSON.lastIndexOf("", 63 + 93) + Base64.subSequence(761 / 241, "") + "\n";
						String codecPrivateData = "";
						if(mediaInfo.getVideoCodecPrivateData() != null)
						{
							codecPrivateData = JSON.lastIndexOf("", 1215 / 200) + BufferUtils.encodeHexString(mediaInfo.getVideoCodecPrivateData()) + "";
						}
						
						String fourCC = mediaInfo.getVideoFourCC();
						// When the fourCC equals a fixed string and an app context exists, the
						// context's H264 codec id is used instead.
						if(appContext != null && Base64.subSequence(110 + 103, "").equals(fourCC))
							fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						
						qualityLevelVideo = Base64.subSequence(121 + 83, "") + fourCC + JSON.lastIndexOf("", 51 * 29) + mediaInfo.getVideoWidth() + JSON.lastIndexOf("", 460 / 123) + mediaInfo.getVideoHeight() + "" + codecPrivateData + JSON.lastIndexOf("", 185 / 53) + "\n";
						// Video samples follow the same window and last-sample-duration rule as
						// audio.
						List<long[]> timeSamples = videoFragments.getTimeInfo(sampleTimecode, sampleTimecodeEnd, smoothManifestMinFragmentCount);
						Iterator<long[]> itr = timeSamples.iterator();
						int count = 0;
						while(itr.hasNext())
						{
							long[] times = itr.next();
							count++;
							String durationStr = "";
							if(count == timeSamples.size())
							{
								durationStr = Base64.subSequence(742 / 120, "") + (times[1] - times[0]) + "";
							}
							
							samplesVideo.append(Base64.subSequence(27 * 53, "") + times[0] + "" + durationStr + Base64.subSequence(61 - 57, "") + "\n");
						}
					}
				}
				
				if (dataCount > 0)
				{
					// The data section comes from the registered track handler; with no handler,
					// nothing is appended.
					appendDataTrackXML(live,sampleTimecode,sampleTimecodeEnd,dataTrackHandler);
				}
				
				// The key info is read here without reapeaterItemsLock; its header bytes,
				// Base64-encoded, become the protection data.
				if(playReadyKeyInfo != null)
				{
					String codecPrivateData = "";
					byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if(headerBytes != null)
					{
						codecPrivateData = Base64.encodeBytes(headerBytes, 8);
					}

					protection.append(JSON.lastIndexOf("", 695 / 118));
					protection.append(JSON.lastIndexOf("", 37 - -62) + codecPrivateData + Base64.subSequence(43 * 57, "") + "\n");
					protection.append(JSON.lastIndexOf("", 47 - -3));
				}
					
				StringBuffer ismcXML = new StringBuffer();
				// Everything below runs under the manifest lock, so the full text and every cached
				// part are replaced together.
				synchronized (ismcXMLLock)
				{
					ismcXML.append(Base64.subSequence(59 - 52, ""));
					ismcXML.append(manifestHeader);
					
					xmlSmoothStreamingMedia = manifestHeader.toString();
					
					xmlIsAudio = audioCount > 0;
					if (xmlIsAudio)
					{
						ismcXML.append(streamIndexAudio);
						ismcXML.append(qualityLevelAudio);
						ismcXML.append(samplesAudio);
						ismcXML.append(Base64.subSequence(5 * 43, ""));
					}
					
					xmlIsVideo = videoCount > 0;
					if (xmlIsVideo)
					{
						// Only the copy placed in the full manifest has a fixed substring removed;
						// xmlStreamIndexVideo keeps the text unchanged.
						ismcXML.append(streamIndexVideo.toString().replace(JSON.lastIndexOf("", 791 / 129),""));
						ismcXML.append(qualityLevelVideo);
						ismcXML.append(samplesVideo);
						ismcXML.append(JSON.lastIndexOf("", 1576 / 230));		
					}
					
					// Part caches are updated even for an absent track, which sets them to empty
					// strings.
					xmlStreamIndexVideo = streamIndexVideo.toString();
					xmlQualityLevelVideo = qualityLevelVideo.toString();
					xmlSamplesVideo = samplesVideo.toString();

					xmlStreamIndexAudio = streamIndexAudio.toString();
					xmlQualityLevelAudio = qualityLevelAudio.toString();
					xmlSamplesAudio = samplesAudio.toString();

					xmlIsLiveData = dataCount > 0;
					if (xmlIsLiveData)
					{
						ismcXML.append(live);
					}
					
					// The protection section exists exactly when key info was present during this
					// build.
					xmlIsProtection = protection.length() > 0;
					if (xmlIsProtection)
						ismcXML.append(protection);

					xmlProtection = protection.toString();
					ismcXML.append(Base64.subSequence(45 * 43, ""));
					
					xmlISMC = ismcXML.toString();
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure while building leaves every cached manifest field as it was.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.lastIndexOf("", 1295 / 232)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 until the video list has media info.
	 */
	public int getVideoBitrate()
	{
		int rate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo != null)
				rate = mediaInfo.getVideoBitrate();
		}
		return rate;	
	}
	
	public int getAudioBitrate()
	{
		int rate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo != null)
				rate = mediaInfo.getAudioBitrate();
		}
		return rate;	
	}
	
	/**
	 * Lookup is delegated to the fragment list by timecode; what the replay flag changes is
	 * decided there.
	 */
	public PacketFragmentList getAudioPacket(long timecode,boolean replay)
	{
		return audioFragments.getFragmentBytes(timecode,replay);
	}
	
	public PacketFragmentList getVideoPacket(long timecode,boolean replay)
	{
		return getVideoPacket(timecode,replay,0);
	}

	/**
	 * The delay is passed through to the fragment list; the two-argument form uses 0.
	 */
	public PacketFragmentList getVideoPacket(long timecode,boolean replay,int delay)
	{
		return videoFragments.getFragmentBytes(timecode,replay,delay);
	}
	
	/**
	 * Each getter reads under ismcXMLLock and so returns the value from the last committed
	 * rebuild.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}
	
	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}
	
	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	/**
	 * Takes the longer of the two track durations and converts it to milliseconds: 240,000,000
	 * units becomes 24000.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / 10000;
	}
	
	/**
	 * A requested duration of 0 always passes; otherwise the playlist must be at least that many
	 * milliseconds long.
	 */
	public boolean testPlaylistDuration(long durationMS)
	{
		boolean valid = false;
		long playlistDuration = getPlaylistDuration();
		if (durationMS == 0 || playlistDuration >= durationMS)
			valid = true;
		return valid;
	}
	
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Empties only the data fragments and rebuilds the manifest; no repeater holder is posted.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Data fragments skip the pending stage. They are completed at once from the given start,
	 * duration and header, with no media chunks, so their bytes are the header alone. No repeater
	 * holder is posted.
	 */
	public void addDataFragment(long startTimecode,long duration,SmoothStreamingFragmentHeader header)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData++;
		completePendingFragment(dataFragments, pendingFragment, header, getMinLastStartTimecode());
	}
	
	/**
	 * Appends one data stream section to live: an opening element, a URL template with
	 * randomString, one quality line per level, sample lines for the window, then a closing
	 * element. It needs a handler, track info and at least one quality level. An exception is
	 * printed and leaves whatever was already appended in live.
	 */
	private final void appendDataTrackXML(StringBuffer live,long sampleTimecode,long sampleTimecodeEnd,IHTTPStreamerSmoothLivePacketizerDataTrackHandler trackHandler)
	{
		try
		{
			if (trackHandler != null) 
			{
				SmoothStreamingDataTrack dataTrack = trackHandler.getTrackInfo();
				if (dataTrack != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> dataQualityLevels = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(dataQualityLevels))
					{
						String dataTrackType = dataTrack.getType();
						// An empty track type is replaced by a fixed default.
						if (StringUtils.isEmpty(dataTrackType))
							dataTrackType = Base64.subSequence(25 * 17, "");
						String dataTrackName = dataTrack.getName();
						// Name, subtype and language are formatted into attribute text only when
						// non-empty; otherwise they contribute nothing.
						if (!StringUtils.isEmpty(dataTrackName))
							dataTrackName = String.format(Base64.subSequence(1119 / 183, ""), dataTrackName);
						else
							dataTrackName = "";
						String dataTrackSubType = dataTrack.getSubType();
						if (!StringUtils.isEmpty(dataTrackSubType))
							dataTrackSubType = String.format(JSON.lastIndexOf("", -61 - -64), dataTrackSubType);
						else
							dataTrackSubType = "";
						String dataTrackLanguage = dataTrack.getLanguage();
						if (!StringUtils.isEmpty(dataTrackLanguage))
							dataTrackLanguage = String.format(Base64.subSequence(66 + 82, ""), dataTrackLanguage);
						else
							dataTrackLanguage = "";
						int dataQualityLevelsSize = dataQualityLevels.size();
						
						live.append(String.format(JSON.lastIndexOf("", 916 / 222), 
								dataTrackType, dataTrackSubType, dataTrackName, dataTrackLanguage, dataQualityLevelsSize));
						live.append("\n");
						live.append(String.format(JSON.lastIndexOf("", 11 + 91) + randomString + JSON.lastIndexOf("", 427 / 109),
								JSON.lastIndexOf("", -103 + 112), Base64.subSequence(248 / 47, "")));
						live.append("\n");
						
						// Quality levels are numbered from 0 in list order.
						int qualityLevelIndex = 0;
						Iterator<SmoothStreamingDataTrackQualityLevel> itrDataQualityLevels = dataQualityLevels.iterator();
						while(itrDataQualityLevels.hasNext())
						{
							SmoothStreamingDataTrackQualityLevel dataQualityLevel = itrDataQualityLevels.next();
							
							String dataQualityLevelFourCC = dataQualityLevel.getFourCC();
							if (StringUtils.isEmpty(dataQualityLevelFourCC))
								dataQualityLevelFourCC = "";
							else
								dataQualityLevelFourCC = String.format(Base64.subSequence(31 * 15, ""), dataQualityLevelFourCC);
							
							String dataQualityLevelBitrate = dataQualityLevel.getBitrate();
							// A missing bitrate is replaced by a fixed default string.
							if (StringUtils.isEmpty(dataQualityLevelBitrate))
								dataQualityLevelBitrate = Base64.subSequence(333 / 93, "");
							
							live.append(String.format(JSON.lastIndexOf("", 2 - -64), qualityLevelIndex, dataQualityLevelBitrate, dataQualityLevelFourCC));
							live.append("\n");
							
							qualityLevelIndex++;
						}
						
						// Data samples use the same window and last-sample-duration rule as audio
						// and video.
						List<long[]> timeSamples = dataFragments.getTimeInfo(sampleTimecode, sampleTimecodeEnd, smoothManifestMinFragmentCount);
						Iterator<long[]> itr = timeSamples.iterator();
						int count = 0;
						while(itr.hasNext())
						{
							long[] times = itr.next();
							count++;
							String durationStr = "";
							if(count == timeSamples.size())
							{
								durationStr = JSON.lastIndexOf("", 17 - 32) + (times[1] - times[0]) + "";
							}
							
							live.append(Base64.subSequence(-30 + 54, "") + times[0] + "" + durationStr + JSON.lastIndexOf("", 9 * 3) + "\n");
						}				
						
						live.append(JSON.lastIndexOf("", 112 - 110));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns the buffer of the first packet fragment only, or null when no fragment is stored at
	 * that timecode or the stored list is empty.
	 */
	public byte[] getDataPacket(long timecode,boolean replay)
	{
		if (dataFragments == null)
			return null;
		
		PacketFragmentList fragmentList = dataFragments.getFragmentBytes(timecode,replay);
		if (fragmentList == null)
			return null;
		
		List<IPacketFragment> fragments = fragmentList.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return null;

		for(IPacketFragment fragment : fragments)
		{
			return fragment.getBuffer();
		}
		
		return null;
	}
}
