/*
 * Records one stream's audio, video and data packet chunks onto a continuous DVR timeline, writes
 * each chunk as a file artifact, and serves chunks back for playback. init must run first: it
 * merges properties, lets the subclass set up storage and the purge controller, builds the chunker
 * and manifest, and seeds the time mapper from the manifest's last DVR time. storeChunks validates
 * each chunk group, remaps packet time to DVR time when timecodes jump, stores the chunks and
 * hands the resulting manifest entries to the stream manager. storeChunks, the chunk getters and
 * purgeEntries synchronize on this instance, while the listener list has its own lock and is
 * copied before each notification. Retrieval tries the memory cache, then the subclass store, then
 * the media cache if enabled, then the repeater origins.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply storage setup, purge controller, manifest creation, reading a chunk from their
 * own store and artifact removal. createChunkArtifact dereferences fileSystem and chunker, so
 * initializeStorageSystem has to leave a usable fileSystem before any chunk is stored.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

    /**
     * These three logging switches start false and are replaced by property values in
     * initProperties; they gate logState, per-retrieval info logs and failed-retrieval warnings
     * respectively.
     */
    private boolean logStateChanges = false;
    private boolean logRetrievals = false;
    private boolean logFailedRetrievals = false;

    /**
     * Utility class for building various kinds of DVR data chunks.
     */
    protected IDvrPacketConverter packetConverter;

    /**
     * Mapper used for translating packet time codes to DVR time codes and vice-versa.
     */
    private DvrTimeMapper timeMapper;

    // maximum allowed difference (in milliseconds) between the audio and video packet timecodes and chunk durations of one chunk.
    protected int allowableAVPacketDelta = 2000;

    // reject anything greater than 2 minutes
    protected int allowableMaximumChunkDuration = 120000;

    /**
     * Detailed invalid-chunk logging runs while numInvalidChunksLogged is below
     * maxInvalidChunksLogged; a maximum of 0 removes the limit, because storeChunks tests "count <
     * max || max == 0".
     */
    protected boolean logInvalidChunkDetails = false;
    protected int maxInvalidChunksLogged = 10;
    protected int numInvalidChunksLogged = 0;

    /**
     * The same counting rule as the invalid-chunk logging applies to valid chunks:
     * maxValidChunksLogged of 0 logs every valid chunk once detail logging is enabled.
     */
    protected boolean logValidChunkDetails = false;
    protected int maxValidChunksLogged = 10;
    protected int numValidChunksLogged = 0;

    // if our projected DVR time is off by this many milliseconds from an actual packet, assume we want a time reset.
    protected int packetDeltaToTriggerTimeReset = 200;

    // if our projected DVR time is off by this many milliseconds from an actual packet, notify downstream components
    protected int packetDeltaToNotify = 200;

    // maximum length of a recording (in seconds)
    protected long maxRecordingLengthSeconds = 60 * 60 * 30; // default is 30 hours

    /**
     * Created only when the UTC delegate class property is non-empty; when present,
     * determineUtcTimes lets it replace the chosen base UTC value.
     */
    protected IDvrChunkUtcDelegate utcDelegate = null;

    /**
     * Holds values set directly on this store before init; initProperties layers the manager's
     * properties underneath them, so store-level values win on any duplicate key.
     */
    protected WMSProperties properties = new WMSProperties();

    /**
     * Set once by the constructor and used as the key when reporting state changes, manifest
     * entries and repeater client ids to the manager.
     */
    protected String streamName;

    /**
     * Created by the subclass in createManifest during init. Most readers null-check it, but
     * setCanRecord, setCanPlay, setHasEncryption, getClosestStartTime and addManifestEntries
     * dereference it directly, so they need init to have run.
     */
    protected IDvrManifest manifest;

    // store in 10-minute intervals for using a group key to decide where to find or create a chunk file.
    protected int chunkGroupingSeconds = 60 * 10;

    /**
     * initProperties overwrites chunkMemoryCacheClass with the configured value, or an empty
     * string, before initChunkCaching reads it, so this initial value never reaches the cache
     * factory through init.
     */
    protected String chunkMemoryCacheClass = JSON.lastIndexOf("", 130 / 40);
    protected String purgeControlClass = Base64.subSequence(786 / 249, "");
    /**
     * Set by the subclass in initPurgeController; changeCurrentTime does nothing while it is null.
     */
    protected IDvrPurgeController purgeController;

    /**
     * Built in init with chunkGroupingSeconds after properties are loaded; createChunkArtifact
     * asks it for the group identifier of each chunk's DVR time, which names the container the
     * chunk file goes into.
     */
    protected DvrArtifactChunker chunker;
    /**
     * Used by createChunkArtifact to check and create the group container, delete a stale chunk
     * file, and read back the written file's size.
     */
    protected IDvrFileSystem fileSystem;

    protected IDvrManifestPersister manifestWriter;
    /**
     * Filled from a property in initProperties, defaulting to an empty string.
     */
    protected String manifestPersisterClass;

    /**
     * canRecord and canPlay start true and the other state flags false; the five flags recording,
     * paused, live, canRecord and canPlay are what notifyStateChange and logState report.
     */
    protected boolean canRecord = true;
    protected boolean canPlay = true;
    protected boolean hasEncryption = false;
    /**
     * Set by pauseRecording and cleared by resumeRecording and stopRecording; while true,
     * storeChunks and storeOnMetadata refuse input.
     */
    protected boolean isRecordingPaused = false;
    protected boolean isRecording = false;
    /**
     * Raised with isRecording in startRecording and lowered with it in stopRecording; pause and
     * resume leave it unchanged.
     */
    protected boolean isLive = false;
    /**
     * Reported by isLoaded and toString.
     */
    protected boolean isManifestLoaded = false;

    /**
     * Built in init from the manager's context string followed by the stream name, and prefixed to
     * log messages through getContextStr; empty until init runs.
     */
    protected String contextString = "";
    /**
     * Guarded by synchronizing on the list itself, not on the store, so adding or removing
     * listeners does not wait for a chunk to finish storing.
     */
    protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

    // the next estimated packet time. We use this to determine whether the timeline index needs to be reset or not.
    protected long vNextExpectedPacketTime = -1;
    /**
     * Like the video value above, -1 means no audio chunk has been accepted yet, which makes the
     * next audio chunk force and report a time reset.
     */
    protected long aNextExpectedPacketTime = -1;
    /**
     * May be null if the factory returns nothing; every use checks for null, so a missing cache
     * only removes the first retrieval step and the cache fill after a write.
     */
    protected IDvrChunkMemoryCache chunkCache;

    /**
     * The owning manager supplies the application instance, context string, default properties and
     * window size, and receives state changes, manifest entries and time-reset notices.
     */
    protected IDvrStreamManager dvrManager;

    // Repeater property values
    protected String repeaterChunkOriginUrl;
    /**
     * Each flag is set after its first warning, so that retrieval path logs its no-origin or
     * not-found warning at most once for the life of the store.
     */
    private boolean repeaterWarningLogged = false;
    private boolean mediaCacheWarningLogged = false;

    /**
     * When true and an audio holder is present, determineUtcTimes uses the audio UTC as the base
     * and offsets video and data from it; otherwise the video UTC is the base.
     */
    private boolean useVideoTimecodeBase = true;
    /**
     * When true, the base UTC comes from the first packet of the holder when it is a DvrAMFPacket,
     * instead of the holder's own UTC timecode; a non-AMF first packet gives -1.
     */
    private boolean useAmfUtcTime = false;
    /**
     * Enables the media cache step in retrieveChunk; retrieveChunkFromMediaCache also checks it
     * and returns null when it is off.
     */
    private boolean retrieveFromMediaCache = false;
    /**
     * Names the reader implementation that RandomAccessReaderFactory builds in
     * retrieveChunkFromMediaCache; a property in initProperties can replace it.
     */
    private String randomAccessReaderClass = JSON.lastIndexOf("", 53 * 21);
    /**
     * When the matching generate properties are enabled, initProperties replaces these playback
     * names with a fixed prefix followed by eight random characters; otherwise they keep these
     * initial values and are returned as is by their getters.
     */
    String cupertinoMediaName = Base64.subSequence(-4 - 53, "");
    String smoothRandomString = "";
    String sanJoseRandomString = "";

    /**
     * Starts at 0 and is set in initProperties from the manager's storage window, which a
     * store-level property can then override.
     */
    protected int dvrWindowSeconds = 0;


    /**
     * Only stores the two references; all setup waits for init, so no getter that depends on
     * manifest, mapper or properties is usable before init.
     */
    public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
    {
    	this.dvrManager = dvrManager;
        this.streamName = streamName;
    }

    /**
     * Runs the whole setup under the store lock so a concurrent storeChunks or reset cannot see a
     * half-built store. Order matters: properties come first because the cache, chunker and
     * logging read them; the manifest has to exist before getNextDvrTimeFromManifest runs,
     * otherwise the mapper would start at DVR time 0.
     */
    public void init()
    {
    	synchronized(this)
    	{
    		this.contextString = dvrManager.getContextStr() + "" + streamName;
    		
    		logState(Base64.subSequence(30 + 10, ""));
    		
    		initProperties();
            
            initializeStorageSystem();
            initChunkCaching();
            
            initPacketConverter();

            this.initPurgeController();
            
            // The chunk grouping passed here is the value loaded from properties, 600 seconds by
            // default, which groups chunk files into 10-minute containers.
            this.chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);
            createManifest();
          
            // Seeding the mapper with the manifest's latest audio or video DVR time makes new
            // chunks continue after recorded ones instead of overlapping them when a store is
            // reopened.
            long nextDvrTime = getNextDvrTimeFromManifest();
            timeMapper = new DvrTimeMapper(nextDvrTime);
    	}
        
    }
    
	/**
	 * Subclass hook that must prepare fileSystem, which createChunkArtifact later uses for every
	 * stored chunk.
	 */
	protected abstract void initializeStorageSystem();
	
	/**
	 * Subclass hook that may set purgeController; leaving it null turns changeCurrentTime into a
	 * no-op.
	 */
	protected abstract void initPurgeController();
	
    /**
     * Default converter used by storeAudioChunk, storeVideoChunk, storeDataChunk and
     * storeOnMetadata; subclasses can override this to supply another one.
     */
    protected void initPacketConverter()
    {
        this.packetConverter = new DvrPacketConverter();
    }
    
    /**
     * Depends on chunkMemoryCacheClass having been set by initProperties; the factory receives
     * this store together with that class name.
     */
    protected void initChunkCaching()
    {
        this.chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
    }
    
    /**
     * Merges properties so store values win: the store's own map is saved aside, replaced by the
     * manager's, and then the saved values are laid back on top. For example store {X=1} and
     * manager {X=2, Y=3} give {X=1, Y=3}. The merged map then supplies every tuning value below,
     * each with a default.
     */
    protected void initProperties()
    {
        DvrApplicationContext appContext = getApplicationContext();
     
        // properties set on this store take precedence over the manager's properties
        WMSProperties appProperties = new WMSProperties();
        appProperties.putAll(this.properties);
        this.properties.clear();
        this.properties.putAll(this.dvrManager.getProperties());
        this.properties.putAll(appProperties);
        
        // Defaults: 600-second chunk groups, 2000 ms allowed audio/video delta, 120000 ms maximum
        // chunk duration, and 200 ms for both the time-reset and notify thresholds used in
        // storeChunks.
        this.chunkGroupingSeconds = this.properties.getPropertyInt(Base64.subSequence(-59 - -40, ""), 600);
        
        this.allowableAVPacketDelta = this.properties.getPropertyInt(JSON.lastIndexOf("", 983 / 179), 2000);
        this.allowableMaximumChunkDuration = this.properties.getPropertyInt(JSON.lastIndexOf("", 722 / 133), 120000);
        
        this.packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(JSON.lastIndexOf("", -56 - -27), 200);
        this.packetDeltaToNotify = this.properties.getPropertyInt(JSON.lastIndexOf("", 63 * 43), 200);
        
        this.maxInvalidChunksLogged = this.properties.getPropertyInt(Base64.subSequence(306 / 46, ""), 10);
        this.logInvalidChunkDetails = this.properties.getPropertyBoolean(JSON.lastIndexOf("", 55 * 41), this.logInvalidChunkDetails);
        // An optional stream-name pattern can narrow an enabled invalid-chunk log to matching
        // streams; it can only turn the flag off, never on, since it is consulted only when the
        // flag is already true.
        String logBaseList = this.properties.getPropertyStr(JSON.lastIndexOf("", 8 - -40), null);
        if (this.logInvalidChunkDetails && !StringUtils.isEmpty(logBaseList))
        {
            this.logInvalidChunkDetails = matchesPattern(dvrManager.getStreamBaseName(), logBaseList);
        }
        
        this.maxValidChunksLogged = this.properties.getPropertyInt(JSON.lastIndexOf("", 57 * 49), 10);
        this.logValidChunkDetails = this.properties.getPropertyBoolean(Base64.subSequence(40 - -27, ""), this.logValidChunkDetails);
        logBaseList = this.properties.getPropertyStr(Base64.subSequence(65 + 115, ""), null);
        if (this.logValidChunkDetails && !StringUtils.isEmpty(logBaseList))
        {
            this.logValidChunkDetails = matchesPattern(dvrManager.getStreamBaseName(), logBaseList);
        }

        // getApplicationContext returns a context wrapping null when there is no application
        // instance, so the fallback branch handles the case where that context has no origin URL.
        this.repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
        if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals(""))
            this.repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();

        // The cache and persister class names default to empty strings here, which replaces any
        // value the fields held before.
        this.chunkMemoryCacheClass = this.properties.getPropertyStr(JSON.lastIndexOf("", 43 * 7), "");
        this.manifestPersisterClass = this.properties.getPropertyStr(Base64.subSequence(19 + 56, ""), "");

        this.useVideoTimecodeBase = this.properties.getPropertyBoolean(Base64.subSequence(19 * 47, ""), useVideoTimecodeBase);
        this.useAmfUtcTime = this.properties.getPropertyBoolean(JSON.lastIndexOf("", 33 - -42), useAmfUtcTime);

        // Only a non-empty class name creates a UTC delegate; otherwise utcDelegate keeps its
        // current value.
        String utcDelegateClass = this.properties.getPropertyStr(Base64.subSequence(1565 / 233, ""), "");
        if (!StringUtils.isEmpty(utcDelegateClass)) 
            this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
        
        this.retrieveFromMediaCache = this.properties.getPropertyBoolean(Base64.subSequence(99 + 117, ""), this.retrieveFromMediaCache);
        this.randomAccessReaderClass = this.properties.getPropertyStr(Base64.subSequence(163 / 33, ""), this.randomAccessReaderClass);

        logStateChanges = this.properties.getPropertyBoolean(JSON.lastIndexOf("", 33 * 61), this.logStateChanges);
        logRetrievals = this.properties.getPropertyBoolean(JSON.lastIndexOf("", 662 / 102), this.logRetrievals);
        logFailedRetrievals = this.properties.getPropertyBoolean(JSON.lastIndexOf("", 34 + 9), this.logFailedRetrievals);

        // The window comes from the manager and then yields to a store-level property;
        // maxRecordingLengthSeconds keeps its 108000-second default, 30 hours, unless configured,
        // and in this class stopIfMaximumRecordingReached does nothing with it.
        this.dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
        this.dvrWindowSeconds = this.properties.getPropertyInt(JSON.lastIndexOf("", 622 / 178), this.dvrWindowSeconds);
        this.maxRecordingLengthSeconds = this.properties.getPropertyLong(JSON.lastIndexOf("", 41 - 53), this.maxRecordingLengthSeconds);

        // random strings for the playback names of the various streaming formats
        boolean generalGenerateiPhoneName = this.properties.getPropertyBoolean(Base64.subSequence(92 + 84, ""), false);
        boolean generateiPhoneName = this.properties.getPropertyBoolean(Base64.subSequence(23 * 19, ""), generalGenerateiPhoneName);
        if (generateiPhoneName)
        {
        	// The generated names get new random characters on every call of initProperties, so
        	// playback names differ between store instances.
        	this.cupertinoMediaName = Base64.subSequence(614 / 134, "") + HTTPStreamerUtils.getRandomString(8);
        }

        boolean generalGenerateSmoothName = this.properties.getPropertyBoolean(Base64.subSequence(57 - 56, ""), false);
        boolean generateSmoothName = this.properties.getPropertyBoolean(Base64.subSequence(65 + 110, ""), generalGenerateSmoothName);
        if (generateSmoothName)
        {
            this.smoothRandomString = Base64.subSequence(32 - 11, "") + HTTPStreamerUtils.getRandomString(8) + "";
        }

        boolean generalGenerateSanJoseName = this.properties.getPropertyBoolean(Base64.subSequence(92 + 117, ""), false);
        boolean generateSanJoseName = this.properties.getPropertyBoolean(Base64.subSequence(54 - -31, ""), generalGenerateSanJoseName);
        if (generateSanJoseName)
        {
            this.sanJoseRandomString = JSON.lastIndexOf("", 20 - 32) + HTTPStreamerUtils.getRandomString(8);
        }
        
        // The repeater origin is logged whenever one was resolved, independent of the info-level
        // check below.
        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
        if (repeaterChunkOriginUrl != null)
        {
            logger.info(String.format(JSON.lastIndexOf("", 103 + 59), Base64.subSequence(50 - -8, ""), getContextStr(),
            		repeaterChunkOriginUrl));
        }

        // The settings summary list is built only when info logging is enabled, so no formatting
        // work is done otherwise.
        if (logger.isInfoEnabled())
        {
            List<String> messages = new ArrayList<String>();
            messages.add(String.format(Base64.subSequence(61 - 63, ""), Base64.subSequence(11 + 118, ""), dvrWindowSeconds));
            messages.add(String.format(Base64.subSequence(-2 - -51, ""), JSON.lastIndexOf("", 299 / 67), chunkGroupingSeconds));
            messages.add(String.format(Base64.subSequence(46 + 54, ""), JSON.lastIndexOf("", 542 / 79), allowableAVPacketDelta));
            messages.add(String.format(Base64.subSequence(580 / 142, ""), JSON.lastIndexOf("", 47 * 47), packetDeltaToTriggerTimeReset));
            messages.add(String.format(JSON.lastIndexOf("", 42 - -54), JSON.lastIndexOf("", 59 * 13), packetDeltaToNotify));

            if (generateiPhoneName)
                messages.add(String.format(JSON.lastIndexOf("", 24 - 43), cupertinoMediaName));
            
            if (generateSmoothName)
                messages.add(String.format(Base64.subSequence(446 / 101, ""), smoothRandomString));
            
            if (generateSanJoseName)
                messages.add(String.format(Base64.subSequence(37 * 61, ""), sanJoseRandomString));

            logger.info(String.format(Base64.subSequence(-22 - -45, ""), JSON.lastIndexOf("", 3 * 23), getContextStr(), messages));
        }
    }

    /**
     * Returns true for an empty pattern, for an exact string match, or for a full
     * regular-expression match of the base name. Any exception, such as an invalid regular
     * expression or a null base name, gives false. For example base name "cam1" with pattern
     * "cam.*" matches.
     */
    private final boolean matchesPattern(String streamBaseName, String pattern)
    {
        if (StringUtils.isEmpty(pattern))
            return true;

        if (pattern.equals(streamBaseName))
            return true;

        try
        {
            if (streamBaseName.matches(pattern))
                return true;

            return false;
        } 
        catch (Exception matchException)
        {
            return false;
        }
    }

    /**
     * Without an application instance, a context built from null is returned instead of null, so
     * initProperties can still read its repeater URL.
     */
    private final DvrApplicationContext getApplicationContext()
    {
        IApplicationInstance appInstance = getAppInstance();
        if (appInstance == null)
            return new DvrApplicationContext(null);
        
        return appInstance.getDvrApplicationContext();
    }
    
    /**
     * No-op hook for subclasses; the base class holds no resources that need releasing.
     */
    public void shutdown()
    {
    }
    
    /**
     * Reads the latest DVR time of the audio (8) and video (9) manifest channels and returns the
     * larger one. A missing manifest or channel counts as 0, so audio 5000 and video 4980 give
     * 5000, and a new store gives 0.
     */
    protected long getNextDvrTimeFromManifest()
    {
        long nextVideoDvrTime = 0;
        long nextAudioDvrTime = 0;
        long nextDvrTime = 0;
        
        if (this.manifest != null)
        {
            DvrChannelManifest audManifest = this.manifest.getManifestChannel(8);
            if (audManifest != null)
                nextAudioDvrTime = audManifest.getDvrTime();

            DvrChannelManifest vidManifest = this.manifest.getManifestChannel(9);
            if (vidManifest != null)
                nextVideoDvrTime = vidManifest.getDvrTime();
        }

        nextDvrTime = nextVideoDvrTime;
        if (nextAudioDvrTime > nextVideoDvrTime)
            nextDvrTime = nextAudioDvrTime;
        
        return nextDvrTime;
    }
    
    public abstract void createManifest();

    /**
     * replaceAll treats the first argument as a regular expression, so every match of that pattern
     * is removed from the name.
     */
    protected String normalizeStreamName(String streamNameToClean)
    {
        return streamNameToClean.replaceAll(Base64.subSequence(58 - -3, ""), "");
    }

    /**
     * These four content checks report false when no manifest exists yet, instead of failing.
     */
    public boolean hasVideo()
    {
        if (this.manifest != null)
            return this.manifest.hasVideo();

        return false;
    }

    public boolean hasAudio()
    {
        if (this.manifest != null)
            return this.manifest.hasAudio();

        return false;
    }

    public boolean hasData()
    {
        if (this.manifest != null)
            return this.manifest.hasData();

        return false;
    }

    public boolean hasOnMetadata()
    {
        if (this.manifest != null)
            return this.manifest.hasOnMetadata();

        return false;
    }

    public boolean canRecord()
    {
        return this.canRecord;
    }

    /**
     * Changing canRecord is refused with a warning while recording, but the state is logged either
     * way. The manifest is refreshed only when the value is applied, and the manager is not told
     * through notifyStateChange.
     */
    public void setCanRecord(boolean canRecord)
    {
        if (!isRecording())
        {
            this.canRecord = canRecord;
            this.manifest.refreshManifest();
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 41 - -9), JSON.lastIndexOf("", -24 - -30), getContextStr()));
        }
        
        logState(JSON.lastIndexOf("", 57 * 59));
    }

    public boolean canPlay()
    {
        return this.canPlay;
    }

    /**
     * Applied whether or not recording is running; the manifest is refreshed to reflect it, and no
     * state-change notice is sent to the manager.
     */
    public void setCanPlay(boolean canPlay)
    {
        this.canPlay = canPlay;
        this.manifest.refreshManifest();
        
        logState(JSON.lastIndexOf("", 41 * 49));
    }

    public boolean hasEncryption()
    {
        return this.hasEncryption;
    }

    public void setHasEncryption(boolean hasEncryption)
    {
        this.hasEncryption = hasEncryption;
        this.manifest.refreshManifest();
        
        logState(JSON.lastIndexOf("", 48 + 35));
    }

    public boolean isRecordingPaused()
    {
        return this.isRecordingPaused;
    }

    public boolean isRecording()
    {
        return this.isRecording;
    }

    public boolean isLive()
    {
    	return this.isLive;
    }
    
    public boolean isLoaded()
    {
        return this.isManifestLoaded;
    }

    /**
     * Succeeds only when recording is allowed and not already running; it marks the store live and
     * notifies the manager. On refusal, the warning distinguishes "not allowed" from "already
     * recording".
     */
    public boolean startRecording()
    {
        boolean result = false;
        if (canRecord() && !isRecording())
        {
            this.isRecording = true;
            this.isLive = true;
            notifyStateChange();
            result = true;
        }
        else
        {
            if (!canRecord())
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(13 * 35, ""), Base64.subSequence(1246 / 228, ""), getContextStr()));
            }
            else
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 78 - 28), JSON.lastIndexOf("", 940 / 150), getContextStr()));
            }
        }
        
        logState(JSON.lastIndexOf("", 47 + 63));
        return result;
    }

    /**
     * Sends the manager a snapshot of the five state flags, so flags changed after this call are
     * not reflected in that notice.
     */
    private final void notifyStateChange()
    {
        DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
        dvrManager.stateChange(this.streamName, state);
    }

    /**
     * Pausing does not require recording to be active. Resetting the time map here moves the
     * mapper's next DVR time to the manifest's latest time, so chunks accepted after resume
     * continue from the end of what was stored.
     */
    public boolean pauseRecording()
    {
        boolean result = false;
        if (!isRecordingPaused())
        {
            this.isRecordingPaused = true;
            notifyStateChange();
            resetTimeMap();
            result = true;
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(212 / 43, ""), JSON.lastIndexOf("", 31 - 15), getContextStr()));
        }
        
        logState(JSON.lastIndexOf("", 1015 / 161));
        return result;
    }

    /**
     * Resume does not touch the mapper. The first chunks after a pause are compared with the
     * expected packet times stored before the pause, and a gap larger than
     * packetDeltaToTriggerTimeReset remaps them.
     */
    public boolean resumeRecording()
    {
        boolean result = false;
        if (isRecordingPaused())
        {
            this.isRecordingPaused = false;
            notifyStateChange();
            result = true;
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(695 / 154, ""), JSON.lastIndexOf("", 25 * 33), getContextStr()));
        }
        
        logState(JSON.lastIndexOf("", 687 / 103));
        return result;
    }

    /**
     * Also clears the paused flag, because storeChunks rejects input while paused and a later
     * startRecording only checks isRecording.
     */
    public boolean stopRecording()
    {
        boolean result = false;
        if (isRecording())
        {
            this.isRecordingPaused = false;
            this.isRecording = false;
            this.isLive = false;
            notifyStateChange();
            result = true;
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -41 - 20), Base64.subSequence(87 + 40, ""), getContextStr()));
        }
       
        logState(JSON.lastIndexOf("", 36 - 21));
        
        return result;
    }

    /**
     * No-op hook; recording begins with startRecording, not here.
     */
    public void start()
    {
	}

    /**
     * Takes the store lock so the mapper is not reset in the middle of a storeChunks call.
     */
    public void reset()
    {
    	synchronized(this)
    	{
    		resetTimeMap();
    	}
    }

    /**
     * Stores one group of video, audio and data chunks that share a manifest index. It validates
     * durations and audio/video alignment, remaps packet time to DVR time if timecodes jump,
     * writes each chunk, and adds a codec entry when the codec changes. The gathered entries go to
     * the manager, and any time reset is announced to it. Returns storage info whose index is -1
     * when nothing was stored or the group was rejected.
     */
    public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vPacketHolder, int aDuration, DvrPacketHolder aPacketHolder, int dDuration, DvrPacketHolder dPacketHolder)
    {
        // -1 means valid; every check that fails sets it to 1, so all problems with a group are
        // logged before it is rejected.
        int invalidChunk = -1;

        boolean vHasTag = false;
        boolean aHasTag = false;
        boolean dHasTag = false;

        long vPacketTime = 0;
        long aPacketTime = 0;
        long dPacketTime = 0;

        long vDvrTime = -1;
        long aDvrTime = -1;
        long dDvrTime = -1;

        boolean haveNewCodec = false;
        // Data chunks get the video duration, else the audio duration, and dDuration only when
        // neither is present and positive.
        int vdDuration = dDuration;

        long highestStartTimecode = -1;
        
        // time-reset state: whether the packet to DVR time mapping must be adjusted and the previous mapping values
        boolean needTimeReset = false;
        boolean reportReset = false;
        long resetPacketTime = 0;
        long resetDvrTime = 0;
        TimeMapRecord recoverableMappingFromUtc = null;

        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

        // The index stays -1 until at least one chunk is stored, which lets callers tell an empty
        // result from a stored one.
        DvrChunkStorageInfo storageInfo = new DvrChunkStorageInfo();
        storageInfo.index = -1;
        
        // This state gate runs outside the lock and returns before any validation, so chunks
        // arriving while stopped or paused leave the expected packet times untouched.
        if (!canRecord() || !isRecording() || isRecordingPaused())
        {
            long ignoredPacketTime = (vPacketHolder != null) ? vPacketHolder.getPacketTimecode() : -1L;
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(1064 / 251, ""), JSON.lastIndexOf("", -24 - -55), getContextStr(), ignoredPacketTime, vDuration));
            logState(Base64.subSequence(15 * 25, ""));
            return new DvrChunkStorageInfo(-1);
        }

        synchronized (this)
        {
            //////////////////////////////////////////////////////////////////////////////////////////////////
            // Get the timestamp for each packet. If the packets are null, the corresponding packet timecode stays "0".
            if (aPacketHolder != null)
            {
                aHasTag = true;
                aPacketTime = aPacketHolder.getPacketTimecode();
            }

            if (vPacketHolder != null)
            {
                vHasTag = true;
                vPacketTime = vPacketHolder.getPacketTimecode();
            }

            if (dPacketHolder != null)
            {
                dHasTag = true;
                dPacketTime = dPacketHolder.getPacketTimecode();
            }
            
            // UTC times are worked out before validation, so they are computed even for groups
            // that are rejected later.
            DvrRelatedTimecodes chunkTimecodes = this.determineUtcTimes(aPacketHolder, vPacketHolder, dPacketHolder);

            //////////////////////////////////////////////////////////////////////////////////////////////////
            // Check the basic characteristics of the chunk.
            if ((vHasTag) && (vDuration <= 0))
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -33 - -63), Base64.subSequence(9 + 46, ""), getContextStr(), vDuration));
                invalidChunk = 1;
            }

            if ((aHasTag) && (aDuration <= 0))
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(53 * 15, ""), JSON.lastIndexOf("", 45 - 41), getContextStr(), aDuration));
                invalidChunk = 1;
            }

            if ((vHasTag) && (vDuration > this.allowableMaximumChunkDuration))
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 27 * 57), JSON.lastIndexOf("", 45 + 26), getContextStr(), vDuration, this.allowableMaximumChunkDuration));
                invalidChunk = 1;
            }

            if ((aHasTag) && (aDuration > this.allowableMaximumChunkDuration))
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 518 / 167), JSON.lastIndexOf("", 913 / 175), getContextStr(), aDuration, this.allowableMaximumChunkDuration));
                invalidChunk = 1;
            }

            //////////////////////////////////////////////////////////////////////////////////////////////////
            // Check the deltas between audio and video. Compare the delta of the packet timecodes, then the delta of the audio and video chunk durations, with the allowed delta.
            if ((aHasTag) && (vHasTag))
            {
                long packetTimeDelta = Math.abs(aPacketTime - vPacketTime);
                if (packetTimeDelta > this.allowableAVPacketDelta)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(111 + 22, ""), JSON.lastIndexOf("", 19 * 19), getContextStr(), packetTimeDelta, this.allowableAVPacketDelta, aPacketTime, vPacketTime));
                    invalidChunk = 1;
                }
                else
                {
                    long chunkDurationDelta = (aDuration - vDuration);

                    if (chunkDurationDelta > this.allowableAVPacketDelta)
                    {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(37 * 11, ""), JSON.lastIndexOf("", -20 - 57), getContextStr(), chunkDurationDelta, this.allowableAVPacketDelta, aDuration, vDuration));
                        invalidChunk = 1;
                    }
                }
            }

            // A rejected group returns -1 before the mapper, expected times, manifest or files are
            // changed, so it leaves no trace apart from log output.
            if (invalidChunk > 0)
            {
                if (this.logInvalidChunkDetails)
                {
                    if (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0)
                    {
                        this.numInvalidChunksLogged += 1;
                        this.logChunk(Level.WARN, JSON.lastIndexOf("", 115 - 39), vDuration, vPacketHolder, aDuration, aPacketHolder, dDuration, dPacketHolder);
                    }
                }

                return new DvrChunkStorageInfo(-1); 
            }
            else if (this.logValidChunkDetails)
            {
                if (this.numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged == 0)
                {
                    this.numValidChunksLogged += 1;
                    this.logChunk(Level.INFO, JSON.lastIndexOf("", 23 * 21), vDuration, vPacketHolder, aDuration, aPacketHolder, dDuration, dPacketHolder);
                }
            }

            //////////////////////////////////////////////////////////////////////////////////////////////////
            // Check whether time reset is needed for a packet.
            if (vHasTag)
            {
                if (vNextExpectedPacketTime == -1)
                {
                    needTimeReset = true;
                    reportReset = true;
                }
                else
                {
                    long vPacketJump = Math.abs(vNextExpectedPacketTime - vPacketTime);
                    if (vPacketJump > this.packetDeltaToTriggerTimeReset)
                    {
                        needTimeReset = true;
                        if (vPacketJump > this.packetDeltaToNotify)
                        {
                            reportReset = true;
                        }
                    }
                }
            }
            if (aHasTag)
            {
                if (aNextExpectedPacketTime == -1)
                {
                    needTimeReset = true;
                    reportReset = true;
                }
                else
                {
                    long aPacketJump = Math.abs(aNextExpectedPacketTime - aPacketTime);
                    if (aPacketJump > this.packetDeltaToTriggerTimeReset)
                    {
                        needTimeReset = true;
                        if (aPacketJump > this.packetDeltaToNotify)
                        {
                            reportReset = true;
                        }

                    }
                }
            }

            // A single index is taken for the whole group, so the time map, video, audio and data
            // entries all share it.
            int index = manifest.getNextChunkIndex();
            if (needTimeReset)
            {
                long nextDvrTime = getNextDvrTimeFromManifest();
                
                // The earlier of audio and video anchors the new mapping when both exist,
                // otherwise whichever exists. For example audio 5000 and video 5040 anchor on
                // audio. A data-only group anchors on the video packet time, which is 0 in that
                // case.
                boolean useAudioPacketHolder = (aHasTag && vHasTag) ? (aPacketTime < vPacketTime) : vHasTag ? false : aHasTag ? true : false;

                // The previous mapping is captured before re-anchoring so notifyTimeReset can pass
                // the old DVR and packet times to the manager.
                resetPacketTime = timeMapper.getPacketTime();
                resetDvrTime = timeMapper.getDvrTime();
                
                long remappedPacketTime = (useAudioPacketHolder) ? aPacketTime : vPacketTime;
                long remappedUtc = (useAudioPacketHolder) ? chunkTimecodes.a : chunkTimecodes.v;
                
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 506 / 158), Base64.subSequence(24 + 15, ""), getContextStr(), resetDvrTime, resetPacketTime, nextDvrTime, remappedPacketTime, remappedUtc));
                
                // Re-anchors the mapper so that the chosen packet time corresponds to the
                // manifest's next DVR time, making the timeline continue without a gap or overlap.
                timeMapper.setMapping(nextDvrTime, remappedPacketTime);
                
                // The time map entry is added first, so within one group the manifest receives it
                // ahead of the chunk and codec entries that depend on it.
                TimeMapRecord timeMapRecord = new TimeMapRecord(nextDvrTime, remappedPacketTime, remappedUtc);
                entries.add(new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(), index, nextDvrTime, remappedPacketTime, remappedUtc, timeMapRecord));
            }
            
            //////////////////////////////////////////////////////////////////////////////////////////////////
            // Store the various chunks and set the DVR index for use in updating the timestamp index.
            if (vHasTag)
            {
                // The expected next time is the packet time plus duration, so a video chunk at
                // 5000 lasting 2000 sets 7000. A negative mapped time for any channel abandons the
                // group before anything is written.
                vDvrTime = timeMapper.getDvrTime(vPacketTime);
                vNextExpectedPacketTime = vPacketTime + vDuration;
                if (vDvrTime < 0)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 843 / 238), JSON.lastIndexOf("", 713 / 177), getContextStr(), vDvrTime));
                    return new DvrChunkStorageInfo(-1); 
                }
            }

            if (aHasTag)
            {
                aNextExpectedPacketTime = aPacketTime + aDuration;
                aDvrTime = timeMapper.getDvrTime(aPacketTime);
                if (aDvrTime < 0)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-36 - -49, ""), Base64.subSequence(4 + 106, ""), getContextStr(), aDvrTime));
                    return new DvrChunkStorageInfo(-1); 
                }
            }

            if (dHasTag)
            {
                dDvrTime = timeMapper.getDvrTime(dPacketTime);
                if (dDvrTime < 0)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(1027 / 199, ""), JSON.lastIndexOf("", -54 - 29), getContextStr(), dDvrTime));
                    return new DvrChunkStorageInfo(-1);
                }
            }

            MediaCodecInfoVideo currentMediaCodecForChunkV = null;
            MediaCodecInfoAudio currentMediaCodecForChunkA = null;

            // A video codec counts as new when the manifest has no codec entry covering this DVR
            // time, or when the entry's video codec differs; holders without video codec info
            // never trigger one.
            if (vHasTag)
            {
                if (vPacketHolder != null)
                {
                    IMediaCodecInfo codec = vPacketHolder.getCodecInfo();

                    if (codec != null)
                    {
                        if (codec instanceof MediaCodecInfoVideo)
                        {
                            currentMediaCodecForChunkV = (MediaCodecInfoVideo)codec;

                            DvrManifestCodecEntry manifestEntry = manifest.getCodecEntryForTime(vDvrTime);
                            if (manifestEntry == null)
                            {
                                haveNewCodec = true;
                            }
                            else if (manifestEntry instanceof DvrManifestCodecEntry)
                            {
                                MediaCodecInfoVideo m_mediaCodecForChunkV = manifestEntry.getVideoCodec();
                                if (!currentMediaCodecForChunkV.equals(m_mediaCodecForChunkV))
                                {
                                    haveNewCodec = true;
                                }
                            }
                        }
                    }
                }
                
                // A null entry means the holder was empty or the converter produced nothing, and
                // the storage info then keeps no video fields for this group.
                DvrManifestEntry videoDvrManifestEntry = storeVideoChunk(index, vDvrTime, vPacketTime, chunkTimecodes.v, vDuration, vPacketHolder);
                if (videoDvrManifestEntry != null)
                {
                    entries.add(videoDvrManifestEntry);
                    storageInfo.index = index;
                    storageInfo.vDvrStartTime = vDvrTime;
                    storageInfo.vPacketTime = vPacketTime;
                    storageInfo.vUtcTime = chunkTimecodes.v;
                    
                    highestStartTimecode = maxStartTimecode(highestStartTimecode, videoDvrManifestEntry);
                }
            }

            // Audio codec change detection follows the same rule as video, comparing against the
            // audio codec of the manifest entry at the audio DVR time.
            if (aHasTag)
            {
                if (aPacketHolder != null)
                {
                    IMediaCodecInfo codec = aPacketHolder.getCodecInfo();
                    if (codec != null)
                    {
                        if (codec instanceof MediaCodecInfoAudio)
                        {
                            currentMediaCodecForChunkA = (MediaCodecInfoAudio)codec;
                            DvrManifestCodecEntry manifestEntry = manifest.getCodecEntryForTime(aDvrTime);
                            if (manifestEntry == null)
                            {
                                haveNewCodec = true;
                            }
                            else if (manifestEntry instanceof DvrManifestCodecEntry)
                            {
                                MediaCodecInfoAudio m_mediaCodecForChunkA = manifestEntry.getAudioCodec();
                                if (!currentMediaCodecForChunkA.equals(m_mediaCodecForChunkA))
                                {
                                    haveNewCodec = true;
                                }
                            }
                        }
                    }
                }
                
                DvrManifestEntry audioDvrManifestEntry = storeAudioChunk(index, aDvrTime, aPacketTime, chunkTimecodes.a, aDuration, aPacketHolder);
                if (audioDvrManifestEntry != null)
                {
                    entries.add(audioDvrManifestEntry);
                    storageInfo.index = index;
                    storageInfo.aDvrStartTime = aDvrTime;
                    storageInfo.aPacketTime = aPacketTime;
                    storageInfo.aUtcTime = chunkTimecodes.a;
                    
                    highestStartTimecode = maxStartTimecode(highestStartTimecode, audioDvrManifestEntry);
                }
            }
                
            // The codec entry starts at the earlier of the audio and video times when both exist,
            // otherwise at the one present. It carries both codec infos, either of which may be
            // null if its holder had none.
            if (haveNewCodec)
            {
                DvrManifestCodecEntry codecEntry = null;

                long codecChunkDvrTime = vDvrTime;
                long codecChunkPacketTime = vPacketTime;
                long codecChunkUtcTime = chunkTimecodes.v;
                
                if (aHasTag && vHasTag)
                {
                    codecChunkDvrTime = Math.min(aDvrTime, vDvrTime);
                    codecChunkPacketTime = Math.min(aPacketTime, vPacketTime);
                    codecChunkUtcTime = Math.min(chunkTimecodes.a, chunkTimecodes.v);
                }
                else if (aHasTag)
                {
                    codecChunkDvrTime = aDvrTime;
                    codecChunkPacketTime = aPacketTime;
                    codecChunkUtcTime = chunkTimecodes.a;
                }

                codecEntry = new DvrManifestCodecEntry(this.manifest.getNextCodecIndex(), codecChunkDvrTime, codecChunkPacketTime, codecChunkUtcTime, currentMediaCodecForChunkA, currentMediaCodecForChunkV);

                if (codecEntry != null)
                    entries.add(codecEntry);
            }
            
            if (dHasTag)
            {
                // data chunks take the video duration, else the audio duration, when one is available
                if (vHasTag && vDuration > 0)
                {
                    vdDuration = vDuration;
                }
                else if (aHasTag && aDuration > 0)
                {
                    vdDuration = aDuration;
                }
                
                DvrManifestEntry currentChunk = storeDataChunk(index, dDvrTime, dPacketTime, chunkTimecodes.d, vdDuration, dPacketHolder);
                if (currentChunk != null)
                {
                    entries.add(currentChunk);
                    storageInfo.index = index;
                    storageInfo.dDvrStartTime = dDvrTime;
                    storageInfo.dPacketTime = dPacketTime;
                    storageInfo.dUtcTime = chunkTimecodes.d;
                    
                    highestStartTimecode = maxStartTimecode(highestStartTimecode, currentChunk);
                }
            }

            // The highest start time among stored entries moves the purge controller forward; if
            // nothing was stored the value passed is -1.
            this.changeCurrentTime(highestStartTimecode);
        }
        
        // Entries are handed to the manager after the store lock is released, in the order time
        // map, video, audio, codec, data.
        dvrManager.addManifestEntries(this.streamName, entries);

        if (reportReset)
        {
            dvrManager.notifyTimeReset(this, resetDvrTime, resetPacketTime, recoverableMappingFromUtc);
        }
        
        // Called after every stored group; the base implementation does nothing.
        stopIfMaximumRecordingReached();

        return storageInfo;
    }

    protected void stopIfMaximumRecordingReached()
    {
    }

    /**
     * Picks one base UTC and derives the others from packet timecode differences, so all channels
     * stay consistent with each other. For example, with an audio base of 900000, audio packet
     * 5000, video 5040 and data 5100, the video UTC is 900040 and the data UTC 900100. The data
     * value starts at -1 and changes only when a data holder exists.
     */
    protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aPacketHolder, DvrPacketHolder vPacketHolder, DvrPacketHolder dPacketHolder)
    {
        long audioUtc = -1;
        long videoUtc = -1;
        long audioAmfUtc = -1;
        long videoAmfUtc = -1;

        long aPacketTime = 0;
        long vPacketTime = 0;
        long dPacketTime = 0;

        boolean vHasTag = false;
        boolean aHasTag = false;
        boolean dHasTag = false;

        if (aPacketHolder != null)
        {
            aHasTag = true;
            aPacketTime = aPacketHolder.getPacketTimecode();
            audioUtc = aPacketHolder.getUtcTimecode();
            audioAmfUtc = this.getAmfUtcTime(aPacketHolder);
        }
        if (vPacketHolder != null)
        {
            vHasTag = true;
            vPacketTime = vPacketHolder.getPacketTimecode();
            videoUtc = vPacketHolder.getUtcTimecode();
            videoAmfUtc = this.getAmfUtcTime(vPacketHolder);
        }
        if (dPacketHolder != null)
        {
            dHasTag = true;
            dPacketTime = dPacketHolder.getPacketTimecode();
        }
        
        DvrRelatedTimecodes newTimecodes = new DvrRelatedTimecodes(audioUtc, videoUtc, -1);
        
        long baseUtc;
        if (aHasTag && this.useVideoTimecodeBase)
        {
            baseUtc = audioUtc;
            if (this.useAmfUtcTime)
                baseUtc = audioAmfUtc;
        }
        else
        {
            baseUtc = videoUtc;
            if (this.useAmfUtcTime)
                baseUtc = videoAmfUtc;
        }

        if (this.utcDelegate != null)
        {
            baseUtc = this.utcDelegate.determineUtcTime(baseUtc, audioUtc, audioAmfUtc, DvrPacketHolder.getFirstPacket(aPacketHolder), videoUtc, videoAmfUtc, DvrPacketHolder.getFirstPacket(vPacketHolder));
        }

        if (aHasTag && this.useVideoTimecodeBase)
        {
            newTimecodes.a = baseUtc;
            
            if (vHasTag) 
                newTimecodes.v = baseUtc + (vPacketTime - aPacketTime);
            
            if (dHasTag) 
                newTimecodes.d = baseUtc + (dPacketTime - aPacketTime);
        }
        else
        {
            newTimecodes.v = baseUtc;
            
            if (aHasTag) 
                newTimecodes.a = baseUtc + (aPacketTime - vPacketTime);
            
            if (dHasTag) 
                newTimecodes.d = baseUtc + (dPacketTime - vPacketTime);
        }
        
        return newTimecodes;
    }

    /**
     * Returns -1 unless the holder's first packet is a DvrAMFPacket, which is the only type that
     * carries its own UTC time here.
     */
    private final long getAmfUtcTime(DvrPacketHolder holder)
    {
        AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(holder);
        if (firstPacket != null && firstPacket instanceof DvrAMFPacket)
        {
            return ((DvrAMFPacket)firstPacket).getUtcTime();
        }
		return -1;
    }

    /**
     * Adds the context string to the caller's message and passes all durations and holders to the
     * shared debug logger.
     */
    protected void logChunk(Level messageLevel, String message, int vDur, DvrPacketHolder vPacketHolder, int aDur, DvrPacketHolder aPacketHolder, int dDur, DvrPacketHolder dPacketHolder)
    {
        DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(logClass), messageLevel, String.format(Base64.subSequence(27 * 37, ""), getContextStr(), message), vDur, vPacketHolder, aDur, aPacketHolder, dDur, dPacketHolder);
    }

    /**
     * Rejects a null packet before the state gate, and rejects input while not recording or
     * paused. The metadata chunk is stamped with the manifest's video channel (9) DVR time, and a
     * negative time stops it. Unlike storeChunks, the entry is sent to the manager at once with
     * its own metadata index.
     */
    public boolean storeOnMetadata(long tc, long rawTc, AMFPacket amfPacket)
    {
        if (amfPacket == null)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 359 / 103), Base64.subSequence(-41 - 11, ""), getContextStr(), tc));
            return false;
        }
        if (!canRecord() || !isRecording() || isRecordingPaused())
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(47 + 93, ""), Base64.subSequence(51 * 37, ""), getContextStr(), amfPacket.getAbsTimecode()));
            logState(JSON.lastIndexOf("", 24 + 32));
            return false;
        }

        long tc0 = this.manifest.getDvrTime(9);
        if (tc0 < 0)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(38 - 54, ""), JSON.lastIndexOf("", -9 - -39), getContextStr(), tc0));
            return false;
        }

        DvrChunk chunk0 = null;
        if (this.packetConverter != null)
            chunk0 = this.packetConverter.createDvrOnMetadataChunk(tc0, tc, amfPacket);
        
        if (chunk0 == null)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -23 - -20), JSON.lastIndexOf("", 27 * 13), getContextStr(), tc));
            return false;
        }
        this.addOnMetadataChunk(tc0, tc, rawTc, chunk0, amfPacket);
        return true;
    }

    /**
     * Returns null for a missing or empty holder, or when no converter is set or it yields
     * nothing. Otherwise the chunk is written through addChunk and the holder's encryption details
     * are attached to the entry.
     */
    protected DvrManifestEntry storeAudioChunk(int index, long dvrTime, long timestamp, long utcTime, int duration, DvrPacketHolder aPacketHolder)
    {
        DvrChunk chunk = null;
        if (aPacketHolder != null && aPacketHolder.getPacketCount() > 0)
        {
            if (this.packetConverter != null)
                chunk = this.packetConverter.createDvrAudioChunk(dvrTime, index, duration, aPacketHolder);
            
            if (chunk == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(23 * 27, ""), JSON.lastIndexOf("", 11 * 33), JSON.lastIndexOf("", 1038 / 223), getContextStr(), dvrTime, duration));
                return null;
            }
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 384 / 118), Base64.subSequence(-25 - -50, ""), Base64.subSequence(403 / 112, ""), getContextStr(), duration));
            return null;
        }

        DvrManifestChunkEntry entry = this.addChunk(aPacketHolder.getType(), dvrTime, timestamp, utcTime, duration, index, chunk);
        entry.setEncryptions(aPacketHolder.getEncryptions());
        
        return entry;
    }

    /**
     * Mirrors storeAudioChunk for video: empty holders and converter failures give null, and a
     * written entry carries the holder's encryption details.
     */
    protected DvrManifestEntry storeVideoChunk(int index, long dvrTime, long timestamp, long utcTime, int duration, DvrPacketHolder vPacketHolder)
    {
        DvrChunk chunk = null;
        
        if (vPacketHolder != null && vPacketHolder.getPacketCount() > 0)
        {
            if (this.packetConverter != null)
                chunk = this.packetConverter.createDvrVideoChunk(dvrTime, index, duration, vPacketHolder);
            
            if (chunk == null)
            {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 5 * 15), Base64.subSequence(179 / 38, ""), JSON.lastIndexOf("", 52 + 33), getContextStr(), dvrTime, duration));
                return null;
            }
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(33 + 29, ""), JSON.lastIndexOf("", 468 / 93), Base64.subSequence(35 * 15, ""), getContextStr(), duration));
            return null;
        }

        DvrManifestChunkEntry entry = this.addChunk(vPacketHolder.getType(), dvrTime, timestamp, utcTime, duration, index, chunk);
        entry.setEncryptions(vPacketHolder.getEncryptions());
        
        return entry;
    }

    /**
     * A negative duration is rejected with an error, but zero is accepted. storeChunks passes the
     * video or audio duration when available, so only a data-only group uses its own duration.
     */
    protected DvrManifestEntry storeDataChunk(int index, long dvrTime, long rawTimecode, long utcTime, int duration, DvrPacketHolder dPacketHolder)
    {
        DvrChunk chunk = null;
        if ((dPacketHolder != null) && (dPacketHolder.getPacketCount() > 0))
        {
            if (duration < 0)
            {
            	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 141 / 41), Base64.subSequence(330 / 75, ""), JSON.lastIndexOf("", 968 / 193), getContextStr(), duration));
                return null;
            }

            if (this.packetConverter != null)
                chunk = this.packetConverter.createDvrDataChunk(dvrTime, index, duration, dPacketHolder);
            
            if (chunk == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 453 / 76), Base64.subSequence(33 * 9, ""), Base64.subSequence(19 * 15, ""), getContextStr(), dvrTime, duration));
                return null;
            }
        }
        else
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 829 / 196), JSON.lastIndexOf("", 43 * 39), Base64.subSequence(8 - 9, ""), getContextStr(), duration));
            return null;
        }

        return this.addChunk(dPacketHolder.getType(), dvrTime, rawTimecode, utcTime, duration, index, chunk);
    }

    /**
     * Listeners are told before and after the artifact is written. The entry ends at DVR time plus
     * duration, so 60000 with 2000 ends at 62000. The chunk is also put in the memory cache so
     * playback right after recording can skip the file read.
     */
    protected DvrManifestChunkEntry addChunk(int chunkType, long dvrTime, long rawTimecode, long utcTime, int duration, int index, DvrChunk chunk)
    {
        this.notifyPreChunkAdded(this);

        DvrChunkArtifact chunkArtifact = this.createChunkArtifact(chunkType, dvrTime, chunk);

        DvrManifestChunkEntry entry = new DvrManifestChunkEntry(chunkType, index, dvrTime, (dvrTime + duration), rawTimecode, utcTime, chunkArtifact);

        if (this.chunkCache != null)
            this.chunkCache.addToCache(entry, chunk);
        
        this.notifyPostChunkAdded(this);
        
        return entry;
    }

    /**
     * Metadata artifacts are written with chunk type 0, and the entry is passed to the manager
     * inside the listener brackets instead of being batched with other entries.
     */
    protected void addOnMetadataChunk(long dvrTime, long tc, long rawTimecode, DvrChunk chunk, AMFPacket amfPacket)
    {
        this.notifyPreChunkAdded(this);

        DvrChunkArtifact chunkArtifact = this.createChunkArtifact(0, dvrTime, chunk);
        
        int index = this.manifest.getNextMetadataIndex();
        DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index, dvrTime, tc, rawTimecode, chunkArtifact, amfPacket.getData());

        List<DvrManifestEntry> entriesToAdd = new ArrayList<DvrManifestEntry>();
        entriesToAdd.add(entry);

        dvrManager.addManifestEntries(this.streamName, entriesToAdd);

        this.notifyPostChunkAdded(this);
    }

    /**
     * Ensures the chunk's group container exists or can be created, then writes the chunk to
     * container plus separator plus file name. An existing file at that path is deleted first and
     * a failed delete is only logged. A write failure is logged and clears the path, and if the
     * container cannot be made the method returns null.
     */
    protected DvrChunkArtifact createChunkArtifact(int chunkType, long dvrTime, DvrChunk chunk)
    {
        String rawChunkPath = "";
        String chunkBaseFileName = null;

        //////////////////////////////////////////////////////////////////////////////////////////////////
        // Make sure the chunk container exists and then create our chunk file name.
        String groupingKeyStr = chunker.determineChunkGroupIdentifier(dvrTime);
        if (fileSystem.exists(groupingKeyStr) || fileSystem.createContainer(groupingKeyStr))
        {
            chunkBaseFileName = this.buildChunkFileName(chunkType, dvrTime, chunk);
           
            rawChunkPath = groupingKeyStr + IDvrFileSystem.separator + chunkBaseFileName;
            if (fileSystem.exists(rawChunkPath))
            {
                if (!fileSystem.delete(rawChunkPath))
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 45 * 55), getContextStr(), rawChunkPath));
            }
            
            try
            {
                DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), rawChunkPath, chunk);
            }
            catch (Exception writeException)
            {
            	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(67 - 10, ""), JSON.lastIndexOf("", 5 - -18), getContextStr(), rawChunkPath), writeException);
                rawChunkPath = null;
            }
        }
        else
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 365 / 55), JSON.lastIndexOf("", -43 - -9), getContextStr(), groupingKeyStr));
            return null; 
        }

        // The recorded artifact size is the file system's size for the written path, truncated to
        // int.
        long chunkFileSize = fileSystem.getSize(rawChunkPath);
       
        return new DvrChunkArtifact(groupingKeyStr, chunkBaseFileName, (int)chunkFileSize);
    }

    /**
     * Splits the DVR time into hours, minutes, seconds and milliseconds for the type's name
     * format; 3723456 ms becomes 1 h, 2 min, 3 s and 456 ms. Hours are not wrapped at 24. Types 0,
     * 8, 9 and 18 have their own formats, and any other type uses the default format set before
     * the switch.
     */
    private final String buildChunkFileName(int chunkType, long dvrTime, DvrChunk chunk)
    {
        long dvrHour = dvrTime / (60000*60);
        long millisRemainder = dvrTime % (60000*60);

        long dvrMinute = millisRemainder / 60000; 
        millisRemainder = millisRemainder % 60000;
        long dvrSecond = millisRemainder / 1000;
        long dvrMill = millisRemainder % 1000;
        
        String formattedFileName = JSON.lastIndexOf("", 68 + 40);

        switch (chunkType)
        {
            case 0:
                formattedFileName = Base64.subSequence(1119 / 183, "");
                break;

            case 8:
            	formattedFileName = Base64.subSequence(1535 / 254, "");
                break;

            case 9:
                formattedFileName = Base64.subSequence(43 + 60, "");
                break;

            case 18:
            	formattedFileName = JSON.lastIndexOf("", 944 / 242);
                break;
                
            default:
                break;
        }

        return String.format(formattedFileName, dvrHour, dvrMinute, dvrSecond, dvrMill);
    }

    /**
     * Looks up only an entry whose time key matches exactly; non-chunk entries at that key yield
     * null.
     */
    public DvrChunk getDvrChunkAtTime(int type, long time)
    {
        if (this.manifest == null)
        {
            WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.lastIndexOf("", 14 - -53), Base64.subSequence(30 + 65, ""), getContextStr(), type, time));
            return null;
        }

        DvrChunk chunk = null;

        synchronized (this)
        {
            DvrManifestEntry manifestEntry = this.manifest.getRecordedEntryByTimeKey(type, time);
            if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
            {
                chunk = this.retrieveChunk((DvrManifestChunkEntry)manifestEntry);
            }

            if (this.logRetrievals)
            {
            	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(53 * 9, ""), JSON.lastIndexOf("", 605 / 116), getContextStr(), type, time, manifestEntry, chunk));
            }
        }

        return chunk;
    }
 
    /**
     * Uses the closest start time when it lies within proximity, with the bound inclusive. For
     * example, a request at 10000 whose closest start is 9800 is served with proximity 250
     * (distance 200) but gets null with proximity 100.
     */
    public DvrChunk getDvrChunkNearTime(int type, long time, long proximity)
    {
        if (this.manifest == null)
        {
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence(39 * 43, ""), JSON.lastIndexOf("", 1365 / 200), getContextStr(), type, time, proximity));
            return null;
        }

        DvrChunk chunk = null;

        synchronized (this)
        {
            long closestTime = getClosestStartTime(type, time);
            if (Math.abs(time - closestTime) <= proximity)
            {
                DvrManifestEntry manifestEntry = this.manifest.getRecordedEntryByTimeKey(type, closestTime);
                if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
                {
                    chunk = this.retrieveChunk((DvrManifestChunkEntry)manifestEntry);
                }

                if (this.logRetrievals)
                {
                	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(49 * 11, ""), Base64.subSequence(11 - 45, ""), getContextStr(), type, time, proximity, closestTime, manifestEntry, chunk));
                }

                return chunk;
            }

            if (this.logRetrievals)
            {
            	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(33 * 55, ""), Base64.subSequence(9 * 41, ""), getContextStr(), type, time, proximity, closestTime));
            }

            return null;
        }
    }

    /**
     * The lookup by manifest index returns null when no manifest exists, when no entry has that
     * index, or when the entry is not a chunk entry.
     */
    public DvrChunk getDvrChunkByIndex(int type, int index)
    {
        if (this.manifest == null)
        {
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence(51 * 31, ""), JSON.lastIndexOf("", 416 / 135), getContextStr(), type, index));
            return null;
        }

        DvrChunk chunk = null;
        synchronized (this)
        {
            DvrManifestEntry manifestEntry = this.manifest.getRecordedEntryByIndex(type, index);
            if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
            {
                chunk = this.retrieveChunk((DvrManifestChunkEntry)manifestEntry);
            }

            if (this.logRetrievals)
            {
            	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 11 * 59), Base64.subSequence(1017 / 188, ""), getContextStr(), type, index, manifestEntry, chunk));
            }
        }

        return chunk;
    }
    
    
    /**
     * Tries the memory cache, then the subclass store, then the media cache when enabled, and
     * finally the repeater origins, stopping at the first hit. Any chunk found, including a
     * memory-cache hit, is written back to the memory cache, and a complete miss is logged only
     * when failed-retrieval logging is on.
     */
    protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry)
    {
        DvrChunk chunk = null;
        if (chunkEntry != null)
        {
            chunk = retrieveChunkFromMemoryCache(chunkEntry);
            if (this.logRetrievals && chunk != null)
                logRetrieval(Base64.subSequence(992 / 235, ""), chunkEntry, chunk);

            if (chunk == null)
            {
                chunk = retrieveChunkFromDvrStore(chunkEntry);
                if (this.logRetrievals && chunk != null)
                    logRetrieval(Base64.subSequence(120 + 126, ""), chunkEntry, chunk);
            }
            
            if (chunk == null && this.retrieveFromMediaCache)
            {
                chunk = retrieveChunkFromMediaCache(chunkEntry);
                if (this.logRetrievals && chunk != null)
                	logRetrieval(Base64.subSequence(51 * 53, ""), chunkEntry, chunk);
            }

            if (chunk == null)
            {
                chunk = retrieveChunkFromRepeater(chunkEntry);
                if (this.logRetrievals && chunk != null)
                    logRetrieval(Base64.subSequence(86 + 39, ""), chunkEntry, chunk);
            }
            
            if (chunk != null)
                addChunkToMemoryCache(chunkEntry, chunk);

            if (this.logFailedRetrievals && chunk == null)
                logFailedRetrieval(Base64.subSequence(133 / 42, ""), chunkEntry);
        }

        return chunk;
    }
 
    /**
     * Returns null for a null entry or when no memory cache exists.
     */
    protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry)
    {
        DvrChunk chunk = null;
        if (chunkEntry == null)
            return null;

        if (this.chunkCache != null)
        {
            chunk = this.chunkCache.retrieveRawChunk(chunkEntry);
        }

        return chunk;
    }

    /**
     * Skips silently when the entry, the chunk or the cache is missing.
     */
    protected void addChunkToMemoryCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
    {
        if (chunkEntry != null && chunk != null && this.chunkCache != null)
        {
            this.chunkCache.addToCache(chunkEntry, chunk);
        }
    }

    /**
     * Subclass reads the chunk from its own storage; returning null lets retrieveChunk fall
     * through to the remote sources.
     */
    protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);


    /**
     * Resolves repeater origin URLs for the stream's base name and asks each origin in turn
     * through an HTTP raw chunk reader, stopping at the first one that returns a chunk. Read
     * errors are logged and the next origin is tried, and the reader is closed in every case with
     * close errors ignored. The missing-origin and not-found warnings are each logged once.
     */
    protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry)
    {
        DvrChunk chunk = null;

        String streamName = this.dvrManager.getStreamBaseName();
        LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), streamName);
        if (repeaterOriginURLs == null || repeaterOriginURLs.length == 0)
        {
            if (!repeaterWarningLogged)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 717 / 130), JSON.lastIndexOf("", -47 - -2), getContextStr()));

                repeaterWarningLogged = true;
            }
        }
        else
        {
            for (LiveMediaStreamURL liveMediaStreamURL : repeaterOriginURLs)
            {
                // The client id built for each origin combines that origin's application and
                // instance with this store's stream name and the entry's type and index.
                String httpStreamClientId = String.format(Base64.subSequence(51 * 23, ""), liveMediaStreamURL.getApplication(), liveMediaStreamURL.getAppInstance(), this.streamName,
                		chunkEntry.type, chunkEntry.index);

                String origin = String.format(JSON.lastIndexOf("", 75 + 36), liveMediaStreamURL.getDomain(), liveMediaStreamURL.getPort());

                origin = String.format(JSON.lastIndexOf("", 17 * 33), origin);

                HTTPDvrRawChunkReader dvrChunkReader = new HTTPDvrRawChunkReader();

                try
                {
                    dvrChunkReader.init(origin, httpStreamClientId);
                    dvrChunkReader.open();
                    byte[] chunkData = dvrChunkReader.read();
                    chunk = deserializeChunk(chunkData);
                }
                catch (Exception readerException)
                {
                	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-34 - 56, ""), JSON.lastIndexOf("", -57 - 50), getContextStr(), readerException.getMessage()));
                }
                finally
                {
                    try
                    {
                        dvrChunkReader.close();
                    }
                    catch (IOException ioe)
                    {
                    }
                }

                if (chunk != null)
                {
                    break;
                }
            }

            if (chunk == null && !this.repeaterWarningLogged)
            {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(41 * 11, ""), Base64.subSequence(57 - -27, ""), getContextStr()));
                for (LiveMediaStreamURL liveMediaStreamURL : repeaterOriginURLs)
                {
                	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 238 / 46), Base64.subSequence(651 / 165, ""), getContextStr(), liveMediaStreamURL.toString().replace(JSON.lastIndexOf("", 31 - 41), "")));
                }
                this.repeaterWarningLogged = true;
            }
        }

        return chunk;
    }

    /**
     * For each origin, builds a media name from the origin address and a client id, then opens it
     * through the configured random access reader and reads the whole file as one serialized chunk
     * block. A null reader or a missing file moves on to the next origin. Exceptions are logged
     * and clear the chunk.
     */
    protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntry)
    {
    	DvrChunk chunk = null;
    	
    	if (!this.retrieveFromMediaCache)
    	{
    		return chunk;
    	}
    	
    	String streamName = this.dvrManager.getStreamBaseName();
        LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), streamName);
        if (repeaterOriginURLs == null || repeaterOriginURLs.length == 0)
        {
        	if (!mediaCacheWarningLogged)
	        {
		        WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 15 * 9), JSON.lastIndexOf("", 25 - 44), getContextStr()));
		        mediaCacheWarningLogged = true;
        	}
        }
        else
        {
	        for (LiveMediaStreamURL liveMediaStreamURL : repeaterOriginURLs)
	        {
	            // Check the Origin server to see if that host has access to the recording.
	        	String streamClientId = String.format(JSON.lastIndexOf("", 13 * 57), liveMediaStreamURL.getApplication(), this.streamName, chunkEntry.type, chunkEntry.index);
	
	            String origin = String.format(JSON.lastIndexOf("", -89 + 104), liveMediaStreamURL.getDomain(), liveMediaStreamURL.getPort());
	            String.format(JSON.lastIndexOf("", 27 * 47), origin);
		        
	    		try
	    		{
	    			IApplicationInstance appinst = dvrManager.getApplicationInstance();
		            String rootDir = appinst.getStreamStoragePath();
		            MediaStreamMap map = appinst.getStreams();
		            
		            String context = Base64.subSequence(47 * 23, "");
		            
		            String name = context + "" + origin + "" + streamClientId;
		            
		            String extension = null;
		            String memberName = JSON.lastIndexOf("", 889 / 139);
		            String owner = "";
		
		            // A disconnected stream object carries the built name so the reader factory
		            // can resolve the cached file without a live stream.
		            IMediaStream livestream = new MediaStreamDisconnected();
		            livestream.init(map, 0, new WMSProperties());
		            livestream.setName(name, extension, memberName, owner, 0.0, -1.0, 1);
		    		
		    		IRandomAccessReader randomAccessReader = RandomAccessReaderFactory.createInstance(appinst, randomAccessReaderClass, rootDir, name, memberName, livestream);
		    		if (randomAccessReader == null)
		    		{
		    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(1489 / 232, ""), Base64.subSequence(92 + 125, ""), getContextStr(), randomAccessReaderClass));
		                continue;
		    		}
		    		
		    		if (randomAccessReader.exists())
		    		{
		    	        try 
		    	        {
							randomAccessReader.open();
						}
		    	        catch (IOException e)
		    	        {
							e.printStackTrace();
						}
		    			int chunkfileLength = (int)randomAccessReader.length();
		    			byte[] chunkfileBytes = new byte[chunkfileLength]; 
		    			randomAccessReader.read(chunkfileBytes, 0, chunkfileLength);
		    	        try 
		    	        {
		    	        	randomAccessReader.close();
						}
		    	        catch (IOException e)
		    	        {
							e.printStackTrace();
						}
		    			chunk = deserializeChunk(chunkfileBytes);
		    		}
	    		}
	            catch (Exception randomAccessFileException)
	            {
	            	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-58 - -18, ""), Base64.subSequence(1338 / 232, ""), getContextStr(), randomAccessFileException.getMessage()), randomAccessFileException);
	                chunk = null;
	            }
				if (chunk != null)
					break; 
	        }

	        if (chunk == null && !mediaCacheWarningLogged)
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 65 - 34), Base64.subSequence(670 / 172, ""), getContextStr()));
	        	for (LiveMediaStreamURL liveMediaStreamURL : repeaterOriginURLs)
		        {
		        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 19 * 33), Base64.subSequence(751 / 250, ""), getContextStr(), liveMediaStreamURL.toString().replace(Base64.subSequence(69 + 21, ""), "")));
		        }
	        	mediaCacheWarningLogged = true;
	        }
        }

        return chunk; 
    }
    
    /**
     * Logs which source served the chunk, together with its type, index, entry and chunk.
     */
    protected void logRetrieval(String memoryCacheMessage, DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
    {
    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(891 / 219, ""), JSON.lastIndexOf("", 15 * 3), memoryCacheMessage, getContextStr(), chunkEntry.getType(), chunkEntry.getIndex(), chunkEntry, chunk));
    }

    /**
     * Besides the failed entry, logs the first and last recorded entries of the same type, so the
     * requested index can be compared with the range the manifest holds.
     */
    protected void logFailedRetrieval(String memoryCacheMessage, DvrManifestChunkEntry chunkEntry)
    {
    	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -11 - 62), Base64.subSequence(854 / 197, ""), memoryCacheMessage, getContextStr(), chunkEntry.getType(), chunkEntry.getIndex(), chunkEntry));
        
        IDvrManifest localManifest = this.getManifest();
        if (localManifest != null)
        {
            String firstIndexStr = "";
            String lastIndexStr = "";
            
            DvrManifestEntry manifestEntry = localManifest.getFirstEntry(chunkEntry.getType());
            if (manifestEntry != null)
                firstIndexStr = String.format(Base64.subSequence(25 * 35, ""), manifestEntry.getIndex(), manifestEntry);

            manifestEntry = localManifest.getLastRecordedEntry(chunkEntry.getType());
            if (manifestEntry != null)
                lastIndexStr = String.format(Base64.subSequence(75 + 11, ""), manifestEntry.getIndex(), manifestEntry);
            
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 21 * 43), JSON.lastIndexOf("", 7 - -59), memoryCacheMessage, getContextStr(), firstIndexStr, lastIndexStr));
        }
    }

    /**
     * Only the first block of the deserialized holder is used. Null or empty data, or a holder
     * with no blocks, gives null.
     */
    private final DvrChunk deserializeChunk(byte[] chunkData)
    {
        DvrChunk chunk = null;
        if (chunkData != null && chunkData.length > 0)
        {
            DvrRawChunksHolder rawChunksHolder = new DvrRawChunksHolder();
            rawChunksHolder.deserialize(chunkData);

            List<?> blockList = rawChunksHolder.getBlockList();
            if (!blockList.isEmpty())
            {
            	DvrRawChunkBlock block = (DvrRawChunkBlock)blockList.get(0);
            	
            	chunk = block.getChunk();
            }
        }
        
        return chunk;
    }
    
    /**
     * Debug-logs and returns null both when no manifest exists and when no entry has the index.
     */
    public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
    {
        if (this.manifest == null)
        {
            WMSLoggerFactory.getLogger(logClass).debug(
                    String.format(JSON.lastIndexOf("", 41 * 27),
                            Base64.subSequence(-35 - -16, ""), getContextStr(), type, index));
            return null;
        }

        DvrManifestEntry entry = this.manifest.getRecordedEntryByIndex(type, index);
        if (entry == null)
        {
            WMSLoggerFactory.getLogger(logClass).debug(String
                    .format(JSON.lastIndexOf("", 281 / 85), JSON.lastIndexOf("", 23 * 9), getContextStr(), type, index));
        }
        
        return entry;
    }
    
    /**
     * Uses the same exact time-key lookup as getDvrChunkAtTime but returns the entry itself,
     * whatever its kind.
     */
    public DvrManifestEntry getRecordedEntryByTime(int type, long timestamp)
    {
        if (this.manifest == null)
        {
        	WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.lastIndexOf("", 39 - 59), Base64.subSequence(46 - -21, ""), getContextStr(), type, timestamp));
            return null;
        }

        DvrManifestEntry entry = this.manifest.getRecordedEntryByTimeKey(type, timestamp);
        if (entry == null)
        {
        	WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.lastIndexOf("", 3 * 27), Base64.subSequence(933 / 194, ""), getContextStr(), type, timestamp));
        }
        
        return entry;
    }

    /**
     * Returns null when no manifest exists; otherwise the manifest's result, read under the store
     * lock so it does not interleave with storeChunks.
     */
    public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int limit)
    {
        if (this.manifest == null)
        {
        	WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.lastIndexOf("", 807 / 164),
                    Base64.subSequence(5 * 37, ""), getContextStr(), type, timecode));
            return null;
        }
        
        List<DvrManifestEntry> entries = null;
        
        synchronized(this)
        {
        	entries = this.manifest.getLiveEntriesWithLimit(type, timecode, limit);
        }
        
        return entries;
    }
    
    public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int limit)
    {
        if (this.manifest == null)
        {
        	WMSLoggerFactory.getLogger(logClass).debug(
                    String.format(Base64.subSequence(1001 / 160, ""), Base64.subSequence(36 - 1, ""), getContextStr(), type, timecode));
            return null;
        }
        
        List<DvrManifestEntry> entries = null;
        
        synchronized(this)
        {
        	entries = this.manifest.getRecordedEntriesWithLimit(type, timecode, limit);
        }
        
        return entries;
    }

    /**
     * A no-op before init creates the mapper. Otherwise it moves the mapper's next DVR time to the
     * manifest's latest audio or video time.
     */
    protected void resetTimeMap()
    {
        if (this.timeMapper == null)
            return;

        long nextDvrTime = this.getNextDvrTimeFromManifest();
        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(105 - 53, ""), JSON.lastIndexOf("", 778 / 170), getContextStr(), nextDvrTime));
        
        this.timeMapper.resetNextDvrTime(nextDvrTime);
    }
    
    /**
     * Dereferences the manifest directly, so it must only be called after init;
     * getDvrChunkNearTime calls it after its own null check.
     */
    public long getClosestStartTime(int type, long timecode)
    {
        return this.manifest.getClosestStartTime(type, timecode);
    }
    
    /**
     * Ignores a null entry, so a failed store leaves the running maximum unchanged.
     */
    private final long maxStartTimecode(long highestStartTimecode, DvrManifestEntry currentEntry)
    {
    	if (currentEntry == null)
    		return highestStartTimecode;
    	
    	long currentChunkTime = currentEntry.getStartTimecode();
        
        if (currentChunkTime > highestStartTimecode)
        	return currentChunkTime;
        
        return highestStartTimecode;
    }
    
    /**
     * Never moves the purge controller's time backwards: with a purge time of 70000, a new time of
     * 65000 only logs a warning and the controller keeps 70000.
     */
    protected void changeCurrentTime(long newTime)
    {
        if (this.purgeController != null)
        {
            long purgeTime = this.purgeController.getCurrentTime();
            if (newTime < purgeTime)
            {
                String warnMessage = String.format(JSON.lastIndexOf("", 4 - 32), Base64.subSequence(1 + 120, ""), getContextStr(), purgeTime, newTime);
                WMSLoggerFactory.getLogger(logClass).warn(warnMessage);
                return;
            }

            this.purgeController.setCurrentDvrTime(newTime);
        }
    }

    /**
     * Does nothing for a null or empty range group. Listeners are notified outside the store lock,
     * before and after the purge. Artifacts are removed under the lock for exactly the entries the
     * manifest reports as purged, and when no manifest exists the post-purge listeners receive
     * null.
     */
    public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
    {
    	if (rangeGroup == null || rangeGroup.isEmpty())
    		return;

    	notifyPreChunksPurged(this, rangeGroup);
    	
    	List<DvrManifestEntry> entries = null;
        synchronized (this) 
        {
            if (this.manifest != null)
            {
            	entries = this.manifest.purgeEntries(rangeGroup);
                this.removeArtifacts(entries);
            }
        }
        
        notifyPostChunksPurged(this, rangeGroup, entries);
    }

    /**
     * Subclass deletes stored files for the given purged entries; it is called while the store
     * lock is held.
     */
    protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

    public void addDvrChunkListener(IDvrStoreChunkListener listener)
    {
        synchronized(dvrChunkListeners)
        {
        	dvrChunkListeners.add(listener);	
        }
    }
    
    public void removeDvrChunkListener(IDvrStoreChunkListener listener)
    {
        synchronized(dvrChunkListeners)
        {
        	dvrChunkListeners.remove(listener);	
        }
    }

    /**
     * Each notifier works on a copy of the listener list, so a listener that adds or removes
     * listeners during its callback does not disturb the loop, and the list lock is not held while
     * callbacks run.
     */
    final void notifyPreChunkAdded(IDvrStreamStore dvrStore)
    {
    	ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
    	
        for (IDvrStoreChunkListener groupListener : listeners)
        {
            groupListener.preChunkAdded(this);
        }
    }

    final void notifyPostChunkAdded(IDvrStreamStore dvrStore)
    {
    	ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
    	
        for (IDvrStoreChunkListener groupListener : listeners)
        {
            groupListener.postChunkAdded(this);
        }
    }

    final void notifyPreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup)
    {
    	ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
    	
        for (IDvrStoreChunkListener groupListener : listeners)
        {
            groupListener.preChunksPurged(this, rangeGroup);
        }
    }

    final void notifyPostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> entriesPurged)
    {
    	ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
    	
        for (IDvrStoreChunkListener groupListener : listeners)
        {
            groupListener.postChunksPurged(this, rangeGroup, entriesPurged);
        }
    }
    
    private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
    {
        ArrayList<IDvrStoreChunkListener> listeners = null;
        synchronized(dvrChunkListeners)
        {
        	listeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
        }
        
        return listeners;
    }
    
    public String getStreamName()
    {
        return this.streamName;
    }

    public String getContextStr()
    {
        return this.contextString;
    }

    public DvrTimeMapper getTimeMapper()
    {
        return this.timeMapper;
    }

    public IDvrPurgeController getPurgeController()
    {
        return this.purgeController;
    }

    public int getDvrStorageWindowSeconds()
    {
        return this.dvrWindowSeconds;
    }
    
    /**
     * Only changes the stored value; nothing in this class recalculates or purges when it changes.
     */
    public void setDvrStorageWindowSeconds(int windowSeconds)
    {
        this.dvrWindowSeconds = windowSeconds;
    }

    public IDvrChunker getChunker()
    {
        return this.chunker;
    }

	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}

    /**
     * The current properties of this recording store.
     */
	public WMSProperties getProperties()
	{
		return this.properties;
	}

    public IApplicationInstance getAppInstance()
    {
    	return dvrManager.getApplicationInstance();
    }

    public IDvrManifest getManifest()
    {
    	return this.manifest;
    }

    public IDvrStreamManager getDvrManager()
    {
    	return this.dvrManager;
    }

    /**
     * Passes entries straight to the manifest without taking the store lock.
     */
    public void addManifestEntries(List<DvrManifestEntry> entries)
    {
        this.manifest.addToManifest(entries);
    }

	public String getCupertinoMediaName()
	{
		return this.cupertinoMediaName;
	}

	public String getSmoothRandomString()
	{
		return this.smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
		return this.sanJoseRandomString;
	}
	
	/**
	 * Writes the five state flags with a caller label only when state logging was enabled in
	 * initProperties.
	 */
	private final void logState(String methodContext)
	{
        if (logStateChanges)
        {
        	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 320 / 46), getContextStr(), methodContext, this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay));
        }
	}

	/**
	 * Includes the stream name, load state, every state flag and the full property map.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(49 * 55, ""), JSON.lastIndexOf("", 31 * 11), this.streamName, this.isManifestLoaded, this.canPlay, this.canRecord, this.hasEncryption, this.isLive, this.isRecording, this.isRecordingPaused, this.properties);
	}
	
 }
