/*
 * Streams a live stream's buffered packets to one client, picking up after the last sequence
 * number sent on each call. Timecodes are rewritten relative to the first packet sent, and every
 * media packet goes through packetOutput(), with burst start and end markers around each pass.
 * One-time start-up work runs until resetInternal() clears the state: the play start notice,
 * metadata, codec configuration, a first key frame, and an optional start inside the buffer. A
 * LiveTracker stored with the client's write listener after each pass is read back later to
 * estimate client lag and drop audio or classes of video frames. A switch stored by switchName()
 * is resolved in the send loop and completed by playAll(). Mutable play state is guarded by lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Wall-clock and timecode references for the packet timing log, created only when
	 * timecodeDebug is enabled. Fields start at -1, meaning not yet set. For each of audio and
	 * video, the first 30 packets only refresh the reference before any drift is logged.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMillis = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioStartMillis = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastLoopMillis = -1;
	}
	
	/**
	 * Summary of one send pass: the absolute timecodes of the first and last packets written and
	 * the bytes written. playAllInternal() stores it with the write listener under trackerKey, and
	 * a later pass interpolates from it how far through that pass the client has got.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			// Numbers come from trackerSeqSource, which resetInternal() never clears. So a tracker
			// created later always has a larger trackerSeq than one recorded earlier in
			// trackerStartSeq by the same player.
			trackerSeq = ++trackerSeqSource;
		}
	}

	protected long trackerSeqSource = 0;

	/**
	 * Most calls go through stream.getParent(), the client's stream, which supplies the name,
	 * client, properties, stream map and the play start, stop and status messages.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer handed to every packetOutput() call. checkWorkBuffer() makes it at least as
	 * long as the client's send chunk size before a pass writes.
	 */
	protected byte workBuffer[] = null;
	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last packet written from the current source stream, or -1 for none.
	 * The next pass starts at list index lastSeq - firstSeq + 1; for example, with lastSeq 104 and
	 * a list starting at seq 100, it starts at index 5.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent since the last reset. Later sendTC values are
	 * offsets from it unless sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * sendFirstKeyFrame gates the one-time metadata and first key frame. sendFirstVideoFrame and
	 * sendFirstAudioFrame gate the codec config packets; resetInternal() sets all three again, and
	 * a completed switch sets the two codec flags.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * The play start notice is sent once per reset. sendPlayStop records that a start went out, so
	 * a stop must precede the next start.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, video frames that pass the bandwidth filter are still skipped until a key frame
	 * arrives. It is set after a gap in sequence numbers, after a pass filtered at level 0 or 1,
	 * when video is re-enabled, and on FPS level -3.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Behind offset computed by the most recent pass, 0 when no acknowledged tracker was
	 * available; returned by getLastTimecodeOffset().
	 */
	protected long lastTCOffset = 0;
	/**
	 * Filter mask applied on the previous pass. Starting at 7, which lets every frame type
	 * through, means the first narrowing is logged.
	 */
	protected int lastTCFilter = 0x07;
	
	/**
	 * Tracker of the most recent pass that sent anything; throttling measures lag from its lastTC.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span of buffered media that instant-on start jumped over. It is subtracted from the computed
	 * lag, so starting inside the buffer is not counted as falling behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the pass that sent the first key frame; acknowledgements for older trackers
	 * are ignored when throttling.
	 */
	protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;

	/**
	 * When waitForBufferFill is on, nothing is sent before the first key frame until the packet
	 * list spans the buffer time or that wait has run out. waitForBufferKeyFrame keeps the wait
	 * going past the timeout.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	
	/**
	 * Upper bound for the buffer-fill wait, compared against packet timecode spans and wall-clock
	 * milliseconds.
	 */
	protected int maximumLiveLatency = 8000;

	// throttle frames for low bandwidth
	protected boolean disableLowBandwidthThrottling = false;
	/**
	 * instantOn starts playback from a key frame inside the buffered packets instead of from the
	 * head. With enhanced seek, a positive instantOnBufferTime makes the search keep walking back
	 * until at least that much media lies after the chosen key frame.
	 */
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;

	// threshold to start dropping disposable frames
	protected int behindDropDFrames = 500;
	// threshold to start dropping P frames
	protected int behindDropPFrames = 1500;
	// threshold to start only sending key frames
	protected int behindDropKFrames = 3000;
	// threshold to drop audio
	protected int behindDropAudio = 3000;

	/**
	 * Receive settings seen when the first key frame went out; later passes compare against them
	 * to react when the client turns audio or video on or off.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Set by setName(). A playLen of 0 selects playKeyFrame(), and a positive playLen stops the
	 * stream once sendTC reaches it. The default -1 plays without end.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;

	/**
	 * Once true, playKeyFrame() and playAllInternal() return 0 until resetInternal() clears it.
	 */
	protected boolean playlistEnd = false;

	/**
	 * Set when a pass finds the packet list empty. From then on, instant-on applies only when
	 * waitForBufferFill is also on.
	 */
	protected boolean bufferEmptyOnce = false;

	/**
	 * Monitor for playAllInternal(), playKeyFrame(), close() and resetInternal(); setLock() lets
	 * several objects share one.
	 */
	protected Object lock = new Object();

	// pending switch request set by switchName() and consumed by the play loop; null when no switch is pending
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	/**
	 * Sends absolute timecodes instead of offsets from firstPacketTC. It is forced on at session
	 * start when the client reports positive live repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packetOutput() call. startPacketsSent snapshots it at the start of
	 * a pass, so the first packet of the pass triggers the burst start and any packet written
	 * triggers the burst end.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;

	protected boolean referenceWrite = true;			// write mode passed to StreamUtils.packetOutput(), updated from the average packet size
	protected int avgPacketSizes[] = new int[8];		// last 8 packet sizes
	protected long avgPacketSizeCount = 0;				// number of packet sizes recorded
	protected long avgPacketSizeTotal = 0;				// sum of the last 8 packet sizes
	/**
	 * Average packet size at or above which referenceWrite becomes true. For example, eight recent
	 * sizes summing 4800 average 600, which is at least 500, so referenceWrite is true. A value of
	 * 0 or less leaves referenceWrite unchanged.
	 */
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When false, isBurstCapable is never re-evaluated and stays at its last value, false by
	 * default.
	 */
	private boolean burstCheckEnabled = true;
	private PacketTimecodeDebug timecodeDebug = null;

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the monitor object; a thread already inside a synchronized block keeps holding the
	 * previous one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	/**
	 * Returns false when the stream has no client; otherwise the result depends on the client's
	 * testFlashVersion() being non-negative.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Evaluated at session start only when burstCheckEnabled is set; the result gates both burst
	 * markers.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Writes the burst start marker supplied by the stream, only when the client is burst capable.
	 * Any exception from the write is caught and discarded, so the caller sees no error.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte burstStart[] = stream.getBurstStartStop(true);
			try
			{
				// For protocol 4 the bytes go through the session's wrapWrite() instead of a plain
				// write to the stream.
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstStart, 0, burstStart.length);
				else
					out.write(burstStart);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart() using the stream's stop marker; write exceptions are
	 * likewise discarded.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte burstEnd[] = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstEnd, 0, burstEnd.length);
				else
					out.write(burstEnd);
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Single path for media and metadata packets. It emits the burst start before the first packet
	 * of a pass and counts the packet, so control messages written directly, such as play status,
	 * are neither counted nor bracketed.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket amfPacket, long sendTC, AMFObj obj, byte buf[], int chunkSize)
	{		
		// call sendBurstStart() before first packet
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
		
		// increment the number of packets sent
		packetsSent++;
		
		// referenceWrite is passed through as is; it is recalculated at the end of each
		// playAllInternal() pass from the running average packet size.
		return StreamUtils.packetOutput(out, stream, amfPacket, sendTC, obj, buf, chunkSize, referenceWrite);
	}

	/**
	 * Writes a switch sequence at one timecode: an empty audio packet, and for codec 7 a 5-byte
	 * video header. Then come play status and play start, a repeated empty audio packet, an
	 * optional seek notice with its packet, and the first video key frame. With enhanced seek that
	 * key frame is wrapped in seek start and end packets. byteCnt must hold at least four
	 * counters.
	 */
	protected int doSwitch(IMediaStream stream,
			OutputStream out,
			AMFObj audioObj,
			AMFObj videoObj,
			AMFObj dataObj,
			long byteCnt[],
			long sendRTMPTimecode,
			byte transitionType,
			AMFPacket seekPkt,
			AMFPacket waitVideoPkt,
			AMFPacket videoPkt)
	{
		int bytesSent = 0;
		
		// checkWorkBuffer
		int chunkSize = ((Client)stream.getClient()).getSendChunkSize();
		// The work buffer must be at least one chunk long before packetOutput() uses it.
		checkWorkBuffer(chunkSize);
		
		// start audio packet
		AMFPacket startAudioPkt = new AMFPacket(8, stream.getSrc(), 0);
		if (startAudioPkt != null)
		{
			byteCnt[0] += 0;
			byteCnt[1]++;
			bytesSent += packetOutput(out, stream, startAudioPkt, sendRTMPTimecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		// start video packet
		AMFPacket startVideoPkt = null;
		// The low nibble of transitionType is used as the video codec; only codec 7 gets the
		// 5-byte header packet.
		if ((transitionType & 0x0f) == 7)
		{
			startVideoPkt = new AMFPacket(9, stream.getSrc(), 5);
			if (startVideoPkt != null)
			{
				byte videoHdr[] = new byte[5];
				// First byte is 0x10 plus the codec nibble; for example, transitionType 0x27 gives
				// 0x17. The remaining bytes are 2, 0, 0, 0.
				videoHdr[0] = (byte)((byte)0x10 + (byte)(transitionType & 0x0f));
				videoHdr[1] = 2;
				videoHdr[2] = 0;
				videoHdr[3] = 0;
				videoHdr[4] = 0;
				startVideoPkt.addData(videoHdr, 0, videoHdr.length);
			}
		}
		if (startVideoPkt != null)
		{
			byteCnt[2] += startVideoPkt.getSize();
			byteCnt[3]++;
			bytesSent += packetOutput(out, stream, startVideoPkt, sendRTMPTimecode, videoObj, workBuffer, chunkSize);
			videoObj.setNew(true);
		}

		// play packets
		bytesSent += stream.sendPlayStatus(out, sendRTMPTimecode, 1, 0, 0);
		bytesSent += stream.sendPlayStart(out, stream.getName(), true, true, sendRTMPTimecode, null);
		if (startAudioPkt != null)
		{
			byteCnt[0] += 0;
			byteCnt[1]++;
			bytesSent += packetOutput(out, stream, startAudioPkt, sendRTMPTimecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		// The seek notice is written directly with response.write(), so it goes out ahead of the
		// seek packet but outside the packetsSent count.
		if (seekPkt != null)
		{
			// send seek frame
			ResponseFunction seekresponse = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			seekresponse.createSeekMessage(JSON.lastIndexOf("", 575 / 109));
			seekresponse.setSrc(stream.getSrc());
			seekresponse.setType(18);
			seekresponse.setTimecode(sendRTMPTimecode);
			AMFDataObj objSeek = new AMFDataObj();
			objSeek.put(Base64.subSequence(28 - -39, ""), new AMFDataItem(Base64.subSequence(42 + 35, "")));
			seekresponse.addBody(objSeek);
			bytesSent += seekresponse.write(out, true, chunkSize);

			// send first keyframe
			bytesSent += packetOutput(out, stream, seekPkt, sendRTMPTimecode, dataObj, workBuffer, chunkSize);
		}

		if (videoPkt != null)
		{
			// send wait frame
			byte firstByte = (byte)videoPkt.getFirstByte();
			AMFPacket waitPkt = null;
			// Only codec 7 gets a header packet ahead of the key frame; other codecs send the key
			// frame alone.
			if ((firstByte & 0x0f) == 7)
			{
				waitPkt = new AMFPacket(9, stream.getSrc(), 5);
				if (waitPkt != null)
				{
					byte videoHdr[] = new byte[5];
					videoHdr[0] = (byte)((byte)0x10 + (byte)(firstByte & 0x0f));
					videoHdr[1] = 2;
					videoHdr[2] = 0;
					videoHdr[3] = 0;
					videoHdr[4] = 0;
					waitPkt.addData(videoHdr, 0, videoHdr.length);
				}
			}

			// The enhanced seek start and end packets bracket the header and key frame only when a
			// header packet was built.
			if (isEnhancedSeekCapable && waitPkt != null)
			{
				bytesSent += packetOutput(out, stream, getEnhanceSeekPacket(stream, firstByte, true), sendRTMPTimecode, videoObj, workBuffer, chunkSize);
			}

			if (waitPkt != null)
			{
				byteCnt[2] += waitPkt.getSize();
				byteCnt[3]++;
				bytesSent += packetOutput(out, stream, waitPkt, sendRTMPTimecode, videoObj, workBuffer, chunkSize);
			}

			// send first keyframe
			byteCnt[2] += videoPkt.getSize();
			byteCnt[3]++;
			bytesSent += packetOutput(out, stream, videoPkt, sendRTMPTimecode, videoObj, workBuffer, chunkSize);

			if (isEnhancedSeekCapable && waitPkt != null)
			{
				bytesSent += packetOutput(out, stream, getEnhanceSeekPacket(stream, firstByte, false), sendRTMPTimecode, videoObj, workBuffer, chunkSize);
			}

			if (waitVideoPkt != null)
				bytesSent += packetOutput(out, stream, waitVideoPkt, sendRTMPTimecode, videoObj, workBuffer, chunkSize);
		}

		return bytesSent;
	}

	/**
	 * Reads tuning values from the properties of this player's parent stream, not from the stream
	 * argument; each property falls back to the current field value. Must run before playback for
	 * the settings to apply.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(JSON.lastIndexOf("", 15 * 21), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.subSequence(512 / 114, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.subSequence(241 / 43, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.subSequence(522 / 106, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(JSON.lastIndexOf("", 5 * 53), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(Base64.subSequence(74 - 53, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.subSequence(-54 - -8, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.lastIndexOf("", 37 + 123), behindDropKFrames);
			// The audio drop threshold defaults to the key-frame-only threshold unless its own
			// property is set.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(JSON.lastIndexOf("", 86 + 37), behindDropAudio);

			maximumLiveLatency = props.getPropertyInt(JSON.lastIndexOf("", 5 - -57), maximumLiveLatency);
			
			sendOriginalTimecodes = props.getPropertyBoolean(JSON.lastIndexOf("", 61 * 9), sendOriginalTimecodes);

			referenceWritePacketSizeThreshold = props.getPropertyInt(JSON.lastIndexOf("", 100 + 127), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(JSON.lastIndexOf("", 25 + 83), referenceWrite);
			
			burstCheckEnabled = props.getPropertyBoolean(Base64.subSequence(37 * 57, ""), burstCheckEnabled);
			
			boolean isTimecodeDebug = props.getPropertyBoolean(Base64.subSequence(103 - 23, ""), false);
			// Timing diagnostics are enabled by their own property or whenever debug logging is on
			// for this class.
			if (isTimecodeDebug || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Uses only bits 4 and 5 of the first byte as frame type t and tests bit t-1 of the filter.
	 * For example, 0x27 has type 2 and tests bit 1, so it passes filter 3 and fails filter 1. A
	 * type of 0 shifts by -1, which Java treats as 31, and fails every filter from 0 to 7.
	 */
	protected boolean testVideoFrame(int lowBandwidthFilter, int encodedFrameType)
	{
		// check if the current frame passes the filter
		return (lowBandwidthFilter & 1 << (((encodedFrameType & 0x30) >> 4) - 1)) != 0;
	}

	/**
	 * Only grows, and to exactly chunkSize; a smaller chunk size later keeps the larger buffer.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		// check work buffer used for sending amf packets
		boolean doGrow = false;
		if (workBuffer == null)
			doGrow = true;
		else if (workBuffer.length < chunkSize)
			doGrow = true;

		if (doGrow)
			workBuffer = new byte[chunkSize];		
	}
	
	/**
	 * Builds a 2-byte video packet whose first byte is 0x50 with the codec nibble of the frame it
	 * wraps; for example, 0x17 gives 0x57. The second byte is 0 for start and 1 for end.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int videoFirstByte, boolean isStart)
	{
		AMFPacket enhPkt = new AMFPacket(9, stream.getSrc(), 2);
		byte videoHdr[] = new byte[2];
		videoHdr[0] = (byte)((byte)0x50 | (byte)(videoFirstByte & 0x0f));
		videoHdr[1] = (byte)(isStart ? 0 : 1);
		enhPkt.addData(videoHdr, 0, videoHdr.length);
		return enhPkt;
	}

	/**
	 * Snapshot mode for playLen 0: sends the latest key frame once at timecode 0 with the start-up
	 * messages. It then sends play status and play stop and sets playlistEnd, so later calls
	 * return 0. If there is no key frame yet, nothing is sent and a later call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long byteCnt[])
	{
		int bytesSent = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		
		// call sendBurstEnd() after packets have been sent
		startPacketsSent = packetsSent;

		// Everything between the burst snapshot and the burst end check runs under lock, so a
		// concurrent reset cannot interleave with the sequence.
		synchronized (lock)
		{
			// checkWorkBuffer
			int chunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(chunkSize);

			// check enhance seek support
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			
			if (burstCheckEnabled)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			// send first keyframe
			AMFPacket firstPkt = getLastKeyFrame(stream);
			if (firstPkt != null)
			{
				// Every packet in snapshot mode is stamped 0, because only one frame is shown.
				long videoTimecode = 0;
				int firstByte = FLVUtils.getVideoCodec(firstPkt.getFirstByte());
				
				// Same start sequence as playAllInternal(): a pending stop, then the live play
				// start, a start log event, the play notification, and marking all three channels
				// new.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						bytesSent += this.stream.getParent().sendPlayStop(out, videoTimecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}

					bytesSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), videoTimecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;

					// live stream start
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 759 / 223), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence(1633 / 246, ""), "", 200, this.stream.getParent().getName());

					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				// The whole frame sequence runs only while sendFirstKeyFrame is true; after it,
				// playlistEnd blocks repeats even if that flag is set again.
				if (sendFirstKeyFrame)
				{
					// send onMetaData
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataList, videoTimecode);
						int sz = metaDataList.size();
						if (sz > 0)
						{
							ResponseFunction response = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							response.createSeekMessage(Base64.subSequence(62 - 32, ""));
							response.setSrc(this.stream.getParent().getSrc());
							response.setType(18);
							response.setTimecode(videoTimecode);
							AMFDataObj objSeek = new AMFDataObj();
							objSeek.put(Base64.subSequence(37 + 85, ""), new AMFDataItem(JSON.lastIndexOf("", 1287 / 242)));
							response.addBody(objSeek);
							bytesSent += response.write(out, true, chunkSize);

							for (int i = 0; i < sz; i++)
							{
								AMFPacket metaPacket = metaDataList.get(i);
								bytesSent += packetOutput(out, this.stream.getParent(), metaPacket, videoTimecode, dataObj, workBuffer, chunkSize);
							}
						}
					}

					// send video codec frame
					boolean sentWaitFrame = false;
					if (sendFirstVideoFrame)
					{
						AMFPacket videoPkt = stream.getVideoCodecConfigPacket(firstPkt.getAbsTimecode());
						if (videoPkt != null)
							bytesSent += packetOutput(out, this.stream.getParent(), videoPkt, videoTimecode, videoObj, workBuffer, chunkSize);
						sendFirstVideoFrame = false;
						sentWaitFrame = true;
					}
					if (sentWaitFrame && isEnhancedSeekCapable)
					{
						bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstPkt.getFirstByte(), true), videoTimecode, videoObj, workBuffer, chunkSize);
					}

					// send video frame
					byteCnt[2] += firstPkt.getSize();
					byteCnt[3]++;
					bytesSent += packetOutput(out, this.stream.getParent(), firstPkt, videoTimecode, videoObj, workBuffer, chunkSize);

					if (sentWaitFrame && isEnhancedSeekCapable)
					{
						bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstPkt.getFirstByte(), false), videoTimecode, videoObj, workBuffer, chunkSize);
					}

					// send start audio frame
					AMFPacket startAudioPkt = new AMFPacket(8, stream.getSrc(), 0);
					if (startAudioPkt != null)
					{
						byteCnt[0] += 0;
						byteCnt[1]++;
						bytesSent += packetOutput(out, this.stream.getParent(), startAudioPkt, videoTimecode, audioObj, workBuffer, chunkSize);
						audioObj.setNew(true);
					}

					// send start video frame
					if (firstByte == 0x07)
					{
						AMFPacket startVideoPkt = new AMFPacket(9, stream.getSrc(), 5);
						if (startVideoPkt != null)
						{
							byteCnt[2] += 5;
							byteCnt[3]++;
							byte videoHdr[] = new byte[5];
							videoHdr[0] = 0x17;
							videoHdr[1] = 2;
							videoHdr[2] = 0;
							videoHdr[3] = 0;
							videoHdr[4] = 0;
							startVideoPkt.addData(videoHdr, 0, videoHdr.length);
							bytesSent += packetOutput(out, this.stream.getParent(), startVideoPkt, videoTimecode, videoObj, workBuffer, chunkSize);
						}
					}

					// live stream stop
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence(43 - -48, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}

					bytesSent += this.stream.getParent().sendPlayStatus(out, videoTimecode, 2, 0, 0);
					bytesSent += this.stream.getParent().sendPlayStop(out, videoTimecode, this.stream.getParent().getName());

					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// stop play with key frame
				playlistEnd = true;
			}
		}
		
		// call sendBurstEnd() after packets have been sent
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return bytesSent;
	}

	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans from the newest packet backwards and returns the newest absolute timecode of type 8 at
	 * index 0 and type 9 at index 1. A missing type stays -1, and the scan stops once both are
	 * found.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long lastTC[] =
			{ -1, -1 };
		int j = packets.size();
		for (int i = j - 1; i >= 0; i--)
		{
			AMFPacket amfPacket = packets.get(i);
			int type = amfPacket.getType();
			long tc = amfPacket.getAbsTimecode();
			if (type == 8)
			{
				if (lastTC[0] == -1)
					lastTC[0] = tc;
			}
			else if (type == 9)
			{
				if (lastTC[1] == -1)
					lastTC[1] = tc;
			}
			if (lastTC[0] >= 0 && lastTC[1] >= 0)
				break;
		}
		return lastTC;
	}

	/**
	 * One play call: a pass over the current source, then, if that pass reached a pending switch
	 * point, a rename to the target and a second pass over it. Burst markers bracket both passes
	 * together, and the end marker is sent only if some packet was written.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long byteCnt[])
	{
		int bytesSent = 0;
		
		// call sendBurstEnd() after packets have been sent
		startPacketsSent = packetsSent;

		bytesSent += playAllInternal(stream, out, audioObj, videoObj, dataObj, byteCnt);

		// checkLiveSwitch
		IMediaStream swStream = null;
		LivePlayerSwitch swObj = liveSwitch.get();
		if (swObj != null && swObj.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;

			// switchVideoKeyFrameSeq is one below the target key frame's sequence, so the next
			// pass starts with index lastSeq - firstSeq + 1 at that key frame.
			lastSeq = swObj.switchVideoKeyFrameSeq;

			// switch to the next stream
			((MediaStream)this.stream.getParent()).setJustName(swObj.getName());

			// Lookup by the new name; if the target stream has gone, swStream is null and only the
			// rename and state changes take effect in this call.
			swStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

			this.stream.getParent().getPlayer().switchPlay();
			
			// Clearing only after the switch completes keeps any switch set earlier in place until
			// it is found; a switchName() call that lands meanwhile replaces it and is discarded
			// here.
			liveSwitch.set(null);
		}

		// play live stream after switch
		if (swStream != null)
		{
			bytesSent += playAllInternal(swStream, out, audioObj, videoObj, dataObj, byteCnt);
		}
		
		// call sendBurstEnd() after packets have been sent
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return bytesSent;
	}

	/**
	 * One send pass over stream's packet list. It waits for buffer fill, picks the start index
	 * from lastSeq or instant-on, and derives a frame filter from client lag and the requested FPS
	 * level. It resolves any pending switch, then writes each packet with start-up extras. Last it
	 * records a LiveTracker and updates referenceWrite. byteCnt needs at least eight counters:
	 * bytes and counts for audio, video, data and filtered-out video.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long byteCnt[])
	{
		int bytesSent = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		int lowBandwidthFilter = 0x07;

		boolean clientReceiveAudio = true;
		boolean clientReceiveVideo = true;
		int clientReceiveVideoFPS = -1;

		// Receive settings are read together under the parent stream's monitor, giving a
		// consistent set for the whole pass.
		synchronized (this.stream.getParent())
		{
			clientReceiveAudio = this.stream.getParent().isReceiveAudio();
			clientReceiveVideo = this.stream.getParent().isReceiveVideo();
			clientReceiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long clockNow = System.currentTimeMillis();
		
		// Logs the wall-clock gap between passes, 0 on the first.
		if (timecodeDebug != null)
		{
			long loopTimecodeDiff = 0;
			if (timecodeDebug.lastLoopMillis >= 0)
				loopTimecodeDiff = clockNow - timecodeDebug.lastLoopMillis;
			
			timecodeDebug.lastLoopMillis = clockNow;
			
			String msgStr = JSON.lastIndexOf("", -13 - 4)+this.stream.getParent().getContextStr()+Base64.subSequence(158 / 39, "")+loopTimecodeDiff;
			if (isDebugLog)
		    	WMSLoggerFactory.getLogger(null).debug(msgStr);
			else
				WMSLoggerFactory.getLogger(null).info(msgStr);
		}
		
		synchronized (lock)
		{
			LivePlayerSwitch swObj = liveSwitch.get();
			// The pending switch and the packet list are read once under lock; a switchName()
			// during the pass takes effect on the next pass.
			List packets = getPlayPackets(stream);

			AMFPacket lastKeyFrame = stream.getLastKeyFrame();

			// if first run, then stream properties
			if (checkStreamProperties)
			{
				// first time through code
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				
				if (burstCheckEnabled)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					int lrcFlags = client.getLiveRepeaterCapabilities();
					if (lrcFlags > 0)
						sendOriginalTimecodes = true;
				}

				checkStreamProperties = false;
			}

			Client client = (Client)this.stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();

			boolean dropAudio = false;

			long behindOffset = 0;

			AMFPacket seekPlayPkt = null;

			LiveTracker tracker = null;
			ClientWriteListener writeListener = client.getWriteListener();
			// Key is a fixed prefix plus the parent stream's source id, so trackers from different
			// streams on the same client do not collide.
			String trackerKey = JSON.lastIndexOf("", 31 * 53) + this.stream.getParent().getSrc();

			int packetsSize = packets.size();
			// Labelled block: breaking out skips all sending, but the average-size update and
			// tracker bookkeeping below still run.
			sendPackets:
			{
				if (packetsSize == 0)
				{
					bufferEmptyOnce = true;
				}
				else
				{
					// check if we should send data yet
					AMFPacket firstPkt = (AMFPacket)packets.get(0);
					long ts = firstPkt.getSeq();

					// The fill wait applies only before the first key frame has been sent.
					if (waitForBufferFill && sendFirstKeyFrame)
					{
						boolean waitForBufferFillOn = true;
						long bufferWaitTime = this.stream.getParent().getBufferTime();
						// For example, a 3000 buffer time with the default 8000 maximum waits for
						// 3000 of buffered media; a 20000 buffer time is capped at 8000.
						bufferWaitTime = Math.min(bufferWaitTime, maximumLiveLatency);
						// The first waiting pass only records the start time. Later passes stop
						// waiting after bufferWaitTime has passed, unless waitForBufferKeyFrame is
						// set.
						if (waitForBufferFillStarTime == -1)
						{
							waitForBufferFillStarTime = clockNow;
						}
						else
						{
							if ((clockNow - waitForBufferFillStarTime) > bufferWaitTime)
							{
								if (!waitForBufferKeyFrame)
									waitForBufferFillOn = false;
							}
						}
						
						// A buffer time of 0 or less disables the fill check.
						if (waitForBufferFillOn && bufferWaitTime > 0)
						{
							// check to see if we have a full buffer and send
							long currTC = ((AMFPacket)packets.get(packetsSize - 1)).getAbsTimecode();
							long startTC = firstPkt.getAbsTimecode();
							long totalTime = currTC - startTC;
							// we don't have a full buffer yet, lets wait
							if (totalTime < bufferWaitTime)
							{
								break sendPackets;
							}
							// without a key frame, keep waiting once more than 2 video packets are buffered
							else if (waitForBufferKeyFrame && lastKeyFrame == null)
							{
								boolean haveFullBuffer = false;
								int keycount = 0;
								for (int i = 0; i < packetsSize; i++)
								{
									AMFPacket tmpPkt = (AMFPacket)packets.get(i);
									// count video packets
									if (tmpPkt.getType() == 9)
									{
										keycount++;
										if (keycount > 2)
										{
											haveFullBuffer = true;
											break;
										}
									}
								}
								
								if (haveFullBuffer)
									break sendPackets;
							}
						}
					}

					// For example, a list from seq 100 with lastSeq 104 starts at index 5. A
					// lastSeq below 99 gives a negative index, clamped to 0 and later treated as a
					// gap.
					int packetsStart = 0;
					if (lastSeq == -1)
						packetsStart = 0;
					else
						packetsStart = (int)(lastSeq - ts + 1);
					if (packetsStart < 0)
					{
						packetsStart = 0;
					}

					if (packetsStart < packetsSize)
					{
						// When the start index is at or past the list end, nothing new has arrived
						// and the pass sends nothing.
						boolean useKeyFrameForBufferStart = false;
						
						// start playback from inside the buffer (instant on)
						if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
						{
							useKeyFrameForBufferStart = true;
						}
						
						if (useKeyFrameForBufferStart)
						{
							int bufferStartPacketIndex = -1;
							long lastSetTC = -1;
							trackerBufferTime = 0;
							
							// 1. get buffer value
							long bufferTime = this.stream.getParent().getBufferTime();
			
							// 2. find a key frame that is in the buffer
							long amfPacketAbsTimecode = -1;
							// Walks back from the newest packet. lastSetTC is the newest audio or
							// video timecode, and bufferStartPacketIndex is the first packet more
							// than bufferTime older. For example, with newest 10000 and bufferTime
							// 2000, a packet at 7900 marks the start.
							for (int i = packetsSize - 1; i >= 0; i--)
							{
								AMFPacket amfPacket = (AMFPacket)packets.get(i);
								int type = amfPacket.getType();
								
								// check only audio and video packets
								if (type == 9 || type == 8)
								{
									amfPacketAbsTimecode = amfPacket.getAbsTimecode();
									if (lastSetTC == -1)
									{
										lastSetTC = amfPacketAbsTimecode;
									}
									else
									{
										// trackerBufferTime follows the span until the buffer
										// start is found and keeps the first span past bufferTime,
										// such as 2100 in the example.
										if (bufferStartPacketIndex == -1)
											trackerBufferTime = lastSetTC - amfPacketAbsTimecode;
										if ((bufferStartPacketIndex == -1) && ((lastSetTC - amfPacketAbsTimecode) > bufferTime))
											bufferStartPacketIndex = i;
									}
									
									// With enhanced seek, the chosen key frame is the first one
									// found at or before the buffer start. Without it, each key
									// frame seen while walking back overwrites seekPlayPkt, so the
									// one closest to the buffer start, at or after it, wins.
									if (type == 9)
									{
										boolean bKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
										if (isEnhancedSeekCapable)
										{
											if (bufferStartPacketIndex != -1 && bKeyFrame)
											{
												seekPlayPkt = amfPacket;
												// stop once the key frame leaves enough time in the buffer
												if ((instantOnBufferTime <= 0) || ((lastSetTC - amfPacketAbsTimecode) >= instantOnBufferTime))
													break;
											}
										}
										else if (bKeyFrame)
										{
											seekPlayPkt = amfPacket;
										}
									}

									// without enhanced seek, start at the packet where the buffer starts
									if (!isEnhancedSeekCapable && bufferStartPacketIndex != -1)
										break;
								}
							}
							// If the buffer never spans bufferTime, playback starts at the head of
							// the list.
							packetsStart = bufferStartPacketIndex < 0 ? 0 : bufferStartPacketIndex;
						}

						// Starting at the head with a known lastSeq but a non-consecutive first
						// seq means packets were missed; video waits for the next key frame.
						if (packetsStart == 0 && lastSeq != -1)
						{
							AMFPacket startPkt = (AMFPacket)packets.get(packetsStart);
							long startSeq = startPkt.getSeq();
							if (startSeq != lastSeq + 1)
								waitForKeyFrame = true;
						}

						// Only a tracker created by this player's current session counts, and only
						// if something has been sent since.
						ClientResponseTracker ppAck = writeListener.getLastTracker();
						if (ppAck != null)
						{
							LiveTracker crReadTracker = (LiveTracker)ppAck.getInfo(trackerKey);
				
							// throttle frames on the server side when the client falls behind
							if (crReadTracker != null && lastSentLiveTracker != null && crReadTracker.trackerSeq >= trackerStartSeq)
							{
								long sentBytes = ppAck.getSent();
								long sizeBytes = ppAck.getSize();
				
								// current play time is first packet timecode + sent bytes / total bytes * tracker play time
								long offsetPlayTime = crReadTracker.firstTC;
								// Interpolates playback position from the acknowledged share of
								// the tracker's bytes. For example, firstTC 10000, lastTC 11000
								// and 500 of 1000 bytes gives 10500. A last sent TC of 14000 and
								// trackerBufferTime of 1000 then make behindPlayTime 2500, which
								// with the defaults selects filter 1.
								offsetPlayTime += ((crReadTracker.lastTC - crReadTracker.firstTC) * sentBytes) / sizeBytes;
				
								// calculate how far behind play time is from the last sent timecode
								long behindPlayTime = lastSentLiveTracker.lastTC - offsetPlayTime - trackerBufferTime;
				
								// set the behind offset for the next interation of packets to send
								behindOffset = behindPlayTime;
				
								// The filter only narrows from 7 here; with throttling disabled,
								// behindOffset is still recorded but nothing is dropped.
								if (!disableLowBandwidthThrottling)
								{
									// drop audio frames if we are falling behind
									if (behindPlayTime > behindDropAudio)
									{
										dropAudio = true;
									}
				
									// if we are way behind, then stop sending delta frames
									if (behindPlayTime > behindDropKFrames)
									{
										lowBandwidthFilter = 0;
									}
									// if we are moderately behind, then stop sending b and p frames
									else if (behindPlayTime > behindDropPFrames)
									{
										lowBandwidthFilter = 1;
									}
									// if we are a little behind, then stop sending disposable frames
									else if (behindPlayTime > behindDropDFrames)
									{
										lowBandwidthFilter = 3;
									}
								}
				
								// if the throttle filter has changed, send info message
								if (lastTCFilter != lowBandwidthFilter)
								{
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.subSequence(15 * 43, "") + trackerKey + JSON.lastIndexOf("", -53 - -29) + lastTCFilter + "" + lowBandwidthFilter + Base64.subSequence(55 * 19, "") + behindPlayTime + Base64.subSequence(1154 / 225, "") + lastSentLiveTracker.lastTC + Base64.subSequence(827 / 184, "") + crReadTracker.lastTC + Base64.subSequence(41 * 11, "") + trackerBufferTime + JSON.lastIndexOf("", 513 / 111) + lastTC);
								}
								lastTCFilter = lowBandwidthFilter;
							}
						}

						lastTCOffset = behindOffset;

						// reduce the filter when the client asks for a reduced video frame rate
						if (clientReceiveVideoFPS < -1)
						{
							// Negative FPS codes narrow the filter: -2 drops disposable frames (7
							// to 3), -3 sends key frames only (7 or 3 to 1) and forces a key frame
							// wait. They never widen a filter already narrowed by lag.
							if (clientReceiveVideoFPS == -2)
							{
								if (lowBandwidthFilter == 7)
									lowBandwidthFilter = 3;
							}
							else if (clientReceiveVideoFPS == -3)
							{
								if (lowBandwidthFilter == 7 || lowBandwidthFilter == 3)
								{
									lowBandwidthFilter = 1;
									waitForKeyFrame = true;
								}
							}
						}

						// send packets to the end of the list

						int packetjwstartptr = packetsStart;
						
						// For switch mode 0: if the newest timecodes of the two streams differ by
						// at most this much, they are treated as already aligned.
						int maxDelta = 300; // maximum timecode delta for switch mode 0

						if (swObj != null)
						{
							IMediaStream tmpStream = this.stream.getParent().getStreams().getStream(swObj.getName());
							List nowPktList = null;
							if (tmpStream != null)
								nowPktList = tmpStream.getPlayPackets();

							// switchMode -1 means not yet decided; the decision and the timecode
							// offset are fixed once per switch request.
							if (swObj.switchMode == -1)
							{
								// Transition 12 forces mode 1 before the delta is measured, so
								// deltaTimecodeDiff stays 0 and the offset becomes 0.
								if (swObj.getPlayerTransition() == 12)
								{
									swObj.switchMode = 1;
								}

								long deltaTimecodeDiff = 0;
								if (swObj.switchMode == -1)
								{
									int newSwitchMode = 1;
									if (nowPktList != null && nowPktList.size() > 0)
									{
										// find timecode offset between the current and the next stream
										long lastTCNow[] = getLastPacketTimecodes(packets);
										long lastTCNext[] = getLastPacketTimecodes(nowPktList);

										long audioDelta = -1;
										boolean audioDeltaSet = false;
										long videoDelta = -1;
										boolean videoDeltaSet = false;
										if (lastTCNow[0] >= 0 && lastTCNext[0] >= 0)
										{
											audioDelta = lastTCNext[0] - lastTCNow[0];
											audioDeltaSet = true;
										}
										if (lastTCNow[1] >= 0 && lastTCNext[1] >= 0)
										{
											videoDelta = lastTCNext[1] - lastTCNow[1];
											videoDeltaSet = true;
										}

										// The smaller of the audio and video deltas is chosen. For
										// example, video at 50000 now and 50200 next gives 200,
										// which is at most 300, so mode 0 and offset 0. Next at
										// 90000 gives 40000, so mode 1 and offset 40000. With
										// neither type present in both lists the delta stays -1,
										// giving mode 0.
										if (audioDeltaSet && videoDeltaSet)
										{
											if (Math.abs(videoDelta) < Math.abs(audioDelta))
												deltaTimecodeDiff = videoDelta;
											else
												deltaTimecodeDiff = audioDelta;
										}
										else if (videoDeltaSet)
											deltaTimecodeDiff = videoDelta;
										else
											deltaTimecodeDiff = audioDelta;

										if (Math.abs(deltaTimecodeDiff) <= maxDelta)
											newSwitchMode = 0;
									}
									swObj.switchMode = newSwitchMode;
								}
								
								switch (swObj.switchMode)
								{
									case 0:
										swObj.switchTimecodeOffset = 0;
										break;
									case 1:
										swObj.switchTimecodeOffset = deltaTimecodeDiff;
										break;
									default:
										break;
								}
							}
							
							// Runs once per switch: it measures how much media this stream still
							// has to send, the larger of its audio and video spans from the start
							// index, and finds a point that far back from the newest packet of the
							// target.
							if (swObj.lastSeq == -1 && nowPktList != null)
							{
								int nowListSize = nowPktList.size();
								if (nowListSize > 0)
								{
									long firstAudioTC = -1;
									long lastAudioTC = -1;
									long firstVideoTC = -1;
									long lastVideoTC = -1;
									for (int i = packetjwstartptr; i < packetsSize; i++)
									{
										AMFPacket amfPacket = (AMFPacket)packets.get(i);
										int type = amfPacket.getType();
										long tc = amfPacket.getAbsTimecode();
										if (type == 8)
										{
											if (firstAudioTC == -1)
												firstAudioTC = tc;
											lastAudioTC = tc;
										}
										else if (type == 9)
										{
											if (firstVideoTC == -1)
												firstVideoTC = tc;
											lastVideoTC = tc;
										}
									}
									// A type with no packets leaves both its timecodes at -1 and
									// contributes a span of 0.
									long deltaTC = Math.max(lastVideoTC - firstVideoTC, lastAudioTC - firstAudioTC);

									// walk back in the next stream by the same duration
									firstAudioTC = -1;
									firstVideoTC = -1;
									int switchStartIndex = -1;
									for (int i = nowListSize - 1; i >= 0; i--)
									{
										AMFPacket amfPacket = (AMFPacket)nowPktList.get(i);
										int type = amfPacket.getType();
										long tc = amfPacket.getAbsTimecode();
										if (type == 8)
										{
											if (firstAudioTC == -1)
												firstAudioTC = tc;
											else if ((firstAudioTC - tc) >= deltaTC)
											{
												switchStartIndex = i;
												break;
											}
										}
										else if (type == 9)
										{
											if (firstVideoTC == -1)
												firstVideoTC = tc;
											else if ((firstVideoTC - tc) >= deltaTC)
											{
												switchStartIndex = i;
												break;
											}
										}
									}
									// If the target list does not span deltaTC, the search starts
									// from its first packet.
									if (switchStartIndex < 0)
										switchStartIndex = 0;
									swObj.lastSeq = ((AMFPacket)nowPktList.get(switchStartIndex)).getSeq();
								}
							}

							// Scans the target from after swObj.lastSeq to its end. lastSeq
							// advances so a later pass resumes where this one stopped. Every key
							// frame overwrites the switch point, so the last key frame in the list
							// wins.
							if (swObj.lastSeq >= 0 && swObj.switchVideoKeyFrameSeq < 0 && nowPktList != null)
							{
								int nowListSize = nowPktList.size();
								if (nowListSize > 0)
								{
									AMFPacket firstPktNow = (AMFPacket)nowPktList.get(0);
									long firstSeqNow = firstPktNow.getSeq();
									int packetsStartNow = 0;

									if (swObj.lastSeq == -1)
										packetsStartNow = 0;
									else
										packetsStartNow = (int)(swObj.lastSeq - firstSeqNow + 1);
									if (packetsStartNow < 0)
										packetsStartNow = 0;

									if (packetsStartNow < nowListSize)
									{
										// find the key frame to switch at in the next stream
										for (int i = packetsStartNow; i < nowListSize; i++)
										{
											AMFPacket amfPacket = (AMFPacket)nowPktList.get(i);
											long seq = amfPacket.getSeq();
											int type = amfPacket.getType();
											swObj.lastSeq = seq;
				
											if (type == 9 && FLVUtils.isVideoKeyFrame(amfPacket))
											{
												long tc = amfPacket.getAbsTimecode();
												swObj.switchVideoKeyFrameSeq = seq - 1;
												// The switch triggers when this stream sends a video
												// packet at or past the target key frame's timecode
												// plus switchTimecodeOffset.
												swObj.switchTimecodeTarget = tc + swObj.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}

						// Turning video back on mid-stream needs a key frame before deltas resume;
						// turning it off only updates the stored value.
						if (!sendFirstKeyFrame && lastReceiveVideo != clientReceiveVideo)
						{
							if (clientReceiveVideo)
							{
								waitForKeyFrame = true;
							}
							lastReceiveVideo = clientReceiveVideo;
						}
						
						checkWorkBuffer(chunkSize);
						long lastSeqSent = -1;

						// Main send loop. For each packet it computes sendTC and the channel,
						// updates counters, runs the once-only and change-driven extras, and
						// writes the packet. A null amfStreamObj means the packet is skipped but
						// lastSeq still moves past it.
						for (int i = packetjwstartptr; i < packetsSize; i++)
						{
							AMFPacket amfPacket = (AMFPacket)packets.get(i);

							AMFObj amfStreamObj = null;
							long absTimecode = amfPacket.getAbsTimecode();
							long sendTC = 0;

							int amfPacketType = amfPacket.getType();
							
							int amfPacketSize = 0;

							if (swObj != null)
							{
								// The triggering video packet and everything after it stay unsent
								// here; after the switch the target stream continues from its key
								// frame.
								if (amfPacketType == 9 && swObj.switchVideoKeyFrameSeq >= 0 && absTimecode >= swObj.switchTimecodeTarget && !swObj.switchTimecodeFound)
								{
									swObj.switchTimecodeFound = true;
								}

								// stop sending this stream once the switch point is reached
								if (swObj.switchTimecodeFound)
									break;
							}

							switch (amfPacketType)
							{
								case 8:
									// Audio is dropped entirely when the client does not want it
									// or lag exceeds behindDropAudio; dropped audio adds nothing
									// to byteCnt.
									if (clientReceiveAudio)
									{
										bool_dropAudio:
										{
											if (!dropAudio)
											{
												if (firstPacketTC == -1)
												{
													sendTC = 0;
													firstPacketTC = absTimecode;
												}
												else
												{
													sendTC = absTimecode - firstPacketTC;
												}
												if (sendOriginalTimecodes)
												{
													sendTC = absTimecode;
												}
										
												// Packets stamped before the first sent packet would
												// get a negative sendTC; they are dropped, unlike
												// data packets, which are clamped to 0.
												if (sendTC < 0)
												{
													break bool_dropAudio;
												}
									
										    	amfStreamObj = audioObj;
												lastTC = sendTC;
												lastAudioTC = sendTC;
												amfPacketSize = amfPacket.getSize();
												byteCnt[0] += amfPacketSize;
												byteCnt[1]++;
											}
										}
									}
									break;
								case 9:
								{
									boolean bKeyFrame = false;
									
									int amfPacketByte = amfPacket.getFirstByte();
									int videoCodec = FLVUtils.getVideoCodec(amfPacketByte);
									
									// Codec 7 video is still processed when the client declined
									// video; it is cut down to its first 5 bytes further down.
									if (clientReceiveVideo || videoCodec == 7)
									{
										// Filter 7 lets every frame through without testing its
										// type; bKeyFrame here means passes the filter.
										if (lowBandwidthFilter == 7)
										{
											bKeyFrame = true;
										}
										else
										{
											// check if the current frame passes the filter
											bKeyFrame = testVideoFrame(lowBandwidthFilter, amfPacketByte);
										}
		
										if (bKeyFrame)
										{
											bool_dropVideo:
											{
												// check if we are waiting for the next keyframe
												if (waitForKeyFrame)
												{
													// While waiting, only real key frames are sent.
													// Other frames that passed the filter are skipped
													// without being counted as filtered out.
													bKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
													if (bKeyFrame)
													{
														WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.lastIndexOf("", 183 / 39));
														waitForKeyFrame = false;

														if (firstPacketTC == -1)
														{
															sendTC = 0;
															firstPacketTC = absTimecode;
														}
														else
														{
															sendTC = absTimecode - firstPacketTC;
														}
														if (sendOriginalTimecodes)
														{
															sendTC = absTimecode;
														}
		
														if (sendTC < 0)
														{
															break bool_dropVideo;
														}
												
														amfStreamObj = videoObj;
														lastTC = sendTC;
														lastVideoTC = sendTC;
														// The clone keeps the shared buffered packet intact
														// while the copy sent is truncated to at most 5
														// bytes.
														if (!clientReceiveVideo && videoCodec == 7)
														{
															// just send video header
															int sizeLimit = Math.min(amfPacket.getSize(), 5);
															amfPacket = amfPacket.clone();
															amfPacket.truncatePacket(sizeLimit);
														}
														amfPacketSize = amfPacket.getSize();
														byteCnt[2] += amfPacketSize;
														byteCnt[3]++;
													}
												}
												else
												{
													if (firstPacketTC == -1)
													{
														sendTC = 0;
														firstPacketTC = absTimecode;
													}
													else
													{
														sendTC = absTimecode - firstPacketTC;
													}
													if (sendOriginalTimecodes)
													{
														sendTC = absTimecode;
													}
		
													if (sendTC < 0)
													{
														break bool_dropVideo;
													}
										    				
										    		amfStreamObj = videoObj;
													lastTC = sendTC;
													lastVideoTC = sendTC;
													if (!clientReceiveVideo  && videoCodec == 7)
													{
														// just send video header
														int sizeLimit = Math.min(amfPacket.getSize(), 5);
														amfPacket = amfPacket.clone();
														amfPacket.truncatePacket(sizeLimit);
													}
													amfPacketSize = amfPacket.getSize();
													byteCnt[2] += amfPacketSize;
													byteCnt[3]++;
												}
											}
										}
										else // frame filtered out, count it as dropped
										{
											amfPacketSize = amfPacket.getSize();
											byteCnt[6] += amfPacketSize;
											byteCnt[7]++;
										}
									}
									break;
								}
								case 15:
								case 18:
									if (firstPacketTC == -1)
									{
										sendTC = 0;
										firstPacketTC = absTimecode;
									}
									else
									{
										sendTC = absTimecode - firstPacketTC;
									}
									if (sendOriginalTimecodes)
									{
										sendTC = absTimecode;
									}

									// Data packets are never dropped for an early timecode; a
									// negative offset is sent as 0.
									if (sendTC < 0)
									{
										sendTC = 0;
									}

							    	amfStreamObj = dataObj;
									lastTC = sendTC;
									lastDataTC = sendTC;
									byteCnt[4] += amfPacket.getSize();
									byteCnt[5]++;
									break;
								default:
						    		// Any other packet type is logged and not sent, but lastSeq
						    		// still moves past it.
						    		WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.lastIndexOf("", 697 / 156)+amfPacket.getType());
									break;

							}
							
							// Ring of the last eight packet sizes: the slot count % 8 loses its
							// old size from the total and takes the new one. Packets with size 0,
							// including dropped ones and zero-length sends, are not recorded.
							if (amfPacketSize > 0)
							{
								avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
								avgPacketSizeTotal += amfPacketSize;
								avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = amfPacketSize;
								avgPacketSizeCount++;
							}

							if (amfStreamObj != null)
							{
								// The first packet actually sent after a reset triggers the play
								// start sequence at that packet's sendTC, reporting firstPacketTC,
								// or 0 with original timecodes.
								if (!sentPlayStart)
								{
									if (sendPlayStop)
									{
										bytesSent += this.stream.getParent().sendPlayStop(out, sendTC, this.stream.getParent().getName());
										sendPlayStop = false;
									}

									bytesSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), sendTC, sendOriginalTimecodes ? 0 : firstPacketTC);
									sentPlayStart = true;
									sendPlayStop = true;

									// live stream start
									this.stream.getParent().setSendPlayStopLogEvent(true);
									WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(59 * 3, ""), new Long(0));
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence(117 + 104, ""), "", 200, this.stream.getParent().getName());

									this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

									dataObj.setNew(true);
									audioObj.setNew(true);
									videoObj.setNew(true);
								}

								// After a completed switch, the first sent packet from the new
								// stream triggers the switch notice and that stream's start
								// metadata, without the seek notice used at start-up.
								if (sendPlaySwitch)
								{
									sendPlaySwitch = false;
									bytesSent += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), sendTC);
									IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
										metaDataProvider.onStreamStart(metaDataList, amfPacket.getAbsTimecode());
										int sz2 = metaDataList.size();
										if (sz2 > 0)
										{
											for (int i2 = 0; i2 < sz2; i2++)
											{
												AMFPacket metaPacket = metaDataList.get(i2);
												bytesSent += packetOutput(out, this.stream.getParent(), metaPacket, sendTC, dataObj, workBuffer, chunkSize);
											}
										}
									}
								}

								// The tracker spans the absolute timecodes of the packets given a
								// channel in this pass, and is stored only if at least one was.
								if (tracker == null)
								{
									tracker = new LiveTracker();
									tracker.firstTC = absTimecode;
								}
								tracker.lastTC = absTimecode;

								boolean sentWaitFrame = false;

								// send key frame
								if (sendFirstKeyFrame)
								{
									// The metadata is preceded by a seek notice written directly,
									// outside the packet count.
									IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
										metaDataProvider.onStreamStart(metaDataList, amfPacket.getAbsTimecode());
										int sz = metaDataList.size();
										if (sz > 0)
										{

											ResponseFunction response = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
											response.createSeekMessage(JSON.lastIndexOf("", 333 / 52));
											response.setSrc(this.stream.getParent().getSrc());
											response.setType(18);
											response.setTimecode(sendTC);
											AMFDataObj objSeek = new AMFDataObj();
											objSeek.put(Base64.subSequence(42 + 51, ""), new AMFDataItem(Base64.subSequence(161 / 37, "")));
											response.addBody(objSeek);
											bytesSent += response.write(out, true, chunkSize);

											for (int i2 = 0; i2 < sz; i2++)
											{
												AMFPacket metaPacket = metaDataList.get(i2);
												bytesSent += packetOutput(out, this.stream.getParent(), metaPacket, sendTC, dataObj, workBuffer, chunkSize);
											}
										}
									}
									
									// Without an instant-on key frame the stream's latest key
									// frame is used. In that case the packets after it are not
									// replayed and waitForKeyFrame is left as is.
									boolean useSeekPkt = true;
									if (seekPlayPkt == null)
									{
										seekPlayPkt = getLastKeyFrame(stream);
										useSeekPkt = false;
									}
									// A client that declined video gets no first key frame, and
									// therefore no video codec config from this block.
									if (!clientReceiveVideo)
										seekPlayPkt = null;
										
									if (seekPlayPkt != null)
									{
										// send video codec frame
										if (sendFirstVideoFrame)
										{
											AMFPacket videoPkt = stream.getVideoCodecConfigPacket(seekPlayPkt.getAbsTimecode());
											if (videoPkt != null)
												bytesSent += packetOutput(out, this.stream.getParent(), videoPkt, sendTC, amfStreamObj, workBuffer, chunkSize);
											sendFirstVideoFrame = false;
											sentWaitFrame = true;
										}
										if (sentWaitFrame && isEnhancedSeekCapable)
										{
											bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekPlayPkt.getFirstByte(), true), sendTC, amfStreamObj, workBuffer, chunkSize);
										}

										byteCnt[2] += seekPlayPkt.getSize();
										byteCnt[3]++;
										bytesSent += packetOutput(out, this.stream.getParent(), seekPlayPkt, sendTC, videoObj, workBuffer, chunkSize); 
										videoObj.setNew(true);
										
										int videoCodec = FLVUtils.getVideoCodec(seekPlayPkt);
										
										if (isEnhancedSeekCapable)
										{
											// seekSeq - firstSeq is the key frame's list index; +1
											// replays from the packet after it up to, but not
											// including, the current packet i.
											int seekIndex = (int)(seekPlayPkt.getSeq() - ts + 1);
											
											if (useSeekPkt)
												waitForKeyFrame = false;
											
											if (useSeekPkt &&  seekIndex >= 0 && seekIndex < packetsSize)
											{
												int seekCount = 0;
												for (int n =  seekIndex; n < i; n++)
												{
													AMFPacket pkt = (AMFPacket)packets.get(n);
													// check only video packets
													if (pkt.getType() == 9)
													{
														if (videoCodec == 7 && pkt.getSize() >= 5)
														{
															// for AVC video, update the timestamps
															AMFPacket amfPacketClone = pkt.clone(true);
															byte dataClone[] = amfPacketClone.getData();
															// Each replayed codec 7 frame is stamped with the
															// current sendTC, so its 24-bit composition offset
															// at bytes 2 to 4 absorbs the difference. For
															// example, a frame 200 older with offset 40 is
															// rewritten as 40 + (-200) = -160.
															int cts = (int)(FLVUtils.getVideoTimecodeOffset(dataClone) + (amfPacketClone.getAbsTimecode() - amfPacket.getAbsTimecode()));
															BufferUtils.intToByteArray(cts, dataClone, 2, 3);
															pkt = amfPacketClone;
														}
														else if (FLVUtils.getFrameType(pkt.getFirstByte()) == FLVUtils.FLV_DFRAME)
														{
															// skip disposable frames
															continue;
														}
														byteCnt[2] += pkt.getSize();
														byteCnt[3]++;
														bytesSent += packetOutput(out, this.stream.getParent(), pkt, sendTC, videoObj, workBuffer, chunkSize);
														seekCount++;
													}
												}
											}
										}
										
										if (sentWaitFrame && isEnhancedSeekCapable)
										{
											bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekPlayPkt.getFirstByte(), false), sendTC, amfStreamObj, workBuffer, chunkSize);
										}

									}
									
									// Clearing here means the current packet is not wrapped in
									// seek packets after the first key frame block.
									sentWaitFrame = false;
									
									// From now on throttling only trusts acknowledgements for this
									// tracker or later ones.
									trackerStartSeq = tracker.trackerSeq;
									
									sendFirstKeyFrame = false;

									lastReceiveAudio = clientReceiveAudio;
									lastReceiveVideo = clientReceiveVideo;
									lastReceiveVideoFPS = clientReceiveVideoFPS;
								}
								else
								{
									// Audio re-enabled gets a seek notice, and either change gets
									// an empty audio packet. Neither adds bytes to byteCnt[0].
									if (lastReceiveAudio != clientReceiveAudio)
									{
										if (clientReceiveAudio)
										{
											bytesSent += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), sendTC);
										}

										// send start audio frame
										AMFPacket startAudioPkt = new AMFPacket(8, stream.getSrc(), 0);
										if (startAudioPkt != null)
										{
											byteCnt[0] += 0;
											byteCnt[1]++;
											bytesSent += packetOutput(out, this.stream.getParent(), startAudioPkt, sendTC, audioObj, workBuffer, chunkSize);
										}

										lastReceiveAudio = clientReceiveAudio;
									}
								}

								// Codec config is sent before the first packet of each type. These
								// flags are set again by reset and by a completed switch. The
								// video config here is skipped when the first key frame block has
								// already sent it.
								if (sendFirstAudioFrame || sendFirstVideoFrame)
								{
									if (amfPacketType == 8 && sendFirstAudioFrame)
									{
										// send start audio frame
										AMFPacket startAudioPkt = new AMFPacket(8, stream.getSrc(), 0);
										if (startAudioPkt != null)
										{
											byteCnt[0] += 0;
											byteCnt[1]++;
											bytesSent += packetOutput(out, this.stream.getParent(), startAudioPkt, sendTC, audioObj, workBuffer, chunkSize);
											audioObj.setNew(true);
										}

										// send audio codec frame
										AMFPacket audioPkt = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
										if (audioPkt != null)
											bytesSent += packetOutput(out, this.stream.getParent(), audioPkt, sendTC, amfStreamObj, workBuffer, chunkSize);

										sendFirstAudioFrame = false;
									}
									else if (amfPacketType == 9 && sendFirstVideoFrame)
									{
										// send video codec frame
										AMFPacket videoPkt = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
										if (videoPkt != null)
											bytesSent += packetOutput(out, this.stream.getParent(), videoPkt, sendTC, amfStreamObj, workBuffer, chunkSize);
										sendFirstVideoFrame = false;
										sentWaitFrame = true;
									}
								}
								
								// The first 30 packets of each type only refresh the reference.
								// Later ones log the predicted lead of the timecode over the wall
								// clock. For example, start at 1000 ms with TC 0 and a packet at
								// TC 2000 sent at 2900 ms gives 100, with a leading space when
								// positive.
								if (timecodeDebug != null)
								{
									long nowMillis = System.currentTimeMillis();
									
									String msgStr = null;
									String pktTypeStr = null;
									String pktTCStr = null;
									String pktTimecodeDiffStr = null;
									if (amfPacketType == 0x08)
									{
										if (timecodeDebug.audioCount < 30)
										{
											timecodeDebug.audioStartMillis = nowMillis;
											timecodeDebug.audioStartTC = sendTC;
											timecodeDebug.audioCount++;
											timecodeDebug.audioLastTC = sendTC;
										}
										else
										{
											pktTypeStr = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xff, 2);
											pktTCStr = StringUtils.intToStr(amfPacket.getSize(), 5);
											long predictMillis = (timecodeDebug.audioStartMillis + (sendTC - timecodeDebug.audioStartTC)) - nowMillis;
											pktTimecodeDiffStr = predictMillis+"";
											if (predictMillis > 0)
												pktTimecodeDiffStr = " "+predictMillis;
											
											long pktTimecodeDiff = (sendTC - timecodeDebug.audioLastTC);
											msgStr = Base64.subSequence(14 + 44, "")+this.stream.getParent().getContextStr()+JSON.lastIndexOf("", 1120 / 221)+pktTypeStr+Base64.subSequence(673 / 147, "")+pktTCStr+JSON.lastIndexOf("", 225 / 72)+sendTC+""+pktTimecodeDiff+""+nowMillis+""+pktTimecodeDiffStr;
											
											if (isDebugLog)
											{
												WMSLoggerFactory.getLogger(null).debug(msgStr);
											}
											else
												WMSLoggerFactory.getLogger(null).info(msgStr);
											
											timecodeDebug.audioLastTC = sendTC;
										}
									}
									else if (amfPacketType == 0x09)
									{
										if (timecodeDebug.videoCount < 30)
										{
											timecodeDebug.videoStartMillis = nowMillis;
											timecodeDebug.videoStartTC = sendTC;
											timecodeDebug.videoLastTC = sendTC;
											timecodeDebug.videoCount++;
										}
										else
										{
											pktTypeStr = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xff, 2);
											pktTCStr = StringUtils.intToStr(amfPacket.getSize(), 5);
											long predictMillis = (timecodeDebug.videoStartMillis + (sendTC - timecodeDebug.videoStartTC)) - nowMillis;
											pktTimecodeDiffStr = predictMillis+"";
											if (predictMillis > 0)
												pktTimecodeDiffStr = " "+predictMillis;
											
											long pktTimecodeDiff = (sendTC - timecodeDebug.videoLastTC);
											msgStr = Base64.subSequence(78 + 45, "")+this.stream.getParent().getContextStr()+Base64.subSequence(49 * 27, "")+pktTypeStr+JSON.lastIndexOf("", 331 / 64)+pktTCStr+JSON.lastIndexOf("", 49 * 11)+sendTC+""+pktTimecodeDiff+""+nowMillis+""+pktTimecodeDiffStr;
											
											if (isDebugLog)
											{
												WMSLoggerFactory.getLogger(null).debug(msgStr);
											}
											else
												WMSLoggerFactory.getLogger(null).info(msgStr);
											
											timecodeDebug.videoLastTC = sendTC;
										}
									}
								}

								// When a codec config packet was just sent for this packet, it is
								// bracketed by enhanced seek start and end packets if the client
								// supports them.
								if (sentWaitFrame && isEnhancedSeekCapable)
								{
									bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), true), sendTC, amfStreamObj, workBuffer, chunkSize);
								}
								bytesSent += packetOutput(out, this.stream.getParent(), amfPacket, sendTC, amfStreamObj, workBuffer, chunkSize);
								if (sentWaitFrame && isEnhancedSeekCapable)
								{
									bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), false), sendTC, amfStreamObj, workBuffer, chunkSize);
								}			
							}
							
							// Any packet reached in the loop advances lastSeq, even if it was
							// dropped, so it is not revisited on the next pass.
							lastSeqSent = amfPacket.getSeq();

							if (playLen > 0)
							{
								// A positive playLen is compared after rounding; for example,
								// 5000.4 stops at the first packet with sendTC of at least 5000.
								// The stop messages use that packet's sendTC.
								if (sendTC >= Math.round(playLen))
								{
									// live stream stop
									if (this.stream.getParent().isSendPlayStopLogEvent())
									{
										this.stream.getParent().setSendPlayStopLogEvent(false);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.lastIndexOf("", 5 * 19), "", 200, this.stream.getParent().getName());
										this.stream.getParent().notifyActionStop();
									}

									bytesSent += this.stream.getParent().sendPlayStatus(out, sendTC, 2, 0, 0);
									bytesSent += this.stream.getParent().sendPlayStop(out, sendTC, this.stream.getParent().getName());
									
									playlistEnd = true;
									break;
								}
							}

						}

						// At filter 0 or 1 delta frames were dropped, so the next pass waits for a
						// key frame before sending video again.
						if (lowBandwidthFilter == 0 || lowBandwidthFilter == 1)
						{
							waitForKeyFrame = true;
						}

						if (lastSeqSent != -1)
							lastSeq = lastSeqSent;

				    }
				}
			}

			long avgPacktSize = 0;
			// referenceWrite is recalculated only after more than 16 sizes, twice the ring length,
			// have been recorded, by which time the ring holds real sizes rather than zero slots.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPacktSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacktSize >= referenceWritePacketSizeThreshold; 
			}  

			if (isDebugLog)
		    {
		    	long nowSend = System.currentTimeMillis();
		    	long sendDelta = 0;
		    	if (lastSendTime == -1)
		    		sendDelta = 0;
		    	else
		    		sendDelta = nowSend - lastSendTime;
		    	lastSendTime = nowSend;
		    	WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.lastIndexOf("", 497 / 82) + this.stream.getParent().getClientId() + JSON.lastIndexOf("", 62 + 18) + bytesSent + "" + avgPacktSize + JSON.lastIndexOf("", 21 * 59) + lowBandwidthFilter + Base64.subSequence(122 - 95, "") + sendDelta + Base64.subSequence(546 / 167, "") + behindOffset + Base64.subSequence(526 / 103, "") + referenceWrite);
		    }

		    // The tracker records this pass's byte count and is stored as the pending tracker. A
		    // later pass reads it back via getLastTracker() to compute lag.
		    if (tracker != null)
		    {
		    	tracker.totalLen = bytesSent;
		    	
				lastSentLiveTracker = tracker;
		    	writeListener.getPendingTracker().putInfo(trackerKey, tracker);
		    }
		}
		
		return bytesSent;
	}

	/**
	 * playLen 0 selects the single key frame snapshot; any other value, including the default -1,
	 * streams continuously.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long byteCnt[])
	{
		int bytesSent = 0;
		if (playLen == 0)
		{
			bytesSent += playKeyFrame(stream, out, audioObj, videoObj, dataObj, byteCnt);
		}
		else
		{
			bytesSent += playAll(stream, out, audioObj, videoObj, dataObj, byteCnt);
		}
		return bytesSent;
	}

	/**
	 * Resolves the stream by the parent's current name on each call, so a rename by a switch takes
	 * effect on the next call. Nothing is sent while the parent is closed or the name has no
	 * stream.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long byteCnt[])
	{
		int bytesSent = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		IMediaStream playStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (playStream != null)
			bytesSent += play(playStream, out, audioObj, videoObj, dataObj, byteCnt);

		return bytesSent;
	}

	public boolean play(IMediaStream playStream)
	{
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}

	/**
	 * The stream-not-found message is sent at most once until resetInternal() sets
	 * sendStreamNotFound again. It returns whether the stream currently exists.
	 */
	public boolean play()
	{
		IMediaStream playStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (playStream == null)
		{
			if (sendStreamNotFound)
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;

		return (playStream != null);
	}

	/**
	 * Forgets the position only; the next pass starts at the head of the packet list with the
	 * start-up state unchanged.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Puts every per-session value back to its starting state under lock, including the pending
	 * switch, so the next pass goes through the full start-up sequence again. clearLastSeq
	 * positions lastSeq at the stream's newest packet, so playback begins with packets arriving
	 * after the reset.
	 */
	protected void resetInternal(boolean keepName, boolean clearLastSeq)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;

			waitForKeyFrame = true;
			lastTCOffset = 0;

			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;

			playlistEnd = false;

			bufferEmptyOnce = false;

			sendStreamNotFound = true;

			waitForBufferFillStarTime = -1;

			liveSwitch.set(null);
			sendPlaySwitch = false;

			if (clearLastSeq)
			{
				IMediaStream playStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (playStream != null)
				{
					AMFPacket lastPacket = getLastPacket(playStream);
					if (lastPacket != null)
					{
						lastSeq = lastPacket.getSeq();
					}
				}
			}
		}

	}
	
	/**
	 * Logs the pending stop event with lastTC, then resets without moving lastSeq to the live
	 * edge.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 107 - 76), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.subSequence(-34 - -54, ""), "", 200, stream.getParent().getName());

			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}

	/**
	 * Same stop logging as resetNoLookup(), but resets with lastSeq set to the current newest
	 * packet.
	 */
	public void reset(boolean clearName)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(115 + 12, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.lastIndexOf("", -56 - 12), "", 200, stream.getParent().getName());

			stream.getParent().notifyActionStop();
		}

		resetInternal(clearName, true);
	}

	public void seek(int timecode) {
	}

	public void pause(int p, long timecode) {
	}

	public void pauseRaw(int p, long timecode) {
	}

	public void shutdown() {
	}

	public void setBufferTime(int paramInt) {
	}

	/**
	 * Only the play range and transition are kept; the name arguments are not used here.
	 */
	public void setName(String name, String extraPath, String query, String pattern, double start, double len, int transition)
	{
		this.playStart = start;
		this.playLen = len;
		this.playTransition = transition;

	}

	public void stopName(String name, String extraPath, String query, String pattern, double start, double len, int transition)
	{
	}

	/**
	 * Maps the name when the stream type's property is set. It then stores a new switch request,
	 * replacing any pending one; the send loop finds the switch point and playAll() completes it.
	 */
	public void switchName(String name, String extraPath, String query, String pattern, double start, double len, int transition)
	{
		IMediaStream mediaStream = this.stream.getParent();
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		String streamType = this.stream.getParent().getStreamType();
		WMSProperties streamTypeProps = null;
		boolean isMapStreamName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			streamTypeProps = streamDef.getProperties();
			isMapStreamName = streamTypeProps.getPropertyBoolean(Base64.subSequence(930 / 228, ""), isMapStreamName);
		}
		if (isMapStreamName)
		{
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, mediaStream.getClient(), name);
		}


		LivePlayerSwitch lsw = new LivePlayerSwitch(name, extraPath, transition);
		liveSwitch.set(lsw);
	}

	public void startPlay()
	{

	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public double length()
	{
		return 0;
	}
	
	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	@Override
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Stores the last sent timecode, with -1 before any packet reported as 0, only if no value is
	 * already set.
	 */
	@Override
	public void updateLoggingValues()
	{
		long streamStop = lastTC < 0 ? 0 : lastTC;

		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.lastIndexOf("", 678 / 111)))
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(35 * 5, ""), new Long(streamStop));
	}
}
