/*
 * Turns a live media stream into a rolling set of MPEG-TS or packed-audio chunks and the text
 * playlists that list them. Incoming packets go to a CupertinoPacketHandler that is configured
 * with this object as its chunk writer. startChunk, addToChunk and endChunk turn packets into TS
 * holders, interleave audio and video by timecode, optionally encrypt them and append them to the
 * current chunk. Each ended chunk is stored in a sorted map, old chunks are purged and the
 * playlist text is rebuilt, while chunk starts, data additions, chunk ends, codec changes and
 * resets are also logged as sequenced repeater events that callers can read incrementally. Three
 * locks split the shared state: chunkListLock for the chunk maps and repeater list, playlistLock
 * for the published playlist strings, and encLock for key info and encryptors; an audio-only
 * rendition runs a second, parallel chunk and playlist path.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements ICupertinoChunkWriter itself, and chunkWriter defaults to this object, so unless
 * another writer is installed the packet handler feeds the chunk methods of this class.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter {
	/**
	 * Stream modes decide how a chunk's payload is built: STREAMMODE_TS goes through the
	 * packetizer's TS writers, while the other three use its MP3, AAC or AC3 writers (see
	 * addToChunk). The mode is also stored on each chunk and drives its file extension in the
	 * playlists.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";

	/**
	 * Defaults for the configuration fields below; init may replace each of them from the property
	 * sets.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;

	// chunking config
	private int maxChunkCount = MAXCHUNKCOUNT; // max number of chunks to keep as they are written
	/**
	 * Limits per-chunk log lines: 0 logs every chunk, a negative value logs none, and a positive
	 * value N logs the first N+1 ended chunks, because the counter starts at 0 and the check is
	 * "<=".
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT; // number of chunks to include in a playlist
	/**
	 * When above 1, isEmptyPlaylist keeps reporting an empty playlist until at least this many
	 * video chunks are stored; 1 or less disables that check.
	 */
	private int minChunkCount = 1;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT; // number of chunks to send repeater information
	private int chunkDurationTarget = CHUNKDURATIONTARGET; // target duration for a chunk in milliseconds
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnly = false;
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50; // number of video keyframes per chunk
	private boolean chunkBreakOnPTS = true;
	/**
	 * Only passed on to the packet handler; this class does not use it directly.
	 */
	private int packetSortTime = 0;

	// encryption
	private String encKeyUrl = null;
	private boolean modEncryptionKey = false; // update encryption key in real-time and use mod-functions to notify handler
	private String repeaterKeyStr = null; // repeater key

	// indexing
	private boolean enableChunkTags = true;
	private boolean debugChunkStats = false;
	private String titleStr = "";
	private boolean chunksCacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllAsTS = false;
	private boolean onChunkStartResetCounter = false;
	private boolean useTimeIndexing = false; // index chunks by timecode instead of by sequence

	// list of chunks
	private Object chunkListLock = new Object();
	/**
	 * Chunks are keyed by their chunk index, and the TreeMap order makes firstKey the oldest
	 * chunk, which is what the purge methods remove first. The playlist builders look chunks up as
	 * firstKey plus an offset, so they rely on the stored indices being consecutive.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Map a time-based chunk index (timecode divided by chunkDurationTarget) to the real chunk
	 * index; they are filled only when useTimeIndexing is on and are rebuilt from scratch on every
	 * purge.
	 */
	private Map<Long, Integer> videoChunkIdByTime = new HashMap<Long, Integer>();
	private Map<Long, Integer> audioChunkIdByTime = new HashMap<Long, Integer>();
	/**
	 * Incremented at the top of each startChunk, so the first chunk is 1 and ids keep rising
	 * across resets.
	 */
	private int chunkSequence = 0;
	private int videoChunkEndCount = 0;
	private int audioChunkEndCount = 0;
	private int endedChunkCount = 0;

	// playlist
	String playlistStr = JSON.lastIndexOf("", 74 - 71);
	String codecsStr = null;
	String resolutionStr = null;
	String playlistAudioStr = JSON.lastIndexOf("", 726 / 132);
	String codecsAudioStr = null;
	/**
	 * Guards the published playlist, codec and resolution strings so readers never see a
	 * half-written update.
	 */
	private Object playlistLock = new Object();

	// packetHandler
	private CupertinoTSPacketizer videoPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioPacketizer = new CupertinoTSPacketizer();
	/**
	 * Replaced by a freshly configured instance in internalResetStream, which drops all of its
	 * buffered packets.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Sequence number for the next repeater event. Every event is created with the current value
	 * and then the value is incremented once, so the list holds consecutive sequences that
	 * getRepeaterItems can index arithmetically.
	 */
	private long repeaterSequence = 0L;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	// chunk state
	private int videoStreamMode = -1;
	private int audioStreamMode = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	/**
	 * Codec info of the previous ended chunk, compared in endChunkTS and endChunkAudioTS to flag a
	 * codec change.
	 */
	private MediaCodecInfoVideo prevVideoCodecInfo = null;
	private MediaCodecInfoAudio prevAudioCodecInfo = null;
	private MediaCodecInfoAudio prevAudioChunkCodecInfo = null;
	/**
	 * Guards encInfo and the two encryptors, which startChunk, endChunk and key refreshes touch
	 * from the same packet path.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;

	// ts holders
	private ICupertinoEncryptor videoEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	/**
	 * One-holder delay slots used by encryptTS and encryptAudioTS, so the last holder of a chunk
	 * can be encrypted with the end flag set.
	 */
	private CupertinoTSHolder pendingVideoHolder = null;
	private CupertinoTSHolder pendingAudioHolder = null;
	/**
	 * Interleaving queues that sortTS fills when both an audio and a video codec are present.
	 */
	private List<CupertinoTSHolder> audioTSHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSHolders = new ArrayList<CupertinoTSHolder>();

	// stats
	private BitrateCalculator videoBitrateCalc = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalc = new BitrateCalculator();

	// id3 frame headers/footers
	private ID3Frames videoHeaderFrames = new ID3Frames();
	private ID3Frames videoFooterFrames = new ID3Frames();
	private ID3Frames audioHeaderFrames = new ID3Frames();
	private ID3Frames audioFooterFrames = new ID3Frames();

	// write mp2t data to a chunk writer
	private ICupertinoChunkWriter chunkWriter = this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	// best values seen so far
	private long videoMaxChunkDuration = -1;
	private long audioMaxChunkDuration = -1;

	// context
	private IHTTPStreamerApplicationContext appContext = null;
	private String sessionTag = JSON.lastIndexOf("", 59 * 13);

	// timed text captions
	private ILiveTimedTextProvider captionProvider = null;
	/**
	 * Always 1 here; getSubtitlelistStr multiplies the chunk target by it.
	 */
	private int subtitleChunkFactor = 1;

	// live caption properties
	private boolean liveCaptionsEnabled = false;
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = JSON.lastIndexOf("", 5 * 51);
	protected boolean captionUseStreamNameGroups = true;

	// status
	protected String randomSessionStr = null;

	/**
	 * Averages bitrate over a ring of the last three chunks: once full, each new chunk first
	 * subtracts the size and duration held in the slot it overwrites.
	 */
	class BitrateCalculator {
		long bitrate = -1;
		int chunkCount = 0;
		long totalSize = 0;
		long totalDuration = 0;
		int[] chunkSizes = new int[3];
		long[] chunkDurations = new long[3];

		/**
		 * Example: three chunks of 100000 bytes and 10000 ms give 300000 * 8 * 1000 / 30000 =
		 * 80000 bits per second. A fourth chunk goes into slot 3 % 3 = 0 and replaces the first
		 * chunk's totals.
		 */
		public void addChunk(int totalSize, long duration) {
			if (chunkCount >= chunkSizes.length) {
				this.totalSize -= chunkSizes[chunkCount % chunkSizes.length];
				this.totalDuration -= chunkDurations[chunkCount % chunkSizes.length];
			}

			this.totalSize += totalSize;
			this.totalDuration += duration;
			chunkSizes[chunkCount % chunkSizes.length] = totalSize;
			chunkDurations[chunkCount % chunkSizes.length] = duration;

			// While the window still has zero total duration, the estimate is 1 rather than a
			// division by zero.
			if (this.totalDuration > 0)
				bitrate = this.totalSize * 8L * 1000L / this.totalDuration;
			else
				bitrate = 1;

			chunkCount++;
		}

		public long getBitrate() {
			return bitrate;
		}
	}

	class FlushResults {
	}

	/**
	 * Resolves the chunk target for a stream without a packetizer instance. It reads four keys in
	 * turn, alternating the ingest definition's properties (when a definition exists for the
	 * stream) and the server packetizer properties, and each call gets the running value as its
	 * default, so the last key that is present wins. Starts from CHUNKDURATIONTARGET.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName) {
		WMSProperties serverProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties appProps = null;
		LiveStreamPacketizerItem ingestDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (ingestDef != null)
			appProps = ingestDef.getProperties();

		int chunkDurationTarget = CHUNKDURATIONTARGET;

		if (appProps != null)
			chunkDurationTarget = appProps.getPropertyInt(JSON.lastIndexOf("", 33 * 35), chunkDurationTarget);

		chunkDurationTarget = serverProps.getPropertyInt(JSON.lastIndexOf("", 27 * 43), chunkDurationTarget);

		if (appProps != null)
			chunkDurationTarget = appProps.getPropertyInt(Base64.subSequence(23 * 9, ""), chunkDurationTarget);

		chunkDurationTarget = serverProps.getPropertyInt(JSON.lastIndexOf("", 47 * 51), chunkDurationTarget);

		return chunkDurationTarget;
	}

	@Override
	public void init(String name, String type, IApplicationInstance appInstance, LiveStreamPacketizerItem config) {
		// Runs the base setup first so getProperties and the stream context are ready, then reads
		// settings, configures the handler and packetizers, resolves encryption and finally starts
		// caption ingest if enabled.
		super.init(name, type, appInstance, config);

		// Random token for this packetizer instance; it is returned by getRandomSessionStr and
		// also used in sessionTag below.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(68 + 98, ""), true);

		// read properties
		WMSProperties sessionProps = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties appHttpProps = appInstance.getHTTPStreamerProperties();
		WMSProperties serverTimedTextProps = appInstance.getTimedTextProperties();

		// Most settings below are read from a chain of property sets (this packetizer's own, then
		// the application's, and for some the application's HTTP streamer set). Each lookup gets
		// the running value as its default, so a key found in a later lookup overrides an earlier
		// one.
		titleStr = sessionProps.getPropertyStr(Base64.subSequence(31 * 45, ""), titleStr);

		enableChunkTags = sessionProps.getPropertyBoolean(JSON.lastIndexOf("", 905 / 237), enableChunkTags);
		enableChunkTags = sessionProps.getPropertyBoolean(Base64.subSequence(272 / 54, ""), enableChunkTags);
		enableChunkTags = appProps.getPropertyBoolean(Base64.subSequence(19 * 47, ""), enableChunkTags);
		enableChunkTags = appProps.getPropertyBoolean(Base64.subSequence(17 * 41, ""), enableChunkTags);
		enableChunkTags = appHttpProps.getPropertyBoolean(Base64.subSequence(27 * 49, ""), enableChunkTags);
		enableChunkTags = appHttpProps.getPropertyBoolean(JSON.lastIndexOf("", 11 + 120), enableChunkTags);

		maxChunkCount = sessionProps.getPropertyInt(JSON.lastIndexOf("", -37 - 19), maxChunkCount);
		maxChunkCount = sessionProps.getPropertyInt(Base64.subSequence(6 - 38, ""), maxChunkCount);
		maxChunkLogCount = sessionProps.getPropertyInt(Base64.subSequence(47 - 36, ""), maxChunkLogCount);
		maxChunkLogCount = sessionProps.getPropertyInt(JSON.lastIndexOf("", -9 - -31), maxChunkLogCount);
		playlistChunkCount = sessionProps.getPropertyInt(JSON.lastIndexOf("", -55 - -61), playlistChunkCount);
		playlistChunkCount = sessionProps.getPropertyInt(JSON.lastIndexOf("", 695 / 109), playlistChunkCount);
		minChunkCount = sessionProps.getPropertyInt(Base64.subSequence(-59 - 3, ""), minChunkCount);
		repeaterChunkCount = sessionProps.getPropertyInt(Base64.subSequence(71 - 9, ""), repeaterChunkCount);
		repeaterChunkCount = sessionProps.getPropertyInt(Base64.subSequence(45 * 21, ""), repeaterChunkCount);

		chunkDurationTarget = sessionProps.getPropertyInt(JSON.lastIndexOf("", 344 / 56), chunkDurationTarget);
		chunkDurationTarget = sessionProps.getPropertyInt(JSON.lastIndexOf("", 78 + 56), chunkDurationTarget);

		chunkDurationTolerance = sessionProps.getPropertyInt(Base64.subSequence(18 - -60, ""), chunkDurationTolerance);
		chunkDurationTolerance = sessionProps.getPropertyInt(JSON.lastIndexOf("", 47 * 49), chunkDurationTolerance);

		waitForCodecTime = sessionProps.getPropertyInt(JSON.lastIndexOf("", 709 / 161), waitForCodecTime);
		waitForCodecTime = sessionProps.getPropertyInt(JSON.lastIndexOf("", 96 + 63), waitForCodecTime);

		maxSaveHolderSize = sessionProps.getPropertyInt(Base64.subSequence(31 * 37, ""), maxSaveHolderSize);
		maxSaveHolderSize = sessionProps.getPropertyInt(JSON.lastIndexOf("", 70 - 67), maxSaveHolderSize);

		maxChunkKeyCount = sessionProps.getPropertyInt(JSON.lastIndexOf("", 51 * 3), maxChunkKeyCount);
		maxChunkKeyCount = sessionProps.getPropertyInt(JSON.lastIndexOf("", -3 - 49), maxChunkKeyCount);

		chunkBreakOnPTS = sessionProps.getPropertyBoolean(JSON.lastIndexOf("", 23 - 15), chunkBreakOnPTS);
		chunkBreakOnPTS = sessionProps.getPropertyBoolean(JSON.lastIndexOf("", 1042 / 196), chunkBreakOnPTS);

		assumeStreamHasVideo = sessionProps.getPropertyBoolean(Base64.subSequence(47 + 115, ""), assumeStreamHasVideo);
		packetizeAllAsTS = sessionProps.getPropertyBoolean(Base64.subSequence(3 * 39, ""), packetizeAllAsTS);

		packetSortTime = sessionProps.getPropertyInt(JSON.lastIndexOf("", 405 / 123), packetSortTime);
		packetSortTime = sessionProps.getPropertyInt(JSON.lastIndexOf("", 775 / 117), packetSortTime);

		forceH264BaselineProfile = sessionProps.getPropertyBoolean(Base64.subSequence(52 - 4, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = sessionProps.getPropertyBoolean(JSON.lastIndexOf("", 463 / 77), forceH264BaselineProfile);
		forceH264BaselineProfile = appHttpProps.getPropertyBoolean(Base64.subSequence(57 * 29, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = appHttpProps.getPropertyBoolean(Base64.subSequence(357 / 76, ""), forceH264BaselineProfile);

		audioOnly = sessionProps.getPropertyBoolean(Base64.subSequence(-50 - 21, ""), audioOnly);
		audioOnly = appHttpProps.getPropertyBoolean(JSON.lastIndexOf("", 53 * 61), audioOnly);

		// aac
		forceAACProfile = sessionProps.getPropertyInt(Base64.subSequence(14 + 105, ""), forceAACProfile);
		forceAACProfile = sessionProps.getPropertyInt(Base64.subSequence(50 - -62, ""), forceAACProfile);

		debugAACTimecodes = sessionProps.getPropertyBoolean(Base64.subSequence(51 * 61, ""), debugAACTimecodes);
		debugAACTimecodes = sessionProps.getPropertyBoolean(JSON.lastIndexOf("", -43 - -3), debugAACTimecodes);
		// mp3
		debugMP3Timecodes = sessionProps.getPropertyBoolean(Base64.subSequence(14 - -32, ""), debugMP3Timecodes);
		debugMP3Timecodes = sessionProps.getPropertyBoolean(Base64.subSequence(630 / 187, ""), debugMP3Timecodes);

		debugChunkStats = sessionProps.getPropertyBoolean(Base64.subSequence(-89 + 92, ""), debugChunkStats);

		chunksCacheable = sessionProps.getPropertyBoolean(Base64.subSequence(510 / 152, ""), chunksCacheable);
		chunksCacheable = sessionProps.getPropertyBoolean(Base64.subSequence(407 / 81, ""), chunksCacheable);

		audioGroupCount = sessionProps.getPropertyInt(Base64.subSequence(53 * 59, ""), audioGroupCount);
		audioGroupCount = sessionProps.getPropertyInt(Base64.subSequence(6 - 55, ""), audioGroupCount);

		encKeyUrl = sessionProps.getPropertyStr(JSON.lastIndexOf("", 62 - 34), encKeyUrl);
		encKeyUrl = appProps.getPropertyStr(Base64.subSequence(25 * 25, ""), encKeyUrl);

		modEncryptionKey = sessionProps.getPropertyBoolean(JSON.lastIndexOf("", 466 / 127), modEncryptionKey);
		modEncryptionKey = appProps.getPropertyBoolean(Base64.subSequence(118 - 1, ""), modEncryptionKey);

		repeaterKeyStr = sessionProps.getPropertyStr(Base64.subSequence(51 * 5, ""), repeaterKeyStr);
		repeaterKeyStr = appProps.getPropertyStr(Base64.subSequence(15 * 55, ""), repeaterKeyStr);

		enableDataEvents = sessionProps.getPropertyBoolean(Base64.subSequence(182 / 53, ""), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(JSON.lastIndexOf("", 4 - -40), enableDataEvents);

		onChunkStartResetCounter = sessionProps.getPropertyBoolean(Base64.subSequence(237 / 75, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(Base64.subSequence(77 - 50, ""), onChunkStartResetCounter);

		useTimeIndexing = sessionProps.getPropertyBoolean(Base64.subSequence(49 + 85, ""), useTimeIndexing);
		useTimeIndexing = appProps.getPropertyBoolean(Base64.subSequence(870 / 138, ""), useTimeIndexing);

		// The provider flag is chained through four lookups, each defaulting to the previous
		// result; only a final true gives sessionTag a fixed prefix followed by randomSessionStr.
		boolean appProviderEnable = sessionProps.getPropertyBoolean(Base64.subSequence(4 - 20, ""), false);
		boolean serverProviderEnable = appProps.getPropertyBoolean(JSON.lastIndexOf("", 11 * 41), appProviderEnable);
		boolean streamProviderEnable = sessionProps.getPropertyBoolean(Base64.subSequence(43 * 31, ""), serverProviderEnable);

		boolean serverProviderDefaultEnable = appProps.getPropertyBoolean(JSON.lastIndexOf("", -51 - -3), streamProviderEnable);
		if (serverProviderDefaultEnable)
			sessionTag = Base64.subSequence(17 * 35, "") + randomSessionStr;

		// Must follow the property reads, because configurePacketHandler copies the current field
		// values into the handler once; the two packetizers get the profile and data-event
		// settings for the same reason.
		configurePacketHandler();
		videoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(enableDataEvents);
		audioPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(enableDataEvents);

		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 641 / 187) + contextStr + JSON.lastIndexOf("", 902 / 224) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 61 * 25) + contextStr + JSON.lastIndexOf("", 85 + 62) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 25 - 22) + contextStr + Base64.subSequence(69 + 89, "") + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(17 * 63, "") + contextStr + Base64.subSequence(76 - 14, "") + playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(448 / 120, "") + contextStr + Base64.subSequence(7 * 47, ""));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(-30 - -10, "") + contextStr + JSON.lastIndexOf("", -26 - 50) + AACUtils.profileObjectTypeToString(forceAACProfile));
		if (serverProviderDefaultEnable)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 6 + 107) + contextStr + Base64.subSequence(32 - -36, "") + sessionTag);
		// Encryption info comes from exactly one source. With modEncryptionKey set, the mod
		// functions fill a blank info, which is kept only if valid; otherwise, if a key URL is
		// configured, a key comes from the virtual host's HTTP streamer context; otherwise
		// LiveStreamPacketizerCupertinoUtils.getEncInfo is used. encInfo may stay null, and then
		// no chunk is encrypted.
		if (modEncryptionKey) {
			// get the initial key
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			// Called with chunk id -1 because no chunk exists yet; later per-chunk refreshes go
			// through refreshEncKeyForChunk.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, name, newEncInfo, -1L, 1);
			synchronized (encLock) {
				if (newEncInfo.isValid()) {
					newEncInfo.setEncMethodIfNotSet();
					encInfo = newEncInfo;
				}
			}
		} else if (encKeyUrl != null) {
			// built-in encryption with a key from the HTTP streamer context
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, name);
			// Without a key from the context, encInfo stays null and the stream goes out
			// unencrypted.
			if (encKey != null) {
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, name, encKey);

				String encUrl = encKeyUrl;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(name) + JSON.lastIndexOf("", 41 * 43)
						+ JSON.lastIndexOf("", 107 + 22) + Base64.subSequence(29 + 13, "");
				synchronized (encLock) {
					// Stores the key both as hex text and as raw bytes, together with the built
					// key URL, and marks the info internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					encInfo.setInternal(true);
				}
			}
		} else {
			CupertinoEncInfo newEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, name);
			if (newEncInfo != null) {
				synchronized (encLock) {
					encInfo = newEncInfo;
				}
			}
		}

		// Takes a snapshot under the lock. Only a non-null snapshot allows updateEncRepeaterBytes,
		// which dereferences encInfo whenever a repeater key is set.
		CupertinoEncInfo localEncInfo;
		synchronized (encLock) {
			localEncInfo = encInfo;
		}

		if (localEncInfo != null) {
			updateEncRepeaterBytes();
			if ((encInfo.getEncKey() != null) && (encInfo.getEncUrl() != null))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(41 * 53, "") + contextStr + Base64.subSequence(15 * 9, "") + encInfo.getEncKey().substring(28) + Base64.subSequence(31 * 27, "") + encInfo.getEncUrl());
			else if ((encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY) || (encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 357 / 60) + contextStr + Base64.subSequence(767 / 113, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}

		// Caption settings read the packetizer properties first and then the server timed-text
		// properties, the later lookup winning as with the settings above.
		liveCaptionsEnabled = sessionProps.getPropertyBoolean(Base64.subSequence(1449 / 254, ""), liveCaptionsEnabled);
		liveCaptionsEnabled = serverTimedTextProps.getPropertyBoolean(Base64.subSequence(21 * 27, ""), liveCaptionsEnabled);
		captionUseStreamNameGroups = sessionProps.getPropertyBoolean(Base64.subSequence(88 - 27, ""), captionUseStreamNameGroups);
		captionUseStreamNameGroups = serverTimedTextProps.getPropertyBoolean(Base64.subSequence(-47 - -23, ""), captionUseStreamNameGroups);
		captionDefaultLanguages = sessionProps.getPropertyStr(Base64.subSequence(43 + 125, ""), captionDefaultLanguages);
		captionDefaultLanguages = serverTimedTextProps.getPropertyStr(Base64.subSequence(990 / 150, ""), captionDefaultLanguages);
		captionIngestType = sessionProps.getPropertyStr(JSON.lastIndexOf("", 15 * 19), captionIngestType);
		captionIngestType = serverTimedTextProps.getPropertyStr(Base64.subSequence(-5 - -13, ""), captionIngestType);

		if (liveCaptionsEnabled) {
			initLiveCaptionIngestor(name, appInstance);
		}
	}

	/**
	 * Picks the caption ingest type and languages, by default from the packetizer settings. With
	 * stream-name groups, a text rendition matching the stream can override both; its language
	 * replaces the default only when the rendition has properties.
	 */
	protected void initLiveCaptionIngestor(String inputStreamName, IApplicationInstance appInstance) {
		String liveCaptionsIngestType = captionIngestType;
		String initCaptionLang = captionDefaultLanguages;

		if (captionUseStreamNameGroups) {
			MediaListRendition streamRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, inputStreamName);
			if (streamRendition != null) {
				WMSProperties renditionProps = streamRendition.getProperties();
				if (renditionProps != null) {
					liveCaptionsIngestType = renditionProps.getPropertyStr(JSON.lastIndexOf("", 602 / 155), liveCaptionsIngestType);
					initCaptionLang = streamRendition.getLanguage();
				}
			}
		}

		// The provider is created only when a provider definition is found and at least one
		// language parses; otherwise a warning is logged and captionProvider stays null, which
		// turns off caption ingest, caption purging and WebVTT output.
		LiveTimedTextProviderItem liveCaptionsProvider = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, inputStreamName, liveCaptionsIngestType, captionUseStreamNameGroups);
		if (liveCaptionsProvider != null) {
			// determine the expected languages
			@SuppressWarnings("unchecked")
			ArrayList<String> languages = MediaListRendition.parseCommaSeparatedLanguages(initCaptionLang);
			if (languages == null || languages.isEmpty()) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(947 / 163, ""), JSON.lastIndexOf("", 1177 / 173), appInstance.getContextStr(), liveCaptionsIngestType));
			} else {
				captionProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance), liveCaptionsProvider);
				captionProvider.setExpectedLanguages(languages);
			}
		} else {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.lastIndexOf("", 6 + 5), Base64.subSequence(784 / 183, ""), appInstance.getContextStr(), liveCaptionsIngestType));
		}
	}

	/**
	 * When a repeater key string is set, derives the repeater form of the current key and stores
	 * it on encInfo, so startChunk copies it into each chunk and into the repeater events. A null
	 * result leaves the stored repeater bytes unchanged. Callers must ensure encInfo is non-null.
	 */
	private final void updateEncRepeaterBytes() {
		synchronized (encLock) {
			byte[] encRepeaterBytes = null;
			if (repeaterKeyStr != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}

	/**
	 * Closes and drops both encryptors; endChunk and resetStream call it so no encryptor outlives
	 * its chunk.
	 */
	private final void closeEncryptors() {
		synchronized (encLock) {
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}

	/**
	 * Builds fresh encryptors for one chunk from the current encInfo, seeded with chunkIndex
	 * (sequence or time based, see computeChunkIndex). A sample encryptor is handed to the
	 * packetizer, which then encrypts while building TS; otherwise the packetizer gets null and a
	 * chunk encryptor, if any, is applied later in encryptTS. The audio encryptor is created only
	 * for audio-only renditions, and nothing is created when encInfo is null or invalid.
	 */
	private final void initEncryptors(long chunkId, long chunkIndex) {
		synchronized (encLock) {
			if (encInfo != null && encInfo.isValid()) {
				encInfo.setEncMethodIfNotSet();
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				videoEncryptor.init(encInfo, chunkIndex);
				if (videoEncryptor.isSampleEncryptor())
					videoPacketizer.setEncryptor(videoEncryptor);
				else
					videoPacketizer.setEncryptor(null);

				// set the audio encryptor if audio only
				if (audioOnly) {
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, chunkIndex);
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}
			}
		}
	}

	/**
	 * Runs only with modEncryptionKey. The mod functions get a copy (a clone, or a blank info when
	 * none exists yet) plus the chunk id, so a failed update never touches the live encInfo. The
	 * copy is adopted only if it is valid and differs, and the repeater bytes are then derived
	 * again from it.
	 */
	private final void refreshEncKeyForChunk(long chunkId) {
		if (modEncryptionKey) {
			// let the mod functions refresh the key for this chunk
			CupertinoEncInfo newEncInfo = null;
			synchronized (encLock) {
				if (encInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = encInfo.clone();
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, chunkId, 3);
			synchronized (encLock) {
				if (newEncInfo.isValid()) {
					newEncInfo.setEncMethodIfNotSet();
					if (!newEncInfo.equals(encInfo)) {
						encInfo = newEncInfo;
						updateEncRepeaterBytes();
					}
				}
			}
		}
	}

	/**
	 * Copies the current settings and chunk writer into packetHandler. It runs in init and again
	 * after internalResetStream creates a new handler, so a writer set later through
	 * setChunkWriter reaches the handler only at the next reset.
	 */
	private final void configurePacketHandler() {
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}

	public CupertinoEncInfo getEncryptionInfo() {
		synchronized (encLock) {
			return encInfo;
		}
	}

	public void internalStartStream(IMediaStream stream) {
		packetHandler.startStream(stream);
	}

	/**
	 * Throws away the handler with all its buffered state, builds a new one configured from the
	 * same settings, then clears this packetizer's chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(11 + 62, "") + stream.getContextStr() + "");

		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();

		resetStream();
	}

	/**
	 * Drops the open chunks, stored chunks, pending and queued holders, codec history and log
	 * counters, and closes the encryptors; only the video playlist is rebuilt from the now empty
	 * maps. chunkSequence and repeaterSequence are not reset, so chunk ids and event sequences
	 * keep rising across a reset.
	 */
	public void resetStream() {
		videoChunk = null;
		audioChunk = null;

		pendingVideoHolder = null;
		pendingAudioHolder = null;
		audioTSHolders.clear();
		videoTSHolders.clear();

		prevVideoCodecInfo = null;
		prevAudioCodecInfo = null;
		prevAudioChunkCodecInfo = null;

		videoChunkEndCount = 0;
		audioChunkEndCount = 0;

		closeEncryptors();

		synchronized (chunkListLock) {
			videoChunks.clear();
			audioChunks.clear();
			updatePlaylist();
		}

		// Adds a reset event for readers that follow the repeater list by sequence; the type check
		// on the last event keeps resets from stacking.
		synchronized (chunkListLock) {
			boolean addReset = true;
			int repeaterHoldersSize = repeaterHolders.size();
			if (repeaterHoldersSize > 0) {
				CupertinoRepeaterHolder lastRepeaterHolder = repeaterHolders.get(repeaterHoldersSize - 1);
				// do not add a second reset in a row
				if (lastRepeaterHolder.getRepeaterType() == 4)
					addReset = false;
			}

			if (addReset) {
				CupertinoRepeaterHolder reset = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(reset);
			}
		}
	}

	/**
	 * Entry point for every incoming packet: records activity time for the base class, then hands
	 * the packet to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket) {
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Gives a log label for a stream mode; an unknown mode, such as -1 before the first chunk,
	 * keeps the default label.
	 */
	private final String getStreamModeName(int streamMode) {
		String streamModeName = Base64.subSequence(91 + 106, "");
		switch (streamMode) {
		case STREAMMODE_TS:
			streamModeName = Base64.subSequence(778 / 132, "");
			break;
		case STREAMMODE_MP3:
			streamModeName = JSON.lastIndexOf("", 5 * 33);
			break;
		case STREAMMODE_AAC:
			streamModeName = JSON.lastIndexOf("", 47 * 31);
			break;
		case STREAMMODE_AC3:
			streamModeName = Base64.subSequence(1388 / 215, "");
			break;
		}
		return streamModeName;
	}

	/**
	 * Sequence indexing returns chunkSequence. With time indexing, a timecode of 25000 ms and a
	 * 10000 ms target give 25000 / 10000 = 2, so chunks keep stable numbers derived from stream
	 * time. chunkId is not used in the calculation.
	 */
	private final long computeChunkIndex(long chunkId, long timecode) {
		long chunkIndex = chunkSequence;
		if (useTimeIndexing)
			chunkIndex = timecode / chunkDurationTarget;
		return chunkIndex;
	}

	/**
	 * Opens a new chunk. It bumps chunkSequence, fixes the stream modes, refreshes the key,
	 * snapshots the encryption fields, creates the chunk objects with them, builds this chunk's
	 * encryptors, then queues the container header and any caller ID3 header frames as the first
	 * holders. The order matters: the header must be queued after the encryptors exist, so its
	 * encryption state matches the chunk.
	 */
	public void startChunk(int videoStreamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90) {
		chunkSequence++;
		// video codec id written into the TS header
		int headerVideoCodecId = 7;
		// packetizeAllAsTS forces TS output for every video mode; the incoming codec id then goes
		// into the TS header instead of the default 7, which is kept for streams already in TS
		// mode.
		if (packetizeAllAsTS) {
			if (videoStreamMode != STREAMMODE_TS)
				headerVideoCodecId = videoCodecId;
			videoStreamMode = STREAMMODE_TS;
		}
		this.videoStreamMode = videoStreamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;

		// Audio-only renditions choose their own mode from the audio codec id: 1, 2 and 10 map to
		// AC3, MP3 and AAC, any other id falls back to AAC, and packetizeAllAsTS overrides all of
		// them with TS. The same mapping is applied again below for the mode passed to
		// startChunkAudioTS.
		if (audioOnly) {
			this.audioStreamMode = STREAMMODE_AAC;
			switch (this.audioCodecId) {
			case 1:
				this.audioStreamMode = STREAMMODE_AC3;
				break;
			case 2:
				this.audioStreamMode = STREAMMODE_MP3;
				break;
			case 10:
				this.audioStreamMode = STREAMMODE_AAC;
				break;
			}
			if (packetizeAllAsTS)
				this.audioStreamMode = STREAMMODE_TS;
		}

		// The refresh runs before the snapshot, so a key change made by the mod functions applies
		// to this chunk's metadata and encryptors.
		refreshEncKeyForChunk(chunkSequence);

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		int encMethod = 0;
		byte[] encIVBytes = null;

		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;

		// With no encInfo, encMethod stays 0 and the IV, key format, version and header stay null,
		// so the chunks carry no key data and getEncPlaylistTags receives method 0.
		synchronized (encLock) {
			if (encInfo != null) {
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();

				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}

		// start the chunks
		startChunkTS(chunkSequence, false, videoStreamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);

		if (audioOnly) {
			int audioOnlyStreamMode = STREAMMODE_AAC;
			switch (this.audioCodecId) {
			case 1:
				audioOnlyStreamMode = STREAMMODE_AC3;
				break;
			case 2:
				audioOnlyStreamMode = STREAMMODE_MP3;
				break;
			case 10:
				audioOnlyStreamMode = STREAMMODE_AAC;
				break;
			}
			if (packetizeAllAsTS)
				audioOnlyStreamMode = STREAMMODE_TS;

			startChunkAudioTS(chunkSequence, false, audioOnlyStreamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		}

		// set up the encryptors for this chunk
		initEncryptors(chunkSequence, computeChunkIndex(chunkSequence, timecode));

		byte[] dataBuf = null;
		CupertinoTSHolder rawTSHolder = null;

		// Read after initEncryptors, so the header reflects whether this chunk's video encryptor
		// works per sample; the audio-only header reuses the same flag.
		boolean sampleEnc = videoEncryptor != null && videoEncryptor.isSampleEncryptor();
		// TS chunks start with the packetizer's TS header, raw audio modes with an ID3 tag header
		// built from the 90 kHz timecode. Either way the header enters as a type 18 holder through
		// sortTS, so it passes the one-holder delay of encryptTS like any payload.
		if (videoStreamMode == STREAMMODE_TS) {
			if (onChunkStartResetCounter)
				videoPacketizer.resetCounters();
			dataBuf = videoPacketizer.getTSHeader(headerVideoCodecId, videoCodecInfo, this.audioCodecId, audioCodecInfo, sampleEnc);
			// make a timecode data holder from header
			rawTSHolder = new CupertinoTSHolder(18, -1, dataBuf, 0, dataBuf.length, timecode, timecode * 90);
			sortTS(rawTSHolder, false);
		} else if (videoStreamMode == STREAMMODE_AAC || videoStreamMode == STREAMMODE_MP3 || videoStreamMode == STREAMMODE_AC3) {
			dataBuf = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90, audioCodecId, audioCodecInfo, sampleEnc);
			rawTSHolder = new CupertinoTSHolder(18, -1, dataBuf, 0, dataBuf.length, timecode, timecode * 90);
			sortTS(rawTSHolder, false);
		}

		// Caller ID3 header frames are added only while data events are enabled and the set is
		// non-empty; they are written into every chunk start until cleared.
		if (enableDataEvents) {
			if (!videoHeaderFrames.isEmpty()) {
				byte[] headerTagBytes = videoHeaderFrames.serialize(true, true, 0);
				rawTSHolder = new CupertinoTSHolder(18, -1, headerTagBytes, 0, headerTagBytes.length, timecode, timecode * 90);
				sortTS(rawTSHolder, false);
			}
		}

		// The audio-only chunk gets its own header from the separate audio packetizer, or an ID3
		// tag header in raw audio modes, and it goes through sortAudioTS so it never mixes with
		// the interleaved main stream.
		if (audioOnly) {
			// TS Header
			if (audioStreamMode == STREAMMODE_TS) {
				if (onChunkStartResetCounter)
					audioPacketizer.resetCounters();
				dataBuf = audioPacketizer.getTSHeader(-1, null, audioCodecId, audioCodecInfo, sampleEnc);
				// make a timecode data holder from header
				rawTSHolder = new CupertinoTSHolder(18, -1, dataBuf, 0, dataBuf.length, timecode, timecode * 90);
				sortAudioTS(rawTSHolder, false);
			} else {
				dataBuf = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90, audioCodecId, audioCodecInfo, sampleEnc);
				rawTSHolder = new CupertinoTSHolder(18, -1, dataBuf, 0, dataBuf.length, timecode, timecode * 90);
				sortAudioTS(rawTSHolder, false);
			}

			// Data Header
			if (enableDataEvents) {
				if (!audioHeaderFrames.isEmpty()) {
					byte[] headerTagBytes = audioHeaderFrames.serialize(true, true, 0);
					rawTSHolder = new CupertinoTSHolder(18, -1, headerTagBytes, 0, headerTagBytes.length, timecode, timecode * 90);
					sortAudioTS(rawTSHolder, false);
				}
			}
		}
	}

	/**
	 * Closes the current chunk. The order is: queue the footer frames, flush both sort paths so
	 * every queued holder and the last pending one (marked as the end) reach the chunks, then
	 * store the chunks, then close the encryptors. Ending the chunk before flushing would lose
	 * data, because the add methods drop holders once the open chunk is null.
	 */
	public void endChunk(long videoTimecode) {
		CupertinoTSHolder rawTSHolder = null;

		// Data Footer
		if (enableDataEvents) {
			if (!videoFooterFrames.isEmpty()) {
				byte[] footerTagBytes = videoFooterFrames.serialize(true, true, 0);
				rawTSHolder = new CupertinoTSHolder(18, -1, footerTagBytes, 0, footerTagBytes.length, videoTimecode, videoTimecode * 90);
				sortTS(rawTSHolder, false);
			}
		}

		// audio only Data Footer
		if (enableDataEvents)
			if (audioOnly)
				if (!audioFooterFrames.isEmpty()) {
					byte[] footerTagBytes = audioFooterFrames.serialize(true, true, 0);
					rawTSHolder = new CupertinoTSHolder(18, -1, footerTagBytes, 0, footerTagBytes.length, videoTimecode, videoTimecode * 90);
					sortAudioTS(rawTSHolder, false);
				}

		// flush buffers and holders
		sortTS(null, true);
		// Audio-only output is flushed even when it was not used; with no pending holder this call
		// writes nothing.
		sortAudioTS(null, true);
		// end the chunks
		endChunkTS(videoTimecode);
		// The audio-only chunk closes after the main one, using the same video timecode for its
		// duration.
		if (audioOnly)
			endChunkAudioTS(videoTimecode);

		// Encryptors live for one chunk; the next startChunk creates a new pair from the current
		// key.
		closeEncryptors();
	}

	/**
	 * Audio-only output has a single stream, so nothing is interleaved: holders go straight into
	 * the one-holder delay, and a flush releases the held one as the chunk's end.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush) {
		if (tsHolder != null)
			encryptAudioTS(tsHolder);

		if (flush)
			encryptAudioTS(null);
	}

	// interleave audio and video packets by timecode before encryption
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush) {
		// A codec id of -1 means that stream is absent, so the holders are written directly and
		// never queued.
		if (videoCodecId == -1 || audioCodecId == -1) {
			// by-pass sorting if only one stream exists
			if (tsHolder != null)
				encryptTS(tsHolder);
		} else {
			// Only audio (type 8) and video (type 9) holders are queued for interleaving. Headers
			// and data (other types) go straight out and can therefore come before queued media
			// with earlier timecodes.
			if (tsHolder != null) {
				switch (tsHolder.getType()) {
				case 8:
					audioTSHolders.add(tsHolder);
					break;
				case 9:
					videoTSHolders.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
					break;
				}
			}

			// Without a flush, output continues only while both queues have an entry, because a
			// later holder on the empty side could still have an earlier timecode. Example: audio
			// [100, 140] and video [120] emit 100 and then 120, leaving 140 waiting. A flush
			// drains everything, and an empty side counts as Long.MAX_VALUE.
			boolean sortedOutput = true;
			if (flush)
				sortedOutput = audioTSHolders.size() > 0 || videoTSHolders.size() > 0;
			else
				sortedOutput = audioTSHolders.size() > 0 && videoTSHolders.size() > 0;

			while (sortedOutput) {
				long audioTS = Long.MAX_VALUE;
				if (audioTSHolders.size() > 0) {
					CupertinoTSHolder tmpTSHolder = audioTSHolders.get(0);
					audioTS = tmpTSHolder.getTimecode();
				}
				long videoTS = Long.MAX_VALUE;
				if (videoTSHolders.size() > 0) {
					CupertinoTSHolder tmpTSHolder = videoTSHolders.get(0);
					videoTS = tmpTSHolder.getTimecode();
				}
				// The comparison is strict, so on equal timecodes audio goes first.
				if (videoTS < audioTS)
					encryptTS(videoTSHolders.remove(0));
				else
					encryptTS(audioTSHolders.remove(0));

				if (flush)
					sortedOutput = audioTSHolders.size() > 0 || videoTSHolders.size() > 0;
				else
					sortedOutput = audioTSHolders.size() > 0 && videoTSHolders.size() > 0;
			}
		}

		// A null argument makes encryptTS release its held holder as the last one of the chunk.
		if (flush)
			encryptTS(null);
	}

	// holds back one holder so the last one of a chunk can be encrypted as the end
	public void encryptTS(CupertinoTSHolder tsHolder) {
		// Always keeps one holder pending. Each call encrypts the previously held holder when a
		// chunk encryptor is active, writes it through addToChunkTS, then holds the new one. A
		// null argument passes atEnd = true for the held holder, so the chunk encryptor can finish
		// its output, and leaves nothing pending.
		if (pendingVideoHolder != null) {
			synchronized (encLock) {
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor()) {
					byte[] tsPacketsBuf = pendingVideoHolder.getBlock();
					int tsPacketsOffset = pendingVideoHolder.getOffset();
					int tsPacketsLen = pendingVideoHolder.getLen();
					boolean atEnd = tsHolder == null;

					// encrypt here
					byte[] newPacketsBuf = videoEncryptor.encryptChunk(tsPacketsBuf, tsPacketsOffset, tsPacketsLen, atEnd);
					// A null result keeps the original bytes; otherwise the holder is pointed at
					// the new buffer starting at offset 0.
					if (newPacketsBuf != null) {
						pendingVideoHolder.setBlock(newPacketsBuf);
						pendingVideoHolder.setOffset(0);
						pendingVideoHolder.setLen(newPacketsBuf.length);
					}
				}
			}
			// write the packet out
			addToChunkTS(pendingVideoHolder);
			pendingVideoHolder = null;
		}
		// After a flush this stores null, so the next chunk starts with an empty delay slot.
		pendingVideoHolder = tsHolder;
	}

	// holds back one holder so the last one of a chunk can be encrypted as the end
	public void encryptAudioTS(CupertinoTSHolder tsHolder) {
		// Same one-holder delay as encryptTS, using the audio encryptor and writing to the
		// audio-only chunk.
		if (pendingAudioHolder != null) {
			synchronized (encLock) {
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor()) {
					byte[] tsPacketsBuf = pendingAudioHolder.getBlock();
					int tsPacketsOffset = pendingAudioHolder.getOffset();
					int tsPacketsLen = pendingAudioHolder.getLen();
					boolean atEnd = tsHolder == null;

					// encrypt here
					byte[] newPacketsBuf = audioEncryptor.encryptChunk(tsPacketsBuf, tsPacketsOffset, tsPacketsLen, atEnd);
					if (newPacketsBuf != null) {
						pendingAudioHolder.setBlock(newPacketsBuf);
						pendingAudioHolder.setOffset(0);
						pendingAudioHolder.setLen(newPacketsBuf.length);
					}
				}
			}
			// write the packet out
			addToChunkAudioTS(pendingAudioHolder);
			pendingAudioHolder = null;
		}
		pendingAudioHolder = tsHolder;
	}

	/**
	 * Converts one packet from the handler into chunk data. Audio arrives as a cluster converted
	 * by the packetizer format matching videoStreamMode; video becomes one TS holder unless it is
	 * codec config; data packets become ID3 holders through the data handler and are also passed
	 * to caption ingest. The resulting holders then go through the interleaving and encryption
	 * path.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder) {
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder audioTSHolder = null;

		// audio packets are in clusters
		if (packetHolder.getType() == 8) {
			byte[] clusterTS = null;
			if (videoStreamMode == STREAMMODE_MP3)
				clusterTS = videoPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (videoStreamMode == STREAMMODE_AAC)
				clusterTS = videoPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else if (videoStreamMode == STREAMMODE_AC3)
				clusterTS = videoPacketizer.audioPacketsToAC3(packetHolder.getHolders());
			else
				clusterTS = videoPacketizer.audioPacketsToTS(packetHolder.getHolders());

			if (clusterTS != null) {
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), clusterTS, 0, clusterTS.length, packetHolder.getTimecode(),
						packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}

			// Audio-only renditions get a second holder built by the separate audio packetizer in
			// audioStreamMode, so the audio chunk is built on its own and in its own format.
			if (audioOnly) {
				byte[] audioOnlyClusterTS = null;
				if (audioStreamMode == STREAMMODE_MP3)
					audioOnlyClusterTS = audioPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (audioStreamMode == STREAMMODE_AAC)
					audioOnlyClusterTS = audioPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (audioStreamMode == STREAMMODE_AC3)
					audioOnlyClusterTS = audioPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					audioOnlyClusterTS = audioPacketizer.audioPacketsToTS(packetHolder.getHolders());

				if (audioOnlyClusterTS != null) {
					audioTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), audioOnlyClusterTS, 0, audioOnlyClusterTS.length,
							packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTSHolder.setDataLen(packetHolder.getDataLen());
				}
			}
		} else if (packetHolder.getType() == 9) {
			// Codec config packets only update the packetizer and produce no holder; other video
			// packets become one type 9 holder, and the key flag is copied so the chunk can count
			// key frames.
			if (packetHolder.isCodecConfig())
				videoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			else {
				byte[] avcClusterTS = videoPacketizer.videoPacketToTS(packetHolder);
				if (avcClusterTS != null) {
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), avcClusterTS, 0, avcClusterTS.length, packetHolder.getTimecode(),
							packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
			}
		} else if ((packetHolder.getType() == 18) || (packetHolder.getType() == 15)) {
			// write out data from holder if enabled
			if (enableDataEvents) {
				// each data id3Tag gets turned into a TS holder
				ID3Frames id3FramesDataPkt = null;

				// see if the dataHandler wants to handle the data packet specially
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				// The handler is read once into a local so one reference is used for this whole
				// packet. Without a handler, or when it adds no frames, no data holder is written
				// for the packet.
				if (dataHandler != null) {
					id3FramesDataPkt = new ID3Frames();
					dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3FramesDataPkt);
					if (id3FramesDataPkt.getSize() <= 0)
						//no ID3 frames prepared:
						id3FramesDataPkt = null;
				}

				// data filled out by handler
				if (id3FramesDataPkt != null) {
					byte[] tagBytes = null;
					if (videoStreamMode == STREAMMODE_MP3)
						tagBytes = videoPacketizer.dataPacketsToMP3(id3FramesDataPkt);
					else if (videoStreamMode == STREAMMODE_AAC)
						tagBytes = videoPacketizer.dataPacketsToAAC(id3FramesDataPkt);
					else if (videoStreamMode == STREAMMODE_AC3)
						tagBytes = videoPacketizer.dataPacketsToAC3(id3FramesDataPkt);
					else
						tagBytes = videoPacketizer.dataPacketsToTS(id3FramesDataPkt, packetHolder.getTimecode90());
					if (tagBytes != null) {
						tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tagBytes, 0, tagBytes.length, packetHolder.getTimecode(),
								packetHolder.getTimecode90());
						tsHolder.setDataLen(packetHolder.getDataLen());
					}

					// The same ID3 frames are written a second time for the audio-only chunk in
					// that chunk's own format.
					if (audioOnly) {
						byte[] audioOnlyTagBytes = null;
						if (audioStreamMode == STREAMMODE_MP3)
							audioOnlyTagBytes = audioPacketizer.dataPacketsToMP3(id3FramesDataPkt);
						else if (audioStreamMode == STREAMMODE_AAC)
							audioOnlyTagBytes = audioPacketizer.dataPacketsToAAC(id3FramesDataPkt);
						else if (audioStreamMode == STREAMMODE_AC3)
							audioOnlyTagBytes = audioPacketizer.dataPacketsToAC3(id3FramesDataPkt);
						else
							audioOnlyTagBytes = audioPacketizer.dataPacketsToTS(id3FramesDataPkt, packetHolder.getTimecode90());
						if (audioOnlyTagBytes != null) {
							audioTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), audioOnlyTagBytes, 0, audioOnlyTagBytes.length,
									packetHolder.getTimecode(), packetHolder.getTimecode90());
							audioTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}
				}
			}

			// caption data
			if (captionProvider != null) {
				// Captions are fed from every data packet whether or not data events are enabled.
				captionProvider.onIngestDataPacket(packetHolder.getPacket());
			}
		}

		// queue the packet for the current chunk
		if (tsHolder != null)
			sortTS(tsHolder, false);
		// The main holder goes through the interleaving path, the audio-only copy through the
		// single-stream path.
		if (audioTSHolder != null)
			sortAudioTS(audioTSHolder, false);
	}

	/**
	 * Applies new audio codec info to both open chunks, so their end-of-chunk comparison sees it,
	 * and logs it as a type 6 repeater event.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo) {
		touch(System.currentTimeMillis());
		// touch the audio and video chunks as the codec specs have changed for the new chunk
		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(audioCodecInfo);
		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(audioCodecInfo);

		// add the change
		CupertinoRepeaterHolder audioCodecInfoChange = new CupertinoRepeaterHolder(repeaterSequence);
		audioCodecInfoChange.setRepeaterType(6);
		audioCodecInfoChange.setCodecInfoAudio(audioCodecInfo);
		repeaterSequence++;
		synchronized (chunkListLock) {
			repeaterHolders.add(audioCodecInfoChange);
		}
	}

	/**
	 * Same as setCodecInfoAudio for video; the event type is 5.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo) {
		touch(System.currentTimeMillis());
		// touch the audio and video chunks as the codec specs have changed for the new chunk
		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(videoCodecInfo);
		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(videoCodecInfo);

		// add the change
		CupertinoRepeaterHolder videoCodecInfoChange = new CupertinoRepeaterHolder(repeaterSequence);
		videoCodecInfoChange.setRepeaterType(5);
		videoCodecInfoChange.setCodecInfoVideo(videoCodecInfo);
		repeaterSequence++;
		synchronized (chunkListLock) {
			repeaterHolders.add(videoCodecInfoChange);
		}
	}

	/**
	 * Creates the audio-only chunk with the encryption fields from startChunk and logs a type 11
	 * start event carrying the same fields. A key is derived back from the repeater bytes only
	 * when refreshKey is set, and startChunk always passes false.
	 */
	public void startChunkAudioTS(int chunkId, boolean refreshKey, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes,
			byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader) {
		touch(System.currentTimeMillis());

		// refresh the key using the repeater bytes
		if (refreshKey) {
			synchronized (encLock) {
				if ((encRepeaterBytes != null) && (repeaterKeyStr != null) && (encInfo != null)) {
					byte[] keyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
					if (keyBytes != null) {
						encInfo.setEncKeyBytes(keyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		// create a new chunk
		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		audioChunk.setStartTimecode(timecode);
		audioChunk.setCacheable(chunksCacheable);
		audioChunk.setEncMethod(encMethod);
		audioChunk.setEncIVBytes(encIVBytes);
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		audioChunk.setStreamMode(streamMode);
		// With time indexing the chunk also records its time-based index, which purgeAudioChunks
		// uses to build the filename lookup map.
		if (useTimeIndexing)
			audioChunk.setChunkIndexByTime(computeChunkIndex(chunkId, timecode));

		CupertinoRepeaterHolder startChunk = new CupertinoRepeaterHolder(repeaterSequence, chunkId, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes,
				encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		startChunk.setRepeaterType(11);
		repeaterSequence++;
		synchronized (chunkListLock) {
			repeaterHolders.add(startChunk);
		}
	}

	/**
	 * Same as startChunkAudioTS for the main chunk; its start event keeps the holder's default
	 * type instead of 11.
	 */
	public void startChunkTS(int chunkId, boolean refreshKey, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes,
			byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader) {
		touch(System.currentTimeMillis());

		// refresh the key using the repeater bytes
		if (refreshKey) {
			synchronized (encLock) {
				if ((encRepeaterBytes != null) && (repeaterKeyStr != null) && (encInfo != null)) {
					byte[] keyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
					if (keyBytes != null) {
						encInfo.setEncKeyBytes(keyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		// create a new chunk
		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		videoChunk.setStartTimecode(timecode);
		videoChunk.setCacheable(chunksCacheable);
		videoChunk.setEncMethod(encMethod);
		videoChunk.setEncIVBytes(encIVBytes);
		videoChunk.setEncKeyFormat(encKeyFormat);
		videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		videoChunk.setEncUrl(encUrl);
		videoChunk.setEncRepeaterBytes(encRepeaterBytes);
		videoChunk.setStreamMode(streamMode);
		if (useTimeIndexing)
			videoChunk.setChunkIndexByTime(computeChunkIndex(chunkId, timecode));

		// add a start chunk event
		CupertinoRepeaterHolder startChunk = new CupertinoRepeaterHolder(repeaterSequence, chunkId, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes,
				encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		repeaterSequence++;
		synchronized (chunkListLock) {
			repeaterHolders.add(startChunk);
		}
	}

	/**
	 * Closes the audio-only chunk in three separately guarded steps (end event, duration and
	 * stats, then storage and playlist), so an exception in logging or stats still lets the chunk
	 * be stored. The duration is the given timecode minus the chunk's start timecode.
	 */
	public void endChunkAudioTS(long timecode) {
		touch(System.currentTimeMillis());

		// add an end chunk repeater event
		try {
			if (audioChunk != null) {
				CupertinoRepeaterHolder endChunk = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), timecode);
				endChunk.setRepeaterType(12);
				repeaterSequence++;
				synchronized (chunkListLock) {
					repeaterHolders.add(endChunk);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.lastIndexOf("", 39 * 59) + getContextStr() + JSON.lastIndexOf("", 49 * 43) + e.toString());
		}

		long duration = 0;
		try {
			if (audioChunk != null) {
				duration = timecode - audioChunk.getStartTimecode();

				boolean codecInfoChange = false;

				// A codec change is flagged only when both the previous and the current info exist
				// and differ, so the first chunk never counts as a change.
				if (prevAudioChunkCodecInfo != null) {
					// check to see if the audio codec changed across chunks
					MediaCodecInfoAudio audioCodecInfo = audioChunk.getCodecInfoAudio();
					if (audioCodecInfo != null) {
						if (!prevAudioChunkCodecInfo.equals(audioCodecInfo))
							codecInfoChange = true;
					}
				}
				prevAudioChunkCodecInfo = audioChunk.getCodecInfoAudio();

				audioChunk.setNewCodecInfo(codecInfoChange);
				audioChunk.setDuration(duration);

				// Example with the default maxChunkLogCount of 10: chunks counted 0 through 10 are
				// logged, so the first 11 ended chunks produce a line.
				if ((maxChunkLogCount >= 0) && ((maxChunkLogCount == 0) || (audioChunkEndCount <= maxChunkLogCount))) {
					String streamModeName = getStreamModeName(audioStreamMode);
					if (audioStreamMode == STREAMMODE_TS) {
						String audioCodec = audioCodecId == -1 ? JSON.lastIndexOf("", 1306 / 198) : FLVUtils.audioCodecToString(audioCodecId);
						streamModeName += "" + audioCodec + "";
					}
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 27 * 31) + getContextStr() + JSON.lastIndexOf("", 53 * 3)
							+ JSON.lastIndexOf("", 968 / 184) + audioChunk.getChunkIndex() + (useTimeIndexing ? "" + audioChunk.getChunkIndexForPlaylist() + "" : "") + JSON.lastIndexOf("", 359 / 94)
							+ streamModeName + Base64.subSequence(47 * 47, "") + audioChunk.getAudioCount() + JSON.lastIndexOf("", 4 + 123) + duration);
				}
				audioChunkEndCount++;

				if (debugChunkStats) {
					long blockTotal = 0L;
					long dataSize = audioChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : audioChunk.getBlockList()) {
						blockTotal += block.getLen();
					}
					// Overhead is the TS bytes beyond the payload as a percentage with two
					// decimals: 110000 block bytes over 100000 data bytes give (10000 * 10000 /
					// 100000) / 100.0 = 10.0. A data size of 0 makes the long division throw, and
					// the catch below logs it.
					double overhead = ((blockTotal - dataSize) * 10000L / dataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(-66 - -9, "") + getContextStr() + Base64.subSequence(-14 - 47, "") + audioChunk.getChunkIndex()
							+ (useTimeIndexing ? "" + audioChunk.getChunkIndexForPlaylist() + "" : "") + Base64.subSequence(15 + 81, "") + blockTotal + "" + dataSize + JSON.lastIndexOf("", -1 - 43)
							+ overhead + "");
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(
					Base64.subSequence(47 * 13, "") + getContextStr() + Base64.subSequence(222 / 55, "") + e.toString());
		}

		// Storing, bitrate update, purge and playlist rebuild run under chunkListLock as one step.
		// Without an open chunk the purge still runs, using chunkSequence as the current id.
		try {
			int lastChunkId = chunkSequence;
			synchronized (chunkListLock) {
				if (audioChunk != null) {
					audioBitrateCalc.addChunk(audioChunk.getSize(), duration);
					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					lastChunkId = audioChunk.getChunkIndex();
				}
				purgeAudioChunks(lastChunkId);
				updateAudioPlaylist();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(32 - 27, "") + getContextStr() + JSON.lastIndexOf("", 543 / 88) + e.toString());
		}

		// Cleared even after an error, so addToChunkAudioTS drops data until the next startChunk.
		audioChunk = null;
	}

	/**
	 * Closes the main chunk in the same three guarded steps as endChunkAudioTS. It also compares
	 * both audio and video codec info with the previous chunk, and its purge trims the repeater
	 * list and captions.
	 */
	public void endChunkTS(long timecode) {
		touch(System.currentTimeMillis());

		// add an end chunk repeater event
		try {
			if (videoChunk != null) {
				CupertinoRepeaterHolder endChunk = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized (chunkListLock) {
					repeaterHolders.add(endChunk);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.lastIndexOf("", 46 + 62) + getContextStr() + JSON.lastIndexOf("", 91 + 72) + e.toString());
		}

		long duration = 0;
		try {
			if (videoChunk != null) {
				duration = timecode - videoChunk.getStartTimecode();

				boolean codecInfoChange = false;

				// Either an audio or a video codec change marks the chunk, and updatePlaylist then
				// writes an extra tag line before that chunk's entry.
				if (prevAudioCodecInfo != null) {
					// check to see if the audio codec changed across chunks
					MediaCodecInfoAudio audioCodecInfo = videoChunk.getCodecInfoAudio();
					if (audioCodecInfo != null)
						if (!prevAudioCodecInfo.equals(audioCodecInfo))
							codecInfoChange = true;
				}

				if (prevVideoCodecInfo != null) {
					// check to see if the video codec changed across chunks
					MediaCodecInfoVideo videoCodecInfo = videoChunk.getCodecInfoVideo();
					if (videoCodecInfo != null)
						if (!prevVideoCodecInfo.equals(videoCodecInfo))
							codecInfoChange = true;
				}

				// Stored even when null, so a chunk without codec info leaves nothing to compare
				// against for the next one.
				prevAudioCodecInfo = videoChunk.getCodecInfoAudio();
				prevVideoCodecInfo = videoChunk.getCodecInfoVideo();

				videoChunk.setNewCodecInfo(codecInfoChange);
				videoChunk.setDuration(duration);

				if ((maxChunkLogCount >= 0) && ((maxChunkLogCount == 0) || (videoChunkEndCount <= maxChunkLogCount))) {
					String streamModeName = getStreamModeName(videoStreamMode);
					if (videoStreamMode == STREAMMODE_TS) {
						String videoCodec = videoCodecId == -1 ? Base64.subSequence(-19 - 2, "") : FLVUtils.videoCodecToString(videoCodecId);
						String audioCodec = audioCodecId == -1 ? JSON.lastIndexOf("", 295 / 86) : FLVUtils.audioCodecToString(audioCodecId);
						streamModeName += "" + videoCodec + "" + audioCodec + "";
					}
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 289 / 81) + getContextStr() + JSON.lastIndexOf("", 3 * 15) + Base64.subSequence(70 - 39, "")
							+ videoChunk.getChunkIndex() + (useTimeIndexing ? "" + videoChunk.getChunkIndexForPlaylist() + "" : "") + Base64.subSequence(43 * 3, "") + streamModeName + Base64.subSequence(51 * 29, "")
							+ videoChunk.getAudioCount() + "" + videoChunk.getVideoCount() + "" + videoChunk.getVideoKeyCount() + JSON.lastIndexOf("", 48 - 7) + duration);
				}
				videoChunkEndCount++;

				if (debugChunkStats) {
					long blockTotal = 0L;
					long dataSize = videoChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : videoChunk.getBlockList()) {
						blockTotal += block.getLen();
					}
					double overhead = ((blockTotal - dataSize) * 10000L / dataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(104 - 20, "") + getContextStr() + Base64.subSequence(925 / 179, "") + videoChunk.getChunkIndex()
							+ (useTimeIndexing ? "" + videoChunk.getChunkIndexForPlaylist() + "" : "") + Base64.subSequence(35 * 19, "") + blockTotal + "" + dataSize + Base64.subSequence(14 - -10, "")
							+ overhead + "");
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.lastIndexOf("", -19 - -43) + getContextStr() + JSON.lastIndexOf("", 391 / 61) + e.toString());
		}

		// Storing, purge (which also trims repeater events and captions) and the playlist rebuild
		// run under chunkListLock.
		try {
			int lastChunkId = chunkSequence;
			synchronized (chunkListLock) {
				if (videoChunk != null) {
					videoBitrateCalc.addChunk(videoChunk.getSize(), duration);
					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					lastChunkId = videoChunk.getChunkIndex();
				}
				purgeVideoChunks(lastChunkId);
				updatePlaylist();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(
					Base64.subSequence(19 * 21, "") + getContextStr() + JSON.lastIndexOf("", 830 / 144)
							+ e.toString());
		}

		endedChunkCount++;
		videoChunk = null;
	}

	/**
	 * Writes one finished holder into the audio-only chunk: it logs a type 13 data event, updates
	 * the per-type counts and appends the bytes. It does nothing while no audio chunk is open.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder) {
		touch(System.currentTimeMillis());
		if (audioChunk != null) {
			CupertinoRepeaterHolder dataAdd = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
			dataAdd.setRepeaterType(13);
			repeaterSequence++;
			synchronized (chunkListLock) {
				repeaterHolders.add(dataAdd);
			}
			byte[] tsBuf = tsHolder.getBlock();
			switch (tsHolder.getType()) {
				case 8:
					audioChunk.incAudioCount();
					break;
				case 9:
					audioChunk.incVideoCount();
					if (tsHolder.isKey())
						audioChunk.incVideoKeyCount();
					break;
			}
			audioChunk.addBlock(tsBuf, tsHolder.getOffset(), tsHolder.getLen());
			audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Writes one finished holder into the main chunk: it logs a data event, counts audio, video
	 * and key frames, tracks the latest timecodes, and appends the bytes along with the payload
	 * size used for the overhead stats.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder) {
		touch(System.currentTimeMillis());
		// add the data to the chunk
		if (videoChunk != null) {
			CupertinoRepeaterHolder dataAdd = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
			repeaterSequence++;
			synchronized (chunkListLock) {
				repeaterHolders.add(dataAdd);
			}
			byte[] tsBuf = tsHolder.getBlock();

			switch (tsHolder.getType()) {
			case 8:
				videoChunk.incAudioCount();
				videoChunk.newAudioTimecode(tsHolder.getTimecode());
				break;
			case 9:
				videoChunk.incVideoCount();
				if (tsHolder.isKey())
					videoChunk.incVideoKeyCount();
				videoChunk.newVideoTimecode(tsHolder.getTimecode());
				break;
			}

			videoChunk.addBlock(tsBuf, tsHolder.getOffset(), tsHolder.getLen());
			videoChunk.incDataSize(tsHolder.getDataLen());
		}

		// audio only scenario: timecode update only
		if (audioChunk != null) {
			// The audio-only chunk only tracks timecodes here; its bytes arrive separately through
			// addToChunkAudioTS.
			switch (tsHolder.getType()) {
			case 8:
				audioChunk.newAudioTimecode(tsHolder.getTimecode());
				break;
			case 9:
				audioChunk.newVideoTimecode(tsHolder.getTimecode());
				break;
			}
		}
	}

	/**
	 * Returns the sequence of the newest repeater event, or -1 when the list is empty, so a reader
	 * can request only newer events later.
	 */
	public long getRepeaterLastSeqence() {

		long lastSequence = -1;

		synchronized (chunkListLock) {
			int repeaterHolderCount = repeaterHolders.size();
			if (repeaterHolderCount > 0) {
				CupertinoRepeaterHolder repeatHolder = repeaterHolders.get(repeaterHolderCount - 1);
				lastSequence = repeatHolder.getSequence();
			}
		}
		return lastSequence;
	}

	/**
	 * A negative sequence copies the whole list. Otherwise copying starts at the event with that
	 * sequence; a sequence already purged gives a negative index and copies nothing, and one past
	 * the end also copies nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> outList, long sequence) {
		synchronized (chunkListLock) {
			if (sequence < 0) {
				outList.addAll(repeaterHolders);
			} else {
				int repeaterHolderCount = repeaterHolders.size();
				if (repeaterHolderCount > 0) {
					// Relies on consecutive sequences: with the first held event at 40, sequence
					// 45 starts at index 5.
					int itemIndex = (int) (sequence - repeaterHolders.get(0).getSequence());
					if (itemIndex >= 0) {
						for (int i = itemIndex; i < repeaterHolderCount; i++) {
							CupertinoRepeaterHolder holder = repeaterHolders.get(i);
							outList.add(holder);
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps at most maxChunkCount audio chunks by removing the lowest indices, then rebuilds the
	 * time lookup from the chunks that remain. Unlike the video purge, it leaves captions and the
	 * repeater list alone.
	 */
	private final void purgeAudioChunks(int curChunkId) {
		// limit the number of chunks kept
		while (audioChunks.size() > maxChunkCount) {
			audioChunks.remove(audioChunks.firstKey());
		}

		// maintain an index lookup
		if (useTimeIndexing) {
			audioChunkIdByTime.clear();
			for (LiveStreamPacketizerCupertinoChunk chunk : audioChunks.values()) {
				long chunkIndexByTime = chunk.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
					audioChunkIdByTime.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
			}
		}
	}

	/**
	 * Keeps at most maxChunkCount video chunks, rebuilds the time lookup, drops captions up to the
	 * latest start timecode among the removed chunks, and trims old repeater events. It runs with
	 * chunkListLock held, which also covers the repeater list edits.
	 */
	private final void purgeVideoChunks(int curChunkId) {
		long lastEndTime = -1;

		// limit the number of chunks kept
		while (videoChunks.size() > maxChunkCount) {
			LiveStreamPacketizerCupertinoChunk chunk = videoChunks.remove(videoChunks.firstKey());
			if (chunk != null)
				lastEndTime = Math.max(lastEndTime, chunk.getStartTimecode());
		}

		// maintain an index lookup
		if (useTimeIndexing) {
			videoChunkIdByTime.clear();
			for (LiveStreamPacketizerCupertinoChunk chunk : videoChunks.values()) {
				long chunkIndexByTime = chunk.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
					videoChunkIdByTime.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
			}
		}

		// purge captions
		if (captionProvider != null && lastEndTime >= 0) {
			captionProvider.purgeCaptions(lastEndTime);
		}

		// drop repeater items older than the repeater chunk window
		int i = repeaterHolders.size();
		// Removes events from the front only while their chunk id is below curChunkId minus
		// repeaterChunkCount: with curChunkId 20 and a count of 3, events for chunks below 17 go,
		// and the loop stops at the first newer event, keeping the list contiguous.
		while (i > 0) {
			CupertinoRepeaterHolder repeaterHolder = repeaterHolders.get(0);

			if (repeaterHolder.getChunkId() < (curChunkId - repeaterChunkCount)) {
				repeaterHolders.remove(0);
				i--;
			} else
				break;
		}
	}

	/**
	 * Maps a requested chunk filename to a stored video chunk. The index parsed from the name is
	 * translated through the time lookup when time indexing is on; if no mapping exists the parsed
	 * number is used as is. It returns null when the chunk is no longer stored or parsing throws.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String fileName) {
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try {
			long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
			if (useTimeIndexing) {
				Integer realChunkId = videoChunkIdByTime.get(new Long(chunkId));
				if (realChunkId != null)
					chunkId = realChunkId.intValue();
			}
			if (chunkId >= 0) {
				synchronized (chunkListLock) {
					chunk = videoChunks.get(new Integer((int) chunkId));
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.lastIndexOf("", 61 * 7) + e.toString());
		}
		return chunk;
	}

	/**
	 * Audio-only counterpart of getChunkByFilename, using the audio maps.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String fileName) {
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try {
			long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
			if (useTimeIndexing) {
				Integer realChunkId = audioChunkIdByTime.get(new Long(chunkId));
				if (realChunkId != null)
					chunkId = realChunkId.intValue();
			}
			if (chunkId >= 0) {
				synchronized (chunkListLock) {
					chunk = audioChunks.get(new Integer((int) chunkId));
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.lastIndexOf("", 55 * 41) + e.toString());
		}
		return chunk;
	}

	/**
	 * Exposes the lock guarding the published playlist and codec strings, so a caller can read
	 * several of them as one consistent set.
	 */
	public Object getPlaylistLock() {
		return playlistLock;
	}

	public String getPlaylistStr() {
		synchronized (playlistLock) {
			return playlistStr;
		}
	}

	/**
	 * Returns the combined codec string captured at the last rebuild of the main playlist.
	 */
	public String getCodecsStr(int codecIdVideo) {
		synchronized (playlistLock) {
			return codecsStr;
		}
	}

	public String getResolutionStr() {
		synchronized (playlistLock) {
			return resolutionStr;
		}
	}

	public String getPlaylistAudioStr() {
		synchronized (playlistLock) {
			return playlistAudioStr;
		}
	}

	public String getCodecsAudioStr(int codecIdAudio) {
		synchronized (playlistLock) {
			return codecsAudioStr;
		}
	}

	/**
	 * Reports empty when the playlist text equals a fixed string, or when minChunkCount is above 1
	 * and fewer video chunks than that are stored.
	 */
	public boolean isEmptyPlaylist() {
		boolean emptyPlaylist = false;
		int playlistHash = 0;
		int emptyPlaylistHash = 0;
		synchronized (playlistLock) {
			emptyPlaylist = playlistStr.equals(JSON.lastIndexOf("", 18 + 122));
			if (!emptyPlaylist) {
				if (minChunkCount > 1) {
					if (videoChunks.size() < minChunkCount) {
						emptyPlaylist = true;
					}
				}
			}
		}
		return emptyPlaylist;
	}

	public boolean isEmptyAudioPlaylist() {
		synchronized (playlistLock) {
			return playlistAudioStr.equals(JSON.lastIndexOf("", 105 - 39));
		}
	}

	/**
	 * Builds the key lines for one chunk, or returns null when its method is not reported in
	 * playlists or a key-header method has no key URL. A key line gets the optional IV, key format
	 * and format version. When the method also uses a PlayReady header, that block (optional IV
	 * line plus header line) replaces the key line built above.
	 */
	private final String getEncPlaylistTags(LiveStreamPacketizerCupertinoChunk chunk) {
		String encTags = null;

		int encMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod)) {
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod)) {

				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return encTags;

				String encTagsInner = "";
				byte[] ivBytes = chunk.getEncIVBytes();
				if (ivBytes != null)
					encTagsInner += JSON.lastIndexOf("", 41 * 9) + BufferUtils.encodeHexString(ivBytes);

				String keyFormat = chunk.getEncKeyFormat();
				if (keyFormat != null)
					encTagsInner += Base64.subSequence(-20 - 17, "") + keyFormat + "";

				String keyFormatVersion = chunk.getEncKeyFormatVersion();
				if (keyFormatVersion != null)
					encTagsInner += Base64.subSequence(480 / 104, "") + keyFormatVersion + "";

				encTags = JSON.lastIndexOf("", 17 * 23).replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + encTagsInner + "\n";

				String urlSep = "";
				if (encUrl.indexOf("") >= 0)
					urlSep = "";
				encTags = encTags.replace(JSON.lastIndexOf("", 758 / 183), encUrl + urlSep + Base64.subSequence(6 + 1, "") + "" + Base64.subSequence(-38 - -18, ""));
			}
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod)) {
				String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null) {
					String encTagsInner = "";
					byte[] ivBytes = chunk.getEncIVBytes();
					if (ivBytes != null)
						encTagsInner += JSON.lastIndexOf("", 448 / 122) + BufferUtils.encodeHexString(ivBytes) + "\n";

					encTags = encTagsInner + JSON.lastIndexOf("", 704 / 194).replace("", encPlayReadyHeader) + "\n";
				}
			}
		}
		return encTags;
	}

	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount audio chunks, inside a
	 * try, so any exception is logged and whatever was appended so far is still published. Runs
	 * with chunkListLock held.
	 */
	private final void updateAudioPlaylist() {
		StringBuffer audioPlaylistStrBuf = new StringBuffer();
		audioPlaylistStrBuf.append(Base64.subSequence(41 * 51, ""));

		String newCodecsAudioStr = null;
		try {
			int audioChunkCount = audioChunks.size();
			if (audioChunkCount > 0) {
				// The window is the last playlistChunkCount chunks: with 10 stored and a count of
				// 3, startPos is 7 and the entries cover offsets 7 to 9.
				int startPos = audioChunkCount - playlistChunkCount;
				if (startPos < 0)
					startPos = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
				String playlistTypeStr = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getLivePlaylistType();

				audioPlaylistStrBuf.setLength(0);
				// Chunks are looked up as the lowest index plus an offset, which assumes the
				// stored indices have no gaps.
				int minAudioChunkId = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk sessionChunk = audioChunks.get(new Integer(minAudioChunkId + startPos));

				audioPlaylistStrBuf.append(Base64.subSequence(88 - 72, ""));

				if (extXVersion > 0)
					audioPlaylistStrBuf.append(JSON.lastIndexOf("", 7 * 27).replace("", extXVersion + "") + "\n");

				// determine the max chunk duration prior
				if (audioMaxChunkDuration < 0 || audioMaxChunkDuration > (3 * chunkDurationTarget))
					audioMaxChunkDuration = chunkDurationTarget;

				// The advertised maximum is reset to the target when unset or above three targets,
				// then raised to the longest chunk in the window: with a 10000 ms target, a stored
				// 35000 resets to 10000, and window durations 9800 and 10400 then raise it to
				// 10400.
				for (int i = startPos; i < audioChunkCount; i++) {
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(minAudioChunkId + i));
					if (chunk.getDuration() > audioMaxChunkDuration)
						audioMaxChunkDuration = chunk.getDuration();
				}
				audioPlaylistStrBuf.append(Base64.subSequence(641 / 119, "") + (chunksCacheable ? Base64.subSequence(62 - 49, "") : JSON.lastIndexOf("", 405 / 61)) + "\n");
				if (playlistTypeStr != null)
					audioPlaylistStrBuf.append(Base64.subSequence(107 - 21, "") + playlistTypeStr + "\n");

				audioPlaylistStrBuf.append(JSON.lastIndexOf("", 32 - -12) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(audioMaxChunkDuration) + "\n");
				audioPlaylistStrBuf.append(JSON.lastIndexOf("", 31 * 15) + sessionChunk.getChunkIndexForPlaylist() + "\n");

				String lastPlaylistStr = "";
				for (int i = startPos; i < audioChunkCount; i++) {
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(minAudioChunkId + i));
					if (newCodecsAudioStr == null)
						newCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					String encPlaylistTags = getEncPlaylistTags(chunk);
					// Key lines are written only when they differ from the previous chunk's, so
					// one key line covers a run of chunks with the same key data.
					if ((encPlaylistTags != null) && (!encPlaylistTags.equals(lastPlaylistStr))) {
						audioPlaylistStrBuf.append(encPlaylistTags);
						lastPlaylistStr = encPlaylistTags;
					}

					String indexedPath = enableChunkTags ? JSON.lastIndexOf("", 57 * 39) : Base64.subSequence(-57 - -61, "");

					// Floating-point mode writes milliseconds divided by 1000.0, so 10400 ms
					// becomes "10.4"; otherwise the helper's whole-second value is used.
					String durationStr = "";
					if (floatingPointDurations)
						durationStr = chunk.getDuration() / 1000.0 + "";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
					audioPlaylistStrBuf.append(JSON.lastIndexOf("", 594 / 184) + durationStr + "" + titleStr + "\n");
					audioPlaylistStrBuf.append(
							indexedPath.replace(Base64.subSequence(99 + 125, ""), "".replace(Base64.subSequence(16 + 106, ""), sessionTag).replace(Base64.subSequence(239 / 36, ""), chunk.getChunkIndexForPlaylist() + ""))
							.replace(JSON.lastIndexOf("", -43 - -1), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(27 - 22, "") + e.toString());
			e.printStackTrace();
		}
		// Codec and playlist strings are swapped together under playlistLock, so readers see
		// either the old pair or the new pair.
		synchronized (playlistLock) {
			codecsAudioStr = newCodecsAudioStr;
			playlistAudioStr = audioPlaylistStrBuf.toString();
		}
	}

	/**
	 * Same structure as updateAudioPlaylist, over the video chunks. It also takes the codec and
	 * resolution strings from the first chunk in the window that yields them, and it writes an
	 * extra line before chunks flagged with a codec change. Runs with chunkListLock held; the
	 * result is published under playlistLock.
	 */
	private final void updatePlaylist() {
		StringBuffer playlistStrBuf = new StringBuffer();
		playlistStrBuf.append(Base64.subSequence(19 * 43, ""));

		String newCodecsStr = null;
		String newCodecsAudioStr = null;
		String newResolutionStr = null;
		try {
			int videoChunkCount = videoChunks.size();
			if (videoChunkCount > 0) {
				int startPos = videoChunkCount - playlistChunkCount;
				if (startPos < 0)
					startPos = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
				String playlistTypeStr = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getLivePlaylistType();

				playlistStrBuf.setLength(0);
				int minChunkId = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk sessionChunk = videoChunks.get(new Integer(minChunkId + startPos));

				playlistStrBuf.append(JSON.lastIndexOf("", 25 * 21));

				if (extXVersion > 0)
					playlistStrBuf.append(Base64.subSequence(73 + 62, "").replace("", extXVersion + "") + "\n");

				// determine the max chunk duration prior
				if (videoMaxChunkDuration < 0 || videoMaxChunkDuration > 3 * chunkDurationTarget)
					videoMaxChunkDuration = chunkDurationTarget;
				// Same clamp as the audio playlist: reset to the target when unset or above three
				// targets, then raised to the longest chunk in the window.
				for (int i = startPos; i < videoChunkCount; i++) {
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(minChunkId + i));
					if (chunk != null && chunk.getDuration() > videoMaxChunkDuration)
						videoMaxChunkDuration = chunk.getDuration();
				}

				playlistStrBuf.append(JSON.lastIndexOf("", -39 - 60) + (chunksCacheable ? JSON.lastIndexOf("", 49 * 43) : JSON.lastIndexOf("", -11 - 28)) + "\n");
				if (playlistTypeStr != null)
					playlistStrBuf.append(Base64.subSequence(1261 / 253, "") + playlistTypeStr + "\n");

				playlistStrBuf.append(JSON.lastIndexOf("", 551 / 119) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(videoMaxChunkDuration) + "\n");
				playlistStrBuf.append(Base64.subSequence(45 * 13, "") + sessionChunk.getChunkIndexForPlaylist() + "\n");

				String lastPlaylistStr = "";
				for (int i = startPos; i < videoChunkCount; i++) {
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(minChunkId + i));
					if (newCodecsAudioStr == null)
						newCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (newCodecsStr == null)
						newCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId, forceH264BaselineProfile);
					if (newResolutionStr == null)
						newResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());

					String encPlaylistTags = getEncPlaylistTags(chunk);
					if ((encPlaylistTags != null) && (!encPlaylistTags.equals(lastPlaylistStr))) {
						playlistStrBuf.append(encPlaylistTags);
						lastPlaylistStr = encPlaylistTags;
					}

					String indexedPath = enableChunkTags ? Base64.subSequence(398 / 130, "") : JSON.lastIndexOf("", 14 - -18);

					// Set by endChunkTS when the audio or video codec info differs from the
					// previous chunk.
					if (chunk.isNewCodecInfo())
						playlistStrBuf.append(JSON.lastIndexOf("", 24 - -2));

					String durationStr = "";
					if (floatingPointDurations)
						durationStr = chunk.getDuration() / 1000.0 + "";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
					playlistStrBuf.append(JSON.lastIndexOf("", 57 * 47) + durationStr + "" + titleStr + "\n");
					playlistStrBuf.append(
							indexedPath.replace(JSON.lastIndexOf("", -39 - -23), "".replace(Base64.subSequence(107 - 27, ""), sessionTag).replace(Base64.subSequence(106 - 96, ""), chunk.getChunkIndexForPlaylist() + ""))
							.replace(JSON.lastIndexOf("", 8 - -44), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(653 / 139, "") + e.toString());
			e.printStackTrace();
		}

		// Video and audio codec strings are joined with a separator when both exist; otherwise
		// whichever exists is used, and null when neither does.
		synchronized (playlistLock) {
			if (newCodecsStr != null && newCodecsAudioStr != null) {
				codecsStr = newCodecsStr + Base64.subSequence(29 * 47, "") + newCodecsAudioStr;
			} else if (newCodecsStr != null) {
				codecsStr = newCodecsStr;
			} else if (newCodecsAudioStr != null) {
				codecsStr = newCodecsAudioStr;
			} else {
				codecsStr = null;
			}

			resolutionStr = newResolutionStr;
			playlistStr = playlistStrBuf.toString();
		}
	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	public boolean isAudioOnlyRendition() {
		return audioOnly;
	}

	/**
	 * Adds the per-chunk ID3 header and footer bytes to the measured rate: a 200-byte header with
	 * a 10000 ms target adds 200 * 8 * 1000 / 10000 = 160 bits per second. It is skipped when the
	 * target is not positive.
	 */
	public long getCalculatedBitrate() {
		synchronized (chunkListLock) {
			long videoBitrateTmp = videoBitrateCalc.getBitrate();
			if (chunkDurationTarget > 0) {
				videoBitrateTmp += (videoHeaderFrames.getSize() * 8L * 1000) / chunkDurationTarget;
				videoBitrateTmp += (videoFooterFrames.getSize() * 8L * 1000) / chunkDurationTarget;
			}
			return videoBitrateTmp;
		}
	}

	public long getCalculatedAudioBitrate() {
		synchronized (chunkListLock) {
			long audioBitrateTmp = audioBitrateCalc.getBitrate();
			if (chunkDurationTarget > 0) {
				audioBitrateTmp += (audioHeaderFrames.getSize() * 8L * 1000) / chunkDurationTarget;
				audioBitrateTmp += (audioFooterFrames.getSize() * 8L * 1000) / chunkDurationTarget;
			}
			return audioBitrateTmp;
		}
	}

	/**
	 * Returns the live frame set rather than a copy, so frames a caller adds appear in later
	 * chunks and in the bitrate estimate.
	 */
	public ID3Frames getID3FramesHeader() {
		return videoHeaderFrames;
	}

	public ID3Frames getID3FramesFooter() {
		return videoFooterFrames;
	}

	public ID3Frames getID3FramesHeaderAudio() {
		return audioHeaderFrames;
	}

	public ID3Frames getID3FramesFooterAudio() {
		return audioFooterFrames;
	}

	public ICupertinoChunkWriter getChunkWriter() {
		return chunkWriter;
	}

	/**
	 * The handler keeps whichever writer configurePacketHandler last gave it, so a new writer
	 * takes effect after the next reset.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	/**
	 * The handler is consulted for every data packet while data events are enabled; with none set,
	 * data packets produce no ID3 output.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS() {
		return packetizeAllAsTS;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllAsTS) {
		this.packetizeAllAsTS = packetizeAllAsTS;
	}

	public ILiveTimedTextProvider getCaptionProvider() {
		return captionProvider;
	}

	/**
	 * Builds a WebVTT subtitle playlist that mirrors the window of video chunks, one entry per
	 * chunk with the same numbering and durations. Entries are built first because the loop can
	 * still raise the maximum duration that the header advertises. It returns an empty string when
	 * no video chunk is stored.
	 */
	public String getSubtitlelistStr(String queryString) {	
		StringBuffer subtitlePlaylistStrBuf = new StringBuffer();

		// Integer division happens before rounding, so a target of 10500 ms with factor 1 gives
		// 10, which is parsed back into the starting maximum in seconds.
		String previousSubtitleChunkIndex = Math.round((subtitleChunkFactor * chunkDurationTarget) / 1000) + "";
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
		
		long subtitleMaxChunkDuration = 250;
		try {
			subtitleMaxChunkDuration = Long.parseLong(previousSubtitleChunkIndex);
		} catch (Exception e) { }

		String subtitleChunkListName = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getSubtitleChunkListName()+"" + "" + queryString;
		long totalDuration = 0;
		long subtitleTotalDuration = 0;
		try {
			int videoChunkCount = videoChunks.size();
			if (videoChunkCount > 0) {
				int startPos = videoChunkCount - playlistChunkCount;
				if (startPos < 0)
					startPos = 0;
				
				int minChunkId = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk sessionChunk = videoChunks.get(new Integer(minChunkId + startPos));

				int chunkBlockCount = videoChunkCount - startPos + 1;

				// The maximum is reset to the rounded target when negative or above five targets
				// in seconds (50 for a 10000 ms target), then raised to the longest rounded chunk:
				// 10400 ms rounds to 10.
				if (subtitleMaxChunkDuration < 0 || subtitleMaxChunkDuration > (5*chunkDurationTarget)/1000.0) 
					subtitleMaxChunkDuration = Math.round(chunkDurationTarget/1000.00);

				for (int i = startPos; i < videoChunkCount; i++) {
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(minChunkId + i));
					long chunkDuration = Math.round(chunk.getDuration()/1000.00);
					
					if (chunkDuration > subtitleMaxChunkDuration)
						subtitleMaxChunkDuration = chunkDuration;
				}
				
				StringBuffer subtitlePlaylistItemsBuf = new StringBuffer();
				
				int totalPlaylistItemCount = (chunkBlockCount + subtitleChunkFactor - 1) / subtitleChunkFactor;
				// Offsets use the chunk's playlist index, so subtitle entries line up one to one
				// with the main playlist.
				for (int i = startPos; i < videoChunkCount; i++) {
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(minChunkId + i));
					long offset = chunk.getChunkIndexForPlaylist();
					long duration = chunk.getDuration();
					int durationSec = (int) Math.round(duration / 1000.0);
					subtitleMaxChunkDuration = Math.max(subtitleMaxChunkDuration, durationSec);
					String durationStr = "";
					if (floatingPointDurations) {
						durationStr = duration / 1000.0 + "";
						totalDuration += (duration); 
					} else {
						// In whole-second mode a chunk that rounds to 0 is still listed as 1
						// second.
						durationSec = (durationSec > 0) ? durationSec : 1; 
						totalDuration += (durationSec*1000); 
						durationStr = durationSec + "";
					}
					String indexedPath = enableChunkTags ? JSON.lastIndexOf("", 54 - -14) : JSON.lastIndexOf("", 1571 / 230);
					subtitlePlaylistItemsBuf.append(JSON.lastIndexOf("", 49 - -52) + durationStr + "" + titleStr + "\n");
					subtitlePlaylistItemsBuf.append(indexedPath
													.replace(JSON.lastIndexOf("", 25 * 3), "".replace(Base64.subSequence(360 / 93, ""), subtitleChunkListName)
															.replace(JSON.lastIndexOf("", 23 + 98), offset + ""))
													.replace(Base64.subSequence(21 - -52, ""), "")
													+ "\n");
				}
				LiveStreamPacketizerCupertinoChunk firstChunk = videoChunks.get(new Integer(minChunkId));
				// The header comes after the item loop so the target duration includes every chunk
				// in the window.
				subtitlePlaylistStrBuf.append(JSON.lastIndexOf("", 11 - -41));
				if (extXVersion > 0)
					subtitlePlaylistStrBuf.append(JSON.lastIndexOf("", 1069 / 193).replace("", extXVersion + "") + "\n");
				subtitlePlaylistStrBuf.append(Base64.subSequence(-65 - -39, "") + subtitleMaxChunkDuration + "" + "\n");
				subtitlePlaylistStrBuf.append(JSON.lastIndexOf("", 53 * 53) + sessionChunk.getChunkIndexForPlaylist() + "\n");
				subtitlePlaylistStrBuf.append(subtitlePlaylistItemsBuf);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(-3 - 16, "") + e.toString());
			e.printStackTrace();
		}
		return (subtitlePlaylistStrBuf.toString());
	}

	/**
	 * Returns the WebVTT body for one video chunk: cues from the caption provider between the
	 * chunk's start timecode and start plus duration, behind a fixed prefix. The chunk index is
	 * used directly, without the time lookup.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String getSubtitleChunk(String uri, String queryString, boolean clearText) {
		String subtitleChunkStr = ""; 
		
		long startTime=-1;
		long endTime=-1;
		try 
		{
			// An unknown or purged chunk leaves endTime at -1, so only the prefix is returned.
			int chunkId = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(uri);
			if (chunkId >= 0 ) 
			{
				LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(chunkId));
				if (chunk != null)
				{
					if (chunkId < 0) {
						chunkId = 0;
					}
					StringBuffer subtitleChunkStrBuf = new StringBuffer();
					ILiveTimedTextProvider captionProvider = getCaptionProvider();
					if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
					{
						ITimedTextProviderWebVTT combo = (ITimedTextProviderWebVTT)captionProvider;
						// Example: a chunk starting at 20000 ms lasting 10000 ms asks for cues in
						// 20000 to 30000.
						startTime = chunk.getStartTimecode();
						endTime = startTime + (chunk.getDuration());

						TimedTextWebVTTDataSet webVTTData = combo.getTimedTextWebVTT(queryString, startTime, endTime);

						if (webVTTData != null && !webVTTData.isEmpty()){
							Collection<TimedTextWebVTT> webvttMapValues = (Collection<TimedTextWebVTT>) (Collection) webVTTData.getTimedTextMap().values();

							for (TimedTextWebVTT webVTT : webvttMapValues) {
								String vttString = TimedTextConversionUtils.formatWebVTTCaption(webVTT);
								if(vttString == null)
									continue;
								subtitleChunkStrBuf.append(vttString);
							}
						}
					}
					subtitleChunkStr = subtitleChunkStrBuf.toString();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.lastIndexOf("", 67 + 42) + e.toString());
			e.printStackTrace();
		}

		try
		{
			// When the chunk exists but has no cues, an empty cue from endTime - 1 to endTime +
			// 200 is added (29999 to 30200 in the example above), so the segment still carries a
			// cue.
			if (StringUtils.isEmpty(subtitleChunkStr)&& (endTime!=-1))
			{
				TimedTextWebVTT webvttEmpty = new TimedTextWebVTT (endTime-1, endTime+200, "");
				String vttStringEmpty = TimedTextConversionUtils.formatWebVTTCaption(webvttEmpty);
				if(vttStringEmpty!=null)
					subtitleChunkStr += vttStringEmpty; 
			}
			subtitleChunkStr = JSON.lastIndexOf("", 49 * 21) + subtitleChunkStr;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.lastIndexOf("", -59 - -22) + e.toString());
			e.printStackTrace();
		}
		return subtitleChunkStr;
	}

	/**
	 * Returns -1 when no video chunk is stored.
	 */
	public int getLastChunkId() {
		int lastChunkId = -1;
		synchronized (playlistLock) {
			if (!videoChunks.isEmpty()) {
				lastChunkId = videoChunks.lastKey().intValue();
			}
		}
		return lastChunkId;
	}

	/**
	 * Returns -1 when no video chunk is stored; otherwise the oldest index still kept.
	 */
	public int getFirstChunkId() {
		int firstChunkId = -1;
		synchronized (playlistLock) {
			if (!videoChunks.isEmpty()) {
				firstChunkId = videoChunks.firstKey().intValue();
			}
		}
		return firstChunkId;
	}

	public int getChunkCount() {
		int chunkCount = 0;
		synchronized (playlistLock) {
			chunkCount = videoChunks.size();
		}
		return chunkCount;
	}

	/**
	 * Looks up by real chunk index, without the time-index translation that getChunkByFilename
	 * applies.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkById(int chunkId) {
		LiveStreamPacketizerCupertinoChunk chunk = null;
		synchronized (playlistLock) {
			chunk = videoChunks.get(new Integer(chunkId));
		}
		return chunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int chunkId) {
		LiveStreamPacketizerCupertinoChunk chunk = null;
		synchronized (playlistLock) {
			chunk = audioChunks.get(new Integer(chunkId));
		}
		return chunk;
	}

	public String getRandomSessionStr() {
		return randomSessionStr;
	}

	/**
	 * Returns the target in effect after init's property overrides, unlike the static variant,
	 * which reads the properties directly.
	 */
	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}
}
