/*
 * Turns a live stream's FLV-style audio and video packets into MPEG-DASH fragmented MP4 segments,
 * one chunk at a time. A LiveStreamPacketizerPacketHandler, wired up in init, calls startChunk,
 * addToChunk and endChunk. Between those calls the audio and video samples of the current chunk
 * are held in two lists. endChunk merges them by time and builds media segments and initialization
 * segments in three layouts: combined, audio only and video only. The per-type chunks go into
 * chunk set 0, which the lookup methods and indexStream read later. All mutable fields are guarded
 * by one lock object that is shared with the chunk set. When encryption info is present, the
 * payload is encrypted and per-sample auxiliary data is recorded.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncryptorFactory;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = ""; 
	
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	/**
	 * Track ids used in the combined audio+video layout; the single-track layouts renumber their
	 * one track to 1.
	 */
	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;
	
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Created eagerly so handlePacket and startStream can delegate before or after init; init
	 * makes this object its chunk writer.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	protected IMediaStream stream = null;
	protected String streamName = Base64.subSequence(502/88, "");
	/**
	 * Shared with each chunk set through setLock, so chunk creation, lookups and indexing all
	 * serialize on the same monitor.
	 */
	protected Object lock = new Object();

	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" +
				stream.getStreams().getAppInstance().getName() + "" +
				stream.getName();
	}

	/**
	 * Returns the measured audio bitrate in bits per second, or 0 while no chunk has measured it
	 * yet (the field starts at -1).
	 */
	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio>=0?bitrateAudio:0;
		}
	}
	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo>=0?bitrateVideo:0;
		}
	}
	/**
	 * The nested getters re-enter the same monitor, which Java's reentrant locks allow.
	 */
	public long getBitrate()
	{
		synchronized(lock)
		{
			return getBitrateAudio() + getBitrateVideo();
		}
	}

	/**
	 * Set by startChunk and reset to -1 by doReset; endChunk passes it to createChunkM4S as the
	 * chunk's start.
	 */
	protected long startTimecode = -1;
	/**
	 * Codec ids from startChunk; endChunk only builds a segment when at least one of them is
	 * accepted by isVideoCodecId or isAudioCodecId.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;
	/**
	 * Samples of the current chunk in arrival order, one list per type; they are emptied at chunk
	 * start, drained by getSortedPackets and cleared again at chunk end.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	/**
	 * Starts at 1 and is bumped after every endChunk; it is the key in the chunk set and the MP4
	 * sequence number.
	 */
	protected long chunkId = 1;
	/**
	 * Four slots addressed through getChunkSetIndex; init and doReset only ever create slot 0.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];
	
	/**
	 * Passed to chunkSet.trim after each chunk to bound how many chunks stay stored.
	 */
	private int chunkTrimCount = 10;
	/**
	 * Chunks whose id is at most this value are logged; 0 or less logs every chunk.
	 */
	private int logChunkLimit = 10;
	
	private boolean logEnabled = false;
	private boolean logIndexItems = false;

	/**
	 * Maximum number of most recent chunks that indexStream lists.
	 */
	private int indexChunkCount = 5;
	private int unusedCount = 5;
	
	/**
	 * -1 means not yet measured; createChunkM4S sets each bitrate once, from the first chunk with
	 * a positive duration that has samples of that type.
	 */
	private long bitrateAudio = -1;
	private long bitrateVideo = -1;
	
	/**
	 * Units per second of the end timecode given to endChunk (milliseconds), used to convert it to
	 * the 90 kHz video scale.
	 */
	private int timecodeScale = 1000;
	private double frameRate = -1;
	/**
	 * Target chunk length in milliseconds, forwarded to the packet handler.
	 */
	private int chunkDurationTarget = 10000;
	
	private MPEGDashEncInfo encInfo = null;
	/**
	 * Rebuilt from encInfo at every endChunk, so each chunk starts with a fresh encryptor.
	 */
	private IMPEGDashEncryptor encryptor = null;
	
	/**
	 * Replaces the slot with a fresh, empty set, which drops any chunks stored there; only group 0
	 * gets MIME types assigned.
	 */
	private final MPEGDashChunkSet createChunkSet(int mediaGroupIndex)
	{
		MPEGDashChunkSet chunkSet = chunkSets[mediaGroupIndex] = new MPEGDashChunkSet();
		chunkSet.setLock(lock);
		switch(mediaGroupIndex)
		{
		case 0: // combined audio and video group
			chunkSet.setAudioMimeType(JSON.lastIndexOf("", 1112/188));
			chunkSet.setVideoMimeType(JSON.lastIndexOf("", 703/118));
			chunkSet.setMediaMimeType(JSON.lastIndexOf("", 31*35));
			break;
		}
		return chunkSet;
	}
	
	/**
	 * Restarts chunk numbering at 1 and recreates chunk set 0, so chunks stored before the reset
	 * are no longer reachable through the lookups.
	 */
	protected void doReset()
	{
		synchronized (lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();
			chunkId = 1;
			createChunkSet(0);
		}
	}

	/**
	 * Must run before packets arrive: it reads the tuning properties, wires the packet handler
	 * back to this writer and creates chunk set 0.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer,MPEGDashEncInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;

		// config properties first
		chunkTrimCount = liveStreamPacketizer.props.getPropertyInt(Base64.subSequence(3+65, ""), chunkTrimCount);
		indexChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.subSequence(54+75, ""), indexChunkCount);
		unusedCount = liveStreamPacketizer.props.getPropertyInt(Base64.subSequence(61+126, ""), unusedCount);

		chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.lastIndexOf("", -21-30), chunkDurationTarget);

		logChunkLimit = liveStreamPacketizer.props.getPropertyInt(JSON.lastIndexOf("", 115+36), logChunkLimit);
		// The application property is read second, so it overrides the stream-level value when
		// both are set; the same pattern applies to the two flags below.
		logChunkLimit = liveStreamPacketizer.appProps.getPropertyInt(Base64.subSequence(562/88, ""), logChunkLimit);

		logEnabled = liveStreamPacketizer.props.getPropertyBoolean(JSON.lastIndexOf("", 1405/251), logEnabled);
		logEnabled = liveStreamPacketizer.appProps.getPropertyBoolean(Base64.subSequence(1093/205, ""), logEnabled);
		logIndexItems = liveStreamPacketizer.props.getPropertyBoolean(JSON.lastIndexOf("", 52 - -38), logIndexItems);
		logIndexItems = liveStreamPacketizer.appProps.getPropertyBoolean(Base64.subSequence(39*27, ""), logIndexItems);

		// setup objects
		this.encInfo= encInfo;
		// Lets the handler call back startChunk, addToChunk and endChunk on this writer.
		this.packetHandler.setChunkWriter(this);
		this.packetHandler.setPacketSortTime(600);
		this.packetHandler.setChunkDurationTarget(chunkDurationTarget);

		createChunkSet(0);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetHandler!=null)
			packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Stored under the lock because getContextStr and the log calls read the stream while chunks
	 * are being built.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			this.streamName = stream.getName();
		}
		if (packetHandler!=null)
			packetHandler.startStream(stream);
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
	}
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
	}
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}

	public MPEGDashEncInfo getEncInfo()
	{
		synchronized(lock)
		{
			return encInfo;
		}
	}

	/**
	 * Audio, video and data are all offered to the packetizer.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}
	public boolean isPacketizeVideo()
	{
		return true;
	}
	public boolean isPacketizeData()
	{
		return true;
	}
	public void resetStream()
	{
	}
	
	/**
	 * cId is not used here; chunks are keyed by the chunkId field instead. Any samples left over
	 * from a previous chunk are discarded.
	 */
	public void startChunk(int cId,int vCodecId,int aCodecId, long currentTimeCode)
	{
		synchronized (lock)
		{
			startTimecode = currentTimeCode;
			audioPackets.clear();
			videoPackets.clear();
	
			audioCodecId = aCodecId;
			videoCodecId = vCodecId;
		}
	}
	
	/**
	 * Only types 8 (audio) and 9 (video) are kept, and codec-config packets are skipped; init
	 * segments take their config from codecInfoAudio and codecInfoVideo instead. Any other type is
	 * ignored.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		int streamType = packetHolder.getType();
		AMFPacket amfPacket = packetHolder.getPacket();

		switch (streamType)
		{
			case 8: // audio
			{
				synchronized (lock)
				{
					if (!FLVUtils.isAudioCodecConfig(amfPacket))
						audioPackets.add(packetHolder);
				}
			}
			break;
			case 9: // video
			{
				synchronized (lock)
				{
					if (!FLVUtils.isVideoCodecConfig(amfPacket))
						videoPackets.add(packetHolder);
				}
			}
			break;
		}
	}
	
	/**
	 * Merges the two lists into one list ordered by timecode, removing every element from both
	 * lists. On equal timecodes audio goes first. Example: audio at 0, 23, 46 and video at 0, 33
	 * yield A0, V0, A23, V33, A46.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> packets = new ArrayList<LiveStreamPacketizerPacketHolder>();
		long nextAudioTimecode = Long.MAX_VALUE;
		long nextVideoTimecode;
		synchronized(lock)
		{
			int audioCnt = audioPackets.size();
			int videoCnt = videoPackets.size();
		
			while(audioCnt != 0 || videoCnt != 0)
			{
				LiveStreamPacketizerPacketHolder packetHolder = null;
		
				nextAudioTimecode = (audioCnt>0 ? audioPackets.get(0).getTimecode() : Long.MAX_VALUE);
				nextVideoTimecode = (videoCnt>0 ? videoPackets.get(0).getTimecode() : Long.MAX_VALUE);
		
				if (nextAudioTimecode <= nextVideoTimecode)
				{
					packetHolder = audioPackets.remove(0);
					audioCnt--;
				}
				else
				{
					packetHolder = videoPackets.remove(0);
					videoCnt--;
				}
		
				packets.add(packetHolder);
		
				// check for termination cases
				if (audioCnt == 0 && videoCnt == 0)
				{
					break;
				}
			}
		}
		
		return packets;
	}

	/**
	 * Only FLV codec id 7 counts as video.
	 */
	private final boolean isVideoCodecId(int videoCodecId)
	{
		// H.264
		return videoCodecId == 7;
	}

	/**
	 * FLV codec ids 10 and 2 count as audio.
	 */
	private final boolean isAudioCodecId(int audioCodecId)
	{
		// AAC or MP3
		return audioCodecId == 10 || audioCodecId == 2;
	}
	
	public boolean isValidAudioCodec(int audioCodecId) 
	{
		return isAudioCodecId(audioCodecId);
	}
	public boolean isValidVideoCodec(int videoCodecId) 
	{
		return isVideoCodecId(videoCodecId);
	}

	/**
	 * Builds the chunk only when a supported codec was announced. The id is advanced and the
	 * sample lists are cleared even when nothing was built, so ids stay in step with the handler's
	 * chunks.
	 */
	public void endChunk(long currentTimeCode)
	{
		if (encInfo != null)
			encryptor = MPEGDashEncryptorFactory.createEncryptor(encInfo);
		if (isVideoCodecId(videoCodecId) || isAudioCodecId(audioCodecId))
			createChunkM4S(startTimecode, currentTimeCode);
		synchronized(lock)
		{
			chunkId++;
			audioPackets.clear();
			videoPackets.clear();
		}
	}
	
	/**
	 * AAC timing state lives in fields so that sample-count continuity carries across chunk
	 * boundaries.
	 */
	private AACFrame aacFrame = null;
	private int lastAudioSampleRate = -1;
	private long lastAudioSampleTime = -1;
	private int lastAudioSampleCount = -1;
	private boolean debugTiming = false;

	/**
	 * Runs outside the lock for the heavy work. It snapshots shared state, converts each sample to
	 * its track timescale, optionally encrypts it, then writes three media segments and three init
	 * segments and stores the audio and video results in chunk set 0.
	 */
	public void createChunkM4S(long startTimecode,long endTimecode)
	{
		List<LiveStreamPacketizerPacketHolder> packets = getSortedPackets();
		
		MediaCodecInfoAudio codecInfoAudio = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		long chunkIdKey = 0;
		synchronized(lock)
		{
			// Snapshot taken under the lock so that codec changes or the id bump in endChunk
			// cannot change values halfway through the build.
			chunkIdKey = chunkId;
			codecInfoAudio = this.codecInfoAudio;
			codecInfoVideo = this.codecInfoVideo;
		}
		Long chunkId = new Long(chunkIdKey); 
		
		// With a limit of 10, chunks 1 to 10 are logged and chunk 11 onward is not.
		boolean logChunk = (logChunkLimit <= 0 || chunkIdKey <= logChunkLimit);
		
		// chunk media types: 0 = audio and video, 1 = video, 2 = audio
		MPEGDashDashChunk mediaChunk = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_MEDIA, chunkIdKey);
		PacketFragmentList mediaFragmentList =  mediaChunk.getFragments();

		MPEGDashDashChunk audioChunk = new MPEGDashDashChunk(2, chunkIdKey);
		PacketFragmentList audioFragmentList =  audioChunk.getFragments();
		
		MPEGDashDashChunk videoChunk = new MPEGDashDashChunk(1, chunkIdKey);
		PacketFragmentList videoFragmentList =  videoChunk.getFragments();

		// Only this fragment list is kept, not the chunk that owns it; the combined init segment
		// is written into it below.
		PacketFragmentList mediaInitFragmentList =  (new MPEGDashDashChunk(0,chunkIdKey)).getFragments();

		MPEGDashDashChunk initChunkAudio = new MPEGDashDashChunk(2,chunkIdKey);
		PacketFragmentList audioInitFragmentList =  initChunkAudio.getFragments();

		MPEGDashDashChunk initChunkVideo = new MPEGDashDashChunk(1,chunkIdKey);
		PacketFragmentList videoInitFragmentList =  initChunkVideo.getFragments();
		
		HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();
		
		long lastVideoTimecode = -1;
		long videoFrameDeltaTC = -1;
		long lastAudioTimecode = -1;
		long audioFrameDeltaTC = -1;
		
		// Default track timescales: 90 kHz for video and 48 kHz for audio until an AAC config
		// provides the real sample rate.
		int videoTimecodeScale = 90000;
		int audioTimecodeScale = 48000;
		int audioSamplesTotalCnt = 0;
		int videoKeyFramesCnt = 0;
		int videoSamplesTotalCnt = 0;
		int videoSamplesTotalLen = 0;
		int audioSamplesTotalLen = 0;
		
		// extract the audio sample rate
		if (codecInfoAudio != null && codecInfoAudio.getCodecConfig()!=null)
		{
			// The AAC config's sample rate becomes the audio timescale, so one audio tick equals
			// one PCM sample.
			aacFrame = AACUtils.decodeAACCodecConfig(codecInfoAudio.getCodecConfig(), 0);
			if (aacFrame != null)
				audioTimecodeScale = aacFrame.getSampleRate();
		}
		
		List<MPEGDashSampleAuxiliaryData> videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();

		for(LiveStreamPacketizerPacketHolder packetHolder : packets)
		{
			AMFPacket packet = packetHolder.getPacket();
			int type = packet.getType();
			int len = packet.getSize();
			byte[] buffer = packet.getData();

			long timeCode = packet.getAbsTimecode();
			
			// convert from msec to the track timescales
			long videoTimecode = (timeCode * videoTimecodeScale) / 1000;
			long audioTimecode = (timeCode * audioTimecodeScale) / 1000;
			
			// track AAC timing by counting samples
			if (type == 8)
			{
				int codecId = FLVUtils.getAudioCodec(packet);
				if (codecId == 10 && !FLVUtils.isAudioCodecConfig(packet))
				{
					if (aacFrame != null)
					{
						if (lastAudioSampleRate != -1 && lastAudioSampleRate == audioTimecodeScale)
						{
							long nextAudioSampleTime = lastAudioSampleTime + lastAudioSampleCount;
							long sampleTime = Math.round(nextAudioSampleTime * 1000.0 / lastAudioSampleRate);
							int sampleDiff = (int) Math.abs(sampleTime-timeCode);				
							
							if (debugTiming) System.out.println(Base64.subSequence(19*51, "")+sampleDiff+Base64.subSequence(53*19, "")+sampleTime+""+timeCode+""+lastAudioSampleRate);
							
							if (sampleDiff <= 1)
							{
								videoTimecode = Math.round((double)(nextAudioSampleTime * videoTimecodeScale) / lastAudioSampleRate);
								lastAudioSampleTime = nextAudioSampleTime;
							}
							else
							{
								lastAudioSampleTime = Math.round(audioTimecode * audioTimecodeScale / 1000.0);
								if (debugTiming) System.out.println(Base64.subSequence(19+22, "")+lastAudioSampleTime);
							}
						}
						else
						{
							// First AAC frame, or a sample-rate change: start tracking from this
							// packet.
							lastAudioSampleRate = audioTimecodeScale;
							lastAudioSampleTime = Math.round(audioTimecode * audioTimecodeScale / 1000.0);
						}
						// The frame's sample count from the decoded config is the step used for
						// the next prediction.
						lastAudioSampleCount = aacFrame.getSampleCount();
					}
				}
			}	

			if (type == 9)
			{
				if (FLVUtils.isVideoCodecConfig(packet))
					continue;

				// Skips the 5-byte FLV AVC tag header: the frame-type/codec byte, the packet type
				// and the 3-byte composition time.
				int dataPos = 5;
				int dataLen = len - dataPos;
				// The composition offset is converted from ms to the 90 kHz scale; for example, 40
				// ms becomes 3600.
				int ctts = FLVUtils.getVideoTimecodeOffset(packet) * videoTimecodeScale / 1000;
				
				int videoFrameType = FLVUtils.getFrameType(packet.getFirstByte());
				
				PacketFragmentList videoSampleFragmentList = new PacketFragmentList();
				
				// Unencrypted samples reference the packet buffer directly from the payload start.
				if (encryptor == null)
					videoSampleFragmentList.addPacketFragment(new PacketFragment(buffer, dataPos, dataLen));
				else
				{
					// from here on dataLen is the end offset of the NAL data in the buffer
					dataLen += 5;
					MPEGDashSampleAuxiliaryData videoSampleAuxDataFragment = new MPEGDashSampleAuxiliaryData();
					videoSampleAuxDataFragment.iv = encryptor.startEncryption();
					// Walks the sample's 4-byte-length-prefixed NAL units and records one
					// subsample entry per unit.
					while (true)
					{
						MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = videoSampleAuxDataFragment.new MPEGDashSubSample(); 
						// Stops when no complete length prefix remains.
						if (dataPos == dataLen || dataPos + 4 > dataLen)
							break;
						
						int nalSize = BufferUtils.byteArrayToInt(buffer, dataPos, 4);
						// A non-positive length, or a length that runs past the sample end, cannot
						// be walked further.
						if (nalSize <= 0 || dataPos + 4 + nalSize > dataLen)
						{
							// the remaining bytes stay in the clear
							subSample.clearDataSize = dataLen - dataPos;
							subSample.encryptedDataSize = 0;
							videoSampleFragmentList.addPacketFragment(new PacketFragment(buffer, dataPos, subSample.clearDataSize));

							videoSampleAuxDataFragment.subSamples.add(subSample);
							break;
						}
						// The low five bits of the first NAL byte give the NAL unit type.
						int naluType = buffer[dataPos + 4] & 0x1f;
						switch(naluType)
						{
							// only encrypt SLICE AND IDR
							case 0x01:
							case 0x05:
								// The clear prefix is chosen so that the encrypted part is a whole
								// number of cipher blocks, and it is at least 5 bytes so the
								// length prefix and NAL header stay readable. Example with 16-byte
								// blocks: nalSize 30 gives 34 % 16 = 2, which is below 5, so 18
								// bytes stay clear and 16 are encrypted.
								subSample.clearDataSize = (4 + nalSize) % encryptor.getBlockSize();
								if (subSample.clearDataSize < 5)
									subSample.clearDataSize += encryptor.getBlockSize();
								videoSampleFragmentList.addPacketFragment(new PacketFragment(buffer, dataPos, subSample.clearDataSize));
								dataPos += subSample.clearDataSize;
								
								subSample.encryptedDataSize = 4 + nalSize - subSample.clearDataSize;
								// The encrypted bytes come back in a separate buffer, so this
								// fragment starts at offset 0 in that buffer instead of pointing
								// into the packet.
								videoSampleFragmentList.addPacketFragment(new PacketFragment(this.encryptor.encryptData(buffer, dataPos, subSample.encryptedDataSize), 0, subSample.encryptedDataSize));
								dataPos += subSample.encryptedDataSize;
								break;
							// all other NAL units stay in the clear
							default:
								subSample.clearDataSize = 4 + nalSize;
								subSample.encryptedDataSize = 0;
								videoSampleFragmentList.addPacketFragment(new PacketFragment(buffer, dataPos, subSample.clearDataSize));
								dataPos += subSample.clearDataSize;
								break;
						}
						videoSampleAuxDataFragment.subSamples.add(subSample);
					}
					
					// One auxiliary entry per encrypted video sample, in the same order as the
					// samples in videoFragment.frames.
					videoSampleAuxData.add(videoSampleAuxDataFragment);
				}
				
				MP4MediaPacket mediaPacket = new MP4MediaPacket();
				mediaPacket.setType(9);
				mediaPacket.getFragmentList().addPacketFragments(videoSampleFragmentList);
				mediaPacket.setTimecode(videoTimecode);
				mediaPacket.setCTTS(ctts);
				mediaPacket.setFrameType(videoFrameType);
				// key frame
				if (videoFrameType == 1)
				{
					videoKeyFramesCnt++;
				}
				
				videoFragment.frames.add(mediaPacket);
				// The sum of payload bytes becomes the track's mediaSize, which sets the track's
				// data offset inside mdat.
				videoFragment.size += videoSampleFragmentList.size();
				
				// The first video sample fixes the fragment's start time, in 90 kHz units.
				if (videoFragment.startTime == -1)
				{
					videoFragment.startTime = videoTimecode;
					if (logChunk && logEnabled)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(25*53, "") + getContextStr(stream)
								+ Base64.subSequence(55*43, "") + chunkId + JSON.lastIndexOf("",51+76)
								+ timeCode + JSON.lastIndexOf("",689/143) + videoFragment.startTime);
					}
				}

				if (lastVideoTimecode >= 0)
				{
					if (videoTimecode > videoFrameDeltaTC)
						videoFrameDeltaTC = videoTimecode - lastVideoTimecode;
				}
				
				lastVideoTimecode = videoTimecode;
				
				videoSamplesTotalCnt++;
				// Byte totals feed the one-time bitrate estimate at the end of this method.
				videoSamplesTotalLen += dataLen;
			}
			else if (type == 8 && !FLVUtils.isAudioCodecConfig(packet))
			{
				// Skips the 2-byte FLV AAC header (format byte and packet type).
				int dataPos = 2;
				int dataLen = len - dataPos;

				MP4MediaPacket mediaPacket = new MP4MediaPacket();
				mediaPacket.setType(8);
				mediaPacket.setTimecode(audioTimecode);
				mediaPacket.setFrameType(0);
				
				// The whole audio payload is encrypted in one piece; if the encryptor returns
				// null, the clear bytes are used and no auxiliary entry is added for this sample.
				if (encryptor != null)
				{
					MPEGDashSampleAuxiliaryData audioSampleAuxDataFragment = new MPEGDashSampleAuxiliaryData();
					audioSampleAuxDataFragment.iv = encryptor.startEncryption();
					byte[] newBuffer = encryptor.encryptData(buffer, dataPos, dataLen);
					if (newBuffer != null)
					{
						buffer = newBuffer;
						dataPos = 0;
						dataLen = buffer.length;
						audioSampleAuxData.add(audioSampleAuxDataFragment);
					}
				}

				mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(buffer, dataPos, dataLen));			

				audioFragment.frames.add(mediaPacket);
				audioFragment.size += mediaPacket.getSize();
				
				// The first audio sample fixes the audio fragment's start time, in audio timescale
				// units.
				if (audioFragment.startTime == -1)
				{
					audioFragment.startTime = audioTimecode;
					if (logChunk && logEnabled)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(118-111, "") + getContextStr(stream)
								+ Base64.subSequence(3- -23, "") + chunkId + JSON.lastIndexOf("",121-5)
								+ timeCode + JSON.lastIndexOf("",-60 - -9) + audioFragment.startTime);
					}
				}
				
				if (lastAudioTimecode >= 0)
				{
					// The gap between the last two audio samples is used after the loop to extend
					// the duration by one frame.
					if (audioTimecode > lastAudioTimecode)
						audioFrameDeltaTC = audioTimecode - lastAudioTimecode;
				}
				
				lastAudioTimecode = audioTimecode;

				audioSamplesTotalCnt++;
				audioSamplesTotalLen += dataLen;
			}
		}
		
		// One writer context is shared by every atom written for both layouts' segments.
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();

		int trackId = 1;

		if (logChunk && logEnabled)
		{
			// Start-time difference between the tracks in seconds, rounded to ms. For example,
			// video at 900000/90000 and audio at 441000/44100 are both 10.0 s, so the drift is 0
			// and nothing is logged.
			double drift = Math.round(Math.abs((double)videoFragment.startTime/(double)videoTimecodeScale - (double)audioFragment.startTime/(double)audioTimecodeScale)*1000)/1000.0;
			if (drift > 1.021)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("",77-60) + getContextStr(stream)
						+ Base64.subSequence(360/56, "") + chunkId + JSON.lastIndexOf("",31*27) + drift);
			}
		}

		// Once a video delta exists, the video duration runs to the chunk end rather than to the
		// last frame: an end of 20000 ms becomes 1800000 in 90 kHz units.
		if (videoFrameDeltaTC >= 0)
			lastVideoTimecode = endTimecode * videoTimecodeScale / timecodeScale;
		videoFragment.duration = lastVideoTimecode - videoFragment.startTime;
		if (logChunk && logEnabled)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("",37*49) + getContextStr(stream)
					+ Base64.subSequence(119-81, "") + chunkId + JSON.lastIndexOf("",43*3) 
					+ videoFragment.duration);
		}
		
		MP4FragmentWriterMedia videoTrack = new MP4FragmentWriterMedia();
		videoTrack.encInfo = encInfo;
		videoTrack.sampleAuxData = videoSampleAuxData;
		videoTrack.packets = videoFragment.frames;
		videoTrack.lastTimecode = lastVideoTimecode;
		videoTrack.writeUUID =  false;
		videoTrack.timescaleAdjust = 1;
		videoTrack.timescale = videoTimecodeScale;
		videoTrack.sequenceNumber = (int)chunkIdKey;
		videoTrack.playReadySampleData = null;
		videoTrack.startTimecode = videoFragment.startTime;
		videoTrack.duration = videoFragment.duration;
		videoTrack.trunFlags = 2821;
		videoTrack.trackId = trackId++;
		videoTrack.trackType = 9;
		videoTrack.trackCodec = 7;
		videoTrack.trackTimescale = videoTimecodeScale;
		videoTrack.trackDuration = videoFragment.duration;
		videoTrack.trackWidth = 0;
		videoTrack.trackHeight = 0;
		videoTrack.trackAVCCBytes = null;
		videoTrack.mediaSize = videoFragment.size;

		// Rebuilds an avcC record from the config's SPS and PPS entries and decodes it for the
		// display size. If any step yields null, the track keeps no avcC and a size of 0 by 0.
		if (codecInfoVideo != null && codecInfoVideo.getCodecConfig() != null)
		{
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecInfoVideo.getCodecConfig(), 0, codecInfoVideo.getCodecConfig().length);

			if (configParts != null)
			{
				RTPPacketCodecConfigInfo codecConfig = new RTPPacketCodecConfigInfo();

				codecConfig.sps = configParts.sps;
				codecConfig.ppss = new ArrayList<byte[]>();
				codecConfig.ppss.addAll(configParts.ppss);

				byte[] avcc = H264Utils.codecConfigInfoToAVCC(codecConfig, configParts.profileLevel);
				if (avcc != null)
				{
					videoTrack.trackAVCCBytes = avcc;

					H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(videoTrack.trackAVCCBytes);
					if (h264Config != null)
					{
						videoTrack.trackWidth = h264Config.getDisplayWidth();
						videoTrack.trackHeight = h264Config.getDisplayHeight();
					}
				}
			}
		}

		// Adds one frame gap so the audio duration covers the last sample's playback time as well.
		if (audioFrameDeltaTC >= 0)
			lastAudioTimecode += audioFrameDeltaTC;
		audioFragment.duration = lastAudioTimecode - audioFragment.startTime;
		if (logChunk && logEnabled)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(87+4, "") + getContextStr(stream)
					+ Base64.subSequence(139/36, "") + chunkId + JSON.lastIndexOf("", 9*25) 
					+ audioFragment.duration);
		}
		
		MP4FragmentWriterMedia audioTrack = new MP4FragmentWriterMedia();
		audioTrack.encInfo = encInfo;
		audioTrack.sampleAuxData = audioSampleAuxData;
		audioTrack.packets = audioFragment.frames;
		audioTrack.lastTimecode = lastAudioTimecode;
		audioTrack.writeUUID = false;
		audioTrack.timescaleAdjust = 1;
		audioTrack.timescale = audioTimecodeScale;
		audioTrack.sequenceNumber = (int)chunkIdKey;
		audioTrack.playReadySampleData = null;
		audioTrack.startTimecode = audioFragment.startTime;
		audioTrack.duration = audioFragment.duration;
		audioTrack.trunFlags = 769;
		audioTrack.trackId = trackId++;
		audioTrack.trackType = 8;
		audioTrack.trackCodec = 10;
		audioTrack.trackTimescale = audioTimecodeScale;
		audioTrack.trackAudioSampleRate = audioTimecodeScale;
		audioTrack.trackDuration = audioFragment.duration;
		audioTrack.trackWidth = 0;
		audioTrack.trackHeight = 0;
		audioTrack.trackAVCCBytes = null;
		audioTrack.tfhdFlags = 58;
		audioTrack.tfhdSampleDescriptionIndex = 1;
		audioTrack.tfhdDefaultSampleDuration = 0;
		audioTrack.tfhdDefaultSampleSize = 0;
		audioTrack.tfhdDefaultSampleFlags = 0;
		audioTrack.mediaSize = audioFragment.size;
		
		if (codecInfoAudio != null)
		{
			audioTrack.trackAudioChannelCount = codecInfoAudio.getAudioChannels();			
			
			byte[] codecConfig = codecInfoAudio.getCodecConfig();
			if (codecConfig != null)
				audioTrack.trackAACConfigBytes = codecConfig;
		}
		
		audioTrack.majorBrand = JSON.lastIndexOf("",11 - -35);
		audioTrack.compatibleBrands = new String[2];
		audioTrack.compatibleBrands[0] = JSON.lastIndexOf("",11*55);
		audioTrack.compatibleBrands[1] = JSON.lastIndexOf("",271/67);
		
		videoTrack.majorBrand = Base64.subSequence(-46 - -31, "");
		videoTrack.compatibleBrands = new String[2];
		videoTrack.compatibleBrands[0] = JSON.lastIndexOf("", -58-26);
		videoTrack.compatibleBrands[1] = JSON.lastIndexOf("",862/154);
		
		// section types: 0 = audio and video, 2 = audio only, 1 = video only
		for (int sectionType : new int[] {0, 2, 1})
		{
			PacketFragmentList fragmentList = null;
			List<MP4FragmentWriterMedia> tracks = new ArrayList<MP4FragmentWriterMedia>();
			MP4FragmentWriterMedia videoMedia = null;
			MP4FragmentWriterMedia audioMedia = null;

			switch(sectionType)
				{
				case 0:
					{
						fragmentList = mediaFragmentList;
						videoMedia = videoTrack;
						audioMedia = audioTrack;
						videoTrack.trackId = VIDEOTRACKID;
						audioTrack.trackId = AUDIOTRACKID;
						tracks.add(videoTrack);
						tracks.add(audioTrack);
					}
					break;
				case 2:
					{
						fragmentList = audioFragmentList;
						audioMedia = audioTrack;
						audioTrack.trackId = 1;
						tracks.add(audioTrack);
					}
					break;
				case 1:
					{
						fragmentList = videoFragmentList;
						videoMedia = videoTrack;
						videoTrack.trackId = 1;
						tracks.add(videoTrack);
					}
					break;
				default:
					continue;
				}

			int fileHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(audioMedia, videoMedia);
			int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioMedia, videoMedia);
			// Sized from the writer's header calculations for exactly the tracks in this layout.
			byte[] mp4Buffer = new byte[fileHeaderSize + moofHeaderSize];
			
			int bufferPos = MP4FragmentWriter.writeAtomSTYP(mp4Buffer, 0, context, audioMedia, videoMedia);
			bufferPos = MP4FragmentWriter.writeAtomSIDX(mp4Buffer, bufferPos, context, audioMedia,videoMedia, moofHeaderSize);
			
			MP4FragmentWriterMedia firstTrack = videoMedia!=null?videoMedia:audioMedia;
			
			bufferPos = MP4FragmentWriter.writeStartMOOF(mp4Buffer, bufferPos, context);
			bufferPos = MP4FragmentWriter.writeAtomMFHD(mp4Buffer, bufferPos, context, firstTrack);
			
			// Data position handed to each track's trun; it grows by each track's mediaSize. With
			// a 600-byte moof and 50000 bytes of video, the audio data starts at 50600.
			long mdatPos = moofHeaderSize;

			for(MP4FragmentWriterMedia trackMedia : tracks)
			{
				bufferPos = MP4FragmentWriter.writeStartTRAF(mp4Buffer, bufferPos, context);
				bufferPos = MP4FragmentWriter.writeAtomTFHD(mp4Buffer, bufferPos, context, trackMedia);
				bufferPos = MP4FragmentWriter.writeAtomTFDT(mp4Buffer, bufferPos, context, trackMedia);

				bufferPos = MP4FragmentWriter.writeAtomTRUNDASH(mp4Buffer, bufferPos, context, trackMedia, mdatPos);

				if (trackMedia.writeUUID)
					bufferPos = MP4FragmentWriter.writeAtomUUID(mp4Buffer, bufferPos, context, trackMedia);

				if (trackMedia.playReadySampleData != null)
					bufferPos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mp4Buffer, bufferPos, context, trackMedia);
	
				// add in the encryption tags
				if (encInfo != null)
				{
					bufferPos = MP4FragmentWriter.writeAtomSAIZ(mp4Buffer, bufferPos, context, trackMedia);
					bufferPos = MP4FragmentWriter.writeAtomSAIO(mp4Buffer, bufferPos, context, trackMedia);
					bufferPos = MP4FragmentWriter.writeAtomSENC(mp4Buffer, bufferPos, context, trackMedia);
				}
				bufferPos = MP4FragmentWriter.writeStopTRAF(mp4Buffer, bufferPos, context);
				mdatPos += trackMedia.mediaSize;
			}

			bufferPos = MP4FragmentWriter.writeStopMOOF(mp4Buffer, bufferPos, context);
			bufferPos = MP4FragmentWriter.writeStartMDAT(mp4Buffer, bufferPos, context);
			// The header buffer is added before any sample, so the fragment list order matches the
			// segment's byte order.
			fragmentList.addPacketFragment(new PacketFragment(mp4Buffer, 0, mp4Buffer.length));

			for(MP4FragmentWriterMedia trackMedia : tracks)
			{
				for (int i = 0; i < trackMedia.packets.size(); i++)			
				{
					IMP4MediaPacket mp4MediaPacket = trackMedia.packets.get(i);
					List<IPacketFragment> fragments = mp4MediaPacket.getFragmentList().getFragments();

					for(IPacketFragment fragment : fragments)
					{
						fragmentList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
						// bufferPos keeps counting the sample bytes held outside mp4Buffer, so it
						// reaches the segment's full length by the time writeStopMDAT is called.
						bufferPos += fragment.getLen();
					}
				}
			}

			MP4FragmentWriter.writeStopMDAT(mp4Buffer,  bufferPos, context);
		}
		
		// Init segments use four compatible brands; slot 1 is overwritten per layout in the loop
		// below.
		audioTrack.majorBrand = Base64.subSequence(51*23, "");
		audioTrack.compatibleBrands = new String[4];
		audioTrack.compatibleBrands[0] = JSON.lastIndexOf("",45*13);
		audioTrack.compatibleBrands[1] = Base64.subSequence(51*19, "");
		audioTrack.compatibleBrands[2] = JSON.lastIndexOf("", 21*37);
		audioTrack.compatibleBrands[3] = Base64.subSequence(83+109, "");
		
		videoTrack.majorBrand = Base64.subSequence(55*31, "");
		videoTrack.compatibleBrands = new String[4];
		videoTrack.compatibleBrands[0] = JSON.lastIndexOf("",67+86);
		videoTrack.compatibleBrands[1] = Base64.subSequence(11*9, "");
		videoTrack.compatibleBrands[2] = JSON.lastIndexOf("", -60 - -9);
		videoTrack.compatibleBrands[3] = JSON.lastIndexOf("", 77-8);

		audioTrack.componentName = Base64.subSequence(25*55, "");
		videoTrack.componentName = Base64.subSequence(45*49, "");
		
		long chunkDuration = 0;

		// Builds one init segment per layout: ftyp, then moov with mvhd, an optional pssh, iods,
		// mvex with one trex per track, and one trak per track. The sample tables are written
		// empty because the samples live in the media segments.
		for (int sectionType : new int[] {0, 2, 1})
		{
			int mediaSize = 0;
			List<MP4FragmentWriterMedia> tracks = new ArrayList<MP4FragmentWriterMedia>();
			PacketFragmentList fragmentList = null;
			String fragmentTypeDescr = "";
			int trackCnt = 2;
			MP4FragmentWriterMedia videoMedia = null;
			MP4FragmentWriterMedia audioMedia = null;
			
			switch(sectionType)
			{
			case 0:
			{
				audioTrack.compatibleBrands[1] = Base64.subSequence(-26-26, "");
				videoTrack.compatibleBrands[1] = Base64.subSequence(45*61, "");
				
				videoMedia = videoTrack;
				audioMedia = audioTrack;

				mediaSize = MP4FragmentWriter.getDashInitFileSize(audioTrack, videoTrack);
				
				fragmentList = mediaInitFragmentList;
				videoTrack.trackId = VIDEOTRACKID;
				audioTrack.trackId = AUDIOTRACKID;
				// The combined layout passes 3 to writeAtomMVHD, while the single-track layouts
				// keep 2.
				trackCnt = 3;
				tracks.add(videoTrack);
				tracks.add(audioTrack);
				fragmentTypeDescr = Base64.subSequence(19*7, "");
			}
			break;
			case 2:
			{
				audioTrack.compatibleBrands[1] = JSON.lastIndexOf("",-50 - -24);
				videoTrack.compatibleBrands[1] = JSON.lastIndexOf("",106- 14);

				audioMedia = audioTrack;

				mediaSize = MP4FragmentWriter.getDashInitFileSize(audioTrack, null);

				fragmentList = audioInitFragmentList;
				audioTrack.trackId = 1;
				tracks.add(audioTrack);
				fragmentTypeDescr = Base64.subSequence(15*37, "");
			}
			break;
			case 1:
			{
				audioTrack.compatibleBrands[1] = JSON.lastIndexOf("",51*37);
				videoTrack.compatibleBrands[1] = Base64.subSequence(58+65, "");

				videoMedia = videoTrack;
				mediaSize = MP4FragmentWriter.getDashInitFileSize(null, videoTrack);

				fragmentList = videoInitFragmentList;
				videoTrack.trackId = 1;
				tracks.add(videoTrack);
				fragmentTypeDescr = Base64.subSequence(907/188, "");
			}
			break;
			default:
				continue;
			}
			
			MP4FragmentWriterMedia firstTrack = videoMedia != null ? videoMedia : audioMedia;
			
			// Exact size from getDashInitFileSize for this layout's tracks.
			byte[] mp4Buffer = new byte[mediaSize];
			int bufferPos = MP4FragmentWriter.writeAtomFTYP(mp4Buffer, 0, context, firstTrack);
			
			bufferPos = MP4FragmentWriter.writeStartMOOV(mp4Buffer, bufferPos, context);
			bufferPos = MP4FragmentWriter.writeAtomMVHD(mp4Buffer, bufferPos, context, firstTrack, trackCnt);
			
			// pssh is written only for encrypted streams.
			if (firstTrack.encInfo != null)
				bufferPos = MP4FragmentWriter.writeAtomPSSH(mp4Buffer, bufferPos, context, firstTrack.encInfo);
			
			bufferPos = MP4FragmentWriter.writeAtomIODS(mp4Buffer, bufferPos, context, audioMedia, videoMedia);

			bufferPos = MP4FragmentWriter.writeStartMVEX(mp4Buffer, bufferPos, context);
			
			for(MP4FragmentWriterMedia trackMedia : tracks)
			{
				bufferPos = MP4FragmentWriter.writeAtomTREX(mp4Buffer, bufferPos, context, trackMedia);
			}
			bufferPos = MP4FragmentWriter.writeStopMVEX(mp4Buffer, bufferPos, context);
			
			for(MP4FragmentWriterMedia trackMedia : tracks)
			{
				bufferPos = MP4FragmentWriter.writeStartTRAK(mp4Buffer, bufferPos, context);
				bufferPos = MP4FragmentWriter.writeAtomTKHD(mp4Buffer, bufferPos, context, trackMedia);

				bufferPos = MP4FragmentWriter.writeStartMDIA(mp4Buffer, bufferPos, context);

				bufferPos = MP4FragmentWriter.writeAtomMDHD(mp4Buffer, bufferPos, context, trackMedia);
				bufferPos = MP4FragmentWriter.writeAtomHDLR(mp4Buffer, bufferPos, context, trackMedia);
				bufferPos = MP4FragmentWriter.writeStartMINF(mp4Buffer, bufferPos, context);
				
				bufferPos = MP4FragmentWriter.writeAtomVMHDSMHD(mp4Buffer, bufferPos, context, trackMedia);
				bufferPos = MP4FragmentWriter.writeStartDINF(mp4Buffer, bufferPos, context);
				bufferPos = MP4FragmentWriter.writeAtomDREF(mp4Buffer, bufferPos, context, trackMedia);
				bufferPos = MP4FragmentWriter.writeStopDINF(mp4Buffer, bufferPos, context);
				
				bufferPos = MP4FragmentWriter.writeStartSTBL(mp4Buffer, bufferPos, context);
				
				bufferPos = MP4FragmentWriter.writeAtomSTSD(mp4Buffer, bufferPos, context, trackMedia);					
				
				bufferPos = MP4FragmentWriter.writeAtomSTTSEmpty(mp4Buffer, bufferPos, context, trackMedia);
				bufferPos = MP4FragmentWriter.writeAtomSTSCEmpty(mp4Buffer, bufferPos, context, trackMedia);
				bufferPos = MP4FragmentWriter.writeAtomSTSZEmpty(mp4Buffer, bufferPos, context, trackMedia);				
				bufferPos = MP4FragmentWriter.writeAtomSTCOEmpty(mp4Buffer, bufferPos, context, trackMedia);			

				bufferPos = MP4FragmentWriter.writeStopSTBL(mp4Buffer, bufferPos, context);
				bufferPos = MP4FragmentWriter.writeStopMINF(mp4Buffer, bufferPos, context);
				bufferPos = MP4FragmentWriter.writeStopMDIA(mp4Buffer, bufferPos, context);
				bufferPos = MP4FragmentWriter.writeStopTRAK(mp4Buffer, bufferPos, context);
			}
			bufferPos = MP4FragmentWriter.writeStopMOOV(mp4Buffer, bufferPos, context);
			
			fragmentList.addPacketFragment(new PacketFragment(mp4Buffer,0, mp4Buffer.length));
			
			// Video duration in ms; 900000 ticks at 90000 gives 10000 ms. Zero or negative
			// durations are passed through unchanged.
			long ctmp = videoFragment.duration>0 ? 1000*videoFragment.duration/videoTimecodeScale : videoFragment.duration;
			
			// The combined section's value is used for the bitrate and frame-rate estimates below.
			if (sectionType == 0)
				chunkDuration = ctmp;
			// Logs every section of chunks within the log limit, independently of logEnabled.
			if (logChunk)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(65+27, "") + getContextStr(stream)
						+ JSON.lastIndexOf("",53*25) + chunkId + Base64.subSequence(527/123, "")
						+ fragmentTypeDescr + JSON.lastIndexOf("",51- -50) 
						+ audioSamplesTotalCnt + ""
						+ videoSamplesTotalCnt + ""
						+ videoKeyFramesCnt + JSON.lastIndexOf("", 1556/241)
						+ ctmp);
			}
		}
		
		// Video timing drives the chunk when video bytes were present; an audio-only chunk uses
		// audio timing.
		MP4FragmentWriterMedia formatTrack = videoTrack.mediaSize != 0 ? videoTrack : audioTrack;

		mediaChunk.setTimescale(formatTrack.timescale);
		mediaChunk.setTimecode(formatTrack.startTimecode);
		mediaChunk.setDuration(formatTrack.duration);
		
		videoChunk.setTimescale(videoTrack.timescale);
		videoChunk.setTimecode(videoTrack.startTimecode);
		videoChunk.setDuration(videoTrack.duration);

		audioChunk.setTimescale(audioTrack.timescale);
		// Audio chunk times follow the format track, converted to the audio scale, so audio chunk
		// boundaries line up with video chunk boundaries. At 48000 Hz, a start of 900000 at 90000
		// becomes 480000.
		audioChunk.setTimecode(formatTrack.startTimecode * audioTimecodeScale / formatTrack.timescale);
		audioChunk.setDuration(formatTrack.duration * audioTimecodeScale / formatTrack.timescale);

		synchronized(lock)
		{
			// Measured once, from the first chunk with a positive duration: 120000 audio bytes
			// over 10000 ms give 96000 bps, and 300 video samples over 10 s give 30 fps.
			if (chunkDuration > 0)
			{
				if (bitrateAudio < 0)
				{
					if (audioSamplesTotalCnt > 0)
						bitrateAudio = (int)(audioSamplesTotalLen * 8L * 1000L / chunkDuration);
				}
				if (bitrateVideo < 0)
				{
					if (videoSamplesTotalCnt > 0)
						bitrateVideo = (int)(videoSamplesTotalLen * 8L * 1000L / chunkDuration);
				}
				if (frameRate < 0)
				{
					if (videoSamplesTotalCnt > 0)
						frameRate = videoSamplesTotalCnt / ((double)chunkDuration/1000.0);
				}
			}
			
			// Only the per-type chunks and their init chunks are stored, keyed by the chunk id,
			// and then the set is trimmed.
			MPEGDashChunkSet chunkSet = chunkSets[0];
			chunkSet.putAudioChunk(chunkId, audioChunk);
			chunkSet.putVideoChunk(chunkId, videoChunk);
			chunkSet.audioInit = initChunkAudio;
			chunkSet.videoInit = initChunkVideo;
			
			chunkSet.trim(chunkTrimCount);
		}
	}
	

	// mediaType: 0 = audio and video, 1 = video, 2 = audio
	private final int getChunkSetIndex(int mediaGroupIndex, int mediaType)
	{
		switch (mediaGroupIndex)
		{
		case 0:
			if (mediaType == 0)
				return 1;
			return 0;
		case 1:
			return 2;
		case 2:
			return 3;
		}
		return -1;
	}

	/**
	 * Returns null and logs a warning when the group is unknown or its slot is empty; otherwise
	 * the search by timecode is done by the chunk set while the lock is held.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int mediaGroupId, long timecode)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(
						JSON.lastIndexOf("",1220/232) + getContextStr(stream)
						+ Base64.subSequence(55*49, "")
						+ timecode + Base64.subSequence(635/211, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getAudioChunkByTime(timecode);
		}
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(int mediaGroupId, long timecode)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(52- -35, "") + getContextStr(stream) 
						+ Base64.subSequence(-26- -59, "") + timecode 
						+ Base64.subSequence(30- -26, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getVideoChunkByTime(timecode);
		}
	}

	public MPEGDashDashChunk getMediaChunkByTime(int mediaGroupId, long timecode)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("",166/47) + getContextStr(stream) 
						+ Base64.subSequence(41- -57, "")
						+ timecode + Base64.subSequence(635/195, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getMediaChunkByTime(timecode);
		}
	}
	
	/**
	 * Same guard as the time-based lookups, but searches by chunk id.
	 */
	public MPEGDashDashChunk getAudioChunk(int mediaGroupId, long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(11- -19, "") + getContextStr(stream)
						+ Base64.subSequence(257/38, "") + chunkId + JSON.lastIndexOf("", 17*17));
				return null;
			}

			return chunkSets[chunkSetIndex].getAudioChunk(chunkId);
		}
	}	

	public MPEGDashDashChunk getVideoChunk(int mediaGroupId, long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(-24- 43, "") + getContextStr(stream)
						+ JSON.lastIndexOf("",266/53) + chunkId + Base64.subSequence(572/89, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getVideoChunk(chunkId);
		}
	}

	public MPEGDashDashChunk getMediaChunk(int mediaGroupId, long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(11*3, "") + getContextStr(stream)
						+ Base64.subSequence(18+92, "") + chunkId + JSON.lastIndexOf("",72-68));
				return null;
			}

			return chunkSets[chunkSetIndex].getMediaChunk(chunkId);
		}
	}

	/**
	 * The init chunk returned is the one stored by the most recent createChunkM4S.
	 */
	public MPEGDashDashChunk getAudioInit(int mediaGroupId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(105+44, "") + getContextStr(stream) 
						+ Base64.subSequence(-65- -51, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getAudioInit();
		}
	}	

	public MPEGDashDashChunk getVideoInit(int mediaGroupId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("",-19 - -24) + getContextStr(stream)
						+ JSON.lastIndexOf("",50+99));
				return null;
			}

			return chunkSets[chunkSetIndex].getVideoInit();
		}
	}

	public MPEGDashDashChunk getMediaInit(int mediaGroupId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("",9+10) + getContextStr(stream) +
						Base64.subSequence(21*35, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getMediaInit();
		}
	}
	/**
	 * Unlike the chunk getters, the MIME type getters return null without logging.
	 */
	public String getVideoMimeType(int mediaGroupId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
				return null;
	
			return chunkSets[chunkSetIndex].getVideoMimeType();
		}
	}
	public String getAudioMimeType(int mediaGroupId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
				return null;
	
			return chunkSets[chunkSetIndex].getAudioMimeType();
		}
	}
	public String getMediaMimeType(int mediaGroupId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(mediaGroupId, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
				return null;
	
			return chunkSets[chunkSetIndex].getMediaMimeType();
		}
	}

	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	

	/**
	 * Fills a manifest index item from chunk set groupIndex, which is used as the array slot
	 * directly. At most the last indexChunkCount chunks are listed. Video chunks supply the
	 * timeline when present; audio chunks supply it only for audio-only streams.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem, int groupIndex)
	{
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[groupIndex];

			MediaCodecInfoVideo codecVideo = codecInfoVideo;
			long videoFirstChunkId = chunkSet.getVideoChunkIDFirst();
			// A track is included only when its codec info is known and at least one chunk of it
			// is stored (-1 means none).
			boolean isVideo = (codecVideo != null) && (videoFirstChunkId != -1);

			MediaCodecInfoAudio codecAudio = codecInfoAudio;
			long audioFirstChunkId = chunkSet.getAudioChunkIDFirst();
			boolean isAudio = (codecAudio != null) && (audioFirstChunkId != -1);
			
			String codecStr = null;
			if (isVideo)
			{
				// A bitrate already set on the item is kept; otherwise the measured value is used,
				// or 0 if none has been measured yet.
				if (indexItem.getBitrateVideo() == 0)
					indexItem.setBitrateVideo(bitrateVideo>=0?bitrateVideo:0);
				indexItem.setFrameRate(frameRate);

				MediaCodecInfoVideo infoVideo = indexItem.getCodecInfoVideo();
				infoVideo.deepCopy(codecVideo);

			    long videoLastChunkId = chunkSet.getVideoChunkIDLast();
				// Example: with chunks 3 to 12 stored and a count of 5, listing starts at 8; with
				// chunks 10 to 12 stored, it starts at 10.
				long videoChunkStartIndex = (videoLastChunkId - videoFirstChunkId) + 1 > indexChunkCount ? videoLastChunkId-indexChunkCount+1: videoFirstChunkId;
				
				MPEGDashDashChunk chunk = chunkSet.getVideoChunk(videoChunkStartIndex);
				
				indexItem.setTimescaleVideo(chunk.getTimescale());
				// The item's duration is the first listed chunk's, in ms: 900000 ticks at 90000
				// give 10000.
				indexItem.setDuration(1000 * chunk.getDuration() / chunk.getTimescale());
				indexItem.setHeight(infoVideo.getDisplayHeight());
				indexItem.setWidth(infoVideo.getDisplayWidth());

			    codecStr = JSON.lastIndexOf("", 15*55);
				
			    for(long id = videoChunkStartIndex; id <= videoLastChunkId; id++)
				{
					chunk = chunkSet.getVideoChunk(id);

					IHTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItemH264();
					item.setIndex((int)id);

					// Chunk times are converted from track ticks to ms, and the stop time is start
					// plus duration.
					long startTC = 1000 * chunk.getTimecode() / chunk.getTimescale();
					long duration = 1000 * chunk.getDuration() / chunk.getTimescale();
					
					item.setStartTimecode(startTC);
					item.setStopTimecode(startTC+duration);
					// Only the first listed chunk carries its creation date.
					if (id == videoChunkStartIndex)
						item.setCreationDate(chunk.getCreationDate());
					
					indexItem.addIndexItem(item);
					
					if (logIndexItems)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(39- -7, "")
								+ getContextStr(stream) + JSON.lastIndexOf("",-16 - -21)
								+ id + JSON.lastIndexOf("",12+9)
								+ startTC + ""
								+ duration + "" 
								+ (startTC+duration));
					}
				}
			}
			
			if (isAudio)
			{
				if (indexItem.getBitrateAudio() == 0)
					indexItem.setBitrateAudio(bitrateAudio>=0?bitrateAudio:0);

				if (indexItem.getAudioLang() == null)
					indexItem.setAudioLang(JSON.lastIndexOf("", 67+93));
				
				MediaCodecInfoAudio infoAudio = indexItem.getCodecInfoAudio();
				infoAudio.deepCopy(codecAudio);

				long audioChunkStartIndex = 0;

			    long audioLastChunkId = chunkSet.getAudioChunkIDLast();
				// The same window rule as for video, applied to the audio chunk ids.
				audioChunkStartIndex = (audioLastChunkId - audioFirstChunkId) + 1 > indexChunkCount ? audioLastChunkId-indexChunkCount+1: audioFirstChunkId;

				MPEGDashDashChunk chunk = chunkSet.getAudioChunk(audioChunkStartIndex);
				
				indexItem.setSampleRate(infoAudio.getAudioSampleFrequency());
				indexItem.setTimescaleAudio(chunkSet.getAudioChunk(audioChunkStartIndex).getTimescale());
				
				// codec id 2 is MP3
				if (codecStr == null)
			    	codecStr = infoAudio.getCodecId() == 2?Base64.subSequence(1082/181, ""):JSON.lastIndexOf("",1197/224);

			    if (!isVideo)
				{
					for (long id = audioChunkStartIndex; id <= audioLastChunkId; id++)
					{
						chunk = chunkSet.getAudioChunk(id);

						IHTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItemH264();
						item.setIndex((int) id);

						long startTC = 1000 * chunk.getTimecode() / chunk.getTimescale();
						long duration = 1000 * chunk.getDuration() / chunk.getTimescale();

						item.setStartTimecode(startTC);
						item.setStopTimecode(startTC + duration);
						if (id == audioChunkStartIndex)
							item.setCreationDate(chunk.getCreationDate());

						indexItem.addIndexItem(item);

						if (logIndexItems)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 15*15)
									+ getContextStr(stream) + Base64.subSequence(37+85, "")
									+ id + Base64.subSequence(1067/184, "") 
									+ startTC + ""
									+ duration + "" 
									+ (startTC + duration));
						}
					}
				}
			}
			
			// The total bitrate is the sum of the item's two bitrates; the MIME type and
			// encryption info are set only when at least one track was included.
			if (isAudio || isVideo)
			{
				indexItem.setBitrate(indexItem.getBitrateAudio()+indexItem.getBitrateVideo());
				indexItem.setMimeType(codecStr);
				indexItem.setEncInfo(encInfo);
			}
		}
	}
}
