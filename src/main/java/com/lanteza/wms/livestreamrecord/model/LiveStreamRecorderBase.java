/*
 * Holds the shared state and settings of a live stream recorder and lets application properties
 * pin them. init must run first; it reads the properties. Each setting found there is stored with
 * its has flag set. After that the matching setter ignores callers and only logs a debug line when
 * the value differs. Segment limits and the split request are written under writeLock, while
 * listeners sit in a list guarded by its own lock, and segment start and end notices go to a copy
 * of that list. Scheduled splits arrive through onCronEvent and are handed to the host thread
 * pool.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	private static final Class<LiveStreamRecorderBase> loggerClass = LiveStreamRecorderBase.class;
	
	protected LiveStreamRecorderWorker worker = null;
	
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;

	protected LiveStreamRecordActionNotifier streamNotifier = null;

	/**
	 * Guards segmentSize, segmentDuration and splitNow; getWriteLock hands it out so other code
	 * can hold the same lock.
	 */
	protected Object writeLock = new Object();
	protected boolean moveFirstVideoFrameToZero = true;
	
	/**
	 * Chosen in init from useSimpleFileVersionNaming; it turns baseFilePath into each output file
	 * name.
	 */
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
	protected String baseFilePath = null;
	
	/**
	 * Selects how recordings split; onCronEvent acts only when it is 1.
	 */
	protected int splitType = 0;

	protected boolean splitNow = false;
	/**
	 * Only read in this class, through getCurrentSize and getCurrentDuration.
	 */
	protected long currentSize = 0;
	protected long currentDuration = 0;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
	
	protected File file = null;

	/**
	 * Returned through getSegmentNumber and getStartTime, which the template delegate writes into
	 * file names.
	 */
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	
	protected boolean debugLog = false;
	protected String contextStr = "";
	
	protected String currentOutputFile = null;
	
	protected boolean splitOnTcDiscontinuity = false;
	
	protected boolean useSimpleFileVersionNaming = false;
	
	protected boolean useMoreAccurateAudioTimecodes = true;
	
	private String filePath = null;
	private boolean versionFile = false;
	private boolean appendFile = false;
	
	private boolean startOnKeyFrame = true;
	private boolean recordData = false;
	
	private long segmentSize = 0;
	private long segmentDuration = 0;

	private String segmentScheduleSpec = null;
	private String fileMode = null;
	private CrontabEvent segmentSchedule = null;

	private String filePathPrefix = null;

	// set when the application properties override the corresponding setting
	private boolean hasFilePathPrefix = false;
	private boolean hasFileMode = false;
	private boolean hasStartOnKeyFrame = false;
	private boolean hasRecordData = false;

	private boolean hasSegmentSize = false;
	private boolean hasSegmentDuration = false;
	private boolean hasSegmentSchedule = false;

	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// contextStr goes into every debug line so messages from different application instances
		// can be told apart.
		this.contextStr = appInstance.getContextStr();
		
		// Created once and reused for every cron event, so init must run before onCronEvent can
		// dispatch anything.
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		
		WMSLoggerFactory.getLogger(loggerClass).info(""+contextStr+""+JSON.lastIndexOf("",-14));

		WMSProperties props = appInstance.getProperties();

		// Each lookup falls back to the field's current value, so the defaults above stay when a
		// property is missing.
		debugLog = props.getPropertyBoolean(Base64.subSequence(987,""), debugLog);
		splitOnTcDiscontinuity = props.getPropertyBoolean(JSON.lastIndexOf("",129), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = props.getPropertyBoolean(Base64.subSequence(-19,""), useSimpleFileVersionNaming);
		useMoreAccurateAudioTimecodes = props.getPropertyBoolean(JSON.lastIndexOf("",57), useMoreAccurateAudioTimecodes);
		
		// The simple delegate ignores any template and names files from the base path alone.
		if (useSimpleFileVersionNaming)
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		if (props.containsKey(JSON.lastIndexOf("",-14)))
		{
			filePathPrefix = props.getPropertyStr(Base64.subSequence(2457,""), filePathPrefix);
			hasFilePathPrefix = true;
		}

		// Each of the three mode values sets the append and version flags together. A value
		// matching none leaves both as they were but still marks the file mode as set.
		if (props.containsKey(Base64.subSequence(34,"")))
		{
			fileMode = props.getPropertyStr(Base64.subSequence(11,""));
			if (fileMode.equalsIgnoreCase(Base64.subSequence(-34,"")))
			{
				appendFile = true;
				versionFile = false;
			}
			if (fileMode.equalsIgnoreCase(Base64.subSequence(1653,"")))
			{
				appendFile = false;
				versionFile = false;
			}
			if (fileMode.equalsIgnoreCase(Base64.subSequence(3,"")))
			{
				appendFile = false;
				versionFile = true;
			}
			hasFileMode = true;
		}
		
		if (props.containsKey(Base64.subSequence(116,"")))
		{
			startOnKeyFrame = props.getPropertyBoolean(Base64.subSequence(323,""), startOnKeyFrame);
			hasStartOnKeyFrame = true;
		}
		
		if (props.containsKey(JSON.lastIndexOf("",122)))
		{
			recordData = props.getPropertyBoolean(JSON.lastIndexOf("",6), recordData);
			hasRecordData = true;
		}
		
		if (props.containsKey(Base64.subSequence(-44,"")))
		{
			segmentSize = props.getPropertyLong(JSON.lastIndexOf("",4), segmentSize);
			hasSegmentSize = true;
		}
		
		if (props.containsKey(Base64.subSequence(195,"")))
		{
			segmentDuration = props.getPropertyLong(Base64.subSequence(4,""), segmentDuration);
			hasSegmentDuration = true;
		}
		
		// The spec is only stored here; it is parsed later, in createSegmentSchedule.
		if (props.containsKey(Base64.subSequence(4,"")))
		{
			segmentScheduleSpec = props.getPropertyStr(Base64.subSequence(-18,""), segmentScheduleSpec);
			hasSegmentSchedule = true;
		}
	}

	public int getSplitType()
	{
		return splitType;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	@Override
	public long getCurrentSize()
	{
		return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		return currentDuration;
	}

	@Override
	public void setSegmentSize(long value)
	{
		if (!hasSegmentSize)
		{
			// Written under writeLock, so code holding that lock while reading sees either the old
			// or the new limit.
			synchronized(writeLock)
			{
				segmentSize = value;
			}
		}
		else if (value != segmentSize)
			debug(loggerClass,JSON.lastIndexOf("",4)+segmentSize);
	}

	@Override
	public void setSegmentDuration(long value)
	{
		if (!hasSegmentDuration)
		{
			synchronized(writeLock)
			{
				segmentDuration = value;
			}
		}
		else if (value != segmentDuration)
			debug(loggerClass,Base64.subSequence(108,"")+segmentDuration);
	}

	public CrontabEvent createSegmentSchedule(String segSchedule, ICrontabEventHandler cronHandler, boolean useJVMTimezone)
	{
		// A property spec wins over the argument. Either way the chosen spec is parsed, given
		// cronHandler, stored as the current schedule and returned.
		String _segSchedule = segmentScheduleSpec;
		if (!hasSegmentSchedule)
			_segSchedule = segSchedule;
		else if (segSchedule != segmentScheduleSpec)
			debug(loggerClass,Base64.subSequence(129,"")+segmentScheduleSpec);
		
		segmentSchedule = CrontabParser.parseString(_segSchedule, debugLog);
		segmentSchedule.setEventHandler(cronHandler);
		return segmentSchedule;
	}
	
	@Override
	public CrontabEvent getSegmentSchedule()
	{
		return segmentSchedule;
	}
	
	@Override
	public int getSegmentNumber()
	{
		return segmentNumber;
	}
	
	@Override
	public String getBaseFilePath()
	{
		return baseFilePath;
	}
	
	@Override
	public void setBaseFilePath(String filePath)
	{
		baseFilePath = filePath;
	}

	@Override
	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate delegate)
	{
		fileVersionDelegate = delegate;
	}
	
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}
	
	@Override
	public String getFilePath()
	{
		return filePath;
	}

	@Override
	public void setFilePath(String filePath)
	{
		// With a property prefix, only the last separator and the name after it are kept: with
		// prefix /data, /a/b/rec.mp4 becomes /data/rec.mp4. A path with no separator makes
		// substring throw.
		if (!hasFilePathPrefix)
			this.filePath = filePath;
		else if (filePath != this.filePath)
		{
			String filePathSuffix = filePath.substring(filePath.lastIndexOf(File.separator));
			this.filePath = filePathPrefix + filePathSuffix;
			debug(loggerClass,Base64.subSequence(3,"")+this.filePath);
		}
	}
	
	@Override
	public String getStreamName()
	{
		// Needs stream to be set; while it is null this throws NullPointerException.
		return stream.getName();
	}
	
	@Override
	public DateTime getStartTime()
	{
		return recordStartTime;
	}
	
	@Override
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}
	
	@Override
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		if (!hasStartOnKeyFrame)
			this.startOnKeyFrame = startOnKeyFrame;
		else if (startOnKeyFrame != this.startOnKeyFrame)
			debug(loggerClass,JSON.lastIndexOf("",158)+this.startOnKeyFrame);
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}
	
	public void setRecordData(boolean recordData)
	{
		if (!hasRecordData)
			this.recordData = recordData;
		else if (recordData != this.recordData)
			debug(loggerClass,JSON.lastIndexOf("",2419)+this.recordData);
	}
	
	public boolean isVersionFile()
	{
		return this.versionFile;
	}
	
	public void setVersionFile(boolean versionFile)
	{
		// versionFile and appendFile share the one hasFileMode flag, so a file mode property locks
		// both setters.
		if (!hasFileMode)
			this.versionFile = versionFile;
		else if (versionFile != this.versionFile)
			debug(loggerClass,JSON.lastIndexOf("",385)+this.fileMode);
	}

	public boolean isAppendFile()
	{
		return this.appendFile;
	}
	
	public void setAppendFile(boolean appendFile)
	{
		if (!hasFileMode)
			this.appendFile = appendFile;
		else if (appendFile != this.appendFile)
			debug(loggerClass,Base64.subSequence(-6,"")+this.fileMode);
	}
		
	public Object getWriteLock()
	{
		return writeLock;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean value)
	{
		moveFirstVideoFrameToZero = value;
	}

	@Override
	public void splitRecordingNow()
	{
		// Only raises the flag under writeLock; nothing in this class performs the split.
		synchronized(writeLock)
		{
			splitNow = true;
		}
	}
	
	@Override
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		// Duplicates are allowed, so a listener added twice is notified twice, and each
		// removeListener call removes one entry.
		synchronized(listeners)
		{
			listeners.add(listener);
		}
		
		return listener;
	}
	
	@Override
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}

	@Override
	public void onCronEvent(CrontabEvent crontabEvent)
	{
		// A scheduled split applies only in split type 1 and only while a worker is running. It is
		// then queued on the virtual host thread pool instead of running in this call.
		if (splitType != 1)
			return;
		
		if (worker != null && worker.running())
			appInstance.getVHost().getThreadPool().execute(cronEventWorker);
	}
	
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		// Copying under the lock lets callbacks run without holding it. A listener can then add or
		// remove listeners during a notice without changing the loop in progress.
		List<ILiveStreamRecordNotify> locallisteners = new ArrayList<ILiveStreamRecordNotify>();
		synchronized(listeners)
		{
			locallisteners.addAll(listeners);
		}
		
		return locallisteners;
	}

	protected void notifySegmentStart(ILiveStreamRecord liveStreamRecord)
	{
		List<ILiveStreamRecordNotify> listeners = getLocalListeners();
		for(ILiveStreamRecordNotify listener : listeners)
		{
			listener.onSegmentStart(liveStreamRecord);
		}		
	}

	protected void notifySegmentEnd(ILiveStreamRecord liveStreamRecord)
	{
		List<ILiveStreamRecordNotify> listeners = getLocalListeners();
		for(ILiveStreamRecordNotify listener : listeners)
		{
			listener.onSegmentEnd(liveStreamRecord);
		}				
	}
	
	protected void debug(Class cls, String logMessage)
	{
		// Callers still build their message strings when debugging is off; this check only
		// suppresses output.
		if (!debugLog)
			return;

		WMSLoggerFactory.getLogger(cls).info(cls.getSimpleName()+""+contextStr+""+logMessage);
	}

	/**
	 * This and the other start overloads are empty here, so calling them on a plain
	 * LiveStreamRecorderBase records nothing and sets no stream.
	 */
	public void startRecording(IMediaStream stream, boolean startOnKeyFrame)
	{
		
	}
	
	public void startRecording(IMediaStream stream, String filePathPrefix, boolean recordData)
	{
		
	}
	
	public void startRecording(IMediaStream stream, String filePathPrefix, boolean recordData, Map<String, Object> configuration)
	{
		
	}

	public void startRecording(IMediaStream stream, String filePathPrefix, boolean recordData, Map<String, Object> configuration, int recordingSetIndex)
	{
		
	}
	
	public void startRecordingSegmentBySize(IMediaStream stream, String filePathPrefix, Map<String, Object> configuration, long segmentSize)
	{
		
	}
	
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePathPrefix, Map<String, Object> configuration, long segmentDuration)
	{
		
	}
	
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePathPrefix, Map<String, Object> configuration, String segmentSchedule)
	{
		
	}
	
	/**
	 * Leaves worker, counters, schedule and listeners untouched in this class.
	 */
	public void stopRecording()
	{
		
	}

	public void workStop()
	{
		
	}
	
	public void work()
	{
		
	}

	/**
	 * Publish events have no effect on a plain LiveStreamRecorderBase.
	 */
	public void onPublish()
	{
		
	}
	
	public void onUnPublish()
	{
		
	}
	
}
