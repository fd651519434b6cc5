/*
 * Cuts a live stream into numbered chunks for HTTP delivery, keeping a bounded window of finished
 * chunks, manifest text and two ABST bootstrap boxes that describe them, plus a repeater log of
 * every chunk event. Packets enter through internalHandlePacket and go to a SanJosePacketHandler,
 * which calls back into startChunk, addToChunk, setMetaData, the codec setters and endChunk.
 * Blocks then pass through sortTS (audio/video interleaving) and encryptTS (one-block hold-back)
 * into addToChunkTS. endChunkTS publishes the chunk, prunes, and rebuilds the manifests and ABST
 * boxes. State that other threads read is guarded by the single lock object.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements the chunk-writer callbacks itself; applyPacketHandlerSettings registers this instance
 * with the packet handler, so every chunk event the handler detects lands on the public methods
 * below.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> loggerClass = LiveStreamPacketizerSanJose.class;

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	// audio/video fragment parameters
	private int maxChunkCount = 10;					// max media fragments to save
	/**
	 * Compared with the chunk map size in isPlaylistReady; with the default of 1, the playlist is
	 * ready as soon as the first chunk has been published by endChunkTS.
	 */
	private int playlistReadyChunkCount = 1;		// number of chunks required before playlist is ready
	/**
	 * Checked in endChunkTS against the chunk index; a negative value disables the per-chunk log
	 * line.
	 */
	private int debugChunkLogLimit = 10;			// max number of chunks to log (0 = all)
	/**
	 * With 10 chunks in the map and a window of 4, the full ABST lists the newest 5 chunks and the
	 * start ABST lists the newest 4.
	 */
	private int abstChunkWindow = 4;				// number of chunks included in the ABST (one more for the full ABST)
	private int repeaterChunkWindow = 4;			// number of chunks of repeater data kept
	/**
	 * Both values must be positive, with chunkStride above 1, before buildAbst and
	 * getMetaDataChunk step back from the newest chunk; the defaults of 1 and 2 keep the newest
	 * chunk.
	 */
	private int chunkStride = 1;					// chunkStride and maxChunkGap select the chunk used for the current media time
	private int maxChunkGap = 2;
	/**
	 * Values are in timecode milliseconds and are only forwarded to the packet handler, which
	 * decides where chunks break.
	 */
	private int chunkDurationTarget = 10000;		// target duration of chunks
	private int chunkDurationTolerance = 500;		// allowed variation in the chunk durations +- value
	private int waitForCodecTime = 8000;
	private boolean debugLogEnabled = false;
	private boolean debugAACTimecodes = false;
	/**
	 * This value and the next three settings are read only by the packet handler; this class just
	 * copies them in applyPacketHandlerSettings.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	/**
	 * When set, init builds encInfo itself from a key fetched from the HTTP streamer context
	 * instead of asking LiveStreamPacketizerSanJoseUtils for one.
	 */
	private String encryptionPassphrase = null;		// if set, generate an encryption key for each stream; used as the base of the key URL
	/**
	 * Needed on both sides of the repeater path: init turns the encryption key into repeater bytes
	 * with it, and startChunkTS turns repeater bytes back into the encryption key.
	 */
	private String repeaterPassphrase = null;		// if set, used to convert between encryption and repeater keys
	
	
	private boolean sanJoseEnabled = true;
	private boolean debugChunkStats = false;		// output debug information on bandwidth overhead 
	
	private String title = null;
	private boolean cacheable = false;
	
	/**
	 * Guards chunkMap, repeaterHolders, the manifest strings and both ABST objects; it is handed
	 * out by getLock and taken directly by getMultibitratePlaylistF4M on other instances.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index so firstKey is the oldest and lastKey the newest chunk; pruneChunks
	 * keeps at most maxChunkCount entries.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();

	/**
	 * Incremented in startChunk before use, so the first chunk gets index 1 and indexes keep
	 * rising across resets because resetStream does not clear it.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	/**
	 * Per-stream fragment of the manifest; getMultibitratePlaylistF4M substitutes bitrate tokens
	 * in it and joins the fragments of several packetizers.
	 */
	private String playlistFragmentStr = "";
	/**
	 * refreshAbst replaces both objects with new builds rather than changing them in place, so a
	 * reader holding the lock sees one complete box.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean useFullAbst = true;				// if true the full ABST is also returned as the start ABST
	/**
	 * Stays -1 until the first refresh that finds a chunk, then follows abstSequence, which rises
	 * by one on every such refresh.
	 */
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes the key restore in startChunkTS run at most once per packetizer, whether or not the
	 * restore succeeded.
	 */
	private boolean encKeyApplied = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	
	/**
	 * Each repeater holder takes the current value and the counter is advanced only when a holder
	 * is created for adding. Since pruning removes only from the front, list sequences stay
	 * contiguous, which getRepeaterItemsSanJose relies on to turn a sequence into a list offset.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	
	/**
	 * Set by startChunk; while either PID is still -1, sortTS passes blocks straight through
	 * instead of interleaving them.
	 */
	private int tsProgramId = -1;
	private int tsVideoPid = -1;
	private int tsAudioPid = -1;
	
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	
	/**
	 * encryptTS holds back one block here, so the encryptor learns which block is last in the
	 * chunk before that block is stored.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;

	/**
	 * Hold audio (type 8) and video (type 9) blocks until sortTS can emit them in timecode order;
	 * resetStream clears both queues.
	 */
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	private int abstSequence = 0;
	
	/**
	 * High-water mark of the repeater list length after pruning, reported by
	 * getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	
	/**
	 * Bits per second, taken once from the first chunk with a positive size and duration; it stays
	 * 0 until then.
	 */
	private int averageBitrate = 0;
	
	/**
	 * Left empty unless the final encrypt flag in init is true; it is then a fixed prefix plus 8
	 * random characters and is inserted into the manifest and fragment URLs.
	 */
	private String randomId = "";
	
	/**
	 * One ABST build: the box bytes plus the first and last chunk indexes it lists, both -1 when
	 * no fragment entry was written.
	 */
	class ABSTData
	{
		byte bytes[] = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
		
	}
	
	/**
	 * Each setting is usually read from two property keys, and the second read defaults to the
	 * first result, so the later key wins when both are present. For the reads that also check
	 * application properties, the application value is read last and overrides the stream value.
	 */
	@Override
	public void init(String streamName, String streamOptionsStr, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, streamOptionsStr, appInstance, item);
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		this.streamName = streamName;
		
		// A title given in properties is used as the movie identifier in the ABST; without one,
		// the stream name is used.
		title = props.getPropertyStr(Base64.subSequence(49 * 25, ""), title);
		if (title == null)													// default to stream name if not set
			title = streamName;

		// Four chained reads: two stream-level, then two application-level, so an application
		// setting decides the final value.
		sanJoseEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", 30 - -3), sanJoseEnabled);
		sanJoseEnabled = props.getPropertyBoolean(Base64.subSequence(125 + 50, ""), sanJoseEnabled);
		sanJoseEnabled = appProps.getPropertyBoolean(JSON.lastIndexOf("", 182 / 48), sanJoseEnabled);
		sanJoseEnabled = appProps.getPropertyBoolean(Base64.subSequence(-50 - 46, ""), sanJoseEnabled);

		useFullAbst = appProps.getPropertyBoolean(Base64.subSequence(60 - -3, ""), useFullAbst);

		maxChunkCount = props.getPropertyInt(Base64.subSequence(45 * 61, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.subSequence(36 - 43, ""), maxChunkCount);
		
		playlistReadyChunkCount = props.getPropertyInt(Base64.subSequence(189 / 35, ""), playlistReadyChunkCount);
		playlistReadyChunkCount = props.getPropertyInt(Base64.subSequence(27 * 57, ""), playlistReadyChunkCount);

		debugChunkLogLimit = props.getPropertyInt(JSON.lastIndexOf("", 361 / 109), debugChunkLogLimit);
		debugChunkLogLimit = props.getPropertyInt(Base64.subSequence(21 * 45, ""), debugChunkLogLimit);
		
		abstChunkWindow = props.getPropertyInt(Base64.subSequence(52 - -57, ""), abstChunkWindow);
		abstChunkWindow = props.getPropertyInt(JSON.lastIndexOf("", 62 + 43), abstChunkWindow);
		
		repeaterChunkWindow = props.getPropertyInt(Base64.subSequence(34 - 8, ""), repeaterChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(Base64.subSequence(35 - 3, ""), repeaterChunkWindow);

		chunkStride = props.getPropertyInt(Base64.subSequence(660 / 97, ""), chunkStride);
		
		maxChunkGap = props.getPropertyInt(JSON.lastIndexOf("", -43 - -33), maxChunkGap);

		chunkDurationTarget = props.getPropertyInt(JSON.lastIndexOf("", 34 - 61), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.lastIndexOf("", -1 - 27), chunkDurationTarget);
		
		chunkDurationTolerance = props.getPropertyInt(Base64.subSequence(33 * 47, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.subSequence(45 * 23, ""), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(JSON.lastIndexOf("", 1108 / 239), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.subSequence(11 * 25, ""), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(Base64.subSequence(57 * 33, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.subSequence(47 - -61, ""), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(JSON.lastIndexOf("", 39 * 51), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.subSequence(1321 / 208, ""), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(JSON.lastIndexOf("", 874 / 190), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.lastIndexOf("", 811 / 193), chunkBreakOnPTS);

		// amf audio/timecode packet sorting
		packetSortTime = props.getPropertyInt(Base64.subSequence(388 / 94, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.subSequence(91 + 95, ""), packetSortTime);
			
		// enable debug log output
		debugLogEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", 54 + 59), debugLogEnabled);
		debugLogEnabled = props.getPropertyBoolean(Base64.subSequence(33 * 7, ""), debugLogEnabled);
		
		debugAACTimecodes = props.getPropertyBoolean(Base64.subSequence(819 / 126, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.subSequence(10 - 44, ""), debugAACTimecodes);

		debugChunkStats = props.getPropertyBoolean(JSON.lastIndexOf("", 46 - 45), debugChunkStats);

		// cacheable
		cacheable = props.getPropertyBoolean(Base64.subSequence(47 * 37, ""), cacheable);
		cacheable = props.getPropertyBoolean(Base64.subSequence(33 * 11, ""), cacheable);
		
		encryptionPassphrase = props.getPropertyStr(JSON.lastIndexOf("", 19 - 49), encryptionPassphrase);
		encryptionPassphrase = appProps.getPropertyStr(JSON.lastIndexOf("", 1212 / 199), encryptionPassphrase);
		
		repeaterPassphrase = props.getPropertyStr(JSON.lastIndexOf("", 69 + 90), repeaterPassphrase);
		repeaterPassphrase = appProps.getPropertyStr(JSON.lastIndexOf("", -45 - 38), repeaterPassphrase);
				
		// The encrypt flag chains stream, application and stream reads; the last application read
		// on the next line decides whether a random id is generated, and its result is not stored
		// back.
		boolean encrypt = props.getPropertyBoolean(JSON.lastIndexOf("", 53 * 17), false);
		encrypt = appProps.getPropertyBoolean(JSON.lastIndexOf("", 57 * 61), encrypt);
		encrypt = props.getPropertyBoolean(JSON.lastIndexOf("", 26 - 38), encrypt);
		if(appProps.getPropertyBoolean(JSON.lastIndexOf("", 21 * 57), encrypt))
		{
			randomId = JSON.lastIndexOf("", 683 / 102) + HTTPStreamerUtils.getRandomString(8); 			
		}
		
		// setup chunk/repeater handler
		applyPacketHandlerSettings();
		
		// log configuration
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(14 - 46, "")+contextStr+JSON.lastIndexOf("", 63 * 5)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.lastIndexOf("", 91 + 46)+contextStr+JSON.lastIndexOf("", 25 * 25)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(-52 - -16, "")+contextStr+JSON.lastIndexOf("", 38 - 6)+abstChunkWindow);
		
		if (debugLogEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(670 / 194, "")+contextStr+JSON.lastIndexOf("", -6 - -25));
		
		if (encryptionPassphrase != null)
		{
			// The key comes from the virtual host's HTTP streamer context; if it returns null,
			// encInfo stays null and chunks carry no encryption URL or key.
			byte[] keyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			if (keyBytes != null)
			{
				// The application module hook is called only when a key was actually produced.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, keyBytes);

				String urlKeyStr = encryptionPassphrase.endsWith("") ? encryptionPassphrase : encryptionPassphrase+""; 
				urlKeyStr += appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+JSON.lastIndexOf("", 76 + 8);

				// Holds the key as a hex string and raw bytes together with the key URL; marked
				// internal because it was built here rather than obtained from the utility lookup.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(keyBytes), keyBytes, urlKeyStr);
				encInfo.setInternal(true);
			}
		}
		else
		{
			// Without a passphrase, the encryption info comes from the shared lookup, which may
			// return null.
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		// pair encryption keys with a repeater key if requested
		if (encInfo != null)
		{
			// Repeater bytes are attached only when a repeater passphrase exists and the
			// conversion returns a non-null key; otherwise encInfo keeps whatever repeater bytes
			// it already had.
			byte[] repeaterKeyBytes = null;
			
			if(repeaterPassphrase != null)
				repeaterKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterPassphrase);
			
			if (repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);

		}
	}
	
	/**
	 * Called from init and again from internalResetStream, because a newly constructed handler
	 * starts without these settings and without this class as its chunk writer.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		// Null whenever init produced no encryption info.
		return encInfo == null ? null : encInfo.getEncKeyBytes();		
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * The old handler is dropped together with any half-built chunk state it held; the new one is
	 * configured before resetStream discards this class's own in-progress data.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(256 / 46, "")+stream.getContextStr()+"");

		packetHandler = new SanJosePacketHandler(); // start over with a fresh packet handler
		applyPacketHandlerSettings();
		
		resetStream();
	}
	
	/**
	 * Drops the open chunk, the sort queues and the held-back block, closes the encryptor, and
	 * clears published chunks under the lock. Because the map is then empty, refreshAbst returns
	 * without rebuilding, so earlier manifest strings and ABST bytes stay in place until the next
	 * chunk ends.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		
		if (encryptor != null)
		{
			encryptor.close();
		}
		encryptor = null;
		
		synchronized(lock)
		{
			chunkMap.clear();
			refreshAbst();
		}
		
		// add a repeater entry marking the reset
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock)
		{
			boolean bAddRepeaterHolder = true;
			int numRepeaterHolders = repeaterHolders.size();
			if(numRepeaterHolders > 0)
			{
				SanJoseRepeaterHolder lastRpt = repeaterHolders.get(numRepeaterHolders-1);
				if(lastRpt.getRepeaterType() == rh.getRepeaterType())				// if last one is the same type, then done
					bAddRepeaterHolder = false;
			}
			
			if(bAddRepeaterHolder)													// else add entry
			{
				repeaterSequence++;
				repeaterHolders.add(rh); 
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Every entry point that touches chunk state stamps the current time first.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	public void setMetaData(SanJosePacketHolder holder)
	{
		// The holder is turned into a block; when conversion yields null, the metadata is dropped.
		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
		
		if (block != null)
		{
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode()));
		}
	}
	
	/**
	 * Metadata arriving with no open chunk is discarded, not kept for the next chunk. When a chunk
	 * is open, it is attached to that chunk, where getMetaDataChunk later finds it for the
	 * manifest, and it is logged to the repeater list as type 7.
	 */
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			currentChunk.setMetaDataHolder(tsHolder);
			SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
			rh.setRepeaterType(7);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterHolders.add(rh); 
			}
		}
	}
	
	/**
	 * Codec info is recorded only while a chunk is open: on the chunk for manifest dimensions, and
	 * as a type 6 repeater entry (type 5 for video below).
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(audioInfo);
			
			SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
			rh.setRepeaterType(6);
			rh.setCodecInfoAudio(audioInfo);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterHolders.add(rh); 
			}
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(videoInfo);

			SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
			rh.setRepeaterType(5);
			rh.setCodecInfoVideo(videoInfo);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterHolders.add(rh); 
			}
		}
	}
	
	/**
	 * Prints one name per run of equal repeater types, so ten consecutive data entries show as a
	 * single line; the list is read without the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(JSON.lastIndexOf("", 52 - 40));
		int currRepeaterType = -1;
		for(SanJoseRepeaterHolder repeaterItem : repeaterHolders)
		{
			if(repeaterItem.getRepeaterType() == currRepeaterType)
				continue;
			currRepeaterType = repeaterItem.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(currRepeaterType));
		}
		
	}
	
	// interface implementation
	public void startChunk(int programID, int videoPID, int audioPID, long timecode)
	{
		chunkCounter++;
		tsProgramId = programID;
		tsVideoPid = videoPID;
		tsAudioPid = audioPID;
		
		String encUrl = "";			// for normal stream we have no encryption.
		byte[] encKeyBytes = null;
		if(encInfo != null)
		{
			encUrl = encInfo.getEncUrl();	
			encKeyBytes = encInfo.getEncRepeaterBytes();
		}
		
		startChunkTS(chunkCounter, false, programID, videoPID, audioPID, timecode, encUrl, encKeyBytes);
		
		// marker block at the start of each chunk
		byte[] rtmpblock = new byte[8];
		byte[] headerBytes = JSON.lastIndexOf("", 21 * 53).getBytes();
		System.arraycopy(headerBytes, 0, rtmpblock, 4, 4);
		SanJoseTSHolder headerTSHolder = new SanJoseTSHolder(18, -1, rtmpblock, 0, rtmpblock.length, timecode);
		sortTS(headerTSHolder, false);
	}
	
	/**
	 * Expects startChunk to have opened currentChunk. The forced sortTS drains both queues and the
	 * held-back block into the chunk, so the size written next counts every block.
	 */
	public void endChunk(long lastTimecode)
	{
		sortTS(null, true);

		// write out the chunk length
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock firstblock = currentChunk.getBlockList().get(0);
			// Writes the total chunk size into the first 4 bytes of the first block, which is the
			// zeroed field of the marker block added in startChunk.
			BufferUtils.longToByteArray(currentChunk.getSize(), firstblock.getBuffer(), firstblock.getOffset(), 4);			
		}
		
		endChunkTS(lastTimecode);
		
		if (encryptor != null)
		{
			encryptor.close();
		}
		encryptor = null;
	}
	
	/**
	 * Merges audio and video by timecode once both PIDs are known. Example: audio queue at 100 and
	 * 140, video at 120. Without forcing, audio 100 goes out (120 is not below 100), then video
	 * 120, and the loop stops because the video queue is empty, so audio 140 waits. Ties go to
	 * audio. With forceFlush, an empty queue reads as Long.MAX_VALUE and both queues drain
	 * completely.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean forceFlush)
	{
		if (tsVideoPid != -1 && tsAudioPid != -1)
		{
			// both ids are known, queue the audio and video data for sorting
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
				case 8:
					audioTSQueue.add(tsHolder);
					break;
				case 9:
					videoTSQueue.add(tsHolder);
					break;
				default:
					// Blocks of any other type, such as metadata and the chunk marker, skip the
					// queues and are stored ahead of any audio or video still waiting.
					encryptTS(tsHolder);
				}
			}

			// send the queued item with the lowest timecode first
			boolean sortPacket = false;
			
			if (forceFlush)
			{
				sortPacket = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			}
			else
			{
				sortPacket = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			}
			
			while (sortPacket)
			{
				long atc = audioTSQueue.size() > 0 ? audioTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
				long vtc = videoTSQueue.size() > 0 ? videoTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
				
				if (vtc < atc)
				{
					encryptTS(videoTSQueue.remove(0));
				}
				else
				{
					encryptTS(audioTSQueue.remove(0));
				}
				
				if (forceFlush)
				{
					sortPacket = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
				}
				else
				{
					sortPacket = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
				}
			}
		}
		else if (tsHolder != null)
		{
			// otherwise pass the data straight through
			encryptTS(tsHolder);
		}

		// The null call pushes out the held-back block and marks it as final for the encryptor,
		// leaving nothing pending for the next chunk.
		if (forceFlush)
		{
			encryptTS(null);
		}
	}
	
	/**
	 * Each call stores the previously held block and keeps the new one, so the encryptor's
	 * last-block flag can be set when a null arrives.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		// if the block has previously been queued, encrypt it and then send it
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				// A null result from the encryptor leaves the block unchanged; otherwise the
				// encrypted bytes replace the block in full.
				byte[] outb = encryptor.encryptChunk(pendingTSHolder.getBlock(), pendingTSHolder.getOffset(), pendingTSHolder.getLen(), tsHolder == null);
				if (outb != null)
				{
					pendingTSHolder.setBlock(outb);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(outb.length);
				}
			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}

		pendingTSHolder = tsHolder;
	}

	/**
	 * Audio (8) and video (9) codec configuration packets are not written into the chunk; every
	 * other packet type is converted and queued. The original payload length is kept for the
	 * overhead statistics and the bitrate estimate.
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsHolder = null;
		
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
					{
						// The key flag is set only for video, so addToChunkTS can count keyframes
						// per chunk.
						tsHolder.setKey(packetHolder.isKey());
					}
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * Opens a chunk and logs a start entry in the repeater list carrying every parameter, so a
	 * repeater client can rebuild the chunk header.
	 */
	public void startChunkTS(int cid, boolean bEncKey, int streamMode, int vpid, int apid, long timecode, String encUrl, byte[] encKeyBytes)
	{
		touch(System.currentTimeMillis());

		if(bEncKey && !encKeyApplied)
		{
			// restore the encryption key from the repeater key
			if(encKeyBytes != null && repeaterPassphrase != null && encInfo != null)
			{
				byte[] encbytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encKeyBytes, repeaterPassphrase);
				if (encbytes != null)
				{
					encInfo.setEncKeyBytes(encbytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encbytes));
					encInfo.setEncRepeaterBytes(encKeyBytes);
				}
			}
			
			// Set even when the restore did not happen, so later chunks never retry it.
			encKeyApplied = true;
		}
		
		
		// create the current chunk
		currentChunk = new LiveStreamPacketizerSanJoseChunk(cid);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encKeyBytes);
		currentChunk.setStreamMode(streamMode);
		
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, cid, streamMode, vpid, apid, encUrl, timecode, encKeyBytes);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(rh); 
		}
	}
	
	/**
	 * Logs an end marker, stores the chunk's duration, then publishes it. currentChunk is cleared
	 * at the end, so blocks arriving before the next startChunkTS are dropped by addToChunkTS.
	 */
	public void endChunkTS(long lastTimecode)
	{
		touch(System.currentTimeMillis());

		// queue the repeater holder marking the end of the chunk
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), lastTimecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(rh); 
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(43 * 45, "")+getContextStr()+Base64.subSequence(1054 / 152, "")+ex.toString());
			}
		}

		// logging
		try
		{
			if (currentChunk != null)
			{
				// Example: start timecode 30000 and last timecode 40020 give a duration of 10020.
				long chunkDuration = lastTimecode - currentChunk.getStartTimecode();
				
				currentChunk.setDuration(chunkDuration);

				// write log information
				if (debugChunkLogLimit >= 0 && (debugChunkLogLimit == 0 || currentChunk.getChunkIndex() <= debugChunkLogLimit))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.lastIndexOf("", 179 / 31)+getContextStr()+Base64.subSequence(25 * 31, "")+currentChunk.getChunkIndex()+Base64.subSequence(29 - 56, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+Base64.subSequence(91 + 47, "")+chunkDuration);
				}
				
				
				// debugChunkStats - Output some chunk statistics for debugging
				if (debugChunkStats)
				{
					long size = 0;
					
					long overhead = currentChunk.getDataSize();
					
					List<LiveStreamingSanJoseBlock> blocks = currentChunk.getBlockList();
					for (LiveStreamingSanJoseBlock block : blocks)
						size += block.getLen();
					
					// Example: 1,050,000 bytes stored for 1,000,000 bytes of payload gives 50,000
					// × 10000 / 1,000,000 = 500, then 5.0 percent; the integer division leaves two
					// decimal places.
					double overheadPercent = (double)((size - overhead) * 10000 / overhead) / (double)100;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.lastIndexOf("", 111 + 82)+getContextStr()+Base64.subSequence(122 + 8, "")+currentChunk.getChunkIndex()+Base64.subSequence(5 + 8, "")+size+""+overhead+JSON.lastIndexOf("", 33 * 3)+overheadPercent+"");
				}
				
				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(47 * 13, "")+getContextStr()+Base64.subSequence(87 + 84, "")+ex.toString());
		}
		
		try
		{
			// Defaults to the chunk counter so pruning still has a reference index when no chunk
			// was open.
			int lastChunkIndex = chunkCounter;
			
			// Insert, prune and ABST rebuild share one lock hold, so readers never see a chunk map
			// out of step with the manifest and ABST bytes.
			synchronized(lock)
			{
				// if a valid chunk was available, add to the chunk map
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					lastChunkIndex = currentChunk.getChunkIndex();
				}
				
				// prune chunk map and queue
				pruneChunks(lastChunkIndex);
				
				// refresh the ABST
				refreshAbst();
			
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(113 + 121, "")+getContextStr()+Base64.subSequence(-20 - 43, "")+ex.toString());
		}
		
		currentChunk = null;
	}
	
	/**
	 * A null holder, or a holder arriving with no open chunk, is ignored. Each stored block is
	 * also logged to the repeater list under the chunk's index. An exception is logged and that
	 * block is lost from both places.
	 */
	public void addToChunkTS(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			if (holder == null)
				return;
			
			try
			{
				// keep the data for repeater chunks
				SanJoseRepeaterHolder rdchunk = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), holder);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(rdchunk); 
				}

				byte[] block = holder.getBlock();
				
				switch(holder.getType())
				{
					case 8:
						currentChunk.incAudioCount();
						break;
					case 9:
						currentChunk.incVideoCount();
						if (holder.isKey())
						{
							currentChunk.incVideoKeyCount();
						}
						break;
				}

				// save the block
				currentChunk.addBlock(block, holder.getOffset(), holder.getLen());
				
				// save the original data length
				currentChunk.incDataSize(holder.getDataLen());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 51 * 9)+getContextStr()+JSON.lastIndexOf("", 47 * 35)+ex.toString());
			}
		}
	}
	
	// interface implementation - ISanJoseChunkWriter
	
	// gets the last repeater sequence number
	public long getRepeaterLastSeqence()
	{
	    // Returns -1 when the repeater list is empty.
	    long sequence = -1;
		// return the last sequence id if available
		synchronized(lock)
		{	
			int numRepeaterHolders = repeaterHolders.size();
			if(numRepeaterHolders > 0)
			{
				SanJoseRepeaterHolder lastRepeaterItem = repeaterHolders.get(numRepeaterHolders-1);
				sequence = lastRepeaterItem.getSequence();
			}
		}
		
		return sequence;
	}
	
	// returns the repeater holders starting at the given sequence id
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> holders, long fromSequanceID)
	{
		synchronized(lock)
		{
			if(fromSequanceID < 0)
			{
				holders.addAll(repeaterHolders);	// get whole list if client sequence is < 0
			}
			else
			{
				int numRepeaterHolders = repeaterHolders.size();
				if(numRepeaterHolders > 0)
				{
					long lowSequenceID = repeaterHolders.get(0).getSequence();		// oldest/lowest item
					int offset = (int)(fromSequanceID - lowSequenceID);
					if (offset >= 0)
					{
						for (int i=offset; i < numRepeaterHolders; i++)
						{
							holders.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}

	/**
	 * Callers hold the lock. Chunks beyond maxChunkCount are dropped oldest first. Repeater
	 * entries are dropped from the front while their chunk id is below the current index minus
	 * repeaterChunkWindow. Example: current 20 and window 4 drop entries of chunks below 16.
	 * Pruning stops at the first entry that is kept.
	 */
	private final void pruneChunks(int currentChunkIndex)
	{
		// prune the chunk map
		while (chunkMap.size() > maxChunkCount)
		{
			chunkMap.remove(chunkMap.firstKey());
		}
		
		// prune the repeater chunks
		int rcsize = repeaterHolders.size();
		while (rcsize > 0 && repeaterHolders.get(0).getChunkId() < currentChunkIndex - repeaterChunkWindow)
		{
			repeaterHolders.remove(0);
			rcsize--;
		}

		if (repeaterHolders.size() > maxRepeaterSize)
		{
			maxRepeaterSize = repeaterHolders.size(); 
		}
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// A negative result means the name did not parse; a chunk already pruned from the map
			// also yields null.
			int chunkID = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkID >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkID));					
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.lastIndexOf("", 57 * 35)+ex.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Returns the oldest and newest chunk index. On an empty map firstKey throws; the exception is
	 * logged and both values stay 0.
	 */
	public long[] getChunkRange()
	{
		long[] ranges = new long[2];
		
		try
		{
			synchronized(lock)
			{
				ranges[0] = chunkMap.firstKey().longValue();
				ranges[1] = chunkMap.lastKey().longValue();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.lastIndexOf("", 37 - 63)+ex.toString());
		}
		
		return ranges;
	}
	
	/**
	 * Negative indexes return null without locking; the index is narrowed to int to match the map
	 * keys.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer((int)chunkIndex));					
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(-24 - -31, "")+ex.toString());
		}
		
		return chunk;
	}
	
	public boolean isPlaylistReady()
	{
		synchronized(lock)
		{
			// Example: with the default count of 1, the playlist is not ready until the first
			// chunk has been published.
			return chunkMap.size() >= playlistReadyChunkCount;			
		}
	}
	
	public String getPlaylistStr()
	{
		synchronized(lock)
		{
			return playlistStr;
		}
	}
	
	public String getPlaylistFragmentStr()
	{
		synchronized(lock)
		{
			return playlistFragmentStr;			
		}
	}

	public byte[] getABSTFullData()
	{
		synchronized(lock)
		{
			return abstFull.bytes;			
		}
	}
	
	public byte[] getABSTStartData()
	{
		synchronized(lock)
		{			
			// With useFullAbst true (the default), clients asking for the start box get the full
			// one.
			return useFullAbst ? abstFull.bytes : abstStart.bytes;
		}
	}
	
	
	
	public int getABSTBoostrapVersion()
	{
		synchronized(lock)
		{
			return abstBootstrapVersion;
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String title)
	{
		this.title = title;
	}
	
	/**
	 * Called with the lock held, from resetStream and endChunkTS, and does nothing on an empty
	 * map. The bitrate comes from the oldest chunk and is computed once. Example: 1,250,000 bytes
	 * over 10000 ms give 1,250,000 × 8 × 1000 / 10000 = 1,000,000 bits per second. Both boxes are
	 * then built with the same new version number.
	 */
	private final void refreshAbst()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				// get the overall bit rate
				if (averageBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
					long datasize = chunk.getDataSize();
					long datatc = chunk.getDuration();
					
					if (datasize > 0 && datatc > 0)
					{
						averageBitrate = (int)(datasize * 8 * 1000 / datatc);
					}
				}
				
				buildPlaylist();

				abstSequence++;
				abstBootstrapVersion = abstSequence;
				
				abstFull = buildAbst(true, abstSequence);
				abstStart = buildAbst(false, abstSequence);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.lastIndexOf("", 1049 / 192)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * The ampersand is replaced first so the entities added by later replacements are not escaped
	 * again. Example: a<b&c becomes a&lt;b&amp;c. Null input returns null.
	 */
	public static String xmlCleanStr(String text)
	{
		if (text == null)
			return null;
		
		// escape the characters that would break the surrounding XML
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Joins the fragments of several packetizers into one manifest. Dimensions come from the
	 * widest stream, so the height reported is that stream's height, not the largest height. Each
	 * packetizer's own lock is taken while its newest chunk is read. An empty chunk map makes
	 * lastKey throw; the catch then returns whatever was appended so far.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex index, List<String> fileURIList, Map<String, LiveStreamPacketizerSanJose> streamMap)
	{
		StringBuffer buf = new StringBuffer();
		
		try
		{
			int maxWidth = 0;
			int maxHeight = 0;
			
			List<Long> bitrateList = index.getBitrates();

			// get the maximum dimensions for the collection of streams involved in this playlist
			for (String key : streamMap.keySet())
			{
				LiveStreamPacketizerSanJose packetizer = streamMap.get(key);

				int width = 0;
				int height = 0;

				MediaCodecInfoVideo videoCodecInfo = null;
				synchronized(packetizer.lock)
				{
					LiveStreamPacketizerSanJoseChunk chunk = packetizer.chunkMap.get(packetizer.chunkMap.lastKey());
					if(chunk == null)
						continue;

					videoCodecInfo = chunk.getCodecInfoVideo();
					if(videoCodecInfo == null)
						continue;
				}
					
				width = videoCodecInfo.getDisplayWidth();
				height = videoCodecInfo.getDisplayHeight();

				if (width > maxWidth)
				{
					maxWidth = width;
					maxHeight = height;
				}
			}
			
			
			buf.append(Base64.subSequence(57 - -21, ""));
			buf.append(JSON.lastIndexOf("", 30 - 3));
			if (titleStr != null)
				buf.append(JSON.lastIndexOf("", 447 / 81)+xmlCleanStr(titleStr)+JSON.lastIndexOf("", 28 + 50)+"\n");

			if (maxWidth > 0 && maxHeight > 0)
			{
				buf.append(Base64.subSequence(712 / 118, "")+maxWidth+Base64.subSequence(-22 - -62, "")+"\n");
				buf.append(Base64.subSequence(9 * 23, "")+maxHeight+Base64.subSequence(31 + 126, "")+"\n");
			}
			
			buf.append(JSON.lastIndexOf("", 28 + 10));
			buf.append(Base64.subSequence(8 - 24, ""));
			buf.append(Base64.subSequence(-17 - 50, ""));
			
			// add the streams included in this playlist
			Iterator<String> iter = fileURIList.iterator();
			
			int rateIndex = 0;
			
			// Bitrates pair with URIs by position. Example: 800,000 becomes 781 in the K value;
			// anything below 1024 is raised to 1. A list with fewer bitrates than URIs throws, and
			// the manifest ends at that point.
			while (iter.hasNext())
			{
				String streamName = iter.next();
				LiveStreamPacketizerSanJose packetizer = streamMap.get(streamName);
				
				long bitrate = bitrateList.get(rateIndex);
				long bitrateK = bitrate / 1024;
				if (bitrateK <= 0)
					bitrateK = 1;

				String bitrateStr = bitrate+"";
				String bitrateKStr = bitrateK+"";
				
				buf.append(packetizer.getPlaylistFragmentStr().replace(JSON.lastIndexOf("", -5 - 49), bitrateStr).replace(JSON.lastIndexOf("", 56 - -30), bitrateKStr).replace(Base64.subSequence(97 + 2, ""), bitrateStr));
				rateIndex++;
			}
			buf.append(JSON.lastIndexOf("", 44 + 120));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(41 * 63, "")+ex.toString());
			ex.printStackTrace();
		}
		
		return buf.toString();
	}
	
	/**
	 * Runs under the lock, through refreshAbst. It fills a full manifest and a per-stream fragment
	 * and publishes both even if building throws, so a partial string can replace the previous
	 * one.
	 */
	private final void buildPlaylist()
	{
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		
		final String newline = "\n";
		
		StringBuffer buf = new StringBuffer();
		StringBuffer fragbuf = new StringBuffer();
		
		try
		{
			int width = 0;
			int height = 0;
			
			SanJoseTSHolder sth = getMetaDataChunk();
			if (sth != null)
			{
				buffer = sth.getBlock();
				// The stored block starts with an 11-byte header and ends with a 4-byte length,
				// both excluded. Example: a 200-byte block yields 185 metadata bytes starting at
				// offset + 11.
				offset = sth.getOffset() + 11;
				length = sth.getLen() - (11 + 4);	// don't include the length at the end
				
				int skip = 0;
				if (buffer[offset + skip] == 0x0)
				{
					skip++;
				}
			}

			// Dimensions come from the newest chunk's video codec info and are written only when
			// both are positive.
			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
				if (videoCodecInfo != null)
				{
					width = videoCodecInfo.getDisplayWidth();
					height = videoCodecInfo.getDisplayHeight();
				}
			}

			String metadata = null;
			if (buffer != null)
			{
				metadata = Base64.encodeBytes(buffer, offset, length, 8);
			}
			
			final String mediaLevel = JSON.lastIndexOf("", 510 / 108);
			buf.append(Base64.subSequence(-18 - -21, ""));
			buf.append(Base64.subSequence(101 + 60, ""));
			if (streamName != null)
				buf.append(JSON.lastIndexOf("", 33 * 43)+xmlCleanStr(streamName)+Base64.subSequence(-20 - -53, "")+newline);

			if (width > 0 && height > 0)
			{
				buf.append(Base64.subSequence(27 * 15, "") + width + JSON.lastIndexOf("", 1582 / 252) + newline);
				buf.append(Base64.subSequence(49 * 29, "") + height + JSON.lastIndexOf("", 408 / 71) + newline);
			}
			
			buf.append(JSON.lastIndexOf("", 457 / 75));
			buf.append(Base64.subSequence(360 / 107, ""));
			buf.append(Base64.subSequence(21 * 43, ""));
			
			// The default is used only in the bootstrap and media entries; the Kbps string below
			// stays empty until averageBitrate is known.
			int bitrate = 125000;	// default when no bitrate is known yet
			if (averageBitrate > 0)
			{
				bitrate = averageBitrate;
			}
			
			String videoStr = "";
			
			if(width > 0 && height > 0)
				videoStr = JSON.lastIndexOf("", 37 * 55) + width + Base64.subSequence(28 - 14, "") + height + Base64.subSequence(1108 / 178, "");
			String bitrateStr = "";
			if(averageBitrate > 0)
				bitrateStr = JSON.lastIndexOf("", 33 * 37) + (averageBitrate/1024) + Base64.subSequence(425 / 123, "");	// Kbps
			
			// bootstrapInfo
			buf.append(JSON.lastIndexOf("", -63 - 3)+videoStr+bitrateStr+JSON.lastIndexOf("", 107 - 9) +
							Base64.subSequence(63 - -2, "").replace("", randomId).replace(Base64.subSequence(11 * 21, ""), bitrate+"") +
						Base64.subSequence(11 - -36, "")+newline);
			
			if (metadata != null)
				buf.append(Base64.subSequence(1247 / 229, "")+metadata+JSON.lastIndexOf("", 475 / 104)+newline);
			
			buf.append(JSON.lastIndexOf("", 1482 / 245));
			
			buf.append(JSON.lastIndexOf("", 502 / 130)+mediaLevel+Base64.subSequence(472 / 134, "") +
							Base64.subSequence(-28 + 46, "").replace("", bitrate+"")+
							Base64.subSequence(19 * 23, "")+newline);
			
			buf.append(JSON.lastIndexOf("", 572 / 96));
			
			// fragment manifest
			fragbuf.append(Base64.subSequence(-41 - -17, "")+mediaLevel+JSON.lastIndexOf("", -7 - 24) +
					JSON.lastIndexOf("", 17 * 63).replace("", "") +
					Base64.subSequence(26 - 58, "")+newline);
			
			StringBuilder fragmentLine = new StringBuilder()
					.append(Base64.subSequence(22 + 116, ""))
					.append(videoStr).append(Base64.subSequence(103 - 51, ""))
					.append(JSON.lastIndexOf("", 441 / 144)).append(Base64.subSequence(11 * 29, ""));
			String fragmentUrl = JSON.lastIndexOf("", 57 * 61).replace("", randomId);
			String fragmentToken = Base64.subSequence(62 - 59, "");
			fragbuf.append(fragmentLine.append(fragmentUrl.replace(fragmentToken, fragmentToken)).append(JSON.lastIndexOf("", 49 * 27)).append(newline).toString());
			
			if (metadata != null)
				fragbuf.append(Base64.subSequence(869 / 239, "")+metadata+Base64.subSequence(45 * 31, "")+newline);
			
			fragbuf.append(JSON.lastIndexOf("", -88 + 92));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(-3 - -9, "")+ex.toString());
			ex.printStackTrace();
		}
		
		synchronized(lock)
		{
			playlistStr = buf.toString();
			playlistFragmentStr = fragbuf.toString();
		}
	}

	/**
	 * Sizes the box first, then writes it into a buffer of exactly that length, back-filling the
	 * 4-byte size fields of the outer box and both tables. The result is null when the map is
	 * empty or when an exception occurs before the buffer exists.
	 */
	private final ABSTData buildAbst(boolean bFull, int sequence)
	{
		SanJoseRandomAccessBuffer raBuffer = null;
		
		int boxLength = 0;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try
		{
			int chunkListSize = chunkMap.size();
			
			if (chunkListSize > 0)
			{
				int fragmentRunCount = 1;
				
				String movieIdentifier = title;
				
				String qualityEntryTable = JSON.lastIndexOf("", -25 - -40);
				String drmData = "";
				String metaData = "";
				String segmentQualityEntry = "";
				String fragmentQualityEntry = "";
				
				// figure out the index of the first chunk to add to the box
				int firstChunk = 0;
				
				// Example: with 10 chunks and a window of 4, the full box starts at position 5 and
				// lists 5 chunks, the start box at position 6 and lists 4; a negative start is
				// clamped to 0, so all chunks are listed.
				if (bFull)
					firstChunk = chunkListSize - (abstChunkWindow + 1);
				else
					firstChunk = chunkListSize - abstChunkWindow;	
					
				if (firstChunk < 0)
					firstChunk = 0;

				LiveStreamPacketizerSanJoseChunk firstCinfo = chunkMap.get(chunkMap.firstKey());

				int chunkCount = chunkListSize - firstChunk;
				int firstFragment = firstCinfo.getChunkIndex();

				// calculate the box length
				boxLength += 8;												// BoxHeader
				
				boxLength += 4;												// version/flags
				boxLength += 4;												// bootstrapinfoversion
				
				boxLength += 1;												// profile/live/update
				boxLength += 4;												// timescale
				boxLength += 8;												// current media time
				boxLength += 8;												// smpte timecodeoffset				
				boxLength += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				
				boxLength += 1;												// serverentrycount
				boxLength += 1;												// empty server entry
				boxLength += 1;												// qualityentrycount
				boxLength += SanJoseUtilities.getABSTStringLength(qualityEntryTable) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
				
				boxLength += 1;												// segment run table count

				// segment run table
				boxLength += 8;												// box atom header
				boxLength += 4;												// version/flags
				boxLength += 1;												// quality entry count
				boxLength += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);
				boxLength += 4;												// segment run count
				boxLength += 8 * fragmentRunCount;					 
				
				boxLength += 1;												// fragment run table count

				// fragment run table
				boxLength += 8;												// box atom header
				boxLength += 4;												// version/flags
				int ABST_TIMESCALE = 1000;
				boxLength += 4;												// timescale
				boxLength += 1;												// quality entry count
				boxLength += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
				boxLength += 4;												// fragment count
				// fragment data
				boxLength += 16 * chunkCount; 								
				
				// build the box				
				raBuffer = new SanJoseRandomAccessBuffer(boxLength);
				
				byte[] tempBuffer = new byte[4];
				byte[] longBuffer = new byte[8];
							
				// box size
				long headerLoc = raBuffer.getFilePointer();
				raBuffer.write(tempBuffer);

				// box name
				raBuffer.write(JSON.lastIndexOf("", -45 - -2).getBytes());

				// version and flags
				int version = 1;
				int flags = 0;
				
				BufferUtils.longToByteArray(version, tempBuffer, 0, 1);
				raBuffer.write(tempBuffer, 0, 1);
				
				BufferUtils.longToByteArray(flags, tempBuffer, 0, 3);
				raBuffer.write(tempBuffer, 0, 3);

				// boot strap info version
				BufferUtils.intToByteArray(sequence, tempBuffer, 0, 4);
				raBuffer.write(tempBuffer);
				
				int displayProfileidc = 0;
				boolean playbackControl = true;
				boolean boolIsLive = true;
				
				// With the values fixed here: 0 shifted left by 6, plus 32, plus 1, gives 33 in
				// the single byte.
				int profileLiveUpdate = (displayProfileidc << 6) + (playbackControl ? 32 : 0) + (boolIsLive ? 1 : 0);
				BufferUtils.intToByteArray(profileLiveUpdate, tempBuffer, 0, 1);
				raBuffer.write(tempBuffer, 0, 1);
				
				BufferUtils.longToByteArray(ABST_TIMESCALE, longBuffer, 0, 4);
				raBuffer.write(longBuffer, 0, 4);
				
				long time = 5000;
				
				// calculate the current media time from the start time of the chosen chunk
				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.lastKey());
				// Example: stride 3, gap 2, oldest 11, newest 20. The difference of 9 exceeds 3,
				// so the step is 9 - 2 = 7, clamped to 3, and chunk 20 - 2 = 18 supplies the
				// current media time. If that chunk is absent, the 5000 default is kept.
				if (chunkStride > 1 && maxChunkGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunkInfo = chunkMap.get(chunkMap.firstKey());

					int firstChunkID = firstChunkInfo.getChunkIndex();
					int lastChunkID = lastChunk.getChunkIndex();
					
					int diffChunkId = lastChunkID - firstChunkID;
					
					if (diffChunkId > maxChunkGap + 1)
					{
						// seek backwards to the chunk that covers the gap
						int chunkTc = diffChunkId - maxChunkGap;
						
						if (chunkTc > chunkStride)
							chunkTc = chunkStride;
						
						lastChunk = chunkMap.get(new Integer(lastChunkID - (chunkTc - 1)));
					}
				}

				if (lastChunk != null)
				{
					time = lastChunk.getStartTimecode();
				}
								
				// current media time
				BufferUtils.longToByteArray(time, longBuffer, 0, 8);
				raBuffer.write(longBuffer);

				// SMPTETimeCodeOffset
				BufferUtils.longToByteArray(0L, longBuffer, 0, 8);
				raBuffer.write(longBuffer);
				
				raBuffer.write(movieIdentifier.getBytes());
				raBuffer.write(0x0);		// null byte for string end
				
				raBuffer.write(1);			// server entry count
				raBuffer.write(0x0);		// empty server entry
				
				raBuffer.write(1);			// quality entry count
				raBuffer.write(qualityEntryTable.getBytes());
				raBuffer.write(0x0);
				
				raBuffer.write(drmData.getBytes());
				raBuffer.write(0x0);
				
				raBuffer.write(metaData.getBytes());
				raBuffer.write(0x0);

				raBuffer.write(1);			// segment run tables count
				
				// write segment run table
				long segmentLocation = raBuffer.getFilePointer();
				raBuffer.write(tempBuffer);

				// write the type
				raBuffer.write(Base64.subSequence(25 * 19, "").getBytes());

				// version / flags
				BufferUtils.longToByteArray(version, tempBuffer, 0, 1);
				raBuffer.write(tempBuffer, 0, 1);
				
				BufferUtils.longToByteArray(boolIsLive ? 1 : 0, tempBuffer, 0, 3);
				raBuffer.write(tempBuffer, 0, 3);

				// quality entry count
				raBuffer.write(1);
				raBuffer.write(segmentQualityEntry.getBytes());
				raBuffer.write(0x0);
				
				// segment run count
				BufferUtils.longToByteArray(fragmentRunCount, tempBuffer, 0, 4);
				raBuffer.write(tempBuffer);
				
				// write segment run entry table
				int qualitySegmentIndex = 1;
				// One run entry is written, with the segment number starting at 1 and the
				// fragments-per-segment field written as -1 in 4 bytes.
				for (int i=0; i<fragmentRunCount; i++)
				{
					BufferUtils.longToByteArray(qualitySegmentIndex, tempBuffer, 0, 4);
					raBuffer.write(tempBuffer);

					BufferUtils.longToByteArray(-1L, tempBuffer, 0, 4);
					raBuffer.write(tempBuffer);	
					
					qualitySegmentIndex++;					
				}
				
				// fixup the table length
				raBuffer.writeAtomSize(segmentLocation);

				// fragment run tables count
				raBuffer.write(1);		
				
				// write fragment table
				long fragmentLocation = raBuffer.getFilePointer();
				raBuffer.write(tempBuffer);

				// write the type
				raBuffer.write(Base64.subSequence(552 / 115, "").getBytes());

				// version / flags
				BufferUtils.longToByteArray(version, tempBuffer, 0, 1);
				raBuffer.write(tempBuffer, 0, 1);
				
				BufferUtils.longToByteArray(boolIsLive ? 1 : 0, tempBuffer, 0, 3);
				raBuffer.write(tempBuffer, 0, 3);

				// timescale (1000)
				BufferUtils.longToByteArray(ABST_TIMESCALE, tempBuffer, 0, 4);
				raBuffer.write(tempBuffer);
				
				// quality entry count
				raBuffer.write(1);
				raBuffer.write(fragmentQualityEntry.getBytes());
				raBuffer.write(0x0);
				
				// fragment count				
				BufferUtils.longToByteArray(chunkCount, tempBuffer, 0, 4);
				raBuffer.write(tempBuffer);

				// Positions are mapped to chunk indexes by adding to the oldest key, which matches
				// the map only while its keys run without gaps. Example: oldest key 31 and start
				// position 5 list chunks 36 to 40. Each entry takes 16 bytes, matching the size
				// computed above: a 4-byte index, the start timecode as an 8-byte timestamp, and
				// the duration in 4 bytes.
				for (int i=0; i<chunkCount; i++)
				{
					int fragIndex = firstFragment + firstChunk + i;
					
					if (firstChunkIndex < 0)
						firstChunkIndex = fragIndex;
					lastChunkIndex = fragIndex;
						
					LiveStreamPacketizerSanJoseChunk chunkInfo = chunkMap.get(new Integer(firstFragment + firstChunk + i));
					
					long tc = chunkInfo.getDuration();		// duration
					long dur = chunkInfo.getStartTimecode();	// time stamp
					
					// fragment index
					BufferUtils.longToByteArray(fragIndex, tempBuffer, 0, 4);
					raBuffer.write(tempBuffer);
					
					// timestamp
					BufferUtils.longToByteArray(dur, longBuffer, 0, 8);
					raBuffer.write(longBuffer);
					
					// duration
					BufferUtils.longToByteArray(tc, tempBuffer, 0, 4);
					raBuffer.write(tempBuffer);
					
					time = dur + tc;
				}
				
				raBuffer.writeAtomSize(fragmentLocation);
				
				// fixup the outer box length / size value
				raBuffer.writeAtomSize(headerLoc);
				
				raBuffer.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(-50 - -51, "")+ex.toString());
			ex.printStackTrace();
		}

		ABSTData abstData = null;
		
		if (raBuffer != null)
		{
			abstData = new ABSTData();
			abstData.bytes = raBuffer.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		return abstData;
	}
	
	/**
	 * Uses the same stride and gap step-back as buildAbst, so the manifest metadata comes from the
	 * chunk that supplies the ABST media time. Returns null when that chunk is missing or has no
	 * metadata; the lock is reentrant for calls from buildPlaylist.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;
	
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				// look up the last chunk available
				LiveStreamPacketizerSanJoseChunk ci = chunkMap.get(chunkMap.lastKey());

				if (chunkStride > 1 && maxChunkGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstCinfo = chunkMap.get(chunkMap.firstKey());	
					int firstChunkID = firstCinfo.getChunkIndex();
					int lastChunkID = ci.getChunkIndex();
					
					int diffChunkId = lastChunkID - firstChunkID;
					
					if (diffChunkId > maxChunkGap + 1)
					{
						// seek backwards to the chunk that covers the gap
						int chunkTc = diffChunkId - maxChunkGap;
						
						if (chunkTc > chunkStride)
							chunkTc = chunkStride;
						
						ci = chunkMap.get(new Integer(lastChunkID - (chunkTc - 1)));
					}
				}
				
				if (ci != null)
				{
					SanJoseTSHolder h = ci.getMetaDataHolder();
					if (h != null)
					{
						metaDataHolder = h;
					}
				}
			}
		}
		
		return metaDataHolder;
	}
	
	/**
	 * Reads the profile from the oldest chunk's video codec info and returns 0 when there are no
	 * chunks or no video info.
	 */
	public int getProfileIDC()
	{
		int profile = 0;
		
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
					
					if (videoCodecInfo != null)
						profile = videoCodecInfo.getVideoProfile();
				}
			}
		}
		
		return profile;
	}
	
	/**
	 * Reports the largest repeater list size seen after pruning, not the current size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
}
