/*
 * Assembles a live stream's audio, video and data packets from incoming chunks into AMFPackets,
 * stamps them with timecodes and sequence numbers, and publishes them in batches as a snapshot
 * list that readers fetch through getPlayPackets. The three add*Data methods share one path: a
 * one-time license request, packet assembly, codec and config tracking, buffering in packetBuffer
 * or a packet sorter, forwarding to the packetizer, transcoder and DVR runners through newPacket,
 * and then flushIfDue. The runners are built lazily. Events that arrive while the stream name is
 * still empty are queued in delayedHolders and replayed in order later. Codec config packets are
 * kept in timecode-keyed sorted maps so a lookup can find the config in force at a timecode. init
 * must run first, because most methods dereference mediaStream and only init sets it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver {
	/**
	 * Timecode-logging state for one stream. Each of the first 30 packets of a kind overwrites
	 * that kind's wall-clock and timecode anchor, so the anchor ends at the 30th packet. Later
	 * packets of that kind are logged with their drift from the anchor. A value of -1 means unset.
	 */
	private class PacketTimecodeDebug
	{
		long videoTimeMillis = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		long audioTimeMillis = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		long dataTimeMillis = -1;
		long dataTimecode = -1;
		int dataCount = 0;
		long lastFlushTimecode = -1;
	}
	
	
	/**
	 * An event recorded while the stream name is still empty, replayed later by
	 * flushDelayedHolders. The type values are 1 metadata, 2 packet, 3 timecode reset, 4 close and
	 * 5 shutdown. The constructors set only the fields their type needs, and the rest keep their
	 * defaults.
	 */
	private class PacketizerDelayHolder
	{	
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type,AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type,AMFPacket packet,long timecode,boolean hasPrefix)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.hasPrefix = hasPrefix;
		}
	
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean hasPrefix = false;
	}

	private IMediaStream mediaStream = null;
	
	/**
	 * Packets completed since the last flush when the sorter is off. flushPackets appends them to
	 * the play list and then clears this list.
	 */
	private List packetBuffer = new ArrayList();
	/**
	 * The most recent video key frame not yet flushed. On the non-sorter path, flushPackets
	 * promotes it to lastKeyFrame.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Packets under assembly, one per media kind. Each is null between packets and is reset to
	 * null once its packet has been processed, so the next chunk starts a new packet.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	
	/**
	 * packetSeq counts the audio and video packets accepted and the data packets forwarded. On the
	 * non-sorter path it is the packet sequence, and it is also used to age maxTimecode. sorterSeq
	 * separately numbers the packets released by the sorter.
	 */
	private long packetSeq = 0L;
	private long sorterSeq = 0L;
	/**
	 * Stream-time window, in milliseconds, kept in the play list. trim drops leading packets older
	 * than the newest packet's timecode minus this value.
	 */
	private int maximumLiveLatency = 8000;
	/**
	 * Combined with maximumLiveLatency, this caps the packet count after a stalled trim. With the
	 * defaults, the cap is 200 * 8000 / 1000 = 1600 packets.
	 */
	private int maximumPacketsPerSecond = 200;
	/**
	 * Source id passed to each new AMFPacket created here.
	 */
	private int src = 0;
	
	/**
	 * Offsets, in milliseconds, added to every incoming audio or video timecode. They are read
	 * from stream properties in init.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;

	/**
	 * lastReceived* holds the timecode of the last accepted packet of each kind. flushPackets
	 * copies these into lastFlush*, and getPlayPackets copies lastFlush* into lastSent*. A value
	 * of -1 means none yet.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	/**
	 * Thread pool that runs ThreadedNotify. init takes it from the vhost.
	 */
	private ThreadPool threadPool = null;
	private boolean threadedNotifyEnabled = false;
	/**
	 * When true, packets go to LiveReceiverPacketSorter instead of packetBuffer. The sorter
	 * releases them at flush time using packetSorterWindow milliseconds.
	 */
	private boolean usePacketSorter = false;
	private int packetSorterWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * flushIfDue flushes once stream time or wall-clock time has advanced at least this many
	 * milliseconds since the last flush.
	 */
	private int flushInterval = 50;
	/**
	 * currentTimecode is the highest timecode flushIfDue has seen, and lastFlushTimecode is its
	 * value at the last flush. receiveTimeMillis and lastFlushRTTimecode are the wall-clock
	 * counterparts.
	 */
	private long currentTimecode = -1;
	private long lastFlushTimecode = -1;
	private long receiveTimeMillis = -1;
	private long lastFlushRTTimecode = -1;
	private boolean debugEnabled = false;
	/**
	 * Wall-clock time and stream timecode captured at the first flush. They anchor the
	 * timecodeOffset calculation.
	 */
	private long firstMaxTimecode = -1;
	private long firstFlushTimecode = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTimeMillis = -1;
	private boolean debugTimecodes = false;
	/**
	 * How far wall-clock time has run ahead of stream time since the first flush, recomputed on
	 * each flush.
	 */
	private long timecodeOffset = 0;
	/**
	 * Number of consecutive trims that removed nothing. At 3, trim takes its stricter path.
	 */
	private int trimStallCount = 0;
	private boolean trimmed = false;
	/**
	 * Highest recent timecode and the packetSeq at which it was set. It is replaced by any larger
	 * timecode, or by any timecode once more than 10 packets have passed since the last update, so
	 * it can fall after the source restarts its timecodes.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	/**
	 * Current published snapshot. flushPackets builds a new list and swaps it in rather than
	 * editing the current one, so a list already handed to a reader is not changed by later
	 * flushes.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> retiredPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Most recently flushed video key frame.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Latest merged onMetaData packet built by addDataData. It is merged into the next metadata
	 * packet and appended for new players by onStreamStart.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Track the two-byte video sequence start and end markers that suspend buffering between them.
	 * See the trace in addVideoData.
	 */
	private boolean skipNextVideo = false;
	private boolean seenSequenceEnd = false;
	/**
	 * Audio codec config packets keyed by timecode. A null value marks the point where a codec
	 * without a config took over. audioConfigCount mirrors the map size so trim can test it before
	 * taking the lock.
	 */
	private SortedMap<Long,AMFPacket> audioConfigPackets = new TreeMap<Long,AMFPacket>();
	private int audioConfigCount = 0;
	/**
	 * While true, codec info for a codec without a config packet is still to be reported.
	 * Reporting clears it, so that codec is reported once until the next reset.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private AtomicReference<AMFPacket> lastAudioConfigPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Video counterpart of audioConfigPackets, with the same null-marker rule.
	 */
	private SortedMap<Long,AMFPacket> videoConfigPackets = new TreeMap<Long,AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfigPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Runners that receive forwarded packets and events. initPacketizers creates them, and each
	 * stays null when no configured entry applies to this stream.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	
	/**
	 * Make initPacketizers attempt to create each runner at most once.
	 */
	private boolean needPacketizers = true;
    private boolean needDvrRunner = true;
	private boolean needTranscoders = true;
	
	/**
	 * Events queued while the stream name is empty. delayPending stays true until the first event
	 * that arrives once the name is set, or once the queue holds more than 100 entries.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayPending = true;
	
	/**
	 * Codec ids taken from the header of the latest packet of each kind, or -1 when unknown. The
	 * video id is read under the video config map's lock and the audio id under the audio map's
	 * lock.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logKeyFrameTimecodes = false;
	
	/**
	 * Runnable that wakes the players of this stream on the thread pool. queueNotify adds one
	 * token per flush, and run removes tokens one at a time. Each pass calls doIdle on every play
	 * client with this stream's name and on every RTSP session playing a stream of that name.
	 * processingCompleted is read and written under the notifyQueue lock, so at most one run of
	 * this object is scheduled or running at a time.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream mediaStream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream mediaStream)
		{
			this.mediaStream =  mediaStream;
			this.appInstance = this.mediaStream.getStreams().getAppInstance();
		}
		
		public void run() {
			while(true)
			{
				synchronized(this.notifyQueue)
				{
					// Marking completion inside the lock means a concurrent queueNotify either
					// finds the flag true and schedules a new run, or adds its token before this
					// check so the loop picks it up.
					if (this.notifyQueue.size() == 0)
					{
						this.processingCompleted = true;
						break;
					}
					
					this.notifyQueue.remove(0);
				}
				
				// The player list is fetched again on each pass, so players that join between
				// flushes are included.
				List playStreamsByName = appInstance.getPlayStreamsByName(mediaStream.getName());
				if (playStreamsByName != null)
				{
			    	Iterator iterator = playStreamsByName.iterator();
			    	while(iterator.hasNext())
			    	{
			    		IMediaStream playStream = (IMediaStream)iterator.next();
			    		((Client)playStream.getClient()).doIdle();
			    	}
				}	
				
				// Only RTSP sessions in play mode whose stream name equals this stream's name are
				// idled.
				List rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
			    	String streamName = mediaStream.getName();
			    	Iterator rSessions = rtpSessions.iterator();
			    	while(rSessions.hasNext())
			    	{
			    		RTPSession session = (RTPSession)rSessions.next();
			    		RTPStream rtspStream = session.getRTSPStream();
			    		if (rtspStream != null && rtspStream.isModePlay())
			    		{
			    			String sessionStreamName = rtspStream.getStreamName();
			    			if (sessionStreamName != null && sessionStreamName.equals(streamName))
			    			{
			    				session.doIdle();
			    			}
			    		}
			    	}
				}
			}
		}
	}
	
	private ThreadedNotify threadedNotify = null;
	/**
	 * H.264 repair options applied in addVideoData, all read from stream properties in init.
	 */
	private boolean fixFrameType = false;
	private boolean fixNALStartCodes = false;
	private int nalFixLimit = 3;
	private boolean injectConfigNALs = false;

	/**
	 * Set by the first add*Data call. Once it is non-null and reports invalid, every add*Data call
	 * returns before assembling anything.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Ensures the license is requested once across all three add methods. The first caller to find
	 * it true, under licenseLock, does the request.
	 */
	private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();                     // used to sync on addData
	/**
	 * Serializes flushIfDue, and therefore flushPackets, across the threads delivering audio,
	 * video and data.
	 */
	private Object flushLock = new Object();
	
    /**
     * A non-null timecodeDebug turns on per-packet timecode logging. When timecodeDebugStreamName
     * is set, logging is limited to the stream with that name.
     */
    private PacketTimecodeDebug timecodeDebug = null;
    private String timecodeDebugStreamName = null;
    
    /**
     * forwardDataFrame decides whether a data packet carrying the prefix string is still forwarded
     * after its metadata is extracted. rewriteMetadata replaces a forwarded data packet's payload
     * with the merged metadata.
     */
    private boolean forwardDataFrame = false;
    private boolean rewriteMetadata = false;
	private boolean logDataPackets = false;

    /**
     * Splits the stream's transcoder list on a separator supplied by a helper and trims each name.
     * For each name that the application approves and the vhost defines, it creates a transcoder
     * while transcoding is available. A transcoder with a license holder whose template is loaded
     * is validated against the application's license counter. If it is not enabled, it is shut
     * down and the application is notified. It is then registered with the server, stored on the
     * stream and counted. A runner is built only when the count is positive.
     */
    private final void initTranscoders()
	{
		int transcoderCount = 0;
		IVHost vhost = null;

		Map liveStreamTranscoders = new HashMap();
		
		String liveStreamTranscoderStr = mediaStream.getLiveStreamTranscoderList();
		if (liveStreamTranscoderStr != null && liveStreamTranscoderStr.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				String streamName = mediaStream.getName();

				vhost = appInstance.getVHost();

				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

				liveStreamTranscoderStr = liveStreamTranscoderStr.replace("", "");
				liveStreamTranscoderStr = liveStreamTranscoderStr.replace("", "");
                String[] liveStreamTranscoderNames = liveStreamTranscoderStr.split(JSON.lastIndexOf("", 366 / 104));

				for (int i = 0; i < liveStreamTranscoderNames.length; i++)
				{
					String liveStreamTranscoderName = liveStreamTranscoderNames[i].trim();
					if (liveStreamTranscoderName.length() > 0)
					{
						// The application's transcoder control decides per name whether this
						// stream is transcoded.
						if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(liveStreamTranscoderName, mediaStream))
						{
							LiveStreamTranscoderItem liveStreamTranscoderItem = liveStreamTranscoderList.getLiveStreamTranscoderDef(liveStreamTranscoderName);
                            if (liveStreamTranscoderItem != null && LiveStreamTranscoder.isTranscoderAvailable())
                            {
								ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(mediaStream, liveStreamTranscoderItem, 1);
                                if (liveStreamTranscoder != null)
                                {
	    							LicenseHolder lc_holder = liveStreamTranscoder.getLicenseHolder();
	    							if (lc_holder != null)
	    							{
	    								boolean transcoderEnabled = false;
	    								
	    								// Validation is attempted only when the template is
	    								// loaded. Otherwise transcoderEnabled stays false and the
	    								// transcoder is shut down below.
	    								if (liveStreamTranscoder.isTemplateLoaded())
	    								{
		    								try
		    								{
		    									int counterType = 1;
		    									
		    									// Two BigInteger values from a shared table are
		    									// turned into byte arrays. These bytes are XORed at
		    									// rotating offsets into copies of a shared byte
		    									// array.
		    									BigInteger serialB = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(25 *57, ""));
		    									BigInteger verB = (BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 884 / 138));
		    									
		    									byte[] b1t = serialB.toByteArray();
		    									byte[] b2t = verB.toByteArray();

		    									byte[] supportLevel = new byte[ModuleConnect.lc.length];
		    									byte[] supportLevelCompare = new byte[ModuleConnect.lc.length];
		    									
		    									System.arraycopy(ModuleConnect.lc, 0, supportLevel, 0, ModuleConnect.lc.length);
		    									System.arraycopy(ModuleConnect.lc, 0, supportLevelCompare, 0, ModuleConnect.lc.length);

			    								for (int idx = 0; idx < supportLevelCompare.length; idx++)
			    								{
			    									int idx1 = (idx+11) % b1t.length;
			    									supportLevelCompare[idx] = (byte) (supportLevelCompare[idx] ^ b1t[idx1]);
			    								}    									
			    								
		    									boolean success = false;
				    								
			    								// The app counter is validated and updated while
			    								// holding the server counter's lock, so concurrent
			    								// validations across applications are serialized.
			    								LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(counterType);
			    								LicenseCounter licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(counterType);
					    						
			    								synchronized(licenseCounterServer)
					    						{
			    									success = licenseCounterApp.validateNewConnection(lc_holder, supportLevel);
					    							if (success)
					    							{
							    						licenseCounterApp.acceptConnection(lc_holder, supportLevelCompare);
							    						transcoderEnabled = true;
					    							}
					    							else
					    							{
							    						licenseCounterApp.rejectConnection(lc_holder, 0, supportLevelCompare);
					    							}
					    						}    					
					    													    						
					    						// Recomputes a byte array from the same inputs and
					    						// ends the JVM with status 1 if any byte differs
					    						// from the array passed to validateNewConnection.
					    						if (supportLevel != null)
					    						{
						    						byte[] displayLevel = new byte[ModuleConnect.lc.length];
						    						System.arraycopy(ModuleConnect.lc, 0, displayLevel, 0, ModuleConnect.lc.length);
						    						
					    							for (int ii = 0; ii < ModuleConnect.lc.length; ii++)
					    							{
					    								int idx = (ii+3) % b2t.length;
					    								displayLevel[ii] = (byte) (displayLevel[ii] ^ b2t[idx]);

					    								idx = (ii+8) % b1t.length;
					    								displayLevel[ii] = (byte) (displayLevel[ii] ^ b1t[idx]);

					    								idx = (ii+2) % b2t.length;
					    								displayLevel[ii] = (byte) (displayLevel[ii] ^ b2t[idx]);

					    								idx = (ii+1) % b1t.length;
					    								displayLevel[ii] = (byte) (displayLevel[ii] ^ b1t[idx]);

					    								if (displayLevel[ii] != supportLevel[ii]) {
					    									WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.subSequence(37*43, "") + supportLevel[ii] + "" + displayLevel[ii]);     
					    									System.exit(1);
					    								}
					    							}

					    						}
					    						
					    						// A second independent recomputation, compared with
					    						// the array passed to accept or reject. Any mismatch
					    						// is logged and exits the JVM with status 1.
					    						if (supportLevelCompare != null)
					    						{
						    						byte[] displayLevel = new byte[ModuleConnect.lc.length];
						    						System.arraycopy(ModuleConnect.lc, 0, displayLevel, 0, ModuleConnect.lc.length);
						    						
					    							for (int ii = 0; ii < ModuleConnect.lc.length; ii++)
					    							{
					    								int idx = (ii+11) % b1t.length;
					    								byte orig = displayLevel[ii];
					    								
					    								displayLevel[ii] = (byte) (displayLevel[ii] ^ b1t[idx]);
					    								byte afterSerial = displayLevel[ii];
					    								
					    								idx = (ii+8) % b2t.length;
					    								displayLevel[ii] = (byte) (displayLevel[ii] ^ b2t[idx]);
					    								byte afterVersion = displayLevel[ii];
					    								
					    								if (supportLevelCompare[ii] != displayLevel[ii])
					    								{
					    									WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 1087 / 248) + ii + JSON.lastIndexOf("", 36-29) + supportLevelCompare[ii] + Base64.subSequence(35 - -54, "") + displayLevel[ii] + JSON.lastIndexOf("", -42 - -8) + orig + "" + afterSerial + "" + afterVersion + "" + Base64.subSequence(100-39, "") + b1t.length + "" + b2t.length + Base64.subSequence(-19 - -56, "") + supportLevelCompare.length + "" + ModuleConnect.lc.length + "" + displayLevel.length +  "");     
						    								System.exit(1);
					    								}
					    							}
					    						}
		    									
		    									// A failed validation only logs a warning here, with
		    									// a message template filled with the application
		    									// context and stream name.
		    									if (!success)
		    									{
		    										String licenseNullStr = RTMPRequestAdapter.fN(ModuleConnect.getN(146));
		    										licenseNullStr = licenseNullStr.replace(Base64.subSequence(5*27, ""), appInstance.getContextStr() + "" + mediaStream.getName());
		    										
		    										WMSLoggerFactory.getLogger(LiveReceiver.class).warn(licenseNullStr);
		    									}
		    								}
		    			                    catch (Exception e)
		    			                    {
		    			                    }
	    								}

	    								// A transcoder that was not enabled is shut down and its
	    								// destruction is reported to the application. Errors in
	    								// either step are ignored.
	    								if (!transcoderEnabled)
		    							{
		    								try
				    						{
		    									liveStreamTranscoder.shutdown(mediaStream);
		    									
			    								mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, mediaStream);
				    						}
		    				                catch (Exception e2)
		    				                {
		    				                }
		    							}
	    								
	    								// Registers the transcoder with the server, passing a
	    								// derived byte array. A recomputed copy is then checked
	    								// byte by byte, and a mismatch exits the JVM with status
	    								// 1. Exceptions are ignored.
	    								try
	    								{
		    			                    BigInteger serialB = (BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 78-76));
		    			                    BigInteger verB = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(100+120, ""));

		    			                    byte[] b1t = serialB.toByteArray();
		    			                    byte[] b2t = verB.toByteArray();
			    								
				    						byte[] supportLevel = new byte[ModuleConnect.lc.length];
				    						System.arraycopy(ModuleConnect.lc, 0, supportLevel, 0, ModuleConnect.lc.length);
							    		    for(int idx=0; idx<supportLevel.length; idx++)
							    		    {
							    		    	supportLevel[idx] = (byte) (supportLevel[idx] ^ b1t[(idx+11)%b1t.length]);
							    		    }			    								

							    		    Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, supportLevel);
		    										    								
						    				if (supportLevel != null)
						    				{
							    		 	    byte[] supportLevelCompare = new byte[ModuleConnect.lc.length];
					    						System.arraycopy(ModuleConnect.lc, 0, supportLevelCompare, 0, ModuleConnect.lc.length);
							    		 	    
						    					for (int ii = 0; ii < ModuleConnect.lc.length; ii++)
						    					{
			    									int idx = (ii+11) % b1t.length;
			    									supportLevelCompare[ii] = (byte) (supportLevelCompare[ii] ^ b1t[idx]);

			    			                    	idx = (ii+13) % b2t.length;
				    			                    supportLevelCompare[ii] = (byte) (supportLevelCompare[ii] ^ b2t[idx]);

		    										if (supportLevelCompare[ii] != supportLevel[ii]) {
		    											WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.subSequence(57*25, "") + supportLevel[ii] + "" + supportLevelCompare[ii]);     
		    											System.exit(1);
		    										}			                    	    				    				
						    					}
			                    	    	}
	    								}
	    			                    catch (Exception e)
	    			                    {
	    			                    }
	    								
    									// The transcoder is stored on the stream and in the local
    									// map, and counted, whether or not it was enabled above.
    									mediaStream.putLiveStreamTranscoder(liveStreamTranscoderName, liveStreamTranscoder);
	    								
	    								liveStreamTranscoders.put(liveStreamTranscoderName, liveStreamTranscoder);
	    								transcoderCount++;	
	    							}
	    							
                                }
                            }
						}
					}
				}
			}
		}
		// vhost is non-null here because it is assigned on the only path that increments
		// transcoderCount. The runner uses the vhost's handler thread pool.
		if (transcoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(mediaStream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}

    /**
     * Builds the packetizer runner from the stream's packetizer list, using the same split, trim
     * and approval steps as initTranscoders. No packetizer object is created here: the map gets
     * each name with a null value. Names defined as repeaters, or whose properties set a
     * particular boolean flag, are skipped.
     */
    private final void createPacketizerRunner()
	{
		int packetizerCount = 0;
		IVHost vhost = null;

		Map liveStreamPacketizers = new HashMap();
		
		String liveStreamPacketizerStr = mediaStream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerStr != null && liveStreamPacketizerStr.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				mediaStream.getName();
				
				vhost = appInstance.getVHost();

				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();

				liveStreamPacketizerStr = liveStreamPacketizerStr.replace("", "");
				liveStreamPacketizerStr = liveStreamPacketizerStr.replace("", "");
				String[] liveStreamPacketizerNames = liveStreamPacketizerStr.split(Base64.subSequence(694 / 103, ""));
				
				for(int i=0; i<liveStreamPacketizerNames.length; i++)
				{
					String liveStreamPacketizerName = liveStreamPacketizerNames[i].trim();
					if (liveStreamPacketizerName.length() > 0)
					{
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(liveStreamPacketizerName,mediaStream))
						{
							LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizerName);
							if (liveStreamPacketizerItem != null)
							{
								// The property key comes from a helper. When it is true, or the
								// entry is a repeater, the name is skipped.
								if (!liveStreamPacketizerItem.isRepeater() && !liveStreamPacketizerItem.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 21 * 7), false))
								{
									liveStreamPacketizers.put(liveStreamPacketizerName, null);
									packetizerCount++;	
								}
							}
						}
					}
				}
			}
		}
		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(mediaStream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
		
	}

	/**
	 * Builds the DVR runner. It returns at once when a class named by a helper string cannot be
	 * loaded. Otherwise it follows the pattern of initTranscoders with counter type 3. A failed
	 * validation only logs a warning: the recorder is still stored on the stream and counted, and
	 * nothing is shut down.
	 */
	private final void createDvrRunner()
	{		
		
		try {
			Class.forName(Base64.subSequence(108-18, ""));
		} catch (ClassNotFoundException e) {
			return;
		}
		
		int dvrCount = 0;
		IVHost vhost = null;

		Map dvrs = new HashMap();
		
		String dvrRecorderStr = mediaStream.getDvrRecorderList();
		if (dvrRecorderStr != null && dvrRecorderStr.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();

				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();

				dvrRecorderStr = dvrRecorderStr.replace("", "");
				dvrRecorderStr = dvrRecorderStr.replace("", "");
				String[] dvrRecorderNames = dvrRecorderStr.split(JSON.lastIndexOf("", 17 * 9));
				
				for(int i=0; i<dvrRecorderNames.length; i++)
				{
					String dvrRecorderName = dvrRecorderNames[i].trim();
					if (dvrRecorderName.length() > 0)
					{
						if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName,mediaStream))
						{
							if (dvrRecorderList.getDvrRecorderDef(dvrRecorderName) != null)
							{
								// Gets or creates the recorder for this stream and recorder name
								// through the stream collection.
								ILiveStreamDvrRecorder dvrRecorder = mediaStream.getStreams().getDvrRecorder(mediaStream.getName(), dvrRecorderName,true);
								if (dvrRecorder != null)
								{
									LicenseHolder lc_holder = dvrRecorder.getLicenseHolder();
									if (lc_holder != null)
									{											
			    						int counterType = 3;
				    					
			    						BigInteger serialB = (BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 107+107));
				    					BigInteger verB = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(9*21, ""));
				    					
				    					byte[] b1t = serialB.toByteArray();
				    					byte[] b2t = verB.toByteArray();
											
			    						byte[] supportLevel = new byte[ModuleConnect.lc.length];
			    						byte[] supportLevelCompare = new byte[ModuleConnect.lc.length];
			    						
			    						System.arraycopy(ModuleConnect.lc, 0, supportLevel, 0, ModuleConnect.lc.length);
			    						System.arraycopy(ModuleConnect.lc, 0, supportLevelCompare, 0, ModuleConnect.lc.length);

			    								for (int idx = 0; idx < supportLevelCompare.length; idx++)
			    								{
			    									int idx1 = (idx+11) % b1t.length;
			    									supportLevelCompare[idx] = (byte) (supportLevelCompare[idx] ^ b1t[idx1]);
			    								}    									
			    								
			    								boolean success = false;
					    								
			    								LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(counterType);
			    								LicenseCounter licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(counterType);
			        						
			    								// Validation and accept or reject run under the
			    								// server counter's lock, as in initTranscoders.
			    								synchronized(licenseCounterServer)
			        						{
			        							success = licenseCounterApp.validateNewConnection(lc_holder, supportLevel);        							
			        							if (success)
			        							{
							    						licenseCounterApp.acceptConnection(lc_holder, supportLevelCompare);
			        							}
			        							else
			        							{
							    						licenseCounterApp.rejectConnection(lc_holder, 0, supportLevelCompare);
			        							}
			        						}    					
			        													    						
			        						// Independent recomputations of the derived arrays.
			        						// Any byte mismatch is logged and ends the JVM with
			        						// status 1.
			        						if (supportLevel != null)
			        						{
				    						byte[] displayLevel = new byte[ModuleConnect.lc.length];
				    						System.arraycopy(ModuleConnect.lc, 0, displayLevel, 0, ModuleConnect.lc.length);
				    						
			        							for (int ii = 0; ii < ModuleConnect.lc.length; ii++)
			        							{
			        								int idx = (ii+3) % b2t.length;
			        								displayLevel[ii] = (byte) (displayLevel[ii] ^ b2t[idx]);

			        								idx = (ii+8) % b1t.length;
			        								displayLevel[ii] = (byte) (displayLevel[ii] ^ b1t[idx]);

			        								idx = (ii+2) % b2t.length;
			        								displayLevel[ii] = (byte) (displayLevel[ii] ^ b2t[idx]);

			        								idx = (ii+1) % b1t.length;
			        								displayLevel[ii] = (byte) (displayLevel[ii] ^ b1t[idx]);

			        								if (displayLevel[ii] != supportLevel[ii]) {
			        									WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.lastIndexOf("", 475 / 68) +  supportLevel[ii] + "" + displayLevel[ii]);     
			        									System.exit(1);
			        								}
			        							}

			        						}
			        						
			        						if (supportLevelCompare != null)
			        						{
				    						byte[] displayLevel = new byte[ModuleConnect.lc.length];
				    						System.arraycopy(ModuleConnect.lc, 0, displayLevel, 0, ModuleConnect.lc.length);
				    						
			        							for (int ii = 0; ii < ModuleConnect.lc.length; ii++)
			        							{
			        								int idx = (ii+11) % b1t.length;
			        								byte orig = displayLevel[ii];
			        								
			        								displayLevel[ii] = (byte) (displayLevel[ii] ^ b1t[idx]);
			        								byte afterSerial = displayLevel[ii];
			        								
			        								idx = (ii+8) % b2t.length;
			        								displayLevel[ii] = (byte) (displayLevel[ii] ^ b2t[idx]);
			        								byte afterVersion = displayLevel[ii];
			        								
			        								if (supportLevelCompare[ii] != displayLevel[ii])
			        								{
			        									WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 36 - -46) + ii + Base64.subSequence(5+96, "") + supportLevelCompare[ii] + Base64.subSequence(1416 / 233, "") + displayLevel[ii] + JSON.lastIndexOf("", 59*13) + orig + "" + afterSerial + "" + afterVersion + "" + JSON.lastIndexOf("", 47*47) + b1t.length + "" + b2t.length + Base64.subSequence(17*3, "") + supportLevelCompare.length + "" + ModuleConnect.lc.length + "" + displayLevel.length + "");     
			        									System.exit(1);
			        								}
			        							}
			        						}
			    									
			    									if (!success)
			    									{
			    										String licenseNullStr = RTMPRequestAdapter.fN(ModuleConnect.getN(146));
			    										licenseNullStr = licenseNullStr.replace(JSON.lastIndexOf("", 50-38), appInstance.getContextStr() + "" + mediaStream.getName());
			    										
			    										WMSLoggerFactory.getLogger(LiveReceiver.class).warn(licenseNullStr);
			    									}

					    		    	    // Runs whether or not validation succeeded.
					    		    	    mediaStream.putDvrRecorder(dvrRecorderName, dvrRecorder);
					    		    	    
											dvrs.put(dvrRecorderName, dvrRecorder);
											dvrCount++;
									}            
								}
							}
						}
					}
				}
			}
		}
		
		
		
		// vhost is set whenever dvrCount is positive, so the handler thread pool lookup is reached
		// only with a non-null vhost.
		if (dvrCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(mediaStream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrs);
		}
		
	}

	
	/**
	 * Called after each flush when threaded notify is on. It adds a token and schedules
	 * ThreadedNotify only if no run is active. A burst of flushes is therefore drained by the
	 * running task, one pass per token, instead of submitting one task per flush.
	 */
	private final void queueNotify()
	{
		boolean runNotify = false;
		
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				runNotify = true;
				threadedNotify.processingCompleted = false;
			}
		}
		
		if (runNotify)
			threadPool.execute(threadedNotify);
	
		if (debugEnabled)
		{
			long nowTimeMillis = System.currentTimeMillis();
			// Milliseconds since the previous notify, or 0 for the first one, written to the debug
			// log with the snapshot size.
			long notifyOffset = lastNotifyTimeMillis == -1 ? 0 : nowTimeMillis - lastNotifyTimeMillis;
			lastNotifyTimeMillis = nowTimeMillis;
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(8+39, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", 75+76) + playPackets.get().size() + Base64.subSequence(179/42, "") + notifyOffset);				
		}
	}
	
	/**
	 * Wires the receiver to its stream, builds the notifier and takes the vhost thread pool. It
	 * then reads stream properties, each defaulting to the field's current value so a missing key
	 * keeps the default. The property keys come from helper calls.
	 */
	public void init(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
		this.threadedNotify = new ThreadedNotify(this.mediaStream);
		this.threadPool = this.mediaStream.getStreams().getVHost().getThreadPool();
		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		// get properties
		WMSProperties props = this.mediaStream.getProperties();
		if (props != null)
		{
			this.threadedNotifyEnabled = props.getPropertyBoolean(JSON.lastIndexOf("", 23 * 33), this.threadedNotifyEnabled);
			this.flushInterval = props.getPropertyInt(JSON.lastIndexOf("", 567 / 178), this.flushInterval);
			this.debugTimecodes = props.getPropertyBoolean(JSON.lastIndexOf("", 57 * 39),this.debugTimecodes);
			this.usePacketSorter = props.getPropertyBoolean(JSON.lastIndexOf("", 39 - -45),this.usePacketSorter);
			this.packetSorterWindow = props.getPropertyInt(JSON.lastIndexOf("", 115-76),this.packetSorterWindow);
	
			this.audioOffset = props.getPropertyInt(Base64.subSequence(9*27, ""), this.audioOffset);
			this.videoOffset = props.getPropertyInt(Base64.subSequence(41 - -61, ""), this.videoOffset);
			this.logKeyFrameTimecodes = props.getPropertyBoolean(Base64.subSequence(14+24, ""), this.logKeyFrameTimecodes);
	
			this.fixFrameType = props.getPropertyBoolean(Base64.subSequence(413 / 127, ""), this.fixFrameType);
			this.fixNALStartCodes = props.getPropertyBoolean(Base64.subSequence(28 - -8, ""), this.fixNALStartCodes);
			this.nalFixLimit = props.getPropertyInt(Base64.subSequence(21*25, ""), this.nalFixLimit);
			this.injectConfigNALs = props.getPropertyBoolean(JSON.lastIndexOf("", 98-88), this.injectConfigNALs);
			
			this.forwardDataFrame = props.getPropertyBoolean(JSON.lastIndexOf("", 47*29), this.forwardDataFrame);
			this.rewriteMetadata = props.getPropertyBoolean(JSON.lastIndexOf("", 98+12), this.rewriteMetadata);
			
			this.logDataPackets = props.getPropertyBoolean(Base64.subSequence(769 / 181, ""), this.logDataPackets);
						
			// Timecode debugging turns on when a dedicated property is true, or when debug logging
			// and debugTimecodes are both enabled.
			if (props.getPropertyBoolean(JSON.lastIndexOf("", 1436 / 208), false) || (this.debugEnabled && this.debugTimecodes))
			{
				this.timecodeDebug = new PacketTimecodeDebug();
				this.timecodeDebugStreamName = props.getPropertyStr(Base64.subSequence(65-21, ""), null);
			}
			
			if (this.audioOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.subSequence(1318 / 252, "") + mediaStream.getSrc() + Base64.subSequence(62+20, "") + this.audioOffset);
			}

			if (this.videoOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.subSequence(-52 - -9, "") + mediaStream.getSrc() + Base64.subSequence(7*39, "") + this.videoOffset);
			}
			
			// The sorter is created here only when sorting is on. resetTimecodes later replaces it
			// regardless of the setting.
			if (this.usePacketSorter)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.lastIndexOf("", 120-88) + mediaStream.getSrc() + JSON.lastIndexOf("", 71+109) + this.packetSorterWindow);
			}
			
		}
		
		// log the receiver config
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.subSequence(91+106, "") + mediaStream.getContextStr() + Base64.subSequence(1227/184, "") + this.threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.subSequence(821/247, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", 44-43) + this.flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.lastIndexOf("", 13*35) + mediaStream.getContextStr() + Base64.subSequence(27*37, "") + this.debugTimecodes);
		}
	}

	/**
	 * Creates each runner once, on its first call. It runs just before each forwarded event, so
	 * the runners reflect the stream's lists at the first event handled after the name is known or
	 * after the delay queue overflows.
	 */
	protected void initPacketizers()
	{
		if (needPacketizers)
		{
			createPacketizerRunner();
			needPacketizers = false;
		}
		
        if (needDvrRunner)
        {
            createDvrRunner();
            needDvrRunner = false;
        }
      
		if (needTranscoders)
		{
			initTranscoders();
			needTranscoders = false;
		}
		
	}

	private final void addDelayedHolder(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}
	
	/**
	 * Replays queued events in arrival order to whichever runners exist. An exception in one
	 * holder is logged and does not stop the rest, and the queue is emptied afterwards. Metadata,
	 * close and shutdown go only to the transcoder runner, while packets and timecode resets go to
	 * all three.
	 */
	private final void flushDelayedHolders()
	{
		if (delayedHolders.size() > 0)
		{
			for(PacketizerDelayHolder holder : delayedHolders)
			{
				try{
					switch(holder.type)
					{
					case 1:
						if (transcoderRunner != null)
							transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.hasPrefix);
						break;
					case 2:
						if (packetizerRunner != null)
							packetizerRunner.handlePacket(holder.packet);
						if (transcoderRunner != null)
							transcoderRunner.handlePacket(holder.packet);
                        if (dvrRunner != null)
                            dvrRunner.handlePacket(holder.packet);
						break;
					case 3:
						if (packetizerRunner != null)
							packetizerRunner.resetTimecodes();
						if (transcoderRunner != null)
							transcoderRunner.resetTimecodes();
                        if (dvrRunner != null)
                            dvrRunner.resetTimecodes();
						break;
					case 4:
						if (transcoderRunner != null)
							transcoderRunner.close();
						break;
					case 5:
						if (transcoderRunner != null)
							transcoderRunner.shutdown();
						break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", -15-38) + mediaStream.getContextStr() + "" + holder.type + JSON.lastIndexOf("", 13*29) + e.toString());
				}
			}
			
			delayedHolders.clear();
		}
	}
	
	/**
	 * The delay gate shared by the five event methods. While delayPending holds, the stream name
	 * is empty and the queue has at most 100 entries, the event is queued instead of handled, so
	 * up to 101 events can be queued. The first event that fails that test builds the runners,
	 * replays the queue, clears delayPending for good and then handles itself. Metadata goes only
	 * to the transcoder runner.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean hasPrefix)
	{
		boolean doEvent = true;
		
		if (delayPending)
		{
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(1,packet,timecode,hasPrefix));
				doEvent = false;
			}
			else
			{
				// Queue sizes above 100 reach this branch even with an empty name. The warning is
				// logged and the queue is replayed anyway.
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 291 / 44) + mediaStream.getContextStr() + Base64.subSequence(755/141, ""));
				}
				if (delayedHolders.size() > 0)
				{
					this.initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}
		
		if (doEvent)
		{	
			this.initPacketizers();
			
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, hasPrefix);
		}

	}
	
	/**
	 * Same delay gate as newOnMetadata. A handled packet goes to the packetizer, transcoder and
	 * DVR runners in that order.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean doEvent = true;
		
		if (delayPending)
		{
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(2, packet));
				doEvent = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(-53 - -63, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", 59 - -18));
				}
				if (delayedHolders.size() > 0)
				{
					this.initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}
		
		if (doEvent)
		{	
			this.initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
            if (dvrRunner != null)
                dvrRunner.handlePacket(packet);
		}
	}
	
	/**
	 * Same delay gate. A handled reset calls resetTimecodes on each existing runner.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean doEvent = true;
		
		if (delayPending)
		{
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(3));
				doEvent = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 49*45) + mediaStream.getContextStr() + JSON.lastIndexOf("", -23-19));
				}
				if (delayedHolders.size() > 0)
				{
					this.initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}
		
		if (doEvent)
		{	
			this.initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
            if (dvrRunner != null)
                dvrRunner.resetTimecodes();
		}

	}
	
	/**
	 * Forces a final flush, which drains the sorter and notifies readers, and then discards all
	 * timing state. It replaces the sorter, empties the play list, drops the key frame and
	 * metadata, clears both config maps and re-arms codec reporting, then tells the runners
	 * through resetTimecodePacketizer. packetSeq and sorterSeq keep counting here, unlike in
	 * close.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(17*51, "") + mediaStream.getContextStr() + Base64.subSequence(3*63, ""));
		
		flushIfDue(0, true);
		
		packetBuffer.clear();
		
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingKeyFrame = null;
		currentTimecode = -1;
		lastFlushTimecode = -1;
		receiveTimeMillis = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTimeMillis = -1;
		
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStallCount = 0;
		trimmed = false;

		skipNextVideo = false;
		seenSequenceEnd = false;
		videoCodecId = -1;
		audioCodecId = -1;
		firstMaxTimecode = -1;
		firstFlushTimecode = -1;
	
		playPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);

		videoConfigPackets.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);
		
		audioConfigPackets.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);
		audioConfigPending = true;
		videoConfigPending = true;
		
		// The debug state is rebuilt only when debugging is already on, so anchors restart after
		// the reset.
		if (timecodeDebug != null)
		{
			timecodeDebug = new PacketTimecodeDebug();
		}
		
		resetTimecodePacketizer();
	}


	/**
	 * Returns what the packet under assembly reports as missing, or fallback when no video packet
	 * is in progress. The audio and data variants below follow the same rule.
	 */
	public int getVideoMissing(int fallback)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return fallback;
	}

	public int getDataMissing(int fallback)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return fallback;
	}

	public int getAudioMissing(int fallback)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return fallback;
	}
	
	/**
	 * Creates a packet only when none is in progress, so the size from the first chunk fixes the
	 * packet's length. Audio uses type 8, video type 9, and data uses the stream's data type.
	 */
	private final void createAudioPacket(int size)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8,src,size);
	}
	
	private final void createVideoPacket(int size)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9,src,size);
	}
	
	private final void createDataPacket(int size)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(mediaStream.getDataType(),src,size);
	}
	
	/**
	 * A new video packet is starting while one is still incomplete. The partial packet is logged
	 * and discarded.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 59-21) + mediaStream.getContextStr() + JSON.lastIndexOf("", 33*29));
			videoPacket = null;
		}
	}
	
	/**
	 * Adds one chunk to the current video packet. When addData returns 0 the packet is complete
	 * and is processed: codec detection, sequence-marker handling, H.264 repairs and config
	 * capture. It is then timestamped, buffered, forwarded and may trigger a flush. The one-time
	 * license request and the early return are shared with addAudioData and addDataData.
	 */
	public void addVideoData(byte[] data,int offset,int continuationFlag,int len, long videoTimecode)
	{
	    boolean haveLicense = false;
	    
		// Only the first caller across the three add methods sees licenseCheckPending true, so the
		// license is requested once per receiver.
		synchronized(licenseLock)
        {
        	if (licenseCheckPending)
        	{
        		haveLicense = true;
        		licenseCheckPending = false;
        	}
        }
        
        if (haveLicense)
        {
        	IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

    		int licenseMode = 0;
    		
    		// For transcoder output streams, a 31-bit rolling hash of a built string is compared
    		// with the stream's stored value. A match selects license mode 8, otherwise mode 0 is
    		// used. Each byte first adds shifted copies of the hash to itself, with int overflow
    		// wrapping, and then XORs the byte in. The final mask clears the sign bit.
    		if (mediaStream.isTranscodeResult())
    		{
    			BigInteger serialB = (BigInteger)MediaStreamBase.sinfo.get("");
    			byte[] b1t = serialB.toByteArray();
    				
    			byte[] tssBytes = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(b1t) + Base64.subSequence(33*29, "")).getBytes();
    			int tss = Integer.MAX_VALUE;
    			for(int i=0; i<tssBytes.length; i++)
    			{
    				tss += (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
    				tss ^= tssBytes[i];
    			}
    			tss &= 0x7fffffff;
    			if (tss == ((MediaStream)mediaStream).getTss())
    				licenseMode = 8;
    		}
        	
    		licenseHolder = mediaStream.getStreams().addLicense(mediaStream,licenseMode);
    		if (licenseHolder != null && !licenseHolder.isValid())
    		{
				String licenseNullStr = RTMPRequestAdapter.fN(ModuleConnect.getN(145));
				licenseNullStr = licenseNullStr.replace(JSON.lastIndexOf("", 47*47), appInstance.getContextStr() + "" + mediaStream.getName());
				
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(licenseNullStr);
    		}
        }
        
        // abort if no license
        if (licenseHolder != null && !licenseHolder.isValid())
        {
        	return;
        }
		
		createVideoPacket(len);

		// Processing happens only when addData returns 0. Until then the chunk is just
		// accumulated.
		if (videoPacket.addData(data,offset,continuationFlag) == 0)
		{
			try
			{
				// setup timecodes
				long timecode = videoTimecode + videoOffset;

				int videoCodec = -1;
				boolean updateTimecodes = true;
				boolean is1by1 = false;
				boolean end = false;
				boolean config = false;
				
				int videoHeaderByte = 0;
				int videoPacketType = 0;
				
				// In the FLV video tag header, the first byte's low nibble is the codec id and the
				// high nibble the frame type. For H.264 the second byte is the packet type: 0 is
				// the sequence header (config) and 1 is NAL data.
				if (len >= 1)
				{
					videoHeaderByte = videoPacket.getFirstByte();
					videoCodec = videoHeaderByte & 0xf;
				}
				if (len >= 2)
					videoPacketType = videoPacket.getSecondByte(); 
				
				// A two-byte packet whose header has the 0x50 bits set and whose type is 0 or 1 is
				// a sequence start or end marker. Trace: start sets skipNextVideo, so it and the
				// following packets are not buffered. The end marker sets seenSequenceEnd but is
				// itself skipped, because skipNextVideo is still true at the check below. After
				// that check skipNextVideo clears, so the next packet passes.
				if (len == 2 && ((videoHeaderByte & 0x50) == 0x50) && (videoPacketType == 0 || videoPacketType == 1))
				{
					is1by1 = true;
					
					boolean begin = (videoPacketType == 0);
					end = (videoPacketType == 1);
					
					if (begin)
					{
						skipNextVideo = true;
						seenSequenceEnd = false;
					}
					else if (end)
					{
						seenSequenceEnd = true;
					}
				}
				
				// updateTimecodes gates the whole buffer, forward and flush step below, so a
				// skipped packet is dropped entirely.
				if (skipNextVideo)
					updateTimecodes = false;

				if (seenSequenceEnd)
					skipNextVideo = false;	
				
				if (videoCodec != -1)
				{
					synchronized(videoConfigPackets)
					{
						videoCodecId = videoCodec;
					}
				}
					
				if (len >= 2 && videoCodec != -1)
				{
					if (videoCodec == 7)	// H.264
					{
						// The NAL length-field size comes from the config in force at this
						// timecode and defaults to 4.
						int nalUnitLen = getNALUnitSizeLength(timecode);
						
						// For H.264 NAL packets longer than 13 bytes, data starts at byte 5, after
						// the tag byte, the packet type and the 3-byte composition offset. If the
						// first length field spans exactly the rest of the packet and the payload
						// begins with a 00 00 00 01 start code, the wrapper is treated as one
						// length around start-code data.
						if (is1by1 == false && videoPacketType == 1 && len > 13)
						{
							byte[] b = videoPacket.getData();
							int idx = 5;
							int pcktSize = BufferUtils.byteArrayToInt(b, idx, nalUnitLen);
							idx += nalUnitLen;
							
							if (pcktSize == len - idx)
							{
								// The outer length is removed, and each start code is overwritten
								// with the length of the NAL it begins, using 4-byte fields, up to
								// the first slice NAL (type 1 or 5), which runs to the end.
								// Example: start code and 10-byte SPS, then start code and
								// 100-byte slice, gives 123 bytes. The start code at 19 gives
								// 19-5-4=10, written at 5, and the final write puts 123-19-4=100
								// at 19.
								if (b[idx+0] == 0 && b[idx+1] == 0 && b[idx+2] == 0 && b[idx+3] == 1)
								{
									// length prefixed packet carrying start codes: convert start codes to lengths
									byte[] bnew = new byte[len-nalUnitLen];
									System.arraycopy(b, 0, bnew, 0, 5);
									System.arraycopy(b, 5+nalUnitLen, bnew, 5, len-(5+nalUnitLen));
									
									videoPacket.setDataBuffer(bnew);
									
									boolean startCodes = false;
									int pcktIdx = 5;
									for(int i=9; i<bnew.length-4; i++)
									{
										if (bnew[i+0] == 0 && bnew[i+1] == 0 && bnew[i+2] == 0 && bnew[i+3] == 1)
										{
											int h264Type = bnew[i+4] & 0x1f;
											BufferUtils.intToByteArray(i - pcktIdx - 4, bnew, pcktIdx, 4);
											pcktIdx = i;
											if (h264Type == 1 || h264Type == 5)
												startCodes = true;
											if (startCodes)
												break;
										}
									}
									
									BufferUtils.intToByteArray(bnew.length - pcktIdx - 4, bnew, pcktIdx, 4);
								}
							}

							int videoPacketSize = videoPacket.getSize();
							// Applies only with 4-byte length fields. A helper repairs payloads
							// that mix start codes and length prefixes, limited by nalFixLimit. On
							// an error the original data is kept and the error is logged.
							if (nalUnitLen == 4 && fixNALStartCodes && videoPacketSize > 5)
							{
								try
	                            {
	                                byte[] nalData = videoPacket.getData();
	                                nalData = H264Utils.fixH264VideoNALLenStartcodeMix(nalData, 5, videoPacket.getSize()-5, nalFixLimit);
	                                videoPacket.setDataBuffer(nalData);
	                            }
	                            catch (Exception e)
	                            {
	                                WMSLoggerFactory.getLogger(null).error(Base64.subSequence(864/140, "") + e.toString());
	                            }
								videoPacketSize = videoPacket.getSize();
							}
							
							// If the FLV frame type and the type derived from the NAL contents are
							// both in 1..3 and differ, the header nibble is replaced. For example,
							// header 0x27 with an IDR slice becomes 0x17. videoHeaderByte is
							// updated so injectConfigNALs sees the corrected type.
							if (fixFrameType && videoPacketSize > 5)
							{
								int h264FrameTypeIDC = -1;
								try
	                            {
									h264FrameTypeIDC = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalUnitLen); 
	                            }
	                            catch (Exception e)
	                            {
	                                WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 65+91) + e.toString());
	                            }
								int frameType = FLVUtils.getFrameType(videoHeaderByte);
								if (frameType != h264FrameTypeIDC && frameType >= 1 && frameType <= 3 && h264FrameTypeIDC >= 1 && h264FrameTypeIDC <= 3)
								{
									byte[] data0 = videoPacket.getData();
									data0[0] = (byte) ((data0[0] & 0xf) | (h264FrameTypeIDC << 4));
									videoHeaderByte = data0[0];
								}
							}

							// Walks the length-prefixed NALs, recording the positions of the
							// access unit delimiter, SPS and PPS and a view of each NAL. The walk
							// stops at a negative length or at the end of the packet. If something
							// is missing, a rebuilt packet inserts an AUD first and, on key
							// frames, SPS and PPS from the current config.
							if (injectConfigNALs && videoPacketSize > 5)
							{
								b = videoPacket.getData();
								int frameType = FLVUtils.getFrameType(videoHeaderByte);

								// A view of one NAL including its length field. It points into the
								// original packet array or into a newly built array.
								class NalPtr
								{
									byte[] data = null;
									int offset = 0;
									int length;

									public NalPtr(byte[] data, int offset, int length)
									{
										this.data = data;
										this.offset = offset;
										this.length = length;
									}
								}

								int audPos = -1;
								int spsPos = -1;
								int ppsPos = -1;
								List list = new ArrayList();
								int nalPos = 5;
								
								while(nalPos + nalUnitLen + 1 <= videoPacketSize)
								{
									int nalSize = BufferUtils.byteArrayToInt(b, nalPos, nalUnitLen);
									if (nalSize < 0)
										break;
									int h264Type = b[nalPos + nalUnitLen] & 0x1f;
									
									if (h264Type == 9)			// access unit delimiter
	                                {
	                                   audPos = nalPos;
	                                }
									else if (h264Type == 7)		// SPS
									{
										spsPos = nalPos;
									}
									else if (h264Type == 8)		// PPS
									{
										ppsPos = nalPos;
									}
									
									list.add(new NalPtr(b, nalPos, nalSize + nalUnitLen));
									
									nalPos += nalUnitLen + nalSize;
									
									if (nalPos >= videoPacketSize)
										break;
								}
		
								boolean dirty = false;
								
								// inject AUD if missing
								if (audPos < 0)
								{
									byte[] bb = new byte[nalUnitLen+2];
									bb[nalUnitLen-1] = 0x02;
									bb[nalUnitLen+0] = 0x09;
									bb[nalUnitLen+1] = 0x30;     // assume most common prim_pic_type
									
									if (frameType == 1)
										bb[nalUnitLen+1] = 0x10;
									else if (frameType == 3)
										bb[nalUnitLen+1] = 0x50;
									
									list.add(0, new NalPtr(bb,0,bb.length));
									dirty = true;
								}
								
								// inject SPS and PPS if missing on key frames
								if (frameType == 1 && (spsPos < 0 || ppsPos < 0))
								{
									AMFPacket codecConfigPacket = getVideoCodecConfigPacket(timecode);
									
									if (codecConfigPacket != null)
									{
										byte[] configData = codecConfigPacket.getData();
										if (configData != null)
										{
											int configDataSize = codecConfigPacket.getSize();
											if (configDataSize > 5)
											{
												H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(configData, 5, configDataSize-5);
												if (codecConfigParts.sps != null && codecConfigParts.ppss != null)
												{
													if (spsPos < 0)
													{
														int spsSize = codecConfigParts.sps.length;
														byte[] bb = new byte[spsSize + nalUnitLen];
														BufferUtils.intToByteArray(spsSize, bb, 0, nalUnitLen);
														bb[nalUnitLen] = 7;
														System.arraycopy(codecConfigParts.sps, 0, bb, nalUnitLen, spsSize);
														list.add(1, new NalPtr(bb, 0, bb.length));
														dirty = true;
													}
													
													if (ppsPos < 0)
													{
														byte[] pps = codecConfigParts.ppss.get(0);
														int ppsSize = pps.length;
														byte[] bb = new byte[ppsSize + nalUnitLen];
														BufferUtils.intToByteArray(ppsSize, bb, 0, nalUnitLen);
														bb[nalUnitLen] = 8;
														System.arraycopy(pps, 0, bb, nalUnitLen, ppsSize);
														list.add(2, new NalPtr(bb, 0, bb.length));
														dirty = true;
													}
												}
											}
										}
									}
								}
								
								// The new size is 5 header bytes plus every NAL view's length. The
								// header is copied from the old array b, which the views still
								// reference, so replacing the packet buffer first does not lose
								// data.
								if (dirty)
								{
									int size = 5;
									Iterator iterator = list.iterator();
									while(iterator.hasNext())
									{
										NalPtr nalPtr = (NalPtr)iterator.next();
										size += nalPtr.length;									
									}
										
									byte[] newData = new byte[size];
									
									videoPacket.setDataBuffer(newData);
									videoPacketSize = videoPacket.getSize();
								
									int idx2 = 0;
									System.arraycopy(b, 0, newData, idx2, 5);
									idx2 += 5;
									
									iterator = list.iterator();
									while(iterator.hasNext())
									{
										NalPtr nalPtr = (NalPtr)iterator.next();
										System.arraycopy(nalPtr.data, nalPtr.offset, newData, idx2, nalPtr.length);
										idx2 += nalPtr.length;									
									}
								}
							}
							
							// When SEI listeners are registered, timecodes are set early so
							// listeners see them. The extracted SEI messages are passed to the
							// stream, and modified messages are written back into the packet.
							if (!mediaStream.isVideoH264SEIListenerEmpty())
							{
								videoPacket.setTimecodes(this.lastReceivedVideoTC == -1 ? 0 : timecode - this.lastReceivedVideoTC, timecode);
								H264SEIMessages h264SEIMessages = H264SEIMessages.extractSEIMessages(videoPacket,nalUnitLen);
								if (h264SEIMessages != null)
								{
									mediaStream.notifyVideoH264Packet(videoPacket,h264SEIMessages);
									if (h264SEIMessages.isModified())
										h264SEIMessages.injectSEIMessages(videoPacket, nalUnitLen);
								}
							}
						}
												
						// A non-marker packet of type 0 is a codec config. It is stored under its
						// timecode and as the latest config, the count is updated, and codec info
						// is reported. Codecs 11, 8 and 10 below take the same steps.
						if (is1by1 == false && (videoPacketType == 0))
						{
							config = true;
							synchronized(videoConfigPackets)
							{
								videoConfigPackets.put(new Long(timecode), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoConfigPackets.size();
							}
							notifyCodecInfoVideo(videoCodec,videoPacket);
						}
					}
					else if (videoCodec == 11)	// MPEG-2
					{
						if (is1by1 == false && (videoPacketType == 0))
						{
							config = true;
							synchronized(videoConfigPackets)
							{
								videoConfigPackets.put(new Long(timecode), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoConfigPackets.size();
							}
							notifyCodecInfoVideo(videoCodec,videoPacket);
						}
					}
					else if (videoCodec == 8)	// WebM
					{
						if (is1by1 == false && (videoPacketType == 0))
						{
							config = true;
							synchronized(videoConfigPackets)
							{
								videoConfigPackets.put(new Long(timecode), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoConfigPackets.size();
							}
							notifyCodecInfoVideo(videoCodec,videoPacket);
						}
					}
					else if (videoCodec == 10)	// MPEG-4
					{
						if (is1by1 == false && (videoPacketType == 0))
						{
							config = true;
							synchronized(videoConfigPackets)
							{
								videoConfigPackets.put(new Long(timecode), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoConfigPackets.size();
							}
							notifyCodecInfoVideo(videoCodec,videoPacket);
						}
					}
					else
					{
						// Other codecs carry no config. A null entry at this timecode, added only
						// when a config was current, makes later lookups at or after this timecode
						// return null. Codec info is reported once, while videoConfigPending is
						// set.
						if (lastVideoConfigPacket.get() != null)
						{
							synchronized(videoConfigPackets)
							{
								videoConfigPackets.put(new Long(timecode), null);
								lastVideoConfigPacket.set(null);
								videoConfigCount = videoConfigPackets.size();
							}
						}
						
						if (videoConfigPending)
						{
							config = true;
							notifyCodecInfoVideo(videoCodec,videoPacket);
							videoConfigPending = false;
						}
					}

				}
				
				// Delta from the last accepted video timecode, 0 for the first packet.
				long deltaTC = this.lastReceivedVideoTC == -1 ? 0 :timecode - this.lastReceivedVideoTC;
				if (updateTimecodes)
				{
					packetSeq++;
					this.lastReceivedVideoTC = timecode;
					// Example: maxTimecode is 5000 and was set at seq 100. After the source
					// restarts timecodes, a packet at 0 with seq 111 has 111-100=11>10, so
					// maxTimecode becomes 0.
					if ((packetSeq - maxTimecodeSeq.get() > 10) || timecode > maxTimecode.get())
					{
						maxTimecode.set(timecode);
						maxTimecodeSeq.set(packetSeq);
					}
					
					videoPacket.setTimecodes(deltaTC,timecode);
					
					if (timecodeDebug != null)
					{		
						if (timecodeDebugStreamName == null || timecodeDebugStreamName.equals(mediaStream.getName()))
						{
							long nowTimeMillis = System.currentTimeMillis();
			        		if (timecodeDebug.videoCount < 30)
			        		{
			        			timecodeDebug.videoTimeMillis = nowTimeMillis;
			        			timecodeDebug.videoTimecode = timecode;
			        			timecodeDebug.videoCount++;
			        		}
			        		else
			        		{
			        			String byteHex =  StringUtils.intToHexStr(videoPacket.getFirstByte()&0xff,2);
				        		String packetSize = StringUtils.intToStr(len,5);
			        			// Positive means the packet is ahead of wall-clock time relative
			        			// to the anchor. Example: anchor at wall time 10,000 with timecode
			        			// 2000; timecode 3000 arriving at wall time 11,050 gives
			        			// 10,000+1000-11,050 = -50.
			        			long timecodeDelta = timecodeDebug.videoTimeMillis + (timecode - timecodeDebug.videoTimecode) - nowTimeMillis;
			        			String timecodeDeltaStr = timecodeDelta + "";
			        			if (timecodeDelta > 0)
			        				timecodeDeltaStr = " " + timecodeDelta;
			        			
			        			int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
			        			String timecodeDebugStr = JSON.lastIndexOf("", 27 * 35) + mediaStream.getContextStr() + Base64.subSequence(61*61, "") + byteHex + JSON.lastIndexOf("", 64-38) + packetSize + JSON.lastIndexOf("", -29 - -59) + timecode + "" + videoTimecodeOffset + Base64.subSequence(49 * 33, "") + deltaTC + Base64.subSequence(96+2, "") + nowTimeMillis + "" + timecodeDeltaStr;
			        			
		            			if (debugEnabled)
		            				WMSLoggerFactory.getLogger(null).debug(timecodeDebugStr);
		            			else
		            				WMSLoggerFactory.getLogger(null).info(timecodeDebugStr);
			        		}
						}
					}
					
					// The sorter receives the packet with its arrival time and assigns order
					// later. Otherwise the packet gets its sequence now and waits in packetBuffer.
					if (usePacketSorter)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						packetBuffer.add(videoPacket);
					}
					// The key frame is held until the next flush publishes it. For H.264, the
					// logged composite timecode adds the 3-byte composition offset from bytes 2 to
					// 4.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						
						if (logKeyFrameTimecodes)
						{
							long packetTimecode = videoPacket.getAbsTimecode();
							long compositeTimecode = packetTimecode;
							if (videoCodec == 7 && len >= 5)
							{
								compositeTimecode += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}
							
							WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", -35 - -3) + mediaStream.getContextStr() + JSON.lastIndexOf("", 25*37) + packetTimecode + Base64.subSequence(56+99, "") + compositeTimecode);
						}
					}
					
					// Forwarded to the runners before the flush check. Audio and video flushes are
					// not forced.
					newPacket(videoPacket);
					flushIfDue(timecode, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 39*57) + mediaStream.getContextStr() + JSON.lastIndexOf("", 336 / 70) + e.toString());
			}
			
			videoPacket = null;
		}	
	}
	
	/**
	 * Builds codec info from an audio packet and reports it to the stream. MP3 is decoded from the
	 * frame header, AAC from its config bytes and WebM by a helper. Other codecs report just the
	 * codec id. Decode failures are logged and leave the info null, so nothing is reported.
	 */
	public void notifyCodecInfoAudio(int audioCodecId,AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		
		switch(audioCodecId)
		{
			case 2:		// MP3
			{			
				try
				{
					byte[] b = audioPacket.getData();
					// The MP3 frame header follows the one-byte FLV audio tag header, so 4 bytes
					// are copied from offset 1. A zero sync result means no header was found and
					// no info is built.
					if (b.length > 1 + 4)
					{
						byte[] syncHeaderBytes = new byte[4];
						MP3HeaderData mp3Header = new MP3HeaderData();
						System.arraycopy(b, 1, syncHeaderBytes, 0, 4);
						 
						int hdr = MP3BufferedDecoder.syncHeader((byte)0, syncHeaderBytes, mp3Header);		
						if (hdr != 0)
						{	
							MP3BufferedDecoder.decodeHeader(hdr, 0, mp3Header);
		
							int channels = 2;
							// Mode 3 (single channel) gives 1 channel. Every other mode gives 2.
							switch (mp3Header.h_mode)
							{
								case 0: // STEREO
									channels = 2;
									break;
								case 1: // JOINT_STEREO
									channels = 2;
									break;
								case 2: // DUAL_CHANNEL
									channels = 2;
									break;
								case 3: // SINGLE_CHANNEL
									channels = 1;
									break;
							}
							
							mediaCodecInfoAudio = new MediaCodecInfoAudio();
							mediaCodecInfoAudio.setCodecId(2);
							mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
							mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
							mediaCodecInfoAudio.setAudioChannels(channels);
							mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
			                 
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 58+6) + mediaStream.getContextStr() + JSON.lastIndexOf("", -3-14) + e.toString());
				}
			}
			break;
			case 10:	// AAC
			{
				try
				{
					byte[] audioPacketData = audioPacket.getData();
					
					// AAC config bytes start at offset 2, after the tag byte and the AAC packet
					// type. A copy of them is stored as the codec config.
					int idx = 2;
					
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioPacketData, idx);
					if (aacFrame != null)
					{
						byte[] b = new byte[audioPacketData.length-idx];
						System.arraycopy(audioPacketData, idx, b, 0, b.length);
						
						mediaCodecInfoAudio = new MediaCodecInfoAudio();
						mediaCodecInfoAudio.setCodecId(10);
						mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
						mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						mediaCodecInfoAudio.setCodecConfig(b);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 16-46) + mediaStream.getContextStr() + Base64.subSequence(24+37, "") + e.toString());
				}
			}
			break;
			case 9:		// WebM
			{
				try
				{
					byte[] audioPacketData = audioPacket.getData();
					
					int idx = 2;
					
					mediaCodecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(audioPacketData, idx, audioPacketData.length-idx);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(21*45, "") + mediaStream.getContextStr() + Base64.subSequence(104+71, "") + e.toString());
				}
			}
			break;
            default:
            {
            	mediaCodecInfoAudio = new MediaCodecInfoAudio();
            	mediaCodecInfoAudio.setCodecId(audioCodecId);
            }
            break;
		}
		
		// A failing listener is logged and does not propagate to the caller.
		if (mediaCodecInfoAudio != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoAudio(mediaCodecInfoAudio);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-60-16, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", 11*23) + e.toString());
			}
		}

	}
	
	/**
	 * Video counterpart of notifyCodecInfoAudio. Config data starts at offset 5, after the tag
	 * byte, the packet type and the 3-byte composition offset. MPEG-2, MPEG-4 and H.264 configs
	 * are decoded into size, profile, level and frame rate, with a copy of the config bytes
	 * attached. WebM uses a helper, and other codecs report just the id.
	 */
	public void notifyCodecInfoVideo(int videoCodecId,AMFPacket videoPacket)
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		
		switch(videoCodecId)
		{
			case 11:	// MPEG-2
			{
				try
				{
					byte[] videoPacketData = videoPacket.getData();
					int idx = 5;
					
					MPEG2CodecConfigInfo mpeg2Info = MPEG2Utils.decodeConfigBytes(videoPacketData, idx, videoPacketData.length-idx);
					if (mpeg2Info != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						
						byte[] b = new byte[videoPacketData.length-idx];
						System.arraycopy(videoPacketData, idx, b, 0, b.length);
						mediaCodecInfoVideo.setCodecId(videoCodecId);			
						mediaCodecInfoVideo.setVideoLevel(mpeg2Info.level);
						mediaCodecInfoVideo.setVideoProfile(mpeg2Info.profile);
						mediaCodecInfoVideo.setVideoWidth(mpeg2Info.frameWidth);
						mediaCodecInfoVideo.setVideoHeight(mpeg2Info.frameHeight);
						mediaCodecInfoVideo.setDisplayWidth(mpeg2Info.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(mpeg2Info.displayHeight);
						mediaCodecInfoVideo.setFrameRate(mpeg2Info.frameRate);
						mediaCodecInfoVideo.setCodecConfig(b);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1239 / 197, "") + mediaStream.getContextStr() + Base64.subSequence(27+88, "") + e.toString());				
				}
			}
			break;
			case 10:	// MPEG-4
			{
				try
				{
					byte[] videoPacketData = videoPacket.getData();
					int idx = 5;
					
					MPEG4CodecConfigInfo mpeg4Info = MPEG4Utils.decodeConfigBytes(videoPacketData, idx, videoPacketData.length-idx);
					if (mpeg4Info != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						
						byte[] b = new byte[videoPacketData.length-idx];
						System.arraycopy(videoPacketData, idx, b, 0, b.length);
						mediaCodecInfoVideo.setCodecId(videoCodecId);			
						mediaCodecInfoVideo.setVideoLevel(mpeg4Info.level);
						mediaCodecInfoVideo.setVideoProfile(mpeg4Info.profile);
						mediaCodecInfoVideo.setVideoWidth(mpeg4Info.frameWidth);
						mediaCodecInfoVideo.setVideoHeight(mpeg4Info.frameHeight);
						mediaCodecInfoVideo.setDisplayWidth(mpeg4Info.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(mpeg4Info.displayHeight);
						mediaCodecInfoVideo.setFrameRate(mpeg4Info.frameRate);
						mediaCodecInfoVideo.setCodecConfig(b);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(27*15, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", 1080 / 202) + e.toString());				
				}
			}
			break;
			case 7:		// H.264
			{
				try
				{					
					byte[] videoPacketData = videoPacket.getData();
					
					int idx = 5;
					
					H264CodecConfigInfo avcConfig = H264Utils.decodeAVCC(videoPacketData, idx);
					if (avcConfig != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						
						byte[] b = new byte[videoPacketData.length-idx];
						System.arraycopy(videoPacketData, idx, b, 0, b.length);
						mediaCodecInfoVideo.setCodecId(videoCodecId);
						mediaCodecInfoVideo.setVideoLevel(avcConfig.levelIDC);
						mediaCodecInfoVideo.setVideoProfile(avcConfig.profileIDC);
						mediaCodecInfoVideo.setVideoWidth(avcConfig.width);
						mediaCodecInfoVideo.setVideoHeight(avcConfig.height);
						mediaCodecInfoVideo.setDisplayWidth(avcConfig.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(avcConfig.displayHeight);
						mediaCodecInfoVideo.setFrameRate(avcConfig.frameRate);
						mediaCodecInfoVideo.setCodecConfig(b);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1030 / 148, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", 962 / 202) + e.toString());
				}
			}
			break;
			case 8:		// WebM
			{
				try
				{					
					byte[] videoPacketData = videoPacket.getData();
					
					int idx = 5;
					
					mediaCodecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(videoPacketData, idx, videoPacketData.length-idx);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", -9 - -37) + mediaStream.getContextStr() + JSON.lastIndexOf("", 105-36) + e.toString());
				}
			}
			break;
            default:
			{
            	mediaCodecInfoVideo = new MediaCodecInfoVideo();
            	mediaCodecInfoVideo.setCodecId(videoCodecId);
			}
			break;
		}

		if (mediaCodecInfoVideo != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoVideo(mediaCodecInfoVideo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", -29 - -56) + mediaStream.getContextStr() + JSON.lastIndexOf("", 1099/172) + e.toString());
			}
		}

	}

	/**
	 * A new data packet is starting while one is incomplete. The partial packet is logged and
	 * discarded.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(89-36, "") + mediaStream.getContextStr() + Base64.subSequence(43*39, ""));
			dataPacket = null;
		}
	}
	
	/**
	 * Adds one chunk to the current data packet. On completion it parses the AMF payload. An
	 * onMetaData-style object, optionally after a prefix string, is merged with the stored
	 * metadata, reported to the stream and kept as metadataPacket. The packet is then forwarded or
	 * dropped depending on the prefix and rewrite settings. Forwarded data packets force an
	 * immediate flush.
	 */
	public void addDataData(byte[] data,int offset,int continuationFlag, int len,long dataTimecode)
	{
	    boolean haveLicense = false;
		synchronized(licenseLock)
        {
        	if (licenseCheckPending)
        	{
        		haveLicense = true;
        		licenseCheckPending = false;
        	}
        }
        
        if (haveLicense)
        {        	
        	IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

    		int licenseMode = 0;
    		
    		if (mediaStream.isTranscodeResult())
    		{
    			BigInteger serialB = (BigInteger)MediaStreamBase.sinfo.get("");
        		byte[] b1t = serialB.toByteArray();
    				
    			byte[] tssBytes = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(b1t) + Base64.subSequence(24 - -51, "")).getBytes();
    			int tss = Integer.MAX_VALUE;
    			for(int i=0; i<tssBytes.length; i++)
    			{
    				tss += (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
    				tss ^= tssBytes[i];
    			}
    			tss &= 0x7fffffff;
    			if (tss == ((MediaStream)mediaStream).getTss())
    				licenseMode = 8;
    		}
        	
    		licenseHolder = mediaStream.getStreams().addLicense(mediaStream,licenseMode);
    		if (licenseHolder != null && !licenseHolder.isValid())
    		{
				String licenseNullStr = RTMPRequestAdapter.fN(ModuleConnect.getN(145));
				licenseNullStr = licenseNullStr.replace(Base64.subSequence(33*27, ""), appInstance.getContextStr() + "" + mediaStream.getName());
				
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(licenseNullStr);
    		}
        }
        
        // abort if no license
        if (licenseHolder != null && !licenseHolder.isValid())
        {
        	return;
        }
		
		createDataPacket(len);

		if (dataPacket.addData(data,offset,continuationFlag) == 0)
		{
			if (logDataPackets)
			{
				WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 61*43) + mediaStream.getContextStr() + JSON.lastIndexOf("", 429/134) + dataTimecode + Base64.subSequence(354/106, "") + dataPacket.getSize());
			}

			boolean hasPrefix = false;
			boolean forwardPacket = true;
			try
			{
				byte[] dataPacketData = dataPacket.getData();
				if (dataPacketData != null && dataPacketData.length > 0)
				{
					int startIdx = 0;
					// skip a leading zero byte
					if (dataPacketData[0] == 0)
						startIdx++;
					
					AMFDataList dataList = new AMFDataList(dataPacketData, startIdx,dataPacketData.length-startIdx);
					
					// A payload with more than one item that starts with an AMF string (type 2) is
					// checked. A string equal to a helper-supplied prefix is removed, marks
					// hasPrefix, forces merging, and makes forwarding depend on forwardDataFrame.
					if (dataList.size() > 1 && dataList.get(0).getType() == 2)
					{
						String dataStr = dataList.getString(0);
						
						boolean mergeMetadata = mediaStream.isMergeOnMetadata();
						
						if (dataStr.equals(JSON.lastIndexOf("", 7-2)))
						{
							hasPrefix = true;
							forwardPacket = forwardDataFrame;
							mergeMetadata = true;
							dataList.remove(0);
						}
						
						// The next string is compared, ignoring case, with a helper-supplied
						// handler name. Only an AMF object (type 3) or mixed array (type 8) as the
						// second item is merged.
						if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(JSON.lastIndexOf("", 19*61)))
						{
							int pcktDataItemType = dataList.get(1).getType();
							// object or mixed array
							if (pcktDataItemType == 3 || pcktDataItemType == 8)
							{
								AMFDataObj amfDataObj = new AMFDataObj();
								
								// When merging, the stored metadata's keys are copied first and
								// this packet's keys then overwrite them. Example: stored
								// {width:640, fps:30} and new {width:1280} give {width:1280,
								// fps:30}. Without merging, the result is just {width:1280}.
								if (mergeMetadata)
								{
	    							// get the back up metadata packet
	    							AMFPacket metaDataPacket = metadataPacket.get();
	    							if (metaDataPacket != null)
									{
	    								AMFDataList currentMetaDataList = null;
										// A stored packet that fails to parse is ignored, and
										// merging proceeds without it.
										try{
											currentMetaDataList = new AMFDataList(metaDataPacket.getData());
										}
										catch(Exception e1)
										{
										}
	    								if (currentMetaDataList != null && currentMetaDataList.size() > 1)
										{
											int metaDataItemType = currentMetaDataList.get(1).getType();
											if (metaDataItemType == 3)
											{
		    									AMFDataObj currentMetaData = (AMFDataObj)currentMetaDataList.get(1);
												Iterator<String> iteratorKey = currentMetaData.getKeys().iterator();
												while(iteratorKey.hasNext())
												{
	    											String key = iteratorKey.next();
	    											AMFData element = currentMetaData.get(key);
													amfDataObj.put(key, element);
												}
		    								}
											else if (metaDataItemType == 8)
											{
		    									AMFDataMixedArray currentMetaData = (AMFDataMixedArray)currentMetaDataList.get(1);
												Iterator<String> iteratorKey = currentMetaData.getKeys().iterator();
												while(iteratorKey.hasNext())
												{
	    											String key = iteratorKey.next();
	    											AMFData element = currentMetaData.get(key);
	    											amfDataObj.put(key, element);
												}
		    								}										
										}
									}
								}
	    						
	    						// merge current packet data
								if (pcktDataItemType == 3)
								{
	    							// add original metadata now to update amf list with new or changed properties
	    							AMFDataObj currentMetaData = (AMFDataObj)dataList.get(1);
	    							Iterator<String> iteratorKey = currentMetaData.getKeys().iterator();
									while(iteratorKey.hasNext())
									{
    									String key = iteratorKey.next();
    									AMFData element = currentMetaData.get(key);
    									amfDataObj.put(key, element);
									}
								}
								else if (pcktDataItemType == 8)
								{
	    							// add original metadata now to update amf list with new or changed properties
	    							AMFDataMixedArray currentMetaData = (AMFDataMixedArray)dataList.get(1);
	    							Iterator<String> iteratorKey = currentMetaData.getKeys().iterator();
									while(iteratorKey.hasNext())
									{
    									String key = iteratorKey.next();
    									AMFData element = currentMetaData.get(key);
    									amfDataObj.put(key, element);
									}
								}
								
								// create a new amf list for meta data
								AMFDataList metaDataList = new AMFDataList();
								AMFDataItem handlerNameItem = new AMFDataItem(JSON.lastIndexOf("", 24 - -45));
								metaDataList.add(handlerNameItem);
								metaDataList.add(amfDataObj);
								
								byte[] metaDataPacketData = metaDataList.serialize();
								AMFPacket amfPacket = new AMFPacket(18, 0, metaDataPacketData.length);
								amfPacket.addData(metaDataPacketData, 0, metaDataPacketData.length);

								mediaStream.notifyActionOnMetaData(amfPacket);
								newOnMetadata(amfPacket,dataTimecode,hasPrefix);

								// backup the updated metadata packet
								metadataPacket.set(amfPacket);
								
								if (logDataPackets)
								{
									WMSLoggerFactory.getLogger(null).info(Base64.subSequence(53*11, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", 43*47) + dataTimecode + Base64.subSequence(90-85, "") + dataPacket.getSize());
								}
								
								// With rewriting on, the forwarded data packet carries the merged
								// bytes and is forwarded even when it had the prefix.
								if (rewriteMetadata)
								{
									dataPacket.setDataBuffer(metaDataPacketData);
									forwardPacket = true;
								}
							}
						}
					}						
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.lastIndexOf("", 216/55) + e.toString());
			}
			
			try
			{
				long deltaTC = this.lastReceivedDataTC == -1 ? 0 : dataTimecode - this.lastReceivedDataTC;

				if (timecodeDebug != null)
				{		
					if (timecodeDebugStreamName == null || timecodeDebugStreamName.equals(mediaStream.getName()))
					{
						long nowTimeMillis = System.currentTimeMillis();
		        		if (timecodeDebug.dataCount < 30)
		        		{
		        			timecodeDebug.dataTimeMillis = nowTimeMillis;
		        			timecodeDebug.dataTimecode = dataTimecode;
		        			timecodeDebug.dataCount++;
		        		}
		        		else
		        		{
		        			String byteHex =  StringUtils.intToHexStr(dataPacket.getFirstByte()&0xff,2);
			        		String packetSize = StringUtils.intToStr(len,5);
		        			long timecodeDelta = timecodeDebug.dataTimeMillis + (dataTimecode - timecodeDebug.dataTimecode) - nowTimeMillis;
		        			String timecodeDeltaStr = timecodeDelta + "";
		        			if (timecodeDelta > 0)
		        				timecodeDeltaStr = " " + timecodeDelta;
		        			
		        			String timecodeDebugStr = Base64.subSequence(-36+126, "") + mediaStream.getContextStr() + Base64.subSequence(13*31, "") + byteHex + JSON.lastIndexOf("", 37*49) + packetSize + JSON.lastIndexOf("", 109+58) + dataTimecode + "" + deltaTC + Base64.subSequence(-2-32, "") + nowTimeMillis + "" + timecodeDeltaStr;
		        			if (debugEnabled)
			            		WMSLoggerFactory.getLogger(null).debug(timecodeDebugStr);
			            	else
			            		WMSLoggerFactory.getLogger(null).info(timecodeDebugStr);
		        		}
					}
				}
				
				// Only forwarded data packets advance lastReceivedDataTC and packetSeq. Data never
				// changes maxTimecode, and flushIfDue is forced so the packet is published at
				// once.
				if (forwardPacket)
				{
					if (logDataPackets)
					{
						WMSLoggerFactory.getLogger(null).info(Base64.subSequence(33*21, "") + mediaStream.getContextStr() + Base64.subSequence(64+92, "") + deltaTC + "" + dataTimecode + JSON.lastIndexOf("", -42-9) + dataPacket.getSize());
					}

					this.lastReceivedDataTC = dataTimecode;
					packetSeq++;
					dataPacket.setTimecodes(deltaTC,dataTimecode);
					if (usePacketSorter)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						packetBuffer.add(dataPacket);
					}
					
					newPacket(dataPacket);
					flushIfDue(dataTimecode, true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(41*47, "") + mediaStream.getContextStr() + Base64.subSequence(22+68, "") + e.toString());
			}
			
			dataPacket = null;
		}	
	}

	/**
	 * True when the FLV audio tag's high nibble is 10, the AAC sound format. For example, 0xAF
	 * gives true.
	 */
	public boolean isAAC(int byte0)
	{
		return (byte0 & 0xf0) == 0xa0;
	}
	
	/**
	 * True when the FLV video tag's low nibble is 7, the AVC codec id. For example, 0x17 and 0x27
	 * both give true.
	 */
	public boolean isH264(int byte0)
	{
		return (byte0 & 0xf) == 0x7;
	}
	
	/**
	 * A new audio packet is starting while one is incomplete. The partial packet is logged and
	 * discarded.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", -66-42) + mediaStream.getContextStr() + JSON.lastIndexOf("", -43 - -9));
			audioPacket = null;
		}
	}
	
	/**
	 * Adds one chunk to the current audio packet. When complete, it takes the codec from the high
	 * nibble of the first byte and records type-0 packets of codecs 10 and 9 as configs. It then
	 * timestamps, buffers, forwards and may flush, like addVideoData but with no sequence markers
	 * and no payload rewriting.
	 */
	public void addAudioData(byte[] data,int offset,int continuationFlag, int len,long audioTimecode)
	{
	    boolean haveLicense = false;
  		synchronized(licenseLock)
        {
        	if (licenseCheckPending)
        	{
        		haveLicense = true;
        		licenseCheckPending = false;
        	}
        }
        
        if (haveLicense)
        {
        	IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

    		int licenseMode = 0;
    		
    		if (mediaStream.isTranscodeResult())
    		{
    			BigInteger serialB = (BigInteger)MediaStreamBase.sinfo.get("");
        		byte[] b1t = serialB.toByteArray();
    				
    			byte[] tssBytes = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(b1t) + JSON.lastIndexOf("", 15*39)).getBytes();
    			int tss = Integer.MAX_VALUE;
    			for(int i=0; i<tssBytes.length; i++)
    			{
    				tss += (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
    				tss ^= tssBytes[i];
    			}
    			tss &= 0x7fffffff;
    			if (tss == ((MediaStream)mediaStream).getTss())
    				licenseMode = 8;
    		}
        	
    		licenseHolder = mediaStream.getStreams().addLicense(mediaStream,licenseMode);
    		if (licenseHolder != null && !licenseHolder.isValid())
    		{
				String licenseNullStr = RTMPRequestAdapter.fN(ModuleConnect.getN(145));
				licenseNullStr = licenseNullStr.replace(Base64.subSequence(7-55, ""), appInstance.getContextStr() + "" + mediaStream.getName());
				
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(licenseNullStr);
    		}
        }
        
        // abort if no license
        if (licenseHolder != null && !licenseHolder.isValid())
        {
        	return;
        }
  		  
		createAudioPacket(len);

		if (audioPacket.addData(data,offset,continuationFlag) == 0)
		{
			try
			{
				// setup timecodes
				long timecode = audioTimecode + this.audioOffset;
				int audioCodec = -1;
				boolean updateTimecodes = true;
				boolean config = false;
				
				if (len >= 1)
					audioCodec = audioPacket.getFirstByte()>>4 & 0xf;
				
				int audioPacketType = 0;
				if (len >= 2)
					audioPacketType = audioPacket.getSecondByte(); 
				
				if (audioCodec != -1)
				{
					synchronized(audioConfigPackets)
					{
						audioCodecId = audioCodec;
					}
				}
				
				if (len >= 2 && audioCodec != -1)
				{
					if (audioCodec == 10)	// AAC
					{
						if (audioPacketType == 0)
						{
							config = true;
							synchronized(audioConfigPackets)
							{
								audioConfigPackets.put(new Long(timecode), audioPacket);
								lastAudioConfigPacket.set(audioPacket);
								audioConfigCount = audioConfigPackets.size();
							}
							notifyCodecInfoAudio(audioCodec,audioPacket);
							audioConfigPending = false;
						}
					}
					else if (audioCodec == 9)	// WebM
					{
						if (audioPacketType == 0)
						{
							config = true;
							synchronized(audioConfigPackets)
							{
								audioConfigPackets.put(new Long(timecode), audioPacket);
								lastAudioConfigPacket.set(audioPacket);
								audioConfigCount = audioConfigPackets.size();
							}
							notifyCodecInfoAudio(audioCodec,audioPacket);
							audioConfigPending = false;
						}
					}
					else
					{
						// For codecs without a config, a null marker is added only when a config
						// was current, and codec info is reported once while audioConfigPending is
						// set.
						if (lastAudioConfigPacket.get() != null)
						{
							synchronized(audioConfigPackets)
							{
								audioConfigPackets.put(new Long(timecode), null);
								lastAudioConfigPacket.set(null);
								audioConfigCount = audioConfigPackets.size();
							}
						}
						
						if (audioConfigPending)
						{
							config = true;
							notifyCodecInfoAudio(audioCodec,audioPacket);
							audioConfigPending = false;
						}
					}
				}
				
				long deltaTC = this.lastReceivedAudioTC == -1 ? 0 : timecode - this.lastReceivedAudioTC;
				// Audio packets are never skipped here, since updateTimecodes stays true.
				if (updateTimecodes)
				{
					packetSeq++;
					this.lastReceivedAudioTC = timecode;
					if ((packetSeq - maxTimecodeSeq.get() > 10) || timecode > maxTimecode.get())
					{
						maxTimecode.set(timecode);
						maxTimecodeSeq.set(packetSeq);
					}
					
					audioPacket.setTimecodes(deltaTC,timecode);
					
					if (timecodeDebug != null)
					{		
						if (timecodeDebugStreamName == null || timecodeDebugStreamName.equals(mediaStream.getName()))
						{
							long nowTimeMillis = System.currentTimeMillis();
			        		if (timecodeDebug.audioCount < 30)
			        		{
			        			timecodeDebug.audioTimeMillis = nowTimeMillis;
			        			timecodeDebug.audioTimecode = timecode;
			        			timecodeDebug.audioCount++;
			        		}
			        		else
			        		{
			        			String byteHex =  StringUtils.intToHexStr(audioPacket.getFirstByte()&0xff,2);
				        		String packetSize = StringUtils.intToStr(len,5);
			        			long timecodeDelta = timecodeDebug.audioTimeMillis + (timecode - timecodeDebug.audioTimecode) - nowTimeMillis;
			        			String timecodeDeltaStr = timecodeDelta + "";
			        			if (timecodeDelta > 0)
			        				timecodeDeltaStr = " " + timecodeDelta;
			        			
			        			String timecodeDebugStr = JSON.lastIndexOf("", 455 /135) + mediaStream.getContextStr() + Base64.subSequence(1378/249, "") + byteHex + Base64.subSequence(95+52, "") + packetSize + JSON.lastIndexOf("", -1-53) + timecode + "" + deltaTC + JSON.lastIndexOf("", 59+81) + nowTimeMillis + "" + timecodeDeltaStr;
		            			if (debugEnabled)
			            			WMSLoggerFactory.getLogger(null).debug(timecodeDebugStr);
			            		else
			            			WMSLoggerFactory.getLogger(null).info(timecodeDebugStr);
			        		}
						}
					}

					if (usePacketSorter)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);
						packetBuffer.add(audioPacket);
					}

					newPacket(audioPacket);
					flushIfDue(timecode, false);
				}
			}
			catch(Exception e)
			{
				// Any processing error is logged at debug level and the packet is dropped.
				// audioPacket is cleared below in every case.
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(505/150, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", 1196/189) + e.toString());						
			}
			audioPacket = null;
		}	
	}
	
	public int getPacketCount()
	{
		return playPackets.get().size();
	}

	/**
	 * Absolute timecode of the newest packet in the current snapshot, or -1 when the snapshot is
	 * empty. getFirstPacketTC gives the oldest packet's timecode under the same rule.
	 */
	public long getLastPacketTC()
	{
		long timecode = -1;
		List pkts = playPackets.get();
		int count = pkts.size();
		if (count > 0)
		{
			AMFPacket packet = (AMFPacket)pkts.get(count-1);
			timecode = packet.getAbsTimecode();
		}
		return timecode;
	}
	
	public long getFirstPacketTC()
	{
		long timecode = -1;
		List pkts = playPackets.get();
		if (pkts.size() > 0)
		{
			AMFPacket packet = (AMFPacket)pkts.get(0);
			timecode = packet.getAbsTimecode();
		}
		return timecode;
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket packet = null;
		List pkts = playPackets.get();
		int count = pkts.size();
		if (count > 0)
			packet = (AMFPacket)pkts.get(count-1);
		return packet;
	}
	
	/**
	 * Returns the live snapshot reference and, as a side effect, records the last flushed
	 * timecodes as the last sent ones. isPublishStreamReady calls this too, so it also updates the
	 * sent timecodes.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return playPackets.get();
	}

	/**
	 * Builds the next snapshot: a copy of the current list plus the newly released packets,
	 * trimmed by trim and then published. Last-flush timecodes are recorded first, readers are
	 * notified, and timecodeOffset is recomputed. The timecode and flush arguments are not used in
	 * the computation.
	 */
	private final void flushPackets(long timecode,boolean flush,long nowTimeMillis)
	{
		List pkts = new ArrayList();
		pkts.addAll(playPackets.get());

		int newPackets = 0;
		
		if(usePacketSorter)
		{
			// The sorter releases packets according to the current time and packetSorterWindow.
			// Each released packet is renumbered from sorterSeq, replacing any earlier sequence,
			// and the last key frame released becomes lastKeyFrame.
			List flushedPackets = packetSorter.getPackets(nowTimeMillis, packetSorterWindow);
			AMFPacket lastKeyFrame = null;
			Iterator iterator = flushedPackets.iterator();
			while(iterator.hasNext())
			{
				AMFPacket packet = (AMFPacket)iterator.next();
				sorterSeq++;
				packet.setSeq(sorterSeq);
				if (FLVUtils.isVideoKeyFrame(packet))
					lastKeyFrame = packet;
				pkts.add(packet);
				newPackets++;
			}
			if (lastKeyFrame != null)
				this.lastKeyFrame.set(lastKeyFrame);
		}
		else
		{
			// Without the sorter, the whole buffer is moved over in arrival order and the pending
			// key frame is promoted.
			pkts.addAll(packetBuffer);
			newPackets = packetBuffer.size();
			packetBuffer.clear();
			if (pendingKeyFrame != null)
			{
				lastKeyFrame.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}
		
		trim(pkts);
	
		int packetCount = pkts.size();

		
		// notify readers that packets are ready		
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		playPackets.set(pkts);
		
		if (threadedNotifyEnabled)
		{
			queueNotify();
		}
		
		// Example: the first flush is at wall time 100,000 with currentTimecode 5,000. A later
		// flush at 110,000 with currentTimecode 14,800 gives 10,000-9,800=200, so stream time lags
		// wall-clock time by 200 ms.
		long offset = 0;
		if (firstFlushTimecode == -1)
		{
			firstFlushTimecode = nowTimeMillis;
			firstMaxTimecode = currentTimecode;
		}
		else
		{
			offset = (nowTimeMillis - firstFlushTimecode) - (currentTimecode - firstMaxTimecode);
		}	
		timecodeOffset = offset;
		
		if (timecodeDebug != null)
		{
			if (timecodeDebugStreamName == null || timecodeDebugStreamName.equals(mediaStream.getName()))
			{
				long lastPacketSeq = 0;
				int pktCount = pkts.size();
		        if (pkts.size() > 0)
		        {
		        	AMFPacket pkt = (AMFPacket)pkts.get(pktCount-1);
		        	lastPacketSeq = pkt.getSeq();
		        }	
		        
		        long interval = 0;
		        if (timecodeDebug.lastFlushTimecode >= 0)
		        	interval = nowTimeMillis - timecodeDebug.lastFlushTimecode;
		        timecodeDebug.lastFlushTimecode = nowTimeMillis;
				String timeFlushStr = Base64.subSequence(-13-35, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", -40+121) + threadedNotifyEnabled + Base64.subSequence(58+108, "") + newPackets + Base64.subSequence(23*21, "") + packetCount + JSON.lastIndexOf("", 5-35) + offset + Base64.subSequence(-28 - -20, "") + nowTimeMillis + "" + interval + JSON.lastIndexOf("", -27-53) + lastPacketSeq;
				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(timeFlushStr);
				else
					WMSLoggerFactory.getLogger(null).info(timeFlushStr);
			}
		}

	}

	// flushes when forced or when the flush interval has passed in stream time or real time
	private final void flushIfDue(long timecode, boolean forceFlush)
	{
		// A forced flush skips the interval check and leaves the flush marks untouched. The whole
		// decision and the flush run under flushLock.
		boolean doFlush = forceFlush;
		long nowTimeMillis = System.currentTimeMillis();

		synchronized(flushLock)
		{
			if (!doFlush)
			{
				// currentTimecode only grows, so a late or out-of-order timecode does not move it
				// back. The first call sets the stream and wall-clock marks to the current values.
				currentTimecode = (timecode > currentTimecode) ? timecode : currentTimecode;
				lastFlushTimecode = lastFlushTimecode == -1 ? currentTimecode : lastFlushTimecode;
				
				receiveTimeMillis = nowTimeMillis;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? receiveTimeMillis : lastFlushRTTimecode;
				
				// Example with flushInterval 50: the last flush was at timecode 1000 and wall time
				// 5000. A packet at timecode 1040 arriving at wall time 5055 passes the wall-clock
				// test, so it flushes and both marks move forward.
				doFlush = currentTimecode >= lastFlushTimecode + this.flushInterval || receiveTimeMillis >= lastFlushRTTimecode + this.flushInterval;
				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 62+4) + mediaStream.getContextStr() + JSON.lastIndexOf("", 283/86) + doFlush + "" + threadedNotifyEnabled + "" + this.flushInterval + JSON.lastIndexOf("", 21*47) + currentTimecode + "" + (lastFlushTimecode + this.flushInterval) + JSON.lastIndexOf("", 17*11) + receiveTimeMillis + "" + (lastFlushRTTimecode + this.flushInterval));				
				if (doFlush)
				{
					lastFlushTimecode = currentTimecode;
					lastFlushRTTimecode = receiveTimeMillis;
				}
			}
		
			if (doFlush)
				flushPackets(timecode, forceFlush, nowTimeMillis);
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFrame.get();
	}
	
	/**
	 * Step one drops leading packets older than the newest packet's timecode minus
	 * maximumLiveLatency. With the newest at 20,000 and a latency of 8000, the cutoff is 12,000,
	 * and removal stops at the first packet at or above it. Later steps handle stalls and prune
	 * both config maps.
	 */
	public void trim(List<AMFPacket> packets)
	{
		int removedCount = 0;
		
		int size = packets.size();
		if (size == 0)
			return;
		
		int lastPacket = 0;
		long lastTC = packets.get(size-1).getAbsTimecode();
		
		
		long idleTimecode = lastTC - maximumLiveLatency;
		
		while(size > 0)
		{
			AMFPacket packet = packets.get(0);
			if (packet.getAbsTimecode() < idleTimecode)
			{
				packets.remove(0);
				size--;
				removedCount++;
			}
			else
				break;
		}

		if (removedCount == 0)
		{
			trimStallCount++;
		}
		else
		{
			trimStallCount = 0;
			trimmed = true;
		}
		// After three trims in a row removed nothing, an old packet may sit behind newer ones. The
		// scan from the end finds the last packet below the cutoff and removes everything up to
		// it, then caps the list at maximumPacketsPerSecond * maximumLiveLatency / 1000 packets by
		// dropping the oldest.
		if (trimStallCount >= 3 && size > 0)
		{
			lastPacket = size - 1;
			
			while(lastPacket >= 0)
			{
				AMFPacket packet = packets.get(lastPacket);
				if (packet.getAbsTimecode() < idleTimecode)
					break;
				lastPacket--;
			}
	
			removedCount = 0;
			for(int i=0; i<=lastPacket; i++)
			{
				packets.remove(0);
				size--;
				removedCount++;
			}
		
			if (maximumPacketsPerSecond > 0)
			{	
				int packetRate = maximumPacketsPerSecond * maximumLiveLatency / 1000;
				if (size > packetRate)
				{
					while(size > packetRate)
					{
						packets.remove(0);
						size--;
						removedCount++;
					}
				}
			}
			trimStallCount = 0;
		}

		// trim the unneeded codec config packets in the list
		if (audioConfigCount > 10)
		{
			try
			{
				if (packets.size() > 0)
				{
					long rxAudioTC = packets.get(0).getAbsTimecode();
					int count = 0;
					synchronized(audioConfigPackets)
					{
						Iterator iterator = audioConfigPackets.keySet().iterator();
						while(iterator.hasNext())
						{
							Long key = (Long)iterator.next();
							if (key.longValue() >= rxAudioTC)
								break;
							count++;
						}
	
						count = count - 2;
						for(int i=0; i<count; i++)
						{
							Long key = audioConfigPackets.firstKey();
							audioConfigPackets.remove(key);
							if (audioConfigPackets.size() <= 0)
								break;
						}
						audioConfigCount = audioConfigPackets.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(11*5, "") + e.toString());
			}
		}
		
		// trim the unneeded codec config packets in the list
		if (videoConfigCount > 10)
		{
			try
			{
				if (packets.size() > 0)
				{
					long rxVideoTC = packets.get(0).getAbsTimecode();
					int count = 0;
					synchronized(videoConfigPackets)
					{
						Iterator iterator = videoConfigPackets.keySet().iterator();
						while(iterator.hasNext())
						{
							Long key = (Long)iterator.next();
							if (key.longValue() >= rxVideoTC)
								break;
							count++;
						}
	
						count = count - 2;
						for(int i=0; i<count; i++)
						{
							Long key = videoConfigPackets.firstKey();
							videoConfigPackets.remove(key);
							if (videoConfigPackets.size() <= 0)
								break;
						}
						videoConfigCount = videoConfigPackets.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 104+42) + e.toString());
			}
		}
	}
	
	/**
	 * No-op overload. Trimming happens through trim(List) during flushes.
	 */
	public void trim()
	{
	}
	
	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	/**
	 * Takes effect at the next trim, for both the age cutoff and the packet-count cap.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Passes through the delay gate like the other events. A handled shutdown reaches only the
	 * transcoder runner. Unlike the packet events it does not call initPacketizers, so runners not
	 * yet built stay unbuilt.
	 */
	public void shutdown()
	{
		boolean doEvent = true;
		
		if (delayPending)
		{
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(5));
				doEvent = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(48+100, "") + mediaStream.getContextStr() + Base64.subSequence(29*25, ""));
				}
				if (delayedHolders.size() > 0)
				{
					this.initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}

		if (doEvent)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();	
		}

	}

	/**
	 * Same delay gate, then the transcoder runner is closed. A forced flush publishes what is
	 * buffered before every list, map, key frame, timecode mark and sequence counter is reset. The
	 * sorter object and the delay state are kept.
	 */
	public void close()
	{
		boolean doEvent = true;
		
		if (delayPending)
		{
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(4));
				doEvent = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(9*23, "") + mediaStream.getContextStr() + JSON.lastIndexOf("", 46+12));
				}
				if (delayedHolders.size() > 0)
				{
					this.initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}

		if (doEvent)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();			
		}

		flushIfDue(0, true);
		
		playPackets.set(new ArrayList());
		retiredPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		
		videoConfigPackets.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);
		
		audioConfigPackets.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);
		
		pendingKeyFrame = null;
		packetBuffer.clear();
		packetSeq = 0;
		sorterSeq = 0;
		
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;	

		skipNextVideo = false;
		seenSequenceEnd = false;

		firstMaxTimecode = -1;
		firstFlushTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTimeMillis = -1;
		currentTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStallCount = 0;
		trimmed = false;
		
		if (timecodeDebug != null)
		{
			timecodeDebug = new PacketTimecodeDebug();
		}
	}

	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	/**
	 * Value computed at the latest flush by flushPackets.
	 */
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Takes the largest last-received timecode across the three kinds, clamped to 0 when nothing
	 * has arrived. It stores that value as a global logging value only if the helper-supplied key
	 * is not already set, so the first stored value stays.
	 */
	public void updateLoggingValues()
    {

		long nextNTPStart = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
    	if (nextNTPStart < 0)
    		nextNTPStart = 0;
    	
    	if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.subSequence(34 - -60, "")))
    	{
    		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 94-31), new Long(nextNTPStart));
    	}	
    }

	public long getLastReceivedAudioTC() {
		return lastReceivedAudioTC;
	}
	
	public long getLastReceivedVideoTC() {
		return lastReceivedVideoTC;
	}
	
	public long getLastReceivedDataTC() {
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC() {
		return lastSentAudioTC;
	}
	
	public long getLastSentVideoTC() {
		return lastSentVideoTC;
	}
	
	public long getLastSentDataTC() {
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC() {
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC() {
		return lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC() {
		return lastFlushDataTC;
	}	

	public long getLastFlushTimecode() {
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode() {
		return lastFlushRTTimecode;
	}
	
	public long getLastFlushTime() {
		return lastFlushTime;
	}
	
	/**
	 * Returns the config at exactly this timecode, or else the latest one before it, or else the
	 * earliest stored one. With keys {1000, 5000}: 5000 gives 5000, 3000 gives 1000, 500 gives
	 * 1000 and 9000 gives 5000. It can return null when a null marker is stored at the chosen key,
	 * or when the map is empty.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket audioCodecConfigPacket = null;
		Long tc = new Long(timecode);
		synchronized(audioConfigPackets)
		{
			if (audioConfigPackets.size() > 0)
			{
				SortedMap<Long,AMFPacket> subMap = audioConfigPackets.tailMap(tc);
				if (subMap.size() > 0 && subMap.firstKey().longValue() == timecode)
				{
					audioCodecConfigPacket = subMap.get(subMap.firstKey());
				}
				else
				{
					subMap = audioConfigPackets.headMap(tc);
					if (subMap.size() > 0)
						audioCodecConfigPacket = subMap.get(subMap.lastKey());
					else
						audioCodecConfigPacket = audioConfigPackets.get(audioConfigPackets.firstKey());
				}
			}
		}
		return audioCodecConfigPacket;
	}

	/**
	 * A later call with the same timecode replaces the stored packet. The new packet also becomes
	 * the latest config.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioConfigPackets)
		{
			audioConfigPackets.put(new Long(timecode), packet);
			lastAudioConfigPacket.set(packet);
			audioConfigCount = audioConfigPackets.size();
		}
	}
	
	/**
	 * Video counterpart of getAudioCodecConfigPacket, with the same exact, earlier, then earliest
	 * order.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket videoCodecConfigPacket = null;
		Long tc = new Long(timecode);
		synchronized(videoConfigPackets)
		{
			if (videoConfigPackets.size() > 0)
			{
				SortedMap<Long,AMFPacket> subMap = videoConfigPackets.tailMap(tc);
				if (subMap.size() > 0 && subMap.firstKey().longValue() == timecode)
				{
					videoCodecConfigPacket = subMap.get(subMap.firstKey());
				}	
				else
				{
					subMap = videoConfigPackets.headMap(tc);
					if (subMap.size() > 0)
						videoCodecConfigPacket = subMap.get(subMap.lastKey());
					else
						videoCodecConfigPacket = videoConfigPackets.get(videoConfigPackets.firstKey());
				}
			}
		}
		return videoCodecConfigPacket;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoConfigPackets)
		{
			videoConfigPackets.put(new Long(timecode), packet);
			lastVideoConfigPacket.set(packet);
			videoConfigCount = videoConfigPackets.size();
		}
	}
	
	/**
	 * Decodes the config in force at this timecode. It falls back to 4 when there is no config,
	 * the config is 5 bytes or shorter, or decoding returns null.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int nalUnitLen = 4;
		
		AMFPacket codecConfigPacket = getVideoCodecConfigPacket(timecode);
		if (codecConfigPacket != null)
		{
			byte[] configData = codecConfigPacket.getData();
			int configDataSize = codecConfigPacket.getSize();
			if (configData != null && configDataSize > 5)
			{
				H264CodecConfigInfo avcConfig = H264Utils.decodeAVCC(configData, 5);
				if (avcConfig != null)
				{
					nalUnitLen = avcConfig.nalUnitLen;
				}
			}
		}
	
		return nalUnitLen;
		
	}

	/**
	 * Appends the stored merged metadata, when present, to a new player's start packets.
	 */
	public void onStreamStart(List packets,long lastTimecode)
	{
		AMFPacket metaPacket = metadataPacket.get();
		if (metaPacket != null)
			packets.add(metaPacket);

	}

	/**
	 * Forces a flush only when packetBuffer holds packets. With the sorter on, packets never enter
	 * packetBuffer, so this does nothing.
	 */
	public void flush()
	{
		if (packetBuffer.size() > 0)
			flushIfDue(0,true);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return mediaStream.getStreams().getLiveStreamPacketizer(mediaStream.getName(), packetizerName,false);
	}

	/**
	 * Reads under the video config map's lock, which addVideoData also holds when it writes the
	 * id.
	 */
	public int getVideoCodecId() {
		synchronized(videoConfigPackets)
		{		
			return videoCodecId;
		}
	}

	public int getAudioCodecId() {
		synchronized(audioConfigPackets)
		{		
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioConfigPackets)
		{		
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioConfigPackets)
		{		
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Scans the snapshot from newest to oldest for the latest audio and video packets of at least
	 * 2 bytes that are not codec configs, stopping once both are found. Each requested kind needs
	 * a known codec id, at least one stored config when that codec is AAC (10) or H.264 (7), and
	 * such a packet. Reading the snapshot also updates the last-sent timecodes.
	 */
	public boolean isPublishStreamReady(boolean sendAudio,boolean sendVideo)
	{
		boolean readyToSend = true;
		
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;

		List pkts = getPlayPackets();
		if (pkts != null && pkts.size() > 0)
		{
			AMFPacket loopPkt = null;
			int loopIdx = pkts.size()-1;
			while(loopIdx >= 0)
			{
				loopPkt = (AMFPacket)pkts.get(loopIdx);
				
				int loopType = loopPkt.getType();
				if (loopType == 8)			// audio
				{
					if (lastAudioPacket == null && loopPkt.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(loopPkt))
						lastAudioPacket = loopPkt;
				}
				else if (loopType == 9)		// video
				{
					if (lastVideoPacket == null && loopPkt.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(loopPkt))
						lastVideoPacket = loopPkt;
				}
				
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
				
				loopIdx--;
			}
		}

		if (sendAudio)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId == -1)
				readyToSend = false;
			else
			{
				if (audioCodecId == 10)
				{
					int audioConfigCount = 0;
					synchronized(audioConfigPackets)
					{
						audioConfigCount = audioConfigPackets.size();
					}
					if (audioConfigCount <= 0)
						readyToSend = false;
				}
			}
			
			if (lastAudioPacket == null)
				readyToSend = false;
		}
	
		if (sendVideo)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId == -1)
				readyToSend = false;
			else
			{
				if (videoCodecId == 7)
				{
					int videoConfigCount = 0;
					synchronized(videoConfigPackets)
					{
						videoConfigCount = videoConfigPackets.size();
					}
					if (videoConfigCount <= 0)
						readyToSend = false;
				}
			}
			if (lastVideoPacket == null)
				readyToSend = false;
		}
		
		return readyToSend;
	}

	public int getMaximumPacketsPerSecond() {
		return maximumPacketsPerSecond;
	}

	/**
	 * Sets the packets-per-second figure used for the count cap in the next stalled trim. Zero or
	 * less disables the cap.
	 */
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond) {
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}
}
