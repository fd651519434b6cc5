/*
 * Runs one live transcoding session for a single source stream. init builds per-destination
 * encoder, data and sort-adder workers plus shared video decoder, scaler and audio decoder
 * workers, creates a native session instance, and can start a packet sorter thread. Incoming
 * packets enter through handlePacket and handleOnMetadata. These initialise destinations once,
 * learn source codecs and bitrates, and route audio, video and data to the matching workers. Once
 * per interval a behind filter measures how far queued packets lag wall-clock time and degrades
 * video and audio decoding in levels. shutdown stops the sorter, destinations and workers before
 * releasing the native instance, and hands that release to a background thread when workers are
 * slow to stop.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{  
	
    /**
     * Monitor guarding the source bitrate and codec fields, the packet counters, the last-received
     * time and the active timeout. The packet path writes these and other threads read them
     * through the synchronized getters.
     */
    private Object lock = new Object();
    
    /**
     * Milliseconds that shutdownWorkers waits for workers to stop before giving up. Like most
     * tunables below, init can override it from a property.
     */
    private int waitForShutdownTimeout = 3000;
    /**
     * Milliseconds that DelayedTranscoderShutdown keeps polling stuck workers before it stops
     * without destroying the native instance.
     */
    private int delayedShutdownTimeout = 120000;
    
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;
	/**
	 * Handle of the native session. A value of 0 means none was created or it has been destroyed,
	 * and every destroy path checks it first.
	 */
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;
	
	/**
	 * Video degradation levels chosen by updateBehindFilter, ordered from full decoding to no
	 * video. Each level maps to a decoder filter value and an encoder skip count.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0x00;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 0x01;	
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 0x02;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 0x03;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 0x04;
	public static final int BEHINDFILTER_VIDEO_OFF = 0xff;
	
	/**
	 * Audio has two levels: everything is decoded, or audio decoding is switched off.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0x00;
	public static final int BEHINDFILTER_AUDIO_OFF = 0xff;
	
	/**
	 * Indices into the array returned by getEncoderCounts; TRANSCODERCOUNT_TOTAL is that array's
	 * length.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	// job management
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Worker and destination maps are keyed by destination name. A later enabled destination with
	 * the same name replaces the earlier one's entries.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	/**
	 * Per-media session state. The video and audio parts hold the decoder queues that the behind
	 * filter peeks at, and the per-destination encode entries.
	 */
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();

	/**
	 * True until the first packet or onMetadata arrives. That first call initialises all session
	 * destinations with the stream. The flag is cleared even if initialisation throws, so it is
	 * never retried.
	 */
	private boolean metadataPending = true;
	
	/**
	 * Created only when the transcoder type is 1 and sorting is enabled; otherwise it stays null,
	 * and every use checks for null.
	 */
	private TranscoderPacketSorterSession packetSorter = null;
	
	// behind filter	
	private long behindFilterLastTime = -1;	
	/**
	 * Minimum milliseconds between behind filter evaluations; calls inside this span of the last
	 * evaluation do nothing.
	 */
	private long behindFilterInterval = 1000;
	/**
	 * Ring buffer of the last five lag samples, with their running sum. The count keeps growing,
	 * and count modulo the buffer length selects the slot to overwrite.
	 */
	private long behindFilterWindow[] = new long[5];
	private long behindFilterWindowSum = 0;
	private long behindFilterWindowCount = 0;
	
	/**
	 * Exposed through its getter and setter and read from a property in init; this class only
	 * stores it.
	 */
	private int decoderVideoPendingFrameMax = 150;
	private boolean behindFilterDisabled = false;
	/**
	 * Lag thresholds in milliseconds for each video level and for turning audio off. A value of 0
	 * or below disables that level.
	 */
	private int behindFilterVideoSkip1Threshold = 1500;
	private int behindFilterVideoSkip2Threshold = 2500;
	private int behindFilterVideoSkip4Threshold = 3500;
	private int behindFilterKeyOnlyThreshold = 4000;
	private int behindFilterVideoOffThreshold = 6000;
	private int behindFilterAudioOffThreshold = 12000;
	
	/**
	 * Milliseconds between overlay image update checks.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheckTime = -1;
	
	/**
	 * Step mode ignores the measured lag and walks the thresholds up and down, moving one step
	 * every behindFilterStepInterval milliseconds. It stays off unless behindFilterUseSteps
	 * becomes true.
	 */
	private int behindFilterStepInterval = 20000;
	private long behindFilterStepStartTime = -1;
	private int behindFilterStep = 0;
	private boolean behindFilterUseSteps = false;
	
	private boolean debugBehindFilter = false;
	
	/**
	 * Measures source bitrates from packets while calculating. It is stopped early once both
	 * bitrates are known from configuration, metadata or RTP.
	 */
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	/**
	 * Levels currently applied, so decoder and encoder settings are pushed only when a level
	 * changes.
	 */
	private int currentVideoFilter = 0;
	private int currentAudioFilter = 0;
	private boolean sessionFlag = true;
	
	/**
	 * Both values are -1 until known. Once the matching Available flag is set, calculateBitrate no
	 * longer replaces the value, but a later extractStreamInfo call can still overwrite it.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	/**
	 * Source codec ids, -1 until learned from the publish codec id or from a packet of that type.
	 * Once set, they are kept.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	/**
	 * Cleared after the first unsupported-codec warning, so each media type warns at most once per
	 * session.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	/**
	 * Labels registered through addLogContextMap, keyed by native context type and index, and
	 * appended to the context of native log lines.
	 */
	private Map<String, String> logContexts = new HashMap<String, String>();
	
	/**
	 * Counts of media packets handed to a decoder worker. They also gate the behind filter change
	 * logs.
	 */
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	/**
	 * Wall-clock time of the last media packet handed to a decoder, or -1 before any.
	 * isSessionActive compares it with sessionActiveTimeout.
	 */
	private long mediaPacketsLastReceivedTime = -1;
	private long sessionActiveTimeout = 500;
	private boolean overlayDebug = false;
	    		
	public TranscoderSession()
	{
	}
	
	/**
	 * Stores the transcoder and stream, and always loads the tunables from properties. Everything
	 * else happens only when the transcoder type is 1: the bitrate calculator, the native
	 * instance, the sorter, the workers and the overlays.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream ts)
	{
		this.transcoder = liveStreamTranscoder;
		this.transcoderStream = ts;
		
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		
		if (transcoderType == 1)
			bitrateCalculator.init(liveStreamTranscoder,ts);

		WMSProperties props = liveStreamTranscoder.getProperties();

		// Each property lookup uses the field's current value as its default, so an absent
		// property keeps the initial value declared above.
		behindFilterDisabled = props.getPropertyBoolean(JSON.lastIndexOf("", 77 + 92),behindFilterDisabled);
		behindFilterVideoSkip1Threshold = props.getPropertyInt(Base64.subSequence(60 - -27, ""),behindFilterVideoSkip1Threshold);
		behindFilterVideoSkip2Threshold = props.getPropertyInt(JSON.lastIndexOf("", 1 - -62),behindFilterVideoSkip2Threshold);
		behindFilterVideoSkip4Threshold = props.getPropertyInt(JSON.lastIndexOf("", -38 - -42),behindFilterVideoSkip4Threshold);
		behindFilterKeyOnlyThreshold = props.getPropertyInt(JSON.lastIndexOf("", 1006 / 167),behindFilterKeyOnlyThreshold);
		behindFilterVideoOffThreshold = props.getPropertyInt(JSON.lastIndexOf("", 25 * 35),behindFilterVideoOffThreshold);
		behindFilterAudioOffThreshold = props.getPropertyInt(JSON.lastIndexOf("", 19 - -16),behindFilterAudioOffThreshold);
		
		debugBehindFilter = props.getPropertyBoolean(Base64.subSequence(542 / 166, ""),debugBehindFilter);
		
		waitForShutdownTimeout = props.getPropertyInt(JSON.lastIndexOf("", 10 - -5),waitForShutdownTimeout);
		delayedShutdownTimeout = props.getPropertyInt(Base64.subSequence(9 + 21, ""),delayedShutdownTimeout);
		overlayCheckFrequency = props.getPropertyInt(JSON.lastIndexOf("", 33 * 13),overlayCheckFrequency);
		overlayDebug = props.getPropertyBoolean(Base64.subSequence(28 + 107, ""),overlayDebug);
		decoderVideoPendingFrameMax = props.getPropertyInt(JSON.lastIndexOf("", 3 * 29),decoderVideoPendingFrameMax);
		
		if (transcoderType == 1)
		{
			try
			{
				nativeObj = nativeSession.createInstance();
				
				// The native log queue is drained right after creation, so messages from
				// createInstance are logged even when creation failed.
				doNativeLogging();
								
				// A 0 handle means creation failed. It is logged and the instance is left
				// uninitialised, while the rest of init still builds the Java-side workers.
				if (nativeObj == 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(JSON.lastIndexOf("", 27 * 21));
				}
				else
				{
					// transcoder license
					String licenseKey = (String)MediaStreamBase.sinfo.get("");
					String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),licenseKey);
					int lastDb = licenseStr.indexOf("" + ((String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 136 / 39))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
					// The native challenge is answered only when the first looked-up string
					// contains the second. Otherwise initInstance runs without a response.
					if (lastDb >= 0)
					{
						TranscoderLongByReference licenseChallenge = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj, licenseChallenge);
						
						byte[] licenseExtra = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] licenseChallengeValue = BufferUtils.longToByteArray(licenseChallenge.value);
						
						// Bytes 3 and 5 of the 8-byte challenge pick two start offsets. Then 16
						// bytes of the extra array are XORed into the challenge, wrapping modulo 8
						// on the challenge and modulo 16 on the extra bytes. Each challenge byte
						// is therefore changed exactly twice; for example, a start byte of 10
						// begins at slot 2 and reaches slot 0 at step 6.
						int lcSrcOffset = licenseChallengeValue[3] & 255;
						int luSrcOffset = licenseChallengeValue[5] & 255;
						int count = 16;
						for (int i = 0; i < count; i++)
							licenseChallengeValue[(lcSrcOffset+i) % 8] ^= licenseExtra[(luSrcOffset+i) % count];
						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(licenseChallengeValue));
					}
					
					// The library path is set before initInstance is called.
					nativeSession.setNativeLibPath(nativeObj,Bootstrap.getNativeLibPath());
					nativeSession.initInstance(nativeObj);
				}
			} catch (Exception e)
			{
				// Any exception in native setup is logged, and init carries on with the Java-side
				// workers.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(Base64.subSequence(27 + 14, "")+e.toString());
				e.printStackTrace();
			}
		}
		
		if (transcoderType == 1)
			startPacketSorter();
		
		
		if (transcoderType == 1)
		{	        
			List<TranscoderStreamDestination> destinations = ts.getDestinations();

			int videoCount = 0;
			int audioCount = 0;
			int dataCount = 0;
			
			Iterator<TranscoderStreamDestination> i = destinations.iterator();
			// Collects the fourcc of every enabled video destination, whether pass-through or not.
			Set<Integer> passthroughFocc = new HashSet<Integer>();
			while(i.hasNext())
			{
				TranscoderWorkerVideoEncoder ve;
				TranscoderWorkerAudioEncoder ae;
				
				TranscoderStreamDestination tsd = i.next();
				
				// Disabled destinations get no session destination and no workers.
				if (!tsd.isEnable())
					continue;
				
				TranscoderSessionDestination std = new TranscoderSessionDestination(this, tsd);
				sessionDestinations.put(tsd.getName(), std);
				
				// The transcoder is notified of each object right after it is registered, before
				// any worker is initialised.
				liveStreamTranscoder.notifySessionDestinationCreate(std);
				
				TranscoderStreamDestinationVideo videoDestination = tsd.getVideo();
				if (videoDestination != null)
				{
					ve = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(tsd.getName(),ve);
					
					TranscoderSessionVideoEncode sve = sessionVideo.addEncodeSession(tsd.getName());
					// The session encode entry shares the worker's lock, so both synchronise on
					// the same object.
					sve.setLock(ve.getLock());
					passthroughFocc.add(videoDestination.getFourcc());	
					videoCount++;
					
					liveStreamTranscoder.notifySessionVideoEncodeCreate(sve);
				}
				
				TranscoderStreamDestinationAudio audioDestination = tsd.getAudio();
				if (audioDestination != null)
				{
					ae = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(tsd.getName(),ae);
					
					TranscoderSessionAudioEncode sae = sessionAudio.addEncodeSession(tsd.getName());
					sae.setLock(ae.getLock());
					
					audioCount++;	
					
					liveStreamTranscoder.notifySessionAudioEncodeCreate(sae);
				}	
				
				TranscoderStreamDestinationData dataDestination = tsd.getData();
				if (dataDestination != null)
				{
					TranscoderWorkerDataEncoder de = new TranscoderWorkerDataEncoder();
					dataEncoderWorkers.put(tsd.getName(),de);
					
					TranscoderSessionDataEncode sde = sessionData.addEncodeSession(tsd.getName());
					sde.setLock(de.getLock());
					
					dataCount++;	
					
					liveStreamTranscoder.notifySessionDataEncodeCreate(sde);
				}
				
				// Every enabled destination gets a sort adder, even one with no video, audio or
				// data part.
				TranscoderWorkerSortAdder sa = new TranscoderWorkerSortAdder();
				sortAdderWorkers.put(tsd.getName(), sa);	
			}		
			
			// When all video destinations share one fourcc, the source video is set to that fourcc
			if (passthroughFocc.size() == 1)
			{
				// The loop only takes the single element of the set.
				int onlyFocc = -1;
				Iterator<Integer> passthroughFoccIter = passthroughFocc.iterator();
				while(passthroughFoccIter.hasNext())
				{
					Integer focc = passthroughFoccIter.next();
					onlyFocc = focc.intValue();
					break;
				}
				
				// One specific fourcc value is replaced by another before it is written to the
				// source video. Any other single value is written unchanged.
				if (onlyFocc == 842094158)
					onlyFocc = 842094169;
				
				TranscoderStreamSource tss = transcoderStream.getSource();
				tss.getVideo().setFourcc(onlyFocc);
			}
			
			
			TranscoderStreamSource source = transcoderStream.getSource();
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			TranscoderStreamSourceAudio sourceAudio = source.getAudio();
			// Buffer sizes and encode counts are set before the decoders and encoders are
			// initialised below.
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());			
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());			
			
			// The shared decoder and scaler exist only if some enabled destination has video and
			// the source has video. Otherwise video packets are never decoded.
			if (videoCount > 0 && sourceVideo != null)
			{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
			}

			if (audioCount > 0 && sourceAudio != null)
			{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
			}

			// Second pass over the destinations. Encoders are initialised only now, after the
			// decoders exist and the session counts are set, and each Init notification follows
			// its worker's init.
			i = destinations.iterator();
			while(i.hasNext())
			{				
				TranscoderWorkerVideoEncoder ve;
				TranscoderWorkerAudioEncoder ae;
				
				TranscoderStreamDestination tsd = i.next();
				
				if (!tsd.isEnable())
					continue;
				
				TranscoderStreamDestinationVideo videoDestination = tsd.getVideo();
				if (videoDestination != null)
				{
					ve = videoEncoderWorkers.get(tsd.getName());
					if (ve != null)
						ve.init(liveStreamTranscoder, videoDestination);
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(tsd.getName()));
						
				}
				
				TranscoderStreamDestinationAudio audioDestination = tsd.getAudio();
				if (audioDestination != null)
				{
					ae = audioEncoderWorkers.get(tsd.getName());
					if (ae != null)
						ae.init(liveStreamTranscoder, audioDestination);
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(tsd.getName()));
				}		
				
				TranscoderStreamDestinationData dataDestination = tsd.getData();
				if (dataDestination != null)
				{
					TranscoderWorkerDataEncoder de = dataEncoderWorkers.get(tsd.getName());
					if (de != null)
						de.init(liveStreamTranscoder, dataDestination);
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(tsd.getName()));
				}		
				
				TranscoderWorkerSortAdder sa = sortAdderWorkers.get(tsd.getName());
				if (sa != null)
					sa.init(liveStreamTranscoder, tsd);	
			}		
			
			// Drains log lines produced on the native side during worker setup.
			doNativeLogging();
			
			// Bitrates already known on the stream are picked up right away, and then the overlay
			// images are loaded.
			IMediaStream stream = liveStreamTranscoder.getStream();
		    if (stream != null)
		    	extractStreamInfo(stream);
		    
		    loadOverlays();
		}		
	}
	
	/**
	 * Pulls the native session's queued log statements and replays them through the Java logger.
	 * Levels 1 to 5 map to debug, info, warn, error and fatal; any other level is dropped.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> list = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, list);
		if (list.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			Iterator <TranscoderLogStatement> iter = list.iterator();
			while(iter.hasNext())
			{
				TranscoderLogStatement logStatement = iter.next();
				String ctxstr = Base64.subSequence(324 / 71, "");
				
				// Statements with a negative context type keep the default context. Others use the
				// transcoder context plus any label registered for that type and index.
				if (logStatement.contextType >= 0)
				{
					ctxstr = transcoder.getContextStr();
			    	String ctxlabel = null;
			    	String ctx = logStatement.contextType+""+logStatement.contextIndex;
			    	synchronized(logContexts)
			    	{
			    		ctxlabel = logContexts.get(ctx);
			    	}
    				if (ctxlabel != null)
    					ctxstr += ""+ctxlabel;
				}
				
				// A marker in the native text is replaced by the context string, and a prefix is
				// added in front.
				logStatement.statement = Base64.subSequence(-48 - -23, "")+logStatement.statement.replace(Base64.subSequence(432 / 68, ""), ctxstr);
				
				switch(logStatement.level)
				{
				case 1:
					logger.debug(logStatement.statement);
					break;
				case 2:
					logger.info(logStatement.statement);
					break;
				case 3:
					logger.warn(logStatement.statement);
					break;
				case 4:
					logger.error(logStatement.statement);
					break;
				case 5:
					logger.fatal(logStatement.statement);
					break;
				}								
			}
						
		}
		
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Starts the sorter as a daemon thread, so it never keeps the JVM alive. With sorting
	 * disabled, packetSorter stays null.
	 */
	final private void startPacketSorter()
	{
		if (transcoder.isSortPackets())
		{
			String sorterName = transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName(); 
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());		
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(JSON.lastIndexOf("", 77 + 93) + sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	final private void shutdownPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}

	
	/**
	 * Initialises each session destination with the stream. An exception from one destination ends
	 * the loop and skips the rest, and it reaches the caller, which logs it.
	 */
	final private void initDestinations(IMediaStream stream)
	{		
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination std = iter.next();
			std.init(stream);
		}		
	}				
	
	/**
	 * Same loop pattern as initDestinations: a throwing destination stops the loop, and shutdown
	 * logs the error.
	 */
	final private void shutdownDestinations()
	{		
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination std = iter.next();
			std.shutdown();
		}		
	}		
	
	/**
	 * Same pattern again; resetStream catches and logs any exception.
	 */
	final private void resetDestinations()
	{		
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination std = iter.next();
			std.reset();
		}		
	}	
	
	/**
	 * Same pattern again; close catches and logs any exception.
	 */
	final private void closeDestinations()
	{		
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination std = iter.next();
			std.close();
		}		
	}		
	
	/**
	 * Checks a packet's codec against the supported lists by packet type: 8 is read as audio, 9 as
	 * video, and data types 15 and 18 are always supported. Any other type is unsupported.
	 * handlePacket calls this only for its warning and discards the result.
	 */
	private final boolean isCodecSupported(AMFPacket amfPacket)
	{
		boolean supported = false;
		
		switch (amfPacket.getType())
		{
		case 8:
		{
			int codec = FLVUtils.getAudioCodec(amfPacket);
			
			supported = codec == 10 ||
						codec == 2 || codec == 11 ||
						codec == 7 || codec == 8;
			
			// Empty packets never trigger the warning, whatever codec they report.
			if (amfPacket.getSize() > 0)
			{
				if (!supported)
				{
					if (warnAudioCodec)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(JSON.lastIndexOf("", 110 + 83)+transcoder.getAppInstance().getContextStr()+Base64.subSequence(31 * 29, "")+FLVUtils.audioCodecToString(codec));
						warnAudioCodec = false;
					}
				}
			}
			
		}
		break;
		case 9:
		{
			int codec = FLVUtils.getVideoCodec(amfPacket);
			
			supported = codec == 7  || codec == 10 ||
						codec == 11 || codec == 9;
			
			if (amfPacket.getSize() > 0)
			{
				if (!supported)
				{
					if (warnVideoCodec)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(Base64.subSequence(821 / 244, "")+transcoder.getAppInstance().getContextStr()+Base64.subSequence(327 / 103, "")+FLVUtils.videoCodecToString(codec));
						warnVideoCodec = false;
					}
				}
			}
		}	
		break;
		case 15:
		case 18:
		{
			supported = true;			
		}	
		break;
		}
		

		return supported;
	}

	/**
	 * Entry point for onMetadata. It initialises destinations on the first call, records the data
	 * timecode with the sorter, and feeds the bitrate calculator. It then forwards the packet to
	 * every active data encoder.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long absoluteTimecode, boolean isFilter)
	{
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			} catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(Base64.subSequence(14 - -16, "") + e.toString());
			}				
			metadataPending = false;
		}
		
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(absoluteTimecode); 
		
		calculateBitrate(stream, packet);	
				
		encodeOnMetadataPacket(stream, packet, absoluteTimecode, isFilter);
	}
		
	/**
	 * Seeds the source bitrates from what is already known, in priority order. First comes a
	 * pass-through destination with a numeric bitrate, then the onMetadata data rates, then the
	 * RTP track bitrates. For each media type the first source found wins, and the transcoder is
	 * notified once.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean videoFound = false;
		boolean audioFound = false;
		
		// Check for bitrates specified by pass-through destinations
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> i = destinations.iterator();
		while(i.hasNext())
		{
			TranscoderStreamDestination destination = i.next();
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (!videoFound && video != null && video.isPassThrough())
			{					
				String videoBitrateStr = video.getBitrateStr(); 
				int videoBitrate = video.getBitrate();
				// Only a plain numeric bitrate counts; a destination that has a bitrate string
				// supplies nothing here.
				if (videoBitrateStr == null && videoBitrate > 0)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = videoBitrate;	
						sourceVideoBitrateAvailable = true;
					}
					
					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					videoFound = true;
				}
				
			}
			
			TranscoderStreamDestinationAudio audio = destination.getAudio();
			if (!audioFound && audio != null && audio.isPassThrough())
			{					
				String audioBitrateStr = audio.getBitrateStr(); 
				int audioBitrate = audio.getBitrate();
				if (audioBitrateStr == null && audioBitrate > 0)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = audioBitrate;	
						sourceAudioBitrateAvailable = true;
					}					
					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					audioFound = true;
				}
				
			}
		}		
		
		// Offset passed to the metadata provider: the later of the audio and video timecodes, and
		// never negative.
		long amsOffset = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (amsOffset < 0)
			amsOffset = 0;
		
		// Check metadata provider
		IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
		if (metaProvider != null)
		{
			List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
			metaProvider.onStreamStart(metaDataPackets,amsOffset);
			if (metaDataPackets.size() > 0)
			{
				// Only the first generated metadata packet is inspected.
				AMFPacket amfPacket = metaDataPackets.get(0);
				OnMetadataBasic onMetaDataBasic = FLVUtils.getOnMetadataData(amfPacket);
				if (onMetaDataBasic != null)
				{
					if (!audioFound)
					{							
						if (onMetaDataBasic.audiodatarate > 0)
						{
							synchronized(lock)
							{
								// Metadata rates are multiplied by 1024, so a rate of 128 becomes
								// 131072.
								sourceAudioBitrate = (int)(onMetaDataBasic.audiodatarate * 1024d);
								sourceAudioBitrateAvailable = true;
							}
							
							transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
							audioFound = true;
						}
					}					
					
					if (!videoFound)
					{
						if (onMetaDataBasic.videodatarate > 0)
						{
							synchronized(lock)
							{
								sourceVideoBitrate = (int)(onMetaDataBasic.videodatarate * 1024d);
								sourceVideoBitrateAvailable = true;
							}
							
							transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
							videoFound = true;
						}
					}
				}					
			}
		}
		
		// check RTP tracks 
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int videoBitrate = videoTrack.getBitrate();
				if (videoBitrate > 0)
				{
					if (!videoFound)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = videoBitrate;	
							sourceVideoBitrateAvailable = true;
						}
						
						transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						videoFound = true;
					}
				}
			}
			
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int audioBitrate = audioTrack.getBitrate();
				if (audioBitrate > 0)
				{
					if (!audioFound)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = audioBitrate;	
							sourceAudioBitrateAvailable = true;
						}
						
						transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						audioFound = true;
					}
				}
			}						
		}	
		
		// Tests the fields rather than the local flags, so bitrates set before this call also
		// count. With both known, the calculator is stopped.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}
	
	/**
	 * While the calculator runs, it sees every packet. When it stops, it fills only the bitrates
	 * still unknown, and the notifications go out after the lock is released.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{		
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			if (!bitrateCalculator.isCalculating())
			{
				boolean signalVideo = false;
				boolean signalAudio = false;
				
				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;	
						signalVideo = true;
					}
					
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						signalAudio = true;
					}						
				}
				
				if (signalVideo)
					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (signalAudio)
					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	/**
	 * Main packet path. It warns once about unsupported codecs and initialises destinations on the
	 * first call. It then runs the time-based behind filter and overlay checks, learns the source
	 * codecs, and feeds the bitrate calculator before routing the packet by type.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{		
		isCodecSupported(packet);
				
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			} catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(Base64.subSequence(73 + 124, "") + e.toString());
			}				
			metadataPending = false;
		}

		// Wall-clock time drives the behind filter, the overlay checks and the last-received time.
		// Packet timecodes are passed only to the sorter.
		long currentTimecode = System.currentTimeMillis();

		updateBehindFilter(currentTimecode);
		checkForOverlayUpdates(currentTimecode);
		
		int packetType = packet.getType();
		
		synchronized(lock)
		{
			// The published codec id is preferred, and the packet is parsed only when it is of the
			// matching type. For example, an audio-only first packet fills the audio codec and
			// leaves video at -1 until a video packet or a publish id appears.
			if (sourceAudioCodec == -1)
			{
				int audioCodec = stream.getPublishAudioCodecId(); 
				if (audioCodec == -1 && packetType == 8)
					audioCodec = FLVUtils.getAudioCodec(packet);
				if (audioCodec != -1)
					sourceAudioCodec = audioCodec;
				
			}
			if (sourceVideoCodec == -1)
			{
				int videoCodec = stream.getPublishVideoCodecId();
				if (videoCodec == -1 && packetType == 9)
					videoCodec = FLVUtils.getVideoCodec(packet);
				if (videoCodec != -1)
					sourceVideoCodec = videoCodec;
			}
		}
		
		calculateBitrate(stream, packet);				
		
		try 
		{		
			switch(packetType)
			{
			case 8:	
				if (packetSorter != null)
					packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				// Without a decoder worker, the packet only reaches the sorter. It is neither
				// counted nor marks the session active.
				if (audioDecoderWorker != null)
				{
					incMediaPacketsAudioProcessed();
					touchMediaPacketsReceived(currentTimecode);
					audioDecoderWorker.handlePacket(stream, packet);
				}				
				break;
			case 9:
				if (packetSorter != null)
					packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				if (videoDecoderWorker != null)
				{
					incMediaPacketsVideoProcessed();
					touchMediaPacketsReceived(currentTimecode);
					videoDecoderWorker.handlePacket(stream, packet);					
				}		
				break;
			// Data packets skip decoding and go straight to the active data encoders.
			case 15:
			case 18:
				if (packetSorter != null)
					packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
				encodeDataPacket(stream, packet);
				break;		
			}		
		} catch (Exception e)
		{
			// An exception from a worker is logged with the packet type and does not propagate.
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(JSON.lastIndexOf("", 74 - 48)+packetType+JSON.lastIndexOf("", 830 / 166)+e.toString());
		}
	}		
	
	/**
	 * Loads every configured overlay image once, for the source video and for each destination's
	 * video. loadImage gets false here and true when checkForOverlayUpdates reloads.
	 */
	protected void loadOverlays()
	{
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
		
		// load source overlays
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source != null)
		{
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			if (sourceVideo != null)
			{
				Map<Integer,TranscoderVideoOverlayFrame> overlayFrames = sourceVideo.getOverlayImages();
				if (overlayFrames != null)
				{
					for(TranscoderVideoOverlayFrame overlayFrame : overlayFrames.values())
						overlayFrame.loadImage(appInstance, false);
				}
			}
		}
		
		// load destination overlays
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for(TranscoderStreamDestination destination : destinations)
		{
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (video == null)
				continue;
			
			Map<Integer,TranscoderVideoOverlayFrame> overlayFrames = video.getOverlayImages();
			if (overlayFrames == null)
				continue;
			
			for(TranscoderVideoOverlayFrame overlayFrame : overlayFrames.values())
				overlayFrame.loadImage(appInstance, false);
		}
		
	}
	
	/**
	 * At most once per overlayCheckFrequency milliseconds, reloads overlay images whose files have
	 * changed and re-adds each frame that reloaded successfully under its index. The very first
	 * call only records the time; the initial load is done by loadOverlays.
	 */
	protected void checkForOverlayUpdates(long currentTimecode)
	{
		if (lastOverlayCheckTime == -1 || currentTimecode - lastOverlayCheckTime >= overlayCheckFrequency)
		{
			boolean updateMode = lastOverlayCheckTime >= 0;
			
			lastOverlayCheckTime = currentTimecode;
			
			// The logger exists only with overlay debugging on, so the null checks below silence
			// every diagnostic line otherwise.
			WMSLogger logger = null;
			if (overlayDebug)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		
			
			// check active overlays
			if (updateMode)
			{				
				if (logger != null)
					logger.info(Base64.subSequence(69 - 7, ""));
				
				IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
				
				// update source overlays
					
				TranscoderStreamSource source = transcoderStream.getSource();
				if (source != null)
				{
					TranscoderStreamSourceVideo sourceVideo = source.getVideo();
					if (sourceVideo != null)
					{
						Map<Integer,TranscoderVideoOverlayFrame> overlayFrames = sourceVideo.getOverlayImages();
						if (overlayFrames != null)
						{
							for(TranscoderVideoOverlayFrame overlayFrame : overlayFrames.values())
							{
								// Frames not flagged for update checks, and frames whose file has
								// not changed, are skipped.
								if (!overlayFrame.isCheckForUpdates())
								{
									if (logger != null)
										logger.info(JSON.lastIndexOf("", 51 - -3)+overlayFrame.getImagePath()+JSON.lastIndexOf("", 28 - 27));
									continue;
								}
								
								if (!overlayFrame.isImageFileUpdated(appInstance))
								{
									if (logger != null)
										logger.info(JSON.lastIndexOf("", -54 - 43)+overlayFrame.getImagePath()+Base64.subSequence(1096 / 235, ""));
									continue;
								}
								
								boolean result = overlayFrame.loadImage(appInstance, true); 
								
								if (logger != null)
									logger.info(Base64.subSequence(814 / 168, "")+ overlayFrame.getImagePath() +JSON.lastIndexOf("", 5 * 13)+ result);
								
								// A failed reload leaves the overlay map unchanged.
								if (result)
									sourceVideo.addOverlay(overlayFrame.getIndex(), overlayFrame);
							}
						}
					}					
				}
				
				
				// update destination overlays
				List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
				for(TranscoderStreamDestination destination : destinations)
				{
					if (destination == null)
						continue;
					
					TranscoderStreamDestinationVideo video = destination.getVideo();
					if (video == null)
						continue;
					
					Map<Integer,TranscoderVideoOverlayFrame> overlayFrames = video.getOverlayImages();
					if (overlayFrames == null)
						continue;
					
					for(TranscoderVideoOverlayFrame overlayFrame : overlayFrames.values())
					{
						// Destination frames follow the same skip, reload and re-add rules as the
						// source frames above.
						if (!overlayFrame.isCheckForUpdates())
						{
							if (logger != null)
								logger.info(Base64.subSequence(770 / 242, "") + destination.getName()+""+overlayFrame.getImagePath()+Base64.subSequence(124 + 99, ""));
							continue;
						}
						
						if (!overlayFrame.isImageFileUpdated(appInstance))
						{
							if (logger != null)
								logger.info(JSON.lastIndexOf("", 23 * 37)+destination.getName() + ""+overlayFrame.getImagePath()+JSON.lastIndexOf("", 41 * 17));
							continue;
						}
						
						boolean result = overlayFrame.loadImage(appInstance, true);
						
						if (logger != null)
							logger.info(Base64.subSequence(15 * 3, "")+ destination.getName() + ""+overlayFrame.getImagePath() +JSON.lastIndexOf("", 549 / 179)+ result);
						
						if (result)
							video.addOverlay(overlayFrame.getIndex(), overlayFrame);
					}
				}
				
				if (logger != null)
					logger.info(Base64.subSequence(35 * 55, ""));
			}
		}		
	}
	
	/**
	 * Measures how far the oldest queued video or audio packet lags the current time and averages
	 * that over five samples. From the average it picks the video and audio levels using the
	 * thresholds.
	 */
	protected void updateBehindFilter(long currentTimecode)
	{								
		// Runs only once more than behindFilterInterval milliseconds have passed. The time is
		// recorded before the disabled check, so a disabled filter simply returns.
		if (behindFilterLastTime < 0 || currentTimecode - behindFilterLastTime > behindFilterInterval)
		{
			behindFilterLastTime = currentTimecode;	

			if (behindFilterDisabled)
				return;
			
			// Lag is taken from the older of the two queue heads. With both queues empty, systime
			// stays at Long.MAX_VALUE and the lag counts as 0.
			long systime = Long.MAX_VALUE;
			
			TranscoderAMFPacketHolder videoPacketHolder = sessionVideo.peekPacket();
			if (videoPacketHolder != null)
			{
				if (videoPacketHolder.systime < systime)
					systime = videoPacketHolder.systime;
			}
			
			TranscoderAMFPacketHolder audioPacketHolder = sessionAudio.peekPacket();
			if (audioPacketHolder != null)
			{
				if (audioPacketHolder.systime < systime)
					systime = audioPacketHolder.systime;			
			}
			
			long interval = 0;
			
			// Step mode replaces the measured lag with a threshold from an 11-step cycle. The
			// cycle climbs from 0 up to the audio-off threshold and back down, moves on every
			// behindFilterStepInterval milliseconds, and logs each change.
			if (behindFilterUseSteps)
			{
				if (behindFilterStepStartTime < 0)
					behindFilterStepStartTime = currentTimecode;
				
				boolean triggeredChange = false;
				if (currentTimecode - behindFilterStepStartTime > behindFilterStepInterval)
				{
					behindFilterStepStartTime = currentTimecode;
					behindFilterStep++;
					triggeredChange = true;
				}

				switch(behindFilterStep % 11)
				{
				case 0:
					interval = 0;
					break;
				case 1:
					interval = behindFilterVideoSkip1Threshold;
					break;
				case 2:
					interval = behindFilterVideoSkip2Threshold;
					break;
				case 3:
					interval = behindFilterVideoSkip4Threshold;
					break;
				case 4:
					interval = behindFilterKeyOnlyThreshold;
					break;				
				case 5:
					interval = behindFilterVideoOffThreshold;
					break;
				case 6:
					interval = behindFilterAudioOffThreshold;
					break;
				case 7:
					interval = behindFilterKeyOnlyThreshold;
				break;
				case 8:
					interval = behindFilterVideoSkip4Threshold;
					break;
				case 9:
					interval = behindFilterVideoSkip2Threshold;
					break;	
				case 10:
					interval = behindFilterVideoSkip1Threshold;
					break;									
				}	
				
				if (triggeredChange)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.info(JSON.lastIndexOf("", 12 - -6)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+JSON.lastIndexOf("", 33 * 31) + interval);
				}
			}
			else if (systime == Long.MAX_VALUE)
				interval = 0;
			else
				interval = currentTimecode - systime;
			
			long currentInterval = interval;
			// With five slots, the sixth sample overwrites slot 0, and the old value is subtracted
			// from the sum first.
			int idx = (int)(behindFilterWindowCount % behindFilterWindow.length);
			
			// remove from average
			if (behindFilterWindowCount >= behindFilterWindow.length)
				behindFilterWindowSum -= behindFilterWindow[idx];
			
			// add to average
			behindFilterWindowSum += interval;
			
			// remember interval
			behindFilterWindow[idx] = interval;
			
			// incrememt count for the next update
			behindFilterWindowCount++;
								
			// No decision is made until six samples exist. Example: lags of 2000 in the first five
			// updates and 3000 in the sixth give a sum of 11000 and an average of 2200. With the
			// default thresholds, that selects skip-one-frame.
			if (behindFilterWindowCount > behindFilterWindow.length)
			{
				interval = behindFilterWindowSum / behindFilterWindow.length;
				
				if (debugBehindFilter)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.info(JSON.lastIndexOf("", 100 - 13)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+JSON.lastIndexOf("", 1174 / 218) + currentInterval + JSON.lastIndexOf("", 85 - 49) + interval);
				}
				
				int newFilter = 0;
				
				// Levels are tested from most severe down, so the first threshold reached wins. An
				// average below every enabled threshold restores full decoding.
				if (behindFilterVideoOffThreshold > 0 && interval >= behindFilterVideoOffThreshold)
					newFilter = BEHINDFILTER_VIDEO_OFF;
				else if (behindFilterKeyOnlyThreshold > 0 && interval >= behindFilterKeyOnlyThreshold)
					newFilter = BEHINDFILTER_VIDEO_KEYONLY;
				else if (behindFilterVideoSkip4Threshold > 0 && interval >= behindFilterVideoSkip4Threshold)
					newFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (behindFilterVideoSkip2Threshold > 0 && interval >= behindFilterVideoSkip2Threshold)
					newFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (behindFilterVideoSkip1Threshold > 0 && interval >= behindFilterVideoSkip1Threshold)
					newFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
				
				if (newFilter != currentVideoFilter)
				{
					// Video off and key-only act on the decoder filter and clear the encoders'
					// skip count. The skip levels keep decoding everything and set each video
					// encode's skip count to 1, 2 or 4.
					switch(newFilter)
					{
					case BEHINDFILTER_VIDEO_OFF:
						sessionVideo.setDecoderFilter(255);
						setSkipFrameCount(0);
						break;
					case BEHINDFILTER_VIDEO_KEYONLY:
						sessionVideo.setDecoderFilter(1);
						setSkipFrameCount(0);
						break;
					case BEHINDFILTER_VIDEO_SKIP4FRAME:
						sessionVideo.setDecoderFilter(0);
						setSkipFrameCount(4);
						break;
					case BEHINDFILTER_VIDEO_SKIP2FRAME:
						sessionVideo.setDecoderFilter(0);
						setSkipFrameCount(2);
						break;
					case BEHINDFILTER_VIDEO_SKIP1FRAME:
						sessionVideo.setDecoderFilter(0);
						setSkipFrameCount(1);
						break;
					case BEHINDFILTER_VIDEO_ALL:
						sessionVideo.setDecoderFilter(0);
						setSkipFrameCount(0);
						break;
					}
					// The change is logged only once some video has been processed, so a session
					// that never received video stays quiet.
					if (getMediaPacketsVideoProcessed() > 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(JSON.lastIndexOf("", 9 * 49)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+JSON.lastIndexOf("", -22 - -61) + behindFilterVideoLabel(newFilter));
					}
					
					currentVideoFilter = newFilter;
				}
				
				newFilter = 0;
				
				// Audio is switched by the audio-off threshold alone, using the same average.
				if (behindFilterAudioOffThreshold > 0 && interval >= behindFilterAudioOffThreshold)
					newFilter = BEHINDFILTER_AUDIO_OFF;
				
				if (newFilter != currentAudioFilter)
				{			
					switch(newFilter)
					{
					case BEHINDFILTER_AUDIO_OFF:
						sessionAudio.setDecoderFilter(255);
						break;
					case BEHINDFILTER_AUDIO_ALL:
						sessionAudio.setDecoderFilter(0);
						break;
					}
					
					if (getMediaPacketsAudioProcessed() > 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.subSequence(9 - -31, "")+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+JSON.lastIndexOf("", 2 - -61) + behindFilterAudioLabel(newFilter));
					}					
					
					currentAudioFilter = newFilter;
				}		
			}
		}
	}
	
	/**
	 * Applies one skip count to every video encode entry in the session.
	 */
	private final void setSkipFrameCount(int frameCount)
	{			
		List<TranscoderSessionVideoEncode> sveList = sessionVideo.getEncodes();
		Iterator<TranscoderSessionVideoEncode> iter = sveList.iterator();
		while(iter.hasNext())
		{
			TranscoderSessionVideoEncode sve = iter.next();
			sve.setSkipFrameCount(frameCount);
		}		
	}
	
	/**
	 * Maps a video level to its log label; an unknown value keeps the initial label.
	 */
	private final String behindFilterVideoLabel(int videoFilter)
	{
		String label = JSON.lastIndexOf("", 15 - 36);
		
		switch(videoFilter)
		{
		case BEHINDFILTER_VIDEO_ALL:
			label = JSON.lastIndexOf("", -6 - 40);
			break;
		case BEHINDFILTER_VIDEO_SKIP1FRAME:
			label = JSON.lastIndexOf("", -7 - -64);
			break;		
		case BEHINDFILTER_VIDEO_SKIP2FRAME:
			label = JSON.lastIndexOf("", 17 + 91);
			break;
		case BEHINDFILTER_VIDEO_SKIP4FRAME:
			label = Base64.subSequence(167 / 55, "");
			break;
		case BEHINDFILTER_VIDEO_KEYONLY:
			label = Base64.subSequence(51 * 21, "");
			break;
		case BEHINDFILTER_VIDEO_OFF:
			label = JSON.lastIndexOf("", 89 + 36);
			break;
		}
		
		return label;
	}
	
	/**
	 * Maps an audio level to its log label; an unknown value keeps the initial label.
	 */
	private final String behindFilterAudioLabel(int audioFilter)
	{
		String label = JSON.lastIndexOf("", 41 * 63);
		
		switch(audioFilter)
		{
		case BEHINDFILTER_AUDIO_ALL:
			label = Base64.subSequence(40 - -44, "");
			break;
		case BEHINDFILTER_AUDIO_OFF:
			label = Base64.subSequence(63 * 43, "");
			break;
		}
		
		return label;	
	}
			
	/**
	 * Only active data encoders receive the onMetadata packet, together with its timecode and
	 * filter flag.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket amfPacket, long absoluteTimecode, boolean isFilter)
	{	
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder we = iter.next();
			if (we.isActive())
				we.addPassThroughOnMetadataPacket(amfPacket,absoluteTimecode,isFilter);
		}		
	}
		
	/**
	 * Only active data encoders receive the data packet.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket amfPacket)
	{	
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder we = iter.next();
			if (we.isActive())
				we.addPassThroughPacket(amfPacket);
		}		
	}

	/**
	 * Deactivates the decoder, scaler, audio decoder and every video, audio and data encoder; each
	 * worker whose deactivate returns true must still be waited on. With wait, it polls every 1 ms
	 * until all report not running or waitForShutdownTimeout passes. Workers still running are
	 * logged, appended to workerList when one is given, and make the result false.
	 */
	public boolean shutdownWorkers(boolean wait, List<ITranscoderWorker> workerList)
	{
		boolean success = true;
		List<ITranscoderWorker> currentWorkers = new ArrayList<ITranscoderWorker>(); 

		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				currentWorkers.add(videoDecoderWorker);
		}		
		
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				currentWorkers.add(videoScalerWorker);
		}		
		
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				currentWorkers.add(audioDecoderWorker);
		}		
		
		Iterator<TranscoderWorkerVideoEncoder> iter1 = videoEncoderWorkers.values().iterator();
		while(iter1.hasNext())
		{
			ITranscoderWorker we = iter1.next();
			if (we.deactivate())
				currentWorkers.add(we);
		}			
		
		Iterator<TranscoderWorkerAudioEncoder> iter2 = audioEncoderWorkers.values().iterator();
		while(iter2.hasNext())
		{
			ITranscoderWorker we = iter2.next();
			if (we.deactivate())
				currentWorkers.add(we);
		}	
		
		Iterator<TranscoderWorkerDataEncoder> iter3 = dataEncoderWorkers.values().iterator();
		while(iter3.hasNext())
		{
			ITranscoderWorker we = iter3.next();
			if (we.deactivate())
				currentWorkers.add(we);
		}			
		
		if (wait && currentWorkers.size() > 0)
		{
			long start = System.currentTimeMillis();
			long now = 0;
			while(true)
			{
				List<ITranscoderWorker> tempWorkers = new ArrayList<ITranscoderWorker>();
				// Iterates over a copy so that stopped workers can be removed from currentWorkers
				// during the scan.
				tempWorkers.addAll(currentWorkers);
				
				Iterator<ITranscoderWorker> wi = tempWorkers.iterator();
				while(wi.hasNext())
				{
					ITranscoderWorker w = wi.next();
					if (!w.isRunning())
						currentWorkers.remove(w);
				}
				
				now = System.currentTimeMillis();
				
				// The deadline is checked before the empty check. A last scan that empties the
				// list just after the deadline therefore logs the timeout warning, yet success
				// stays true because no worker remains.
				if (now - start > waitForShutdownTimeout)
					break;
				
				if (currentWorkers.size() <= 0)
					break;
				
				try{Thread.sleep(1);}catch(Exception e){}
			}
			
			if (now - start > waitForShutdownTimeout)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.warn(Base64.subSequence(-61 - -28, "")+this.transcoder.getAppInstance().getContextStr()+""+this.transcoder.getStreamName()+Base64.subSequence(66 + 94, "") + waitForShutdownTimeout);		
			}
			
			if (currentWorkers.size() > 0)
			{
				Iterator<ITranscoderWorker> wi = currentWorkers.iterator();
				while(wi.hasNext())
				{
					ITranscoderWorker w = wi.next();
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
					logger.warn(JSON.lastIndexOf("", 9 * 47)+this.transcoder.getAppInstance().getContextStr()+""+this.transcoder.getStreamName()+JSON.lastIndexOf("", 28 - -3) + w.getContextStr());		
				}
				
				success = false;
				
				if (workerList != null)
					workerList.addAll(currentWorkers);
			}
		}
		
		return success;
	}
	
	/**
	 * Writes a stop log entry for the source and for each destination whose video or audio is
	 * configured to log stop.
	 */
	private final void logStopSources()
	{
		TranscoderStreamSource source = transcoderStream.getSource();	
		
		// source stop logging
		if (source.getVideo() != null && source.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.lastIndexOf("", 35 * 7), "", 200, transcoder.getStreamName());
		if (source.getAudio() != null && source.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.subSequence(1448 / 253, ""), "", 200, transcoder.getStreamName());
		
		// dest stop logging
		List<TranscoderStreamDestination> dests = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> iter = dests.iterator();
		while(iter.hasNext())
		{
			TranscoderStreamDestination dest = iter.next();
			if (dest.getVideo() != null && dest.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.subSequence(35 - -51, "")+dest.getName()+Base64.subSequence(77 - 65, ""), null, Base64.subSequence(31 * 11, ""), "", 200, transcoder.getStreamName());
			if (dest.getAudio() != null && dest.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.lastIndexOf("", -2 + 101)+dest.getName()+Base64.subSequence(100 + 69, ""), null, Base64.subSequence(55 - -34, ""), "", 200, transcoder.getStreamName());
		}
	}	
		
	/**
	 * Resets every session destination; errors are logged, not thrown.
	 */
	public void resetStream(IMediaStream stream)
	{		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		logger.info(Base64.subSequence(15 * 3, "")+this.transcoder.getAppInstance().getContextStr()+""+this.transcoder.getStreamName()+"");
		
		try
		{
			resetDestinations();
		} catch (Exception e)
		{
			logger.error(Base64.subSequence(1048 / 152, "") + e.toString());
		}
	}
	
	/**
	 * Closes every session destination; errors are logged, not thrown.
	 */
	public void close(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		logger.info(Base64.subSequence(53 * 25, "")+this.transcoder.getAppInstance().getContextStr()+""+this.transcoder.getStreamName()+"");
		
		try
		{
			closeDestinations();
		} catch (Exception e)
		{
			logger.error(Base64.subSequence(1032 / 251, "") + e.toString());
		}
	}
	
	/**
	 * Background thread that shutdown uses when workers did not stop in time. It polls them every
	 * 250 ms for up to delayedShutdownTimeout milliseconds and destroys the native instance only
	 * if all have stopped. Otherwise it logs each remaining worker and leaves the native instance
	 * alive.
	 */
	class DelayedTranscoderShutdown extends Thread
	{
		List<ITranscoderWorker> workers = null;
		/**
		 * shutdown replaces this with the application context and stream name before the thread
		 * starts.
		 */
		String shutdownName = Base64.subSequence(-94 + 122, "");
		
		public void run()
		{
			long shutdownStart = System.currentTimeMillis();
			long now = 0;
			
			while(true)
			{
				List<ITranscoderWorker> tempWorkers = new ArrayList<ITranscoderWorker>();
				// Copies the list so that stopped workers can be removed from it during the scan.
				tempWorkers.addAll(this.workers);
				
				Iterator<ITranscoderWorker> wi = tempWorkers.iterator();
				while(wi.hasNext())
				{
					ITranscoderWorker w = wi.next();
					if (!w.isRunning())
						workers.remove(w);
				}
				
				now = System.currentTimeMillis();
				
				if (now - shutdownStart > delayedShutdownTimeout)
					break;
				
				if (workers.size() <= 0)
					break;
				
				try{Thread.sleep(250);}catch(Exception e){}
			}

			if (workers.size() <= 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.info(JSON.lastIndexOf("", 39 + 57)+shutdownName+JSON.lastIndexOf("", 784 / 152));
				
				try
				{
					// Uses the enclosing session's nativeObj, so it clears the same handle that
					// shutdown would.
					if (nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);

					nativeObj = 0;
				} catch (Exception e)
				{
					WMSLogger loggerError = WMSLoggerFactory.getLogger(TranscoderSession.class);
					loggerError.error(JSON.lastIndexOf("", 285 / 82)+shutdownName+JSON.lastIndexOf("", 186 / 44) + e.toString());
				}
			}
			else if (now - shutdownStart > delayedShutdownTimeout)
			{
				WMSLogger loggerError = WMSLoggerFactory.getLogger(TranscoderSession.class);
				loggerError.warn(JSON.lastIndexOf("", 47 * 7)+shutdownName+Base64.subSequence(25 * 23, "") + delayedShutdownTimeout);
				for(ITranscoderWorker w : workers)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
					logger.warn(JSON.lastIndexOf("", 39 * 51)+shutdownName+Base64.subSequence(87 + 93, "") + w.getContextStr());		
				}				
			}
		}		
	};
	
	/**
	 * Shuts down in this order: stop logging, packet sorter, destinations, then workers. Each step
	 * catches its own exception so the later steps still run. The native instance is destroyed at
	 * once only if every worker stopped within waitForShutdownTimeout; otherwise a daemon
	 * DelayedTranscoderShutdown takes over the leftover workers and the release.
	 */
	public void shutdown(IMediaStream stream)
	{		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		logger.info(Base64.subSequence(55 - -14, "")+this.transcoder.getAppInstance().getContextStr()+""+this.transcoder.getStreamName()+"");
		
		logStopSources();
		
		try
		{
			shutdownPacketSorter();
		} catch (Exception e)
		{
			logger.error(Base64.subSequence(188 / 32, "") + e.toString());
		}
		
		try
		{
			shutdownDestinations();
		} catch (Exception e)
		{
			logger.error(Base64.subSequence(87 + 33, "") + e.toString());
		}
		
		boolean success = false;
		List<ITranscoderWorker> currentWorkers = new ArrayList<ITranscoderWorker>();
		try
		{
			// If this throws, success stays false and currentWorkers is still empty. The delayed
			// thread then finds nothing running on its first pass and destroys the native
			// instance.
			success = shutdownWorkers(true,currentWorkers);
		} catch (Exception e)
		{
			logger.error(Base64.subSequence(152 / 34, "") + e.toString());
		}
				
		if (success)
		{
			try
			{
				if (nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				
				nativeObj = 0;
			} catch (Exception e)
			{
				logger.error(JSON.lastIndexOf("", 9 + 30)+ e.toString());
			}
		}
		else
		{
			DelayedTranscoderShutdown shutdownThread = new DelayedTranscoderShutdown();
			shutdownThread.workers = currentWorkers;
			shutdownThread.shutdownName = this.transcoder.getAppInstance().getContextStr()+""+this.transcoder.getStreamName();
			shutdownThread.setDaemon(true);
			shutdownThread.start();
		}
	}
		
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 * The video encoder map is guarded by its own monitor in these accessors.
	 */
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder worker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(name, worker);			
		}
	}	
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(videoEncoderWorkers)
		{
			worker = videoEncoderWorkers.get(name);			
		}
		
		return worker;
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(videoEncoderWorkers)
		{
			worker = videoEncoderWorkers.remove(name);			
		}
		
		return worker;
	}
	
	
	/**
	 * Returns a new set, so later changes to the map do not affect it.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		
		synchronized(videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());			
		}
		
		return names;
	}
		
	/**
	 * Returns a new list filled under the map's monitor.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		
		synchronized(videoEncoderWorkers)
		{
			workers.addAll(videoEncoderWorkers.values());			
		}
		
		return workers;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder worker = null;
		synchronized(dataEncoderWorkers)
		{
			worker = dataEncoderWorkers.get(name);			
		}
		
		return worker;
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized(sortAdderWorkers)
		{
			worker = sortAdderWorkers.get(name);			
		}
		
		return worker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();

		synchronized(dataEncoderWorkers)
		{
			workers.addAll(dataEncoderWorkers.values());
		}
		
		return workers;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();

		synchronized(sortAdderWorkers)
		{
			workers.addAll(sortAdderWorkers.values());
		}
		
		return workers;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();

		synchronized(audioEncoderWorkers)
		{
			workers.addAll(audioEncoderWorkers.values());
		}
		
		return workers;
	}
	
	public TranscoderSessionDestination getSessionDestination(String name)
	{
		TranscoderSessionDestination sessionDestination = null;
		synchronized(sessionDestinations)
		{
			sessionDestination = sessionDestinations.get(name);			
		}
		
		return sessionDestination;
	}
	
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		TranscoderSessionDestination sessionDestination = null;
		synchronized(sessionDestinations)
		{
			sessionDestination = sessionDestinations.remove(name);			
		}
		
		return sessionDestination;
	}
		
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());			
		}
		
		return names;
	}
		
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> sessionDestinationList = new ArrayList<TranscoderSessionDestination>();
		
		synchronized(sessionDestinations)
		{
			sessionDestinationList.addAll(sessionDestinations.values());			
		}
		
		return sessionDestinationList;
	}
	
	/**
	 * 0 when no native instance exists.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}


	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	/**
	 * -1 until a bitrate is known.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}


	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}
	
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}	
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}	
	}
	
	/**
	 * Registers a label that is appended to native log lines for the given context.
	 * doNativeLogging looks it up by context type followed by context index.
	 */
	public void addLogContextMap(String key, String brief)
	{
		synchronized(logContexts)
		{
			logContexts.put(key, brief);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	/**
	 * Returns the count after incrementing it.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}

	/**
	 * Convenience form that stamps the current wall-clock time.
	 */
	public void touchMediaPacketsReceived()
	{
		long mediaPacketTimecode = System.currentTimeMillis();
		touchMediaPacketsReceived(mediaPacketTimecode);
	}
	
	public void touchMediaPacketsReceived(long mediaPacketTimecode)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTime = mediaPacketTimecode;
		}
	}

	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTime;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTime = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * True only if a media packet reached a decoder within sessionActiveTimeout milliseconds of
	 * currentTimecode. With the default 500, a packet at 1000 keeps the session active through
	 * 1500 but not at 1501. A session that never received a packet is inactive.
	 */
	public boolean isSessionActive(long currentTimecode)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTime < 0)
				return false;
			
			if (currentTimecode - mediaPacketsLastReceivedTime > sessionActiveTimeout)
				return false;
			
			return true;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	public int getDestinationCount()
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}
	
	/**
	 * Counts destinations by which encoders are in use: both audio and video, audio only, or video
	 * only. Destinations with neither are not counted. Example: one destination using both and one
	 * using only video give [0, 1, 1].
	 */
	public int[] getEncoderCounts()
	{
		int c[] = new int[TRANSCODERCOUNT_TOTAL];
		
		// Names are copied first, so isEncoderInUse is called outside the lock.
		List<String> destinationNames = new ArrayList<String>();
		synchronized(sessionDestinations)
		{
			destinationNames.addAll(this.sessionDestinations.keySet());
		}
		
		for(String dn : destinationNames)
		{
			boolean hasAudioEncoder = false;
			boolean hasVideoEncoder = false;
			
			ITranscoderWorker a = null;
			ITranscoderWorker v = null;
			synchronized(sessionDestinations)
			{
				a = audioEncoderWorkers.get(dn);
				v = videoEncoderWorkers.get(dn);					
			}
			
			if(a != null)
				hasAudioEncoder = a.isEncoderInUse();					
			if(v != null)
				hasVideoEncoder = v.isEncoderInUse();
			
			if(hasAudioEncoder && hasVideoEncoder)
				c[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if(hasAudioEncoder)
				c[TRANSCODERCOUNT_AUDIO]++;
			else if(hasVideoEncoder)
				c[TRANSCODERCOUNT_VIDEO]++;
		}
		
		return c;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return transcoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	/**
	 * Read from a property in init; this class only stores it.
	 */
	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}	
}
