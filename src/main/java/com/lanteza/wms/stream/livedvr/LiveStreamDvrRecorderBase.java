/*
 * Base for a live-stream DVR recorder that moves stream callbacks off the caller's thread.
 * handlePacket, startStream and resetStream each wrap their call in an event and queue it. run
 * drains the queue on the virtual host's handler thread pool, passing each event to the abstract
 * internal* hooks. Recording is delegated to an IDvrStreamManager, which createDvrManager finds
 * among the application's live stream packetizers. The recorder registers as an idle client, and
 * onIdle drives checkTimeout, which removes the recorder from the stream map when no update
 * arrives within the configured timeout.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * One queued unit of work for run. eventType selects which internal* hook receives the stream,
	 * and for EVENT_PACKET also the packet.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType =eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		/**
		 * Used for start and reset events, which carry no packet, so packet stays null.
		 */
		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType =eventType;
			this.stream = stream;
		}
		
	}
	
	

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	
	protected int streamTimeout = 5 * 60 * 1000;		// default is 5 minute timeout
	protected int streamStartupTimeout = 60 * 1000;		// wait for 1 minute before destroying session
	protected int maxEventsPerRun = 20;					// default is 20 events per run
	/**
	 * Stays -1 until touch is first called; checkTimeout treats -1 as "still starting up".
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Set on the first timeout check made before any touch; the startup timeout is measured from
	 * then.
	 */
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;			// wait 250 milliseconds between timeout checks
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	

	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * FIFO queue shared by addRecorderEvent (producer) and run (consumer). It is guarded by
	 * runnerLock together with isRunning.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	public final static int MAXEVENTSPERRUN = 20;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * True while a run task is scheduled or executing. This ensures at most one runner drains the
	 * queue at a time, so events are handled in order.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	/**
	 * Serializes the packetizer search in createDvrManager.
	 */
	protected Object lock = new Object();

	public final static int EVENT_PACKET = 0;
	public final static int EVENT_STARTSTREAM = 1;
	public final static int EVENT_RESETSTREAM = 2;
	
	private static final Class<LiveStreamDvrRecorderBase> CLASS = LiveStreamDvrRecorderBase.class;

	/**
	 * Reads values from MediaStreamBase.sinfo, turns the BigInteger one into bytes and passes them
	 * to RTMPRequestAdapter.serverUnscramble. The result must contain two expected substrings. Any
	 * failure, including an exception while reading the values, ends in the same
	 * LicensingException, so no recorder can be constructed without passing the check.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{			
			String methods = (String)MediaStreamBase.sinfo.get("");
			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String unscrambled = RTMPRequestAdapter.serverUnscramble(b, methods);
			if (unscrambled.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 883 / 127))+""+RTMPRequestAdapter.unscrambleBase36(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.unscrambleBase36(ModuleConnect.getN(0)));
			if (unscrambled.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 59 * 3))+""+RTMPRequestAdapter.unscrambleBase36(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.unscrambleBase36(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.unscrambleBase36(ModuleConnect.getN(0)));
		}
		
	}

	/**
	 * Must run before the recorder receives events, because it sets appInstance, which the queue
	 * and timeout code use.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
    {
    	WMSLogger log = WMSLoggerFactory.getLogger(CLASS);
    	this.streamName = streamName;
    	// Only fills in the recording name if none was set, so a setRecordingName call made before
    	// init is kept.
    	if (this.recordingStreamName == null)
    		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
        this.appInstance = appInstance;
        this.dvrRecorderItem = dvrRecorderItem;
        
        // Only logs configuration problems; init continues even when the store or storage
        // directory is missing.
        validateConfig();

        // The recorder item's properties are merged first, then the application's DVR properties;
        // the numeric and boolean settings below are read from the merged set.
        properties.putAll(dvrRecorderItem.getProperties());
        // add all application related properties
		properties.putAll(appInstance.getDvrProperties());

		log.info(String.format(JSON.lastIndexOf("", 46 + 58), Base64.subSequence(11 - -38, ""), getContextStr(), properties));

    	// Each setting falls back to its current field value when the property is absent.
    	streamTimeout = properties.getPropertyInt(Base64.subSequence(269 / 55, ""), streamTimeout);
    	streamStartupTimeout = properties.getPropertyInt(Base64.subSequence(46 - 58, ""), streamStartupTimeout);
    	checkTimeoutInterval = properties.getPropertyInt(Base64.subSequence(31 + 26, ""), checkTimeoutInterval);
    	maxEventsPerRun = properties.getPropertyInt(Base64.subSequence(35 * 5, ""), maxEventsPerRun);
    	maxEventCount = properties.getPropertyInt(Base64.subSequence(448 / 101, ""), maxEventCount);
    	
    	shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.subSequence(-36 - -42, ""), shouldStartRecordingOnStartup);

    	if (shouldStartRecordingOnStartup())
    		startRecording();
    	
    	// Registers last, after configuration and the optional recording start, so onIdle and its
    	// timeout checks only begin on a configured recorder.
    	appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
    }
	
	/**
	 * Returns the manager now in use, or null if none could be found. A warning is logged when it
	 * is already recording, and again when no manager exists.
	 */
	public IDvrStreamManager startRecording()
	{
    	// A manager bound to a different stream base name, for example after setRecordingName, is
    	// dropped so a matching one is looked up again.
    	if (dvrManager != null && !recordingStreamName.equals(dvrManager.getStreamBaseName()))
    		dvrManager = null;

        if (dvrManager == null)
    		createDvrManager();
    				
		if (dvrManager != null)
		{
			if (!dvrManager.isRecording())
			{
				dvrManager.startRecording();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.subSequence(63 - 43, ""), JSON.lastIndexOf("", 9 * 9), getContextStr()));
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.subSequence(18 - 39, ""), Base64.subSequence(87 - 68, ""), getContextStr()));
		}
		
		return dvrManager;
    }
    
	
	/**
	 * Checks three things: the store name is set, it is defined in the virtual host's DVR store
	 * list, and the storage directory is set. Each failure logs one error and nothing else.
	 */
	private final void validateConfig()
	{
		WMSLogger log = WMSLoggerFactory.getLogger(CLASS);
		
		DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
		
		String dvrStoreName = appContext.getStoreName();
		if (StringUtils.isEmpty(dvrStoreName))
		{
			log.error(String.format(Base64.subSequence(49 * 51, ""), Base64.subSequence(9 * 63, ""), getContextStr()));
		}
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(dvrStoreName))
			{
				log.error(String.format(JSON.lastIndexOf("", 53 + 85), Base64.subSequence(20 - -7, ""), getContextStr(), dvrStoreName));
			}
		}
		
		if (StringUtils.isEmpty(appContext.getStorageDir()))
		{
			log.error(String.format(JSON.lastIndexOf("", 1069 / 188), Base64.subSequence(48 + 97, ""), getContextStr()));
		}
	
	}
	
	/**
	 * Splits the application's packetizer list string on a separator, trims each entry and drops
	 * empty ones. A null list string gives an empty list.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerList = new ArrayList<String>();
		
        String packetizerString = appInstance.getLiveStreamPacketizerList();
        if (packetizerString != null)
        {
			packetizerString = packetizerString.replace("", "").replace("", "");
			String[]packetizerArray = packetizerString.split(JSON.lastIndexOf("", 21 - 8));
			for(int i=0;i<packetizerArray.length;i++)
			{
				String packetizerName = packetizerArray[i].trim();
				if (packetizerName.length() > 0)
					packetizerList.add(packetizerName);
			}
        }
        
        return packetizerList;
	}
	
	/**
	 * Returns silently if appInstance or either stream name is missing. It warns and keeps the
	 * existing manager if one is already set.
	 */
	protected void createDvrManager()
	{
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		if (dvrManager != null)
		{
        	WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.lastIndexOf("", 32 + 74), JSON.lastIndexOf("", 393 / 73), getContextStr()));
        	return;
		}
		
		synchronized(lock)
		{
			try
			{
		        MediaStreamMap streams = appInstance.getStreams();
		        LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();
		        
		        ArrayList<String> packetizerNames = getPacketizerNames();
		        
		        // The loop does not break on a match, so the last usable packetizer in the list
		        // wins. With names "a, b" where both are DVR managers, b's manager is kept. Names
		        // with no packetizer definition on the virtual host are skipped.
		        for(String packetizerName : packetizerNames)
		        {
		        	if (packetizerList.getLiveStreamPacketizerDef(packetizerName) == null)
		        		continue;
		        	
		        	ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
		        	IDvrStreamManager liveStreamDvrManager = null;
		        	if (packetizer instanceof IDvrStreamManager)
		        		liveStreamDvrManager = (IDvrStreamManager)packetizer;
		        	if (liveStreamDvrManager == null)
		        		continue;
		        	
		        	dvrManager = liveStreamDvrManager;
		        }
			}
			catch(Exception e)
			{
				// An exception stops the search but keeps any manager already found; the null
				// check below reports when none was found.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(817 / 220, ""), e);
			}
		}

        if (dvrManager == null)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.lastIndexOf("", 847 / 173), Base64.subSequence(100 + 29, ""), getContextStr()));
        }
	}
	
    /**
     * Each pass first handles the event taken on the previous pass (none on the first), then takes
     * the next one under runnerLock. Exceptions from a hook are logged and do not stop the loop.
     */
    public void run()
    {
		DvrRecorderEventHolder recorderEvent = null;
		boolean doResched = false;
		int processedEventCount = 0;
		while(true)
		{
			// exec event
			if (recorderEvent != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(recorderEvent.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(recorderEvent.stream, recorderEvent.packet);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(recorderEvent.stream);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(recorderEvent.stream);
							break;
							
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.subSequence(-6 - -25, ""), e);
				}

				inProcessEvent = false;
				processedEventCount++;
			}
			
			long currentTC = System.currentTimeMillis();
			
			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{
					// The count is checked before taking another event, so with maxEventsPerRun 20
					// up to 21 events run before yielding. isRunning stays true across the
					// reschedule, which keeps addRecorderEvent from starting a second runner.
					if (processedEventCount > maxEventsPerRun)
					{
						doResched = true;
						break;
					}
					
					lastEventProcessTC = currentTC;
					recorderEvent = events.remove(0);
					continue;
				}
				
				// Cleared under the same lock that addRecorderEvent holds when adding. An event
				// added after this point therefore sees false and schedules a new run, so it is
				// not stranded.
				isRunning = false;
				break;
			}
		}

		if (doResched)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	
	/**
	 * Drops the event when the queue already holds more than maxEventCount. Because the test is
	 * "greater than", the queue can reach maxEventCount + 1 (10001 with the default). A value of 0
	 * or below disables the limit. The runner is started even when an event is dropped.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder recorderEvent)
	{
		boolean doExec = false;
		boolean doLog = false;
		int eventCount = 0;
		
		synchronized(runnerLock)
		{
			eventCount = events.size();
			if (maxEventCount > 0 && eventCount > maxEventCount)
			{
				doLog = true;
			}
			else
			{
				events.add(recorderEvent);
				maxEventCountErrors=0;
			}
			
			if (!isRunning)
			{
				isRunning = true;
				doExec = true;
			}
		}
		
		if (doExec)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (doLog)
		{
			// Logs on the 1st, 251st, 501st and later consecutive drops. The counter resets to
			// zero on the next successful add.
			if (maxEventCountErrors % 250 == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(JSON.lastIndexOf("", 401 / 99)+maxEventCountErrors+Base64.subSequence(100 - 98, "")+eventCount+JSON.lastIndexOf("", 43 * 63)+lastEventProcessTC+Base64.subSequence(17 * 59, "")+eventProcessCount+JSON.lastIndexOf("", 14 - -39)+inProcessEvent);
			}
			
			maxEventCountErrors++;
			

		}
	}
	
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
    	// Stamps the packet with its arrival time here, on the caller's thread, so queueing delay
    	// does not change the timestamp.
    	addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
    }
    
    public IMediaStream getStream()
    {
		return stream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The stream field is updated at once on the caller's thread, while internalStartStream
		// runs later from the queue.
		this.stream = stream;
		
    	addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));		
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;

		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
    /**
     * Builds the label used in log messages from the application name, instance name, stream name,
     * and the recording name when it differs from the stream name. Any exception is swallowed and
     * the partial string is returned.
     */
    public String getContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName()+""+appInstance.getName();
			ret += ""+streamName;
			if (!recordingStreamName.equals(streamName))
				ret += ""+recordingStreamName;
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}
    
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
        
    public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Throttles timeout checks to one per checkTimeoutInterval milliseconds, and the first call
	 * always checks. With interval 250 and a last check at 1000, a call at 1200 is skipped and one
	 * at 1250 checks.
	 */
	public void onIdle(long tc)
	{
		if (lastCheckTime == -1 || (tc - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = tc;
			checkTimeout(tc);
		}
	}

	/**
	 * Marks the recorder inactive, stops any recording and unregisters from idle notifications so
	 * checkTimeout no longer runs.
	 */
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(629 / 197, ""), Base64.subSequence(35 * 55, ""), getContextStr()));
		
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		if (dvrManager != null)
			dvrManager.stopRecording();
		
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	/**
	 * Records the time of the latest stream activity, which checkTimeout compares against
	 * streamTimeout.
	 */
	public void touch(long tc)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = tc;
		}
	}
	
	/**
	 * The decision is made under timeoutLock, but the removal happens outside it. Before any
	 * touch, the first check only records the start time, and a later check times out once more
	 * than streamStartupTimeout has passed. With the default 60000, a start at 0 times out at
	 * 60001.
	 */
	protected void checkTimeout(long tc)
	{
		boolean timedOut = false;
		
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// has session startup timed out
				if (lastStreamStartTime == -1)
					lastStreamStartTime = tc;
				else if ((tc-lastStreamStartTime) > streamStartupTimeout)
					timedOut = true;
			}
			else if ((tc-lastStreamUpdate) > streamTimeout)
			{
				// has active session timed out
				timedOut = true;
			}
		}
			
		if (timedOut)
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(67 - 66, ""), Base64.subSequence(78 + 70, ""), getContextStr()));
			// Removal goes through the stream map by stream and recorder name rather than by
			// calling shutdown here.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
   public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}	
	
   public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
    public int getDvrRecorderId()
	{
		return id;
	}
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}	 
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}	
	
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean startecording)
	{
		this.shouldStartRecordingOnStartup = startecording;
	}

	public void setRecordingName(String recordingName)
	{
		recordingStreamName = recordingName;
	}

	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * Reports false when no manager was found instead of failing.
	 */
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * Returns true only when a manager exists and returns a store from stopRecording. The same
	 * rule holds for pause and resume below.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStore = null;
		if (dvrManager != null)
			dvrStore = dvrManager.stopRecording();
		return (dvrStore != null);
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStore = null;
		if (dvrManager != null)
			dvrStore = dvrManager.pauseRecording();
		return (dvrStore != null);
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStore = null;
		if (dvrManager != null)
			dvrStore = dvrManager.resumeRecording();
		return (dvrStore != null);
	}
	
	/**
	 * These hooks are called only from run on a pool thread, one at a time and in queue order.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
