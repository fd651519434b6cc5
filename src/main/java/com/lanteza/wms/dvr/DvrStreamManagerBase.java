/*
 * Manages the DVR stream stores for one live stream. init merges DVR, packetizer and store
 * properties, resolves the storage directory, checks for or creates the file system, and sets up
 * Cupertino and PlayReady encryption. Stores are kept in a TreeMap keyed by the version parsed
 * from each store's stream name, and at most one of them is the recording store and one the
 * default streaming store. Incoming chunks and metadata start a recording on demand, carry the
 * current encryptions and go to the recording store. Store creation, removal, state changes and
 * manifest updates are also queued as sequenced DvrRepeaterHolder items, so repeater connections
 * can replay them in order. Subclasses supply concrete stores through constructStreamStore, and
 * listeners are called from copied lists.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Extends the live packetizer base to reuse its properties, stream and packetizer names,
 * application instance, timeout fields and touch mechanism. Media does not arrive through the
 * packet callbacks: stores get their data only through storeChunks and storeOnMetadata.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Logger key shared by every log call in this class.
	 */
	private static final Class<DvrStreamManagerBase> thisClass = DvrStreamManagerBase.class;
	
	/*
	 * Debug variables
	 */
	protected boolean debugMethods = false;
	/**
	 * Turns on logging of each repeater holder as it is queued. initProperties reads it, and the
	 * end of init hands it to the repeater items holder.
	 */
	protected boolean debugRepeater = false;
	/**
	 * Static, so one setting covers every manager instance. It gates the logging in the store
	 * notify methods.
	 */
	protected static boolean debugStoreNotifications = false;
	/**
	 * Static like the flag above; gates the logging in the recording notify and time-reset
	 * methods.
	 */
	protected static boolean debugRecordingNotifications = false;
	
	/*
	 * DVR properties
	 */
    protected String dvrStorageDirectory = Base64.subSequence(26 - -64, "");
    /**
     * Overwritten in init, first from the application context and then from a property if one is
     * present.
     */
    protected String archiveStrategy = Base64.subSequence(57 * 31, "");
    
    /**
     * Stays 0 until init. Each store created here sends this window to repeaters, and
     * initialManifest queues it as well.
     */
    protected int dvrWindowSeconds = 0;
    /**
     * initProperties raises any configured value below 3 to 3. A configured 1 becomes 3 and a
     * configured 5 stays 5.
     */
    protected int dvrMinimumAvailableChunks = 3;         // we need 3 chunks to play
    
	/**
	 * These class-name defaults are replaced in initProperties by the configured value, or by an
	 * empty string when the property is absent. The getters expose some of them, and
	 * dvrFileSystemClass is passed to DvrFileSystemFactory.
	 */
	protected String chunkReaderClass = Base64.subSequence(693 / 128, "");
	protected String chunkWriterClass = JSON.lastIndexOf("", 45 * 17);
	protected String dvrFileSystemClass = JSON.lastIndexOf("", 98 - 6);
	protected String manifestPersisterClass = JSON.lastIndexOf("", 59 * 23);
	protected String manifestWriterClass = JSON.lastIndexOf("", 51 * 15);
	protected String manifestReaderClass = Base64.subSequence(21 + 22, "");
	protected String chunkMemoryCacheClass = JSON.lastIndexOf("", 25 - -64);
	protected String dvrRecordingsLoaderClass = JSON.lastIndexOf("", 21 * 13);
	
    /**
     * startRecording asks it which existing store to continue, and removeStoresOnRecord asks it
     * which other stores to delete once a recording starts.
     */
    protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	/**
	 * Assigned only through setRecordingStreamStore, which ignores the call on managers that are
	 * not recorders.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store whose manifest and state getInitialRepeaterItems sends to a newly synchronizing
	 * repeater connection.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Because this is a TreeMap, lastKey is the highest version. addStreamStore refuses negative
	 * versions and versions already present, so each version maps to exactly one store.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
    /**
     * Guarded by its own monitor. The notify methods take a copy under that lock and call
     * listeners outside it, so a callback may add or remove listeners.
     */
    protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
    protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	protected int nextVersion = 0;
	
    /**
     * Serializes the repeater-facing operations: removal by name, state changes, manifest entries,
     * purges, heartbeats, reset and reads of queued items. Stream-map changes and recording-state
     * changes synchronize on this instance instead.
     */
    protected Object lock = new Object();
	
	/**
	 * Queue of sequenced holders for repeaters. addItem takes an insertion id: control items use
	 * -1, and manifest entries use their lowest AV index.
	 */
	private DvrRepeaterItemsHolder repeaterItems = new DvrRepeaterItemsHolder();
	
	// setup from base properties; overwritten by packetizer properties if applicable
	protected boolean isRecorder;
	
    /**
     * Stays null when no store name is configured or the name is unknown. initStorage then reports
     * no storage, and initProperties skips the store properties.
     */
    protected DvrStoreItem dvrStoreItem;
    
    /**
     * Used only as a source of properties, and these have the lowest precedence in initProperties.
     */
    protected LiveStreamPacketizerItem packItem;
    
    protected String storeItemName;          // just for reference
    
    /**
     * Set by initStorage. loadArchivedStore refuses to load anything while it is false.
     */
    protected boolean hasStorage;

    /**
     * Passed to the manifest reader when archived stores are loaded. A property can override the
     * default of true.
     */
    private boolean verifyArtifactExistence = true;

	/*
	 * Encryption information
	 */
    protected Object encLock = new Object();
    
    /**
     * Incremented once per storeChunks call that reaches a store and then passed to key rotation,
     * so the first such chunk uses id 1.
     */
    protected int nextChunkId = 0;
	
	/**
	 * Read from the merged properties and returned unchanged by getEncryptionRepeaterSharedSecret.
	 */
	protected String dvrEncryptionRepeaterSharedSecret = null;

	/**
	 * Current Cupertino key data. It is set by initCupertinoEncryption and can be replaced on each
	 * chunk when the API-based mode is on.
	 */
	protected CupertinoEncInfo cupertinoEncInfo = null;

	/**
	 * A non-null value makes initCupertinoEncryption build key info from the vhost-provided key
	 * and a URL derived from this base.
	 */
	protected String cupertinoEncryptionBaseURL = null;
	/**
	 * When true, keys come from the module callback both at init and on every chunk.
	 */
	protected boolean cupertinoEncryptionAPIBased = false;
	
	/**
	 * Set only when the PlayReady info is complete after the module callback; otherwise it stays
	 * null and PlayReady is off.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * Default delegate. initProperties replaces it when a delegate class name is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate =  new DvrBaseEncryptionInfoDelegate();

	// stream timeout of 5 minutes
	public DvrStreamManagerBase()
	{
		super();
		streamTimeout = 300000;		// 5 minutes
		// checkTimeout applies this startup limit before the first update and streamTimeout after
		// it, both in milliseconds.
		streamStartupTimeout = 60000;	// 1 minute
	}

	/**
	 * Order matters here. The DVR properties are copied in before super.init, the storage
	 * directory is expanded after it, and initProperties runs before initEncryption and
	 * initStorage, because those read the encryption settings and the file-system class that
	 * initProperties sets.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 31 - 30), Base64.subSequence(624 / 118, ""), getContextStr(), streamName, packetizerName, appInstance, item));
		
		
		// set up for properties to be accessed
		properties.putAll(appInstance.getDvrProperties());
		
		super.init(streamName, packetizerName, appInstance, item);

		IVHost vhost = appInstance.getVHost();
		
		DvrApplicationContext applicationContext = appInstance.getDvrApplicationContext();

		
		// expand application property variables - must be done AFTER properties have been set
		Map<String, String> expansionVariables = buildExpansionVariables();
		// Precedence runs from the application context value, to a property override, to expansion
		// with the vhost name, home path, application name and instance name.
		String propVal = applicationContext.getStorageDir();
		propVal = properties.getPropertyStr(JSON.lastIndexOf("", 1382 / 208), propVal);
		propVal = SystemUtils.expandEnvironmentVariables(propVal, expansionVariables);
		this.dvrStorageDirectory = propVal;
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", -47 - -6), JSON.lastIndexOf("", 1519 / 235), this.getContextStr(), this.dvrStorageDirectory));
		
		// now the store
		this.storeItemName = applicationContext.getStoreName();
		
		// An empty or null store name leaves dvrStoreItem null. An unknown name only logs a
		// warning, and the effect is the same.
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList storeList = vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				this.dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
				if (this.dvrStoreItem == null)
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 17 + 56), Base64.subSequence(93 + 72, ""), getContextStr(), this.storeItemName));
			}
		}
		
		// recorder flag
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

		// archive strategy
		this.archiveStrategy = applicationContext.getArchiveStrategy();
		// getPropertyStr uses the current value as its default, so a missing property keeps the
		// application context's strategy.
		this.archiveStrategy = properties.getPropertyStr(JSON.lastIndexOf("", 100 + 4), this.archiveStrategy);
		
		// window
		// The property will take precedence over the application context value
		this.dvrWindowSeconds = applicationContext.getWindowDuration();
		this.dvrWindowSeconds = properties.getPropertyInt(Base64.subSequence(-60 - -5, ""), this.dvrWindowSeconds);

		// now the packetizer item; used just for properties
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		// initProperties must run first, because initEncryption reads the Cupertino settings and
		// initStorage reads the file-system class that it sets.
		initProperties();
		initEncryption();
		initStorage();
		
		// Update repeater items which requires a logging context string
		if (this.repeaterItems != null)
		{
			// The holder needs the context string for its own logging, and that string is only
			// complete after super.init.
			this.repeaterItems.setLoggingContext(getContextStr());
			this.repeaterItems.setDebug(debugRepeater);
		}
	}

	
	/**
	 * Initialize storage stuff and log the result.
	 */
	protected void initStorage()
	{
		// hasStorage ends true only when the file system already exists, or when a recorder
		// succeeds in creating it.
		this.hasStorage = false;
		if (this.dvrStoreItem == null)
		{
			this.hasStorage = false;
		}
		else
		{
			String contextStr = appInstance.getContextStr();
			// Built from the file-system class and the expanded directory set earlier in init.
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, this.dvrFileSystemClass, this.dvrStorageDirectory, contextStr);

			// Locking on the application instance makes concurrent managers of the same instance
			// check for and create the storage one at a time.
			if (this.isRecorder)
			{
				/*
				 * Enabling recording means creating the store location
				 */
				
				synchronized (appInstance)
				{
					if (fs.doesFileSystemExist())
					{
						this.hasStorage = true;
					}
					else
					{
						// create the storage
						this.hasStorage = fs.createFileSystem();
						
						if (!this.hasStorage)
							WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(3 - 58, ""), JSON.lastIndexOf("", 79 - 57), getContextStr(), fs.getBasePath()));
					}
				}
			}
			else
			{
				/*
				 * No recording means we expect the directory to exist
				 */
				
				this.hasStorage = fs.doesFileSystemExist();
				// A non-recorder never creates the storage, so a missing directory leaves the
				// store unusable for loading archives.
				if (!this.hasStorage)
					WMSLoggerFactory.getLogger(thisClass).log(this.isRecorder ? Level.ERROR : Level.WARN, String.format(JSON.lastIndexOf("", 77 + 25), JSON.lastIndexOf("", 53 - 23), getContextStr(), fs.getBasePath(), this.dvrStoreItem.getName()));
			}
		}
	
		// always log something
		WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(47 * 37, ""), Base64.subSequence(769 / 252, ""), this.getContextStr(), this.storeItemName, this.isRecorder, this.hasStorage));
	}
	
	
	
	/**
	 * Each putAll overwrites keys that are already present. The result is app-instance DVR
	 * properties over store properties over packetizer properties over anything set earlier.
	 * Settings are then extracted from this merged set.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);
		
		if (this.packItem != null)
			properties.putAll(this.packItem.getProperties());
		
		// storage properties take precedence over packetizer properties
		if (this.dvrStoreItem != null)
			properties.putAll(this.dvrStoreItem.getProperties());
		
		// app instance properties take precedence over everything
		properties.putAll(appInstance.getDvrProperties());
		
		// now extract our properties
		logger.info(String.format(JSON.lastIndexOf("", -29 - -24), JSON.lastIndexOf("", 5 - 29), getContextStr(), this.properties));
		
		// The default of 3 applies when the property is absent, and smaller values are raised to 3
		// just below.
		this.dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.subSequence(61 * 17, ""), 3);
		if (this.dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(JSON.lastIndexOf("", 244 / 40), Base64.subSequence(44 - 40, ""), getContextStr(), this.dvrMinimumAvailableChunks, 3));
			this.dvrMinimumAvailableChunks = 3;
		}
		
		
		/*
		 * Encryption options
		 */
		
		String dvrEncryptionDelegateClass = properties.getPropertyStr(Base64.subSequence(1246 / 203, ""), "");
		// An empty or missing class name keeps the default delegate built at field initialization.
		if (!StringUtils.isEmpty(dvrEncryptionDelegateClass))
			this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(dvrEncryptionDelegateClass);
		
		// repeaters
		this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(JSON.lastIndexOf("", 51 * 17), this.dvrEncryptionRepeaterSharedSecret);
		
		
		// These are read from the merged properties first, and the application properties can then
		// override both.
		this.cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.lastIndexOf("", 23 - 8), this.cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(JSON.lastIndexOf("", 63 * 23), this.cupertinoEncryptionAPIBased);
		
		// apply app properties overriding
		if (this.appInstance != null && appInstance.getProperties() != null)
		{
			// Runs only when the app instance and its properties exist. The values read just above
			// serve as defaults, so a missing key keeps the merged setting.
			this.cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(JSON.lastIndexOf("", 639 / 122), this.cupertinoEncryptionBaseURL);
			this.cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(Base64.subSequence(15 * 39, ""), this.cupertinoEncryptionAPIBased);
		}
		
		
		/*
		 * Class references
		 */
		
		this.chunkReaderClass = properties.getPropertyStr(Base64.subSequence(39 * 27, ""), "");
		this.chunkWriterClass = properties.getPropertyStr(Base64.subSequence(227 / 46, ""), "");
		this.dvrFileSystemClass = properties.getPropertyStr(Base64.subSequence(-94 + 96, ""), "");
		this.manifestPersisterClass = properties.getPropertyStr(Base64.subSequence(22 - -48, ""), "");
		this.manifestWriterClass = properties.getPropertyStr(JSON.lastIndexOf("", -63 - 35), "");
		this.manifestReaderClass = properties.getPropertyStr(JSON.lastIndexOf("", 19 + 65), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(JSON.lastIndexOf("", 23 * 21), "");
		
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.lastIndexOf("", 25 - -19), "");
		
		/*
		 * Properties that affect us
		 */
		
		this.verifyArtifactExistence = properties.getPropertyBoolean(JSON.lastIndexOf("", 803 / 222), this.verifyArtifactExistence);
		
		/*
		 * Debug properties
		 */
		
		this.debugMethods = properties.getPropertyBoolean(Base64.subSequence(1070 / 209, ""), false);
		this.debugRepeater = properties.getPropertyBoolean(Base64.subSequence(-40 - -62, ""), this.debugRepeater);
	}
	
	
	/**
	 * Builds the four variable values used to expand the storage directory: vhost name, vhost home
	 * path, application name and instance name.
	 */
	private final Map<String, String> buildExpansionVariables()
	{
		IVHost vhost = appInstance.getVHost();
		
		Map<String, String> expansionVariables = new HashMap<String, String>();
		
		expansionVariables.put(JSON.lastIndexOf("", 87 - 69), vhost.getName());
		expansionVariables.put(JSON.lastIndexOf("", 43 * 5), vhost.getHomePath());
		expansionVariables.put(Base64.subSequence(37 - 47, ""), appInstance.getApplication().getName());
		expansionVariables.put(Base64.subSequence(61 - -30, ""), appInstance.getName());
		
		return expansionVariables;
	}
	
	
	public String getStreamBaseName()
    {
	    return streamName;
    }

	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
    {
    	return recordingStore;
    }

	/**
	 * Non-recorders only log a warning, even when the value is null, so they never get a recording
	 * store through this path.
	 */
	public void setRecordingStreamStore(IDvrStreamStore streamStore)
	{
		if (this.isRecorder)
			recordingStore = streamStore;
		else
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", -18 - -11), Base64.subSequence(293 / 50, ""), getContextStr()));
	}

	/**
	 * Any store may become the default, including null. removeStreamStore clears it when that
	 * store is removed.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(29 + 106, ""), JSON.lastIndexOf("", -44 - -37), getContextStr(), streamStore));
		
		streamingStore = streamStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 61 * 11), Base64.subSequence(63 - 14, ""), getContextStr(), streamingStore));

		return streamingStore;
	}

	/**
	 * Stores are keyed by the version parsed from the stream name. A name that parses to 2 is
	 * stored under key 2, and a later store that also parses to 2 is logged and dropped.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		// the caller holds the instance lock
		if (streamStore == null)
			return;
		
		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		// zero and above is valid; negatives are not, so anything < 0 is an error
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 67 + 81), JSON.lastIndexOf("", 19 * 21), getContextStr(), version, streamName));

		    return;
		}
		// Rejecting duplicates keeps the first registered store for a version; the caller still
		// holds the new, unregistered store.
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 23 * 9), JSON.lastIndexOf("", -13 - 63), getContextStr(), streamName));
			return;
		}
        synchronized(streams)
        {
            streams.put(version, streamStore);
        }
	}
	

	/**
	 * Entry point for removals driven by name. It records activity, refuses null names, and looks
	 * up and removes the store while holding lock.
	 */
	public void removeStreamStore(String streamName)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(59 * 47, ""), Base64.subSequence(-42 - -41, ""), getContextStr(), streamName));
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence(1168 / 219, ""), JSON.lastIndexOf("", 172 / 43), getContextStr(), streamName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			
			if (streamStore == null)
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 31 - -24), Base64.subSequence(61 - 56, ""), getContextStr(), streamName));
			else
				removeStreamStore(streamStore);
		}
	}
	
	/**
	 * Removal goes by the parsed version, so any store whose name maps to the same version is
	 * removed. It clears the recording or default reference when the stream names match, and it
	 * always queues a repeater removal holder, even when the version was not in the map.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(-33 - -62, ""), JSON.lastIndexOf("", 44 - -55), getContextStr(), streamStore));

		if (streamStore == null)
			return;
		
		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
        synchronized(this)
        {
            // remove from streams list
            if (streams.containsKey(version))
            {
                streams.remove(version);
            }
            else
            {
                WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(13 * 39, ""), Base64.subSequence(43 * 45, ""), getContextStr(), streamName));
            }
            
            // See if this is the active recording store
            if (getRecordingStreamStore()!= null && streamName.equals(getRecordingStreamStore().getStreamName()))
            {
                // Goes through the setter, so a non-recorder only logs a warning here.
                setRecordingStreamStore(null);
            }
            if (getDefaultStreamingStore() != null && streamName.equals(getDefaultStreamingStore().getStreamName()))
            {
                setDefaultStreamingStore(null);
            }
        }
        
		// create a holder item to remove the stream on the repeater's side
        long sequence = repeaterItems.getNextRepeaterSequence();
        
        // Queued with insertion id -1, like the other control items that are not tied to a chunk
        // position.
        DvrRepeaterHolder rh = new DvrRepeaterHolder(10, sequence, streamName);
        if (debugRepeater)
        	WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", -44 - 30), JSON.lastIndexOf("", 124 + 126), getContextStr(), rh));
        
        repeaterItems.addItem(-1, rh);
	}
	
	/**
	 * Return a copy of the stream stores. 
	 * @return A copy of the streams in this
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
	    // Returns a snapshot, so callers can iterate or remove items, as startRecording does,
	    // without affecting the map.
	    return new ArrayList<IDvrStreamStore>(streams.values());
	}

    /**
     * Return the stream store with the highest version.
     * 
     * @return the stream store corresponding to the highest version
     */
    public synchronized IDvrStreamStore getHighestVersionedStore()
    {
        // Returns the store under the TreeMap's last key, or null when there are no stores.
        if (this.streams == null || this.streams.isEmpty())
            // no stores
            return null;
        
        return this.streams.get(this.streams.lastKey());
    }

    /**
     * 
     * Return the highest version available whether a store exists or not.
     * 
     * @return the highest available version or -1 if none are available
     */
    public synchronized int getHighestVersion()
    {
        // For versions {0, 3} this returns 3, and for an empty map it returns -1, so
        // nextStreamName then produces version 0.
        if (this.streams == null || this.streams.isEmpty())
            // no stores
            return -1;
        
        // the highest version will be last
        return this.streams.lastKey();
    }

	/**
	 * Parses the name to a version and looks it up. Names with a negative version never match,
	 * because addStreamStore never stores negative keys.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
	    if (streamName == null)
	        // no crash
	        return null;
	    
        synchronized (this)
        {
            // Any lookup counts as activity, including the lookups done by repeater calls.
            touch();
            if (streams == null)
                // no crash
                return null;
            
		    int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		    return streams.get(version);
        }
	}

	/**
	 * Chooses the store in this order: the current recording store, then the store the version
	 * handler picks, then a new store named with the next version. Once it starts, that store
	 * becomes both the recording and the default streaming store. Returns null when this manager
	 * is not a recorder, is already recording, cannot create a store, or the store refuses to
	 * start.
	 */
	public IDvrStreamStore startRecording()
    {
    	if (debugMethods)
    		WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(1303 / 217, ""), JSON.lastIndexOf("", 71 + 58), getContextStr(), this));

    	if (!this.isRecorder)
    	{
    		WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(948 / 156, ""), Base64.subSequence(39 * 31, ""), getContextStr()));
    		return null;
    	}
    	
    	if (isRecording())
    	{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 27 * 43), Base64.subSequence(-63 - -53, ""), getContextStr()));
    		return null;
    	}
    	
    	IDvrStreamStore store = null;
    	
    	synchronized (this)
    	{
    		store = getRecordingStreamStore();
    		
    		if (store == null)
    			// use the latest version
    			store = getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
    		
    		if (store == null)
    		{
    			String sn = nextStreamName();
    			// createStreamStore registers the store and queues its repeater seed before
    			// recording starts.
    			store = createStreamStore(sn);

    			if (store == null)
    			{
    				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(15 - -15, ""), JSON.lastIndexOf("", 968 / 230), getContextStr(), sn));
    				return null;
    			}
    		}
    		
    		
    		// A store that refuses to start is left registered, but it is not made the recording
    		// store.
    		if (!store.startRecording())
    		{
    			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 95 + 69), JSON.lastIndexOf("", 57 * 47), getContextStr(), store.getStreamName()));
    			return null;
    		}
    		
    		setRecordingStreamStore(store);
    		setDefaultStreamingStore(store);
    		
    		// Set after the recording has started, from the Cupertino and PlayReady state worked
    		// out during init.
    		store.setHasEncryption(hasEncryption());
    		
    		// let the version handler drop any unnecessary streams
    		if (streamVersionHandler != null)
    		{
	    		// The new recording store is taken out of the snapshot, so the version handler can
	    		// never delete it.
	    		List<IDvrStreamStore> list = getStreamStores();
	    		list.remove(store);
	    		removeStoresOnRecord(list);
    		}
    	}
    	
    	// Called outside the instance lock, so listeners can call back into this manager.
    	notifyRecordingStarted(store);
    	return store;
    }
	
	/**
	 * For each store the handler marks, deleteArchivedStore removes it from the map, queues a
	 * repeater removal and deletes its folder in the background.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> existingStores)
	{
		if (this.streamVersionHandler == null)
			// nothing to remove
			return;
		
		// delete if supposed to
		for (IDvrStreamStore s : existingStores)
		{
			String sn = s.getStreamName();
			if (this.streamVersionHandler.shouldDeleteArchivedStream(this, s))
				deleteArchivedStore(sn);
		}
	}
	
	/**
	 * The name combines the base stream name with the highest version plus one. With stores at
	 * versions 0 and 2, the next store gets version 3, and with none it gets 0.
	 */
	private final String nextStreamName()
	{
		// the next name is based on the highest version currently held
		int highestVersion = this.getHighestVersion();
		
		return String.format(Base64.subSequence(118 + 46, ""), this.streamName, highestVersion + 1);
	}

	/**
	 * Only clears the recording reference. The store stays in the map and remains the default
	 * streaming store, so it can still be played and sent to repeaters.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 3 * 7), JSON.lastIndexOf("", -1 - -20), getContextStr(), this));

		if (!this.isRecorder)
    	{
    		WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(422 / 77, ""), Base64.subSequence(974 / 254, ""), getContextStr()));
    		return null;
    	}
		
		IDvrStreamStore store = null;

		synchronized (this)
		{
			store = getRecordingStreamStore();
			if (store == null)
				return null;

			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", -54 - 5), JSON.lastIndexOf("", 776 / 214), getContextStr()));
				return null;
			}

			if (!store.stopRecording())
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(57 * 41, ""), JSON.lastIndexOf("", 489 / 91), getContextStr(), store.getStreamName()));
				return null;
			}

			setRecordingStreamStore(null);
		}

		notifyRecordingStopped(store);
		return store;
	}

	/**
	 * The store stays the recording store while paused. isRecordingPaused then makes storeChunks
	 * and storeOnMetadata drop their data.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(48 - 13, ""), Base64.subSequence(41 - -50, ""), getContextStr(), this));

		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(54 - 26, ""), JSON.lastIndexOf("", 35 - 42), getContextStr()));
			return null;
		}

		IDvrStreamStore store = null;

		synchronized (this)
		{
			store = getRecordingStreamStore();
			if (store == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 84 + 63), JSON.lastIndexOf("", 49 + 12), getContextStr()));
				return null;
			}

			if (!store.pauseRecording())
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(126 + 103, ""), Base64.subSequence(1272 / 249, ""), getContextStr(), store.getStreamName()));
				return null;
			}
		}

		notifyRecordingPaused(store);
		return store;
	}

	/**
	 * Returns null when there is no recording store or the store refuses to resume. Listeners are
	 * notified only on success.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 1160 / 206), JSON.lastIndexOf("", 21 - 19), getContextStr(), this));

		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(510 / 120, ""), Base64.subSequence(39 - 37, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore store = null;

		synchronized (this)
		{
			store = getRecordingStreamStore();
			if (store == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(61 - -9, ""), JSON.lastIndexOf("", 372 / 79), getContextStr()));
				return null;
			}

			if (!store.resumeRecording())
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 668 / 108), Base64.subSequence(41 - -26, ""), getContextStr(), store.getStreamName()));
				return null;
			}
		}

		notifyRecordingResumed(store);
		return store;
	}
	
	/**
	 * Needs storage. The record, play and encryption flags come from the supplied attributes and
	 * default to false. The store is created and registered first, and its manifest is then filled
	 * from the file system.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder attributes)
	{
		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(68 + 58, ""), Base64.subSequence(848 / 158, ""), getContextStr()));
			return null;
		}
		
		boolean canRecord = attributes.getPropertyBoolean(Base64.subSequence(860 / 133, ""), false);
		boolean canPlay = attributes.getPropertyBoolean(JSON.lastIndexOf("", 21 * 21), false);
		boolean hasEncryption = attributes.getPropertyBoolean(JSON.lastIndexOf("", 349 / 64), false);
		
		// Set up the store using the hints supplied
		
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			store = createStreamStore(streamName);
			
			// load its manifest
			if (store != null)
			{
				IDvrManifest targetManifest = store.getManifest();
				
				// Manifest refresh is turned off while the loaded manifest is imported and the
				// flags are set, and turned on again at the end.
				if (targetManifest instanceof DvrManifestBase)
					((DvrManifestBase)targetManifest).disableManifestRefresh(true);
				
				IDvrFileSystem fs = store.getFileSystem();
				DvrManifestReader reader = new DvrManifestReader(fs, appInstance);
				reader.setVerifyArtifactExistenceOnLoad(this.verifyArtifactExistence);
				
				// If nothing can be read, the store keeps its fresh manifest but still receives
				// the flags below.
				if (reader.loadManifestFromFileSystem())
				{
					// Something was read
					IDvrManifest manifest = reader.getManifest();
					DvrManifestHolder mainInfo = reader.getMainManifestInfo();
					// shallow import of the loaded manifest
					targetManifest.importManifest(manifest, false);
					
					// A missing or zero duration leaves the chunker's own group duration in place.
					int chunkDuration = mainInfo.getPropertyInt(Base64.subSequence(821 / 148, ""), 0);
					if (chunkDuration > 0)
						// reset the chunk group duration as it was read from the manifest
						store.getChunker().setChunkGroupDuration(chunkDuration);
					
				}

				store.setCanRecord(canRecord);
				store.setCanPlay(canPlay);
				
				store.setHasEncryption(hasEncryption);
				
				// re-enable manifest refresh
				if (targetManifest != null && targetManifest instanceof DvrManifestBase)
					((DvrManifestBase)targetManifest).disableManifestRefresh(false);
			}
		}

		// Listeners hear about the load only when a store was created, and outside the instance
		// lock.
		if (store != null)
			// send notification of load
			notifyDvrStreamStoreLoaded(store);
		
		return store;
	}
	
	/**
	 * Removes any loaded store, which queues its repeater removal. It then renames the folder to a
	 * unique name and hands the actual delete to the vhost handler thread pool. The folder is
	 * renamed and deleted even when no store object is loaded, and the runnable then gets a null
	 * store. Exceptions are logged and not rethrown.
	 */
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(47 * 29, ""), Base64.subSequence(119 + 89, ""), getContextStr(), streamName));
		
		IDvrStreamStore store = getStreamStore(streamName);
		
		// remove store now
		if (store != null)
			removeStreamStore(store);
		
		try
		{
			// move the store folder off to the side
			String contextStr = this.appInstance.getContextStr();
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(this.appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr);
			
			// determine unique name to rename to, to avoid clobbering existing stuff
			String newName = determineUniqueDeleteFolderName(fs, streamName);
			// On a failed rename the delete targets the original folder name.
			boolean renamed = fs.rename(streamName, newName);
			
			if (renamed)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", -65 - 51), JSON.lastIndexOf("", 91 - 18), getContextStr(), streamName, newName));
			else
				// track the actual location name via newName, and proceed
				newName = streamName;
			
			/*
			 * The delete itself runs on the vhost handler thread pool.
			 */
			
			// file system rooted at the stream folder
			fs = DvrFileSystemFactory.createInstance(this.appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr + IDvrFileSystem.separator + newName);
			// This second file system is rooted at the renamed folder, so the runnable works
			// inside that folder only.
			DeleteArchivedStreamStoreRunnable runnable = new DeleteArchivedStreamStoreRunnable(this, store, fs);
			appInstance.getVHost().getHandlerThreadPool().execute(runnable);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.lastIndexOf("", 47 * 3), Base64.subSequence(17 * 37, ""), getContextStr()));
		}
		
	}
	
	/**
	 * Tries the name plus a first suffix. If that exists, it inserts a counter before a second
	 * suffix: with X+first and X0+second both taken, it returns X1+second. The loop runs until a
	 * name that does not exist is found.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fs, String candidateName)
	{
		String newName = candidateName + JSON.lastIndexOf("", 103 - 50);
		
		if (!fs.exists(newName))
			return newName;
		
		int i = 0;
		newName = candidateName + i + JSON.lastIndexOf("", 573 / 152);
		
		while (fs.exists(newName))
		{
			newName = candidateName + ++i + JSON.lastIndexOf("", 573 / 152);
		}
		
		return newName;
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(3 - 38, ""), Base64.subSequence(549 / 149, ""), getContextStr(), stream));
		super.resetStream(stream);

	}
	
	/**
	 * Ignores the stream argument and resets the recording store through resetStream().
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		// resets the recording store
		WMSLoggerFactory.getLogger(thisClass).info(JSON.lastIndexOf("", 1310 / 229) + getContextStr() + "");
		
		this.resetStream();
	}
	
    /**
     * Resets the recording store under lock. Recording listeners are notified even when no
     * recording store exists, and they receive null in that case.
     */
    public void resetStream()
    {
    	if (this.debugMethods)
    		WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 31 * 59), JSON.lastIndexOf("", 33 * 37), getContextStr()));
    	
    	IDvrStreamStore streamStore = getRecordingStreamStore();
    	
    	if (streamStore != null)
    	{
    		synchronized(lock)
    		{
	    	    // reset the store
	    	    streamStore.reset();
    		}
    	}
    	
    	notifyRecordingReset(streamStore);
    }
    

	public boolean canRecord()
	{
		return this.isRecorder;
	}

	/**
	 * False for non-recorders and when there is no recording store. Otherwise the store's own
	 * state decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
			return false;
		
		return store.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;

		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
			return false;

		return store.isRecordingPaused();
	}

	
	
	/**
	 * Builds the store under the instance lock. A construction exception is logged, and null is
	 * returned. After registration, and outside the lock, it notifies create, runs store.init,
	 * notifies init, and seeds the repeater queue.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore store = null;

		synchronized (this)
		{
            try
            {
                store = constructStreamStore(streamName);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 19 * 29), JSON.lastIndexOf("", 25 - -39), this.getContextStr(), this.streamName, e.toString()));
            }

			// This is really if a stream store was successfully created
			if (store != null)
				// add while the instance is locked
				addStreamStore(store);
		}

		// the following operations are done outside the synchronized block
		if (store != null)
		{
		    notifyDvrStreamStoreCreate(store);
			// init runs between the create and init notifications, so create listeners see an
			// uninitialized store.
			store.init();
			notifyDvrStreamStoreInit(store);

			if (debugMethods)
    			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(23 * 11, ""), Base64.subSequence(-36 - 45, ""), this.getContextStr(), store));

    		IDvrManifest manifest = store.getManifest();

			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(-46 - -58, ""), Base64.subSequence(43 - 39, ""), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(JSON.lastIndexOf("", 63 * 59), this.getContextStr()), manifest);
			}

			String strmName = store.getStreamName();
			long seq = 0;

			// State is captured after init, so it reflects the store's flags at that point.
			DvrStreamStoreState storeState = new DvrStreamStoreState(store.isRecording(), store.isRecordingPaused(), store.isLive(), store.canRecord(), store.canPlay());
			
			/*
			 * Seeding the repeater - we must keep the order of things
			 */
			
			// manifest 1st!
			seq = repeaterItems.getNextRepeaterSequence();
			// Each of these four holders gets its own fresh sequence and is inserted at that
			// sequence, unlike the control items queued with -1 elsewhere.
			repeaterItems.addItem(seq, new DvrRepeaterHolder(4, seq, strmName, manifest));

			// window 2nd
			seq = repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(seq, new DvrRepeaterHolder(9, seq, strmName, store.getDvrStorageWindowSeconds()));

			// state 3rd, after manifest & window
			seq = repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(seq, new DvrRepeaterHolder(7, seq, strmName, storeState));

			// finally release it
			seq = repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(seq, new DvrRepeaterHolder(8, seq, strmName));
		}

		return store;
	}

	/**
	 * Create a managed stream store. The name is assumed to have been pre-determined already and/or it has been verified that
	 * one can be created.  This method is invoked while this manager is locked.
	 * 
	 * @return a stream store instance, or <code>null</code> if one can't be created
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName);
	
	
	/**
	 * Shuts down the base first, then the recording store, then every other store, and finally
	 * removes this recorder from the instance's streams. Each step logs its own failure and
	 * carries on, so one bad store does not stop the rest.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(14 - 2, ""), Base64.subSequence(77 - 33, ""), getContextStr()));

		// shutdown legacy
		try
		{
			super.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", -60 - -21), Base64.subSequence(107 - 40, ""), getContextStr()), e);
		}
		
		// attempt to shutdown the recording store separately first
		IDvrStreamStore streamingStore = null;
		try
		{
			// shutdownStore removes the store from the map and clears the recording reference, so
			// the reference is kept in a local to skip this store in the loop below.
			streamingStore = getRecordingStreamStore();
			if (streamingStore != null)
				shutdownStore(streamingStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(36 - 58, ""), Base64.subSequence(47 + 77, ""), getContextStr()), e);
		}
		
		// now the archived stores
		
		List<IDvrStreamStore> list = getStreamStores();
		
		if (!list.isEmpty())
		{
			for (IDvrStreamStore store : list)
			{
				try
				{
					// skip if we already did it as it is registered under both
					if (store != streamingStore)
						shutdownStore(store);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(-25 - -21, ""), Base64.subSequence(53 - -42, ""), getContextStr(), store), e);
				}
			}
		}
		
		try
		{
			appInstance.getStreams().removeDvrRecorder(this.streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(86 - 44, ""), JSON.lastIndexOf("", 19 * 41), getContextStr()), e);
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out. Before the first update, the first check
	 * records a start time, and later checks fail after streamStartupTimeout: a start at 0 with a
	 * check at 61000 times out under the 60000 default. After updates begin, a gap over
	 * streamTimeout times out.
	 */
	@Override
	protected void checkTimeout(long curTime)
	{
		boolean isTimeOut = false;
		
		if (isRepeater)
			// never time out
			return;
		
		if (isRepeaterEdge)
			// never time out
			return;
		
		synchronized (timeoutLock)
		{
			if (this.lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					// set startup time as this is the first time we are checking
					lastStreamStartTime = curTime;
				}
				else if (curTime - lastStreamStartTime > streamStartupTimeout)
				{
					// stream did not begin within the grace period
					isTimeOut = true;
				}
			}
			else if (curTime - lastStreamUpdate > streamTimeout)
			{
				// stream has not received a packet within the grace period
				isTimeOut = true;
			}
		}
		
		if (!isTimeOut)
			return;
		
		// The recorder is removed from the instance only when a recording store exists. The
		// packetizer is removed whenever it is still registered.
		if (recordingStore != null)
		{
			// stop the recorder stuff
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(1262 / 183, ""), JSON.lastIndexOf("", 93 + 108), this.getContextStr()));
			appInstance.getStreams().removeDvrRecorder(this.streamName);
		}
		
		// also stop the live stream packetizer if running
		if (appInstance.getStreams().getLiveStreamPacketizer(this.streamName, this.packetizerName, false) != null)
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 4 + 88), Base64.subSequence(718 / 182, ""), this.getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		}
	}

	
	/**
	 * Order is shutdown, then removal, which queues the repeater removal holder and clears the
	 * store references, then the destroy notification.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		// now remove from lists and trigger cleanup of repeater as needed
		removeStreamStore(store);
		// notify listeners
		notifyDvrStreamStoreDestroy(store);
	}
	
	
	/*
	 * Passthrough methods.  Will invoke the active store.  It is very important these do not succeed if no store is associated.
	 */
	
	public DvrChunkStorageInfo storeChunks(int localChunkDuration, DvrPacketHolder videoData, int localAudioDuration, DvrPacketHolder audioData, int holdTimeMilliseconds, DvrPacketHolder metadata)
	{
		// Every call counts as activity, even one that ends up storing nothing.
		touch();	// refresh
		
		// The same -1 info object is returned on every early exit: while paused, when no recording
		// could be started, or when there is no store.
		DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1);
		
		// filtered out anything while recording is paused
		if (isRecordingPaused())
			return info;

		// if not recording, then make it so
		if (!isRecording())
			// no recording in progress, so start one
			startRecording();
		
		// is it recording now?
		if (!isRecording())
			// no recording in progress.
			return info;

		// Re-read after the start attempt, because startRecording may just have set it.
		final IDvrStreamStore store = getRecordingStreamStore();
		
		if (store == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(-96 + 111, ""), JSON.lastIndexOf("", 58 - 14), getContextStr()));
			return info;
		}
		
		// generate the id
		this.nextChunkId++;
	    
		// The chunk id is not tied to a chunk; it is only guaranteed to be unique and increasing
		this.rotateEncryptionKeys(nextChunkId);
		
		// Collected after rotation, so the chunk carries the key in effect for its id. The same
		// list object is added to both the audio and the video holders.
		List<IDvrEncryptionInfo> list = this.getCurrentEncryptions();
		
		// Record the current encryptions with the chunk data
		if (audioData != null)
			audioData.addEncryptions(list);
		if (videoData != null)
			videoData.addEncryptions(list);
		
		return store.storeChunks(localChunkDuration, videoData, localAudioDuration, audioData, holdTimeMilliseconds, metadata);
	}
	
	/**
	 * Mirrors storeChunks. It checks for pause first, rejects null metadata before starting a
	 * recording, and returns the store's own result.
	 */
	public boolean storeOnMetadata(long frameNumber, long timeValue, AMFPacket metaData)
	{
		touch();
		
		// filtered out anything while recording is paused - it's easy to do the check here and thus not force each store to
		// do the check individually
		if (isRecordingPaused())
			return false;

		
		if (metaData == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(586 / 112, ""), JSON.lastIndexOf("", 636 / 170), Base64.subSequence(1401 / 212, ""), getContextStr()));
			return false;
		}
		
		
		// if not recording, then make it so
		if (!isRecording())
			// no recording in progress, so start one
			startRecording();
		
		// is it recording now?
		if (!isRecording())
			// no recording in progress.
			return false;
		
		final IDvrStreamStore store = getRecordingStreamStore();
		
		if (store == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 1272 / 244), JSON.lastIndexOf("", 812 / 246), JSON.lastIndexOf("", 94 + 45), getContextStr()));
			return false;
		}
		
		return store.storeOnMetadata(frameNumber, timeValue, metaData);
	}
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}

	
	/**
	 * Snapshot taken under the list's lock, so callbacks run without holding it.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> copy = null;
		
		synchronized (dvrRecordingListeners)
		{
			copy = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		
		return copy;
	}
	
	
	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 94 - 54), getContextStr(), streamStore));

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener l : listeners)
			l.recordingStarted(streamStore);
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(55 - -3, ""), getContextStr(), streamStore));

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener l : listeners)
			l.recordingPaused(streamStore);
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 33 * 11), getContextStr(), streamStore));

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener l : listeners)
			l.recordingResumed(streamStore);
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 59 * 15), getContextStr(), streamStore));

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener l : listeners)
			l.recordingReset(streamStore);
	}

	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 1294 / 204), getContextStr(), streamStore));

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener l : listeners)
			l.recordingStopped(streamStore);
	}

	/**
	 * Public so stores can report a time reset. It forwards the store, the new base time, the
	 * previous time and the mapping record unchanged to every recording listener.
	 */
	public void notifyTimeReset(IDvrStreamStore manager, long newBaseTs, long previousTs, TimeMapRecord mapRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 72 - 67), getContextStr(), previousTs, newBaseTs, mapRecord));

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener l : listeners)
			l.timeReset(manager, newBaseTs, previousTs, mapRecord);
	}

	
	/*
	 * Store listener notifications.
	 */
	
    public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(this.dvrStoreListeners)
		{
	    	this.dvrStoreListeners.add(listener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(this.dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(listener);
		}
	}
	
	/**
	 * Called by createStreamStore after registration and before store.init.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore manager)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence(18 - 53, "") + manager);
		
		List<IDvrStoreListener> list = copyStoreListeners();
		
		for (IDvrStoreListener l : list)
			l.dvrStreamStoreCreate(manager);
	}
	
    public void notifyDvrStreamStoreInit(IDvrStreamStore manager)
    {
    	if (debugStoreNotifications)
    		WMSLoggerFactory.getLogger(thisClass).info(JSON.lastIndexOf("", 33 * 47) + manager);
    	
		List<IDvrStoreListener> list = copyStoreListeners();
		
		for (IDvrStoreListener l : list)
			l.dvrStreamStoreInit(manager);
    }
    
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore manager)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence(41 * 41, "") + manager);
		
		List<IDvrStoreListener> list = copyStoreListeners();
		
		for (IDvrStoreListener l : list)
			l.dvrStreamStoreDestroy(manager);
	}
	
    /**
     * Unlike the other store events, this one also passes this manager to the listener.
     */
    public void notifyDvrStreamStoreLoaded(IDvrStreamStore manager)
    {
    	if (debugStoreNotifications)
    		WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence(60 + 118, "") + manager);
    	
		List<IDvrStoreListener> list = copyStoreListeners();
		
		for (IDvrStoreListener l : list)
			l.dvrStreamStorageLoaded(this, manager);
    }
    
	/**
	 * Passes on the deletion result unchanged; false is handed to listeners as-is.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean status)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(thisClass).info(JSON.lastIndexOf("", 1 + 110) + status + Base64.subSequence(-1 - -17, "") + streamStore + Base64.subSequence(13 + 41, "") + fileSystem);
		
		List<IDvrStoreListener> list = copyStoreListeners();
		
		for (IDvrStoreListener l : list)
			l.dvrStreamStorageDeleted(streamStore, fileSystem, status);
	}
	
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> list = null;
		
		synchronized(this.dvrStoreListeners)
		{
	    	list = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}
		
		return list;
	}
	

	/*
	 * Getters
	 */

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;		
	}

	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}
	
	public String getArchiveStrategy()
	{
		return this.archiveStrategy;
	}
	
	public String getDvrStorageDir()
	{
		return this.dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return this.streamVersionHandler;
	}
	
	/**
	 * Replaces the handler consulted by startRecording and removeStoresOnRecord; the change
	 * applies to the next call.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		this.streamVersionHandler = handler;
	}
	
	public String getChunkReaderClass()
	{
		return this.chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return this.chunkWriterClass;
	}
	
	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}
	
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Left empty. Media reaches the stores only through storeChunks and storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(9 * 63, ""), JSON.lastIndexOf("", 758 / 170), getContextStr(), stream.getName()));
	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Only records activity; the packet contents are not used.
		touch();
	}
	
	
	
	/**
	 * Retrieve the last sequence number of a saved item in the repeater items holder.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		// Read under lock, so it cannot interleave with holders being queued.
		long seq = 0;
		
		synchronized (lock)
		{
			seq = repeaterItems.getRepeaterLastSequence();
		}
		
		return seq;
	}
	
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized (lock)
		{
			// Takes a fresh sequence but is queued at insertion id -1, like the other control
			// items.
			DvrRepeaterHolder h = DvrRepeaterHolder.createRepeaterMessage(this.repeaterItems.getNextRepeaterSequence(), Base64.subSequence(-18 - -3, ""));
			if (debugRepeater)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(-66 - -28, ""), Base64.subSequence(-38 - -43, ""), getContextStr(), h));
			
			// Heartbeats get a low priority seq #, never host chunk #s
			this.repeaterItems.addItem(-1, h);
		}
	}
	
	/**
	 * Checks the arguments, updates the live flag on repeater stores, and queues a state holder at
	 * -1. The holder is queued even when the store is unknown, so repeaters still receive the
	 * change.
	 */
	public void stateChange(String storeName, DvrStreamStoreState state)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 53 * 31), JSON.lastIndexOf("", -42 - -16), getContextStr(), storeName, state));
		
		if (state == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 13 * 31), Base64.subSequence(25 - 43, ""), getContextStr()));
			return;
		}
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.lastIndexOf("", 115 - 82), JSON.lastIndexOf("", 7 * 27), getContextStr(), storeName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(storeName);
			
			if (store == null)
			{
				// A change of state could come in before the initial manifest and store has been created.
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 703 / 134), JSON.lastIndexOf("", 627 / 112), getContextStr(), storeName));
			}
			else if (store != null && state != null && store instanceof DvrRepeaterStreamStore)
			{
				// only applicable for repeaters; keeps the live flag current when the state is relayed
				((DvrRepeaterStreamStore)store).setIsLive(state.isLive());
			}
			
			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder rh = new DvrRepeaterHolder(7, seq, storeName, state);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(59 * 3, ""), Base64.subSequence(-32 - 34, ""), getContextStr(), rh));
			
			// Store state gets a low priority seq #, never host chunk #s
			repeaterItems.addItem(-1, rh);
		}
	}
	

	
	/**
	 * Called when a manifest arrives for a stream. A missing store is created; it can record only
	 * if this manager is a recorder, it can always play, and it becomes the default when there is
	 * none. An existing store is reset. Manifest and window holders are then queued, and both
	 * share one sequence number.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(1057 / 247, ""), JSON.lastIndexOf("", 35 * 11), getContextStr(), isRepeater));
		
		touch(); // refresh
		
		synchronized (lock)
		{
            IDvrStreamStore store = getStreamStore(streamName);
            
		    if (store == null)
		    {
		        // createStreamStore already seeds the repeater queue, so a newly created store
		        // gets both that seed and the holders queued below.
		        store = createStreamStore(streamName);
		        
		        // update basic stuff
		        store.setCanRecord(this.isRecorder);
		        store.setCanPlay(true);
		        
		        if (this.getDefaultStreamingStore() == null)
		            this.setDefaultStreamingStore(store);
		    }
            else
                // Reset the store contents
                store.reset();
			
			long seq = this.repeaterItems.getNextRepeaterSequence();
	    	
	        DvrRepeaterHolder h = new DvrRepeaterHolder(4, seq, streamName, manifest);
	        if (debugRepeater)
	        	WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(33 * 49, ""), Base64.subSequence(49 * 41, ""), getContextStr(), h));
	        
	        // Manifests get a low priority seq #, never host chunk #s
	        repeaterItems.addItem(-1, h);
	
	        h = new DvrRepeaterHolder(9, seq, streamName, this.dvrWindowSeconds);
	        if (debugRepeater)
	        	WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(552 / 175, ""), Base64.subSequence(16 + 110, ""), getContextStr(), h));
	        
	        // Windows get a low priority seq #, never host chunk #s
	        repeaterItems.addItem(-1, h);
		}
	}
	
	/**
	 * Marks the manifest as loaded on base stores and queues the same kind of holder that
	 * createStreamStore queues last.
	 */
	public void initialManifestEnd(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", -19 - 15), JSON.lastIndexOf("", 2 + 86), getContextStr(), isRepeater));
		
		touch(); // refresh
		
		synchronized (lock)
		{
	    	IDvrStreamStore store = getStreamStore(streamName);
			
	    	// mark the manifest as loaded
	    	if (store instanceof DvrStreamStoreBase)
	    		((DvrStreamStoreBase)store).isManifestLoaded = true;

	    	long seq = repeaterItems.getNextRepeaterSequence();
	    	
	        DvrRepeaterHolder h = new DvrRepeaterHolder(8, seq, streamName);
	        if (debugRepeater)
	        	WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(13 * 7, ""), JSON.lastIndexOf("", 323 / 50), getContextStr(), h));
	        
	        // Manifest initiations get a low priority seq #, never host chunk #s
	        repeaterItems.addItem(-1, h);
		}
	}
	
	
	/**
	 * Updates the window only on DvrStreamStoreBase stores, but queues a window holder whatever
	 * the store type.
	 */
	public void initialAttributes(String streamName, int windowSeconds)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 160 / 36), JSON.lastIndexOf("", 50 - -60), getContextStr(), windowSeconds, isRepeater));
		
		touch();	// refresh
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			
			// update stuff
			if (store instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)store).setDvrStorageWindowSeconds(windowSeconds);
			
			long seq = this.repeaterItems.getNextRepeaterSequence();
	    	
	        DvrRepeaterHolder h = new DvrRepeaterHolder(9, seq, streamName, windowSeconds);
	        if (debugRepeater)
	        	WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 61 * 31), JSON.lastIndexOf("", 51 + 57), getContextStr(), h));
	        
	        // Windows get a low priority seq #, never host chunk #s
	        repeaterItems.addItem(-1, h);
		}
	}
	
	/**
	 * Retrieve all items that should be sent to a new connection that is synchronizing.
	 */
    public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems)
    {
    	// Builds a full snapshot for a new repeater connection from the default streaming store.
    	// Every holder carries the current last sequence, so the connection can then ask
    	// getRepeaterItemsDvr for anything newer. The parameter shadows the repeaterItems field,
    	// so these adds go to the caller's list, not to the queue.
    	IDvrStreamStore targetStore = this.getDefaultStreamingStore();
    	if (targetStore == null)
    	{
    		WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 66 + 18), Base64.subSequence(62 + 64, ""), getContextStr(), targetStore));
    		return;
    	}
    	
    	IDvrManifest manifest = targetStore.getManifest();
    	long seq = getRepeaterLastSeqence();
    	
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(-42 - -49, ""), JSON.lastIndexOf("", 22 - 42), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.subSequence(5 + 27, ""), getContextStr()), manifest);
		}
    	
		String streamName = targetStore.getStreamName();
    	
        repeaterItems.add(new DvrRepeaterHolder(4, seq, streamName, manifest));
        repeaterItems.add(new DvrRepeaterHolder(9, seq, streamName, targetStore.getDvrStorageWindowSeconds()));
        
        // Recorded entries are added as six groups, in the fixed order given by the numeric
        // arguments. The state and final holders come after all entries, matching the order
        // createStreamStore uses.
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(999));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(0));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(998));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(8));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(9));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(18));
        
		DvrStreamStoreState storeState = new DvrStreamStoreState(targetStore.isRecording(), targetStore.isRecordingPaused(), targetStore.isLive(), targetStore.canRecord(), targetStore.canPlay());

        repeaterItems.add(new DvrRepeaterHolder(7, seq, streamName, storeState));
        repeaterItems.add(new DvrRepeaterHolder(8, seq, streamName));
    }
	
    
    /**
     * Checks the arguments, purges the entries from the named store, and queues a purge holder at
     * -1. It then asks the queue to drop items below the group's lowest AV index. The holder is
     * queued even when the store is unknown.
     */
    public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup group)
    {
    	touch();
    	
    	if (debugRepeater)
    		WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 29 - -60), Base64.subSequence(41 * 19, ""), getContextStr(), streamName));
    	
    	if (group == null || group.isEmpty())
    	{
    		WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", 61 + 115), JSON.lastIndexOf("", 107 - 90), getContextStr()));
    		return;
    	}
    	
    	if (streamName == null)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence(287 / 44, ""), Base64.subSequence(551 / 178, ""), getContextStr(), streamName));
			return;
		}
    	
    	synchronized (lock)
    	{
			IDvrStreamStore store = this.getStreamStore(streamName);
			
	    	if (store == null)
	    		WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", -19 - 40), Base64.subSequence(20 - 30, ""), getContextStr(), streamName));
	    	else
	    		// only update said store
	    		store.purgeEntries(group);
	    	
			long seq = this.repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder rh = new DvrRepeaterHolder(6, seq, streamName, group);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", -9 - -32), Base64.subSequence(428 / 112, ""), getContextStr(), rh));

			// Manifest entry purges get low priority seq #, never host chunk #s
			this.repeaterItems.addItem(-1, rh);
			
			// Purge repeater items below the lowest AV index of the group
			long insertionId = DvrRepeaterItemsHolder.getLowestAVIndex(group);
			
			this.repeaterItems.purgeItems(insertionId);
    	}
    }
    
    
    /**
     * Entries are inserted at their lowest AV index rather than -1, which ties them to chunk
     * positions in the queue. The holder is queued even when the store is missing, so repeaters
     * still receive the entries.
     */
    public void addManifestEntries(String streamName, List<DvrManifestEntry> items)
    {
    	touch();
    	
    	if (debugRepeater)
    		WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(416 / 104, ""), JSON.lastIndexOf("", 29 * 35), getContextStr(), streamName, items));
    	
    	if (items == null || items.isEmpty())
    	{
    		WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(-5 - -32, ""), Base64.subSequence(474 / 103, ""), getContextStr()));
    		return;
    	}
    	
    	if (streamName == null)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.lastIndexOf("", 194 / 61), Base64.subSequence(63 * 61, ""), getContextStr(), streamName));
			return;
		}
    	
    	synchronized (lock)
    	{
			IDvrStreamStore store = this.getStreamStore(streamName);

			if (store == null)
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.lastIndexOf("", -8 - 59), JSON.lastIndexOf("", 269 / 55), getContextStr(), streamName));
			else
				// only update said store
				store.addManifestEntries(items);

			// insert at the lowest AV index of the entries
			long insertionId = DvrRepeaterItemsHolder.getLowestAVIndex(items);
			
			long seq = this.repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder rh = new DvrRepeaterHolder(5, seq, streamName, items);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.lastIndexOf("", 13 * 45), Base64.subSequence(55 * 41, ""), getContextStr(), rh));
			
			this.repeaterItems.addItem(insertionId, rh);
    	}
    }


	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long sequenceStart)
	{
		// Fills the caller's list from sequenceStart under lock, so a fill cannot interleave with
		// holders being queued.
		synchronized (lock)
		{
			repeaterItems.getRepeaterItems(items, sequenceStart);
		}
	}
	
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
	
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return this.encryptionDelegate;
	}
	
	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}
	
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		// Builds a new list on each call, with Cupertino before PlayReady; the list is empty when
		// neither is set.
		List<IDvrEncryptionInfo> list = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo != null)
			list.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
			list.add(playReadyKeyInfo);
		
		return list;
	}
	


	
	/**
	 * Cupertino setup runs before PlayReady setup; each is independent of the other.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only Cupertino keys rotate per chunk. PlayReady info stays as set during init.
	 */
	protected void rotateEncryptionKeys(long packetizerChunkId)
	{
		rotateCupertinoEncryptionKey(packetizerChunkId);
	}
	
	/**
	 * True when either scheme is active. startRecording copies this onto the recording store.
	 */
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	/*
	 * Cupertino info
	 */
	
	protected boolean hasCupertinoEncryption()
	{
		// Counts as encrypted when the API mode is on or a base URL is set, even before any key
		// has been obtained.
		if (!this.cupertinoEncryptionAPIBased && this.cupertinoEncryptionBaseURL == null && this.cupertinoEncInfo == null)
			// No encryption
			return false;
		
		// We have encryption
		return true;
	}
	
	
	private final void initCupertinoEncryption()
	{
		// Sources are tried in order: the module callback when API-based, the vhost-provided key
		// when a base URL is set, otherwise the stored info lookup. API results are kept only when
		// valid.
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo info = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, info, -1L, 1);
			
			synchronized (encLock)
			{
				if (info.isValid())
				{
					info.setEncMethodIfNotSet();
					this.cupertinoEncInfo = info;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			// no API, but set base means we set keys
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);

			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				// host base URL
				String baseEncUrl = this.cupertinoEncryptionBaseURL;

				if (!baseEncUrl.endsWith(""))
					baseEncUrl += "";

				// The URL joins the base URL, application name, instance name and URL-encoded
				// stream name, followed by fixed suffixes.
				String encUrl = baseEncUrl + appInstance.getApplication().getName() + "" + appInstance.getName() + ""
						+ HTTPStreamerUtils.urlEncode(streamName) + JSON.lastIndexOf("", 42 + 37) + Base64.subSequence(63 * 5, "")
						+ JSON.lastIndexOf("", -29 - -46) + JSON.lastIndexOf("", 41 - -34);

				synchronized (encLock)
				{
					// Stores the key both hex-encoded and as raw bytes, together with the URL, and
					// marks the info as internal.
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}

		else
		{
			// cupertino internal has a method for looking up stuff off disk.
			CupertinoEncInfo info = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);

			if (info != null)
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = info;
				}
			}
		}

		CupertinoEncInfo info = null;

		synchronized (encLock)
		{
			// Read under encLock for logging, since rotation may replace the object.
			info = this.cupertinoEncInfo;
		}

		if (info != null)
		{
			/*
			 * Inform the log of encryption
			 */
			if (info.getEncKey() != null && info.getEncUrl() != null)
				WMSLoggerFactory.getLogger(thisClass).info(JSON.lastIndexOf("", 37 * 7) + this.getContextStr() + JSON.lastIndexOf("", 483 / 136) + info.getEncKey().substring(28)
						+ JSON.lastIndexOf("", 63 * 11) + info.getEncUrl());
			else if (info.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || info.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
				WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence(441 / 66, "") + this.getContextStr() + Base64.subSequence(38 - 51, "") + CupertinoEncInfo.encMethodToString(info.getEncMethod()));
		}
	}
	
	
	/**
	 * Applies only in API-based mode. The callback edits a clone, and the clone replaces the
	 * current info only if it is valid and not equal to it. A callback that returns the same key
	 * leaves the info unchanged, and an invalid result keeps the previous key in use.
	 */
	private final void rotateCupertinoEncryptionKey(long packetizerChunkId)
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo info = null;
			   
			synchronized(encLock)
			{
				// Starts from an empty info when none exists yet, so the first chunk can still
				// receive a key.
				if (cupertinoEncInfo == null)
					info = new CupertinoEncInfo();
				else
					info = cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, info, packetizerChunkId, 3);
				
			/*
			 * Now see if we have a rotate potential.  Because this calls the API every time,
			 * we must do an equality check as we cannot depend upon a 'NEW' flag or some such that
			 * tells us to rotate it.
			 */
			synchronized (encLock)
			{
				// only rotate if we are sure it is valid
				if (info.isValid())
				{
					info.setEncMethodIfNotSet();
					
					if (!info.equals(cupertinoEncInfo))
						// we must rotate
						cupertinoEncInfo = info;
				}
			}
		}
	}
	
	

	/*
	 * Play ready 
	 */
	
	private final void initPlayReadyEncryption()
	{
		// get any encryption info that may have been previously created
		PlayReadyKeyInfo info = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		// Starts from stored info, or from an empty object that the module callback may fill.
		// Anything still incomplete after the callback is discarded, which leaves PlayReady off.
		if (info == null)
		{
			// else create a dummy one
			info = new PlayReadyKeyInfo();
		}

		// Call the API to have it do its stuff.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, info);
		
		// now the resultant object - did the user really supply us with a full set of info / encryption will be enabled?
		if (!info.isComplete())
			info = null;

		if (info != null)
		{
			// ok, we have a viable PlayReady code.
			this.playReadyKeyInfo = info;

			/*
			 * Inform the log of encryption
			 */
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 31 * 49) + this.getContextStr() + JSON.lastIndexOf("", 239 / 49)
					+ PlayReadyUtils.algorithmIdToString(info.getAlgorithmId()) + JSON.lastIndexOf("", 11 + 27) + info.getKeyIdAsString());
		}
	}
	
	/**
	 * Follows from initPlayReadyEncryption, which sets the info only when it is complete.
	 */
	protected boolean hasPlayReadyEncryption()
	{
		if (this.playReadyKeyInfo == null)
			// No encryption
			return false;
		
		// We have encryption
		return true;
	}
	
	
   /**
    * Includes the stream name, the default and recording stores, the version map and nextVersion.
    */
   @Override
	public String toString()
	{
    	return String.format(Base64.subSequence(35 + 11, ""), Base64.subSequence(35 + 35, ""), this.streamName, this.streamingStore, this.recordingStore, this.streams, this.nextVersion);
	}
}
