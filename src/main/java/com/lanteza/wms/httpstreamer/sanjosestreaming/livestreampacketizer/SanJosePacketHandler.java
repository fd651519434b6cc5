/*
 * Turns a live sequence of audio (type 8), video (type 9) and data (type 18) packets into chunks
 * handed to an ISanJoseChunkWriter. handlePacket can reorder packets through a time-bounded
 * sorter. handlePacketSorted parses codec configuration and metadata into shared fields, drops
 * packets whose timecode goes backwards, and wraps the rest in SanJosePacketHolder objects for
 * handleHolder. handleHolder asks handleHolderInternal, per holder, whether to write it now or
 * queue it, and whether to replay the queue. Holders are queued while codecs are being detected
 * and again around each chunk break, so the frame that triggers a break opens the next chunk. All
 * of this state lives in unsynchronized fields shared across calls, and setChunkWriter must be
 * called before the first holder is written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Packet handler for San Jose chunk-based streaming.
 *
 * <p>Orders live packets and passes them to an ISanJoseChunkWriter grouped
 * into video/audio chunks.</p>
 *
 * <p>See {@link ISanJoseChunkWriter} for more information.</p>
 */
public class SanJosePacketHandler {

	/**
	 * Result of handleHolderInternal: whether to queue the holder and whether to flush the queue.
	 */
    class HandlerHolderResult
    {
    	/**
    	 * Set when the holder must not be written yet and belongs in the pending list, or in the
    	 * hold list during a replay.
    	 */
    	boolean queueHolder;
    	/**
    	 * Set when the pending holders must be replayed, either after codec resolution or after a
    	 * chunk break.
    	 */
    	boolean flushQueue;
    	
    	public HandlerHolderResult()
		{
			queueHolder = false;
			flushQueue = false;
		}
    }
	
	/**
	 * Set by resetStream so the next chunk decision breaks the chunk regardless of timing; it is
	 * cleared once consumed.
	 */
	private boolean forcebreak = false;
	/**
	 * Video packets are dropped until the first key frame; audio and data packets are not gated by
	 * this flag.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode for each packet type; -1 means none yet, and a later packet with a
	 * smaller timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastMetaDataTimecode = -1;
	private boolean videoCodecConfigPending = true;
	/**
	 * Cleared once a codec config is parsed; audioCodecConfigPending also limits the MP3 warning
	 * to the first parsed header.
	 */
	private boolean audioCodecConfigPending = true;

	/**
	 * Last decoded AAC configuration; its sample rate and per-frame sample count drive the audio
	 * sample-clock check.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample rate and running sample position of the AAC sample clock; both stay -1 until the
	 * first AAC frame after a config.
	 */
	private int audioSampleRate = -1;
	private long audioSamplePosition = -1;
	
	private SanJosePacketHolder pendingHolder = null;
	
	/**
	 * Publish codec ids read from the stream; -1 means unknown, and which ids are known selects
	 * the chunking branch in handleHolderInternal.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * Becomes true once handleHolderInternal stops buffering for codec detection; after that
	 * handlePacketSorted no longer polls the codec ids.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first holder seen, used to measure how long codec detection has been
	 * waiting.
	 */
	private long startTimecode = -1;
	/**
	 * Sequence number handed to the writer with each startChunk call.
	 */
	private int chunkSequence = 1;
	/**
	 * Holders waiting to be written, in arrival order; handleHolder replays them when a flush is
	 * requested.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	private int waitForCodecTime = 9000;				// the maximum time to wait for audio and video codecs to resolve before generating chunks 
	private int chunkDurationTarget = 10000;			// the target chunk duration ideal 10000 for 10 second chunks.
	private int chunkDurationTolerance = 500;			// chunk duration tolerance (in ms.)
	/**
	 * Compared against the pending list size: during codec detection, exceeding it resolves the
	 * codecs anyway, and during a pending break, exceeding it forces the break.
	 */
	private int maxSaveHolderSize = 500;				// the maximum number of holders to allow in the hold before flushing them
	private int maxChunkKeyCount = 50;					// the maximum number of keyframes in a chunk before breaking the chunk
	
	private boolean chunkBreakOnPTS = true;				// break chunks based on presentation time stamps (called dts in here)
	
	private int packetSortTime = 0;					// Maximum number of ms. to hold packets in the packet sorter which ensures packets are in order
	
	/**
	 * When set, every AAC timecode check prints its jitter to standard output.
	 */
	private boolean debugAACTimecodes = false;
	
	/*   ---------------------- Temp values for chunking ------------------------------ */

	private long lastAudioEnd = -1;
	/**
	 * Timecode of the key frame that triggered the pending break; audio keeps being written until
	 * its end reaches this point.
	 */
	private long chunkBreakTimecode = -1;
	/**
	 * True between detecting a break key frame and actually breaking; any video that arrives
	 * meanwhile is queued.
	 */
	private boolean chunkBreakPending = false;
	/**
	 * Timecode and dts of the chunk's first holder, set whether that holder is written or queued;
	 * chunkStartTimecode is passed to startChunk.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	/**
	 * Dts of the chunk's first key frame; setting it also fixes chunkEndTimecode.
	 */
	private long chunkStartVideoTimecode = -1;
	/**
	 * Next multiple of chunkDurationTarget above the first key frame's dts; a key frame at or past
	 * it triggers a break.
	 */
	private long chunkEndTimecode = -1;
	/**
	 * Key frames counted in the chunk, compared against maxChunkKeyCount.
	 */
	private long chunkKeyFrameCount = 0;
	/**
	 * Sum of the gaps between consecutive audio end timecodes within the chunk.
	 */
	private long chunkAudioDuration = 0;
	/**
	 * Audio packets since the last video packet; every video packet resets it, so it only grows
	 * while audio arrives without video.
	 */
	private long chunkAudioCount = 0;
	/**
	 * True while a chunk has been started on the writer and not yet marked for ending.
	 */
	private boolean chunkOpened = false;
	/**
	 * Set when a break hits an open chunk; the writer's endChunk is called when the next holder
	 * arrives, using that holder's timecode.
	 */
	private boolean chunkEndPending = false;
	/**
	 * Set on every break so that the next holder clears the per-chunk state even when no chunk was
	 * open.
	 */
	private boolean chunkBreakRequested = false;
	
	/*   ---------------------- Attributes for the chunk ------------------------------ */
	
	private ISanJoseChunkWriter chunkWriter = null;
	
	/**
	 * Packets written to the current chunk, per type; a zero count makes writeHolder insert the
	 * codec config first.
	 */
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;
	
	private boolean initialized = true;

	/**
	 * Latest codec info parsed from the stream, attached to each new holder.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Codec info fixed for the current chunk; each is sent to the writer once per chunk, tracked
	 * by the Sent flags, and cleared at each break.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Stored metadata packet attached to every holder; the writer receives it once per chunk.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	/**
	 * Consecutive out-of-order drops; more than 10 of either type resets the stream state.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * Each out-of-order warning is logged once, until the next reset re-arms it.
	 */
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;
	
    /**
     * Reorders packets by timecode, used only when packetSortTime is positive.
     */
    private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
    public SanJosePacketHandler()
    {
    }
    
	/**
	 * Clears per-stream timing and drop state and logs the stream key; unlike resetStream, it does
	 * not force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		this.resetTimecodeState();
		
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.subSequence(17 * 63, "") + getStreamKey(stream) + "");
	}

	/**
	 * Clears timing and drop state after a discontinuity and sets forcebreak, so the next chunk
	 * decision starts a new chunk; chunk and codec state are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.audioDropCount = 0;
		this.videoDropCount = 0;
		this.warnAudioOutOfOrder = true;
		this.warnVideoOutOfOrder = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.waitingForKeyFrame = true;
		this.forcebreak = true;
		this.packetSorter = new LiveReceiverPacketSorter();
	}
    
	private final void resetTimecodeState()
	{
		this.audioDropCount = 0;
		this.videoDropCount = 0;
		this.warnAudioOutOfOrder = true;
		this.warnVideoOutOfOrder = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.waitingForKeyFrame = true;
		this.packetSorter = new LiveReceiverPacketSorter();
	}
	
    /**
     * Joins the application, instance and stream names to identify the stream in log lines.
     */
    private final String getStreamKey(IMediaStream stream) 
    {
    	return stream.getStreams().getAppInstance().getApplication().getName()
				+ "" + stream.getStreams().getAppInstance().getName()
				+ "" + stream.getName();
	}
    
    /**
     * Treats the packet as not being part of a reset.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	this.handlePacket(stream, amfPacket, false);
    }
    
    /**
     * With sorting on, each packet is added with the current wall-clock time, and every packet the
     * sorter returns for that time and window is handled in returned order; otherwise the packet
     * is handled at once.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isReset)
    {
    	if (this.packetSortTime <= 0)
    	{
    		this.handlePacketSorted(stream, amfPacket, isReset);
    	}
    	else
    	{
    		long addTime = System.currentTimeMillis();
    		
    		this.packetSorter.addPacket(amfPacket, addTime);
    		List<AMFPacket> outList = this.packetSorter.getPackets(addTime, this.packetSortTime);
    		
    		if (outList.size() > 0)
    		{
    			for(AMFPacket flushAmfPacket : outList)
    			{
    				this.handlePacketSorted(stream, flushAmfPacket, isReset);
    			}
    		}
    	}
    }

    /**
     * Parses one ordered packet and turns it into a holder. Empty packets are ignored. Codec
     * config and metadata update shared fields first. The packet is then gated: video waits for a
     * key frame and unknown types are dropped. It is checked for timecode order before it reaches
     * handleHolder. Exceptions are logged so one bad packet does not stop the stream, and the
     * drop-count check after the try block runs on every call.
     */
    public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isReset) 
    {
    	try
    	{
	    	// Absolute timecode in milliseconds, as the AAC arithmetic below treats it.
	    	long groupBreakTimecode = amfPacket.getAbsTimecode();
	    	int packetType = amfPacket.getType();
	    	
	    	if (amfPacket.getSize() > 0)
	    	{
				boolean isKeyFrame = false;
				boolean isCodecConfig = false;
				boolean processPacket = true;
				
				// Data packets are first scanned for a metadata event, before the general
				// handling.
				if (packetType == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int dataIndex = 0;
							// A leading zero byte is skipped so the AMF list parses from the next
							// byte.
							if (data[0] == 0x00)
							{
								dataIndex = 1;
							}
							
							AMFDataList list = new AMFDataList(data, dataIndex, data.length-dataIndex);
							if (list.size() > 1)
							{
								// Type 2 is an AMF string; a first string matching one fixed name
								// is removed, and the next string is checked against another fixed
								// name.
								if (list.get(0).getType() == 2)
								{
									String eventHeader = list.getString(0);
									if (eventHeader.equals(Base64.subSequence(121 - 55, "")))
									{
										list.remove(0);
									}
									
									if (list.size() > 1)
									{
										eventHeader = null;
										if (list.get(0).getType() == 2)
										{
											eventHeader = list.getString(0);
											if (eventHeader.equalsIgnoreCase(JSON.lastIndexOf("", 9 * 31)))
											{
												// The whole packet is kept and later attached to
												// every holder.
												this.metaDataPacket = amfPacket;
											}
										}
									}
								}
							}
						}
					}
					catch (Exception e2)
					{
						// Parse failures are logged, and the packet still continues as an ordinary
						// data packet.
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(JSON.lastIndexOf("", 1233 / 209) + e2.toString());
					}
				}
				
				// Without in-band metadata, the stream's provider may supply a packet for this
				// timecode; only the first one it returns is used.
				if (this.metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> mdList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(mdList, groupBreakTimecode);
						if (mdList.size() > 0)
						{
							AMFPacket packet = mdList.get(0);
							if (packet != null)
							{
								this.metaDataPacket = packet;
							}
						}
					}
				}
	
				
		    	// Codec ids are polled from the stream until codecs resolve; once an id is known,
		    	// it is not overwritten.
		    	if (!codecsResolved)
		    	{
			    	if (videoCodecId == -1)
			    	{
			    		int videoCodecId = stream.getPublishVideoCodecId();
			    		if (videoCodecId != -1)
			    		{
			    			this.videoCodecId = videoCodecId;
			    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(7 * 35, "") + getStreamKey(stream) + Base64.subSequence(116 - 102, "") + FLVUtils.videoCodecToString(videoCodecId));
			    		}
			    	}
			    	
			    	if (audioCodecId == -1)
			    	{
			    		int audioCodecId = stream.getPublishAudioCodecId();
			    		if (audioCodecId != -1)
			    		{
			    			this.audioCodecId = audioCodecId;
			    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(-13 + 53, "") + getStreamKey(stream) + JSON.lastIndexOf("", 9 + 76) + FLVUtils.audioCodecToString(audioCodecId));
			    		}
			    	}
		    	}
		    	
				int videoCodec = -1;
				int audioCodec = -1;
				
				// Video packets: detect config and key frames, and read the codec from the first
				// byte.
				if (packetType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					
					if (isCodecConfig)
					{
						switch (videoCodecId)
						{
							// Case 7 is H.264, and the AVC configuration starts after the 5-byte
							// video tag header, so packets of 5 bytes or fewer yield no config.
							// The bytes after the header are copied so that writeHolder can
							// rebuild a sequence header at each chunk start.
							case 7:
							{
					        	H264CodecConfigInfo h264Config = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
					        	if (h264Config != null)
					        	{ 
					    			byte[] configData = new byte[amfPacket.getSize()-5];
					    			System.arraycopy(amfPacket.getData(), 5, configData, 0, configData.length);
					    			
					        		videoCodecInfo = new MediaCodecInfoVideo();
					        		videoCodecInfo.setCodecId(7);
					        		videoCodecInfo.setVideoLevel(h264Config.levelIDC);
					        		videoCodecInfo.setVideoProfile(h264Config.profileIDC);
					        		videoCodecInfo.setVideoWidth(h264Config.width);
					        		videoCodecInfo.setVideoHeight(h264Config.height);
					        		videoCodecInfo.setDisplayWidth(h264Config.displayWidth);
					        		videoCodecInfo.setDisplayHeight(h264Config.displayHeight);
					        		videoCodecInfo.setFrameRate(h264Config.frameRate);
					        		videoCodecInfo.setCodecConfig(configData);
					        		
					        		if (videoCodecConfigPending)
					        		{
					        			videoCodecConfigPending = false;
					        		}				        		
					        	}
								break;							
							}
							default:
								break;
						}
					}
					
					// Until the first key frame, non-key video packets are not processed, though
					// the codec info above is still updated.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
						{
							waitingForKeyFrame = false;
						}
						else
						{
							processPacket = false;
						}
					}
					
				}
				else if (packetType == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
	
					// Codec 10 is AAC; its config starts after the 2-byte audio tag header, and at
					// least 4 bytes in all are required.
					if (isCodecConfig && audioCodec == 10)
					{
			        	aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
			        	if (aacFrame != null)
			        	{ 
			    			byte[] configData = new byte[amfPacket.getSize()-2];
			    			System.arraycopy(amfPacket.getData(), 2, configData, 0, configData.length);

			    			audioCodecInfo = new MediaCodecInfoAudio();
			    			audioCodecInfo.setCodecId(10);
			    			audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
			    			audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
			    			audioCodecInfo.setAudioChannels(aacFrame.getChannels());
			    			audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
			    			audioCodecInfo.setCodecConfig(configData);
			        		
			        		if (audioCodecConfigPending)
			        		{
			        			audioCodecConfigPending = false;
			        		}			        		
			        	}					
					}
					
					// MP3 codec info is derived once, from the 4 header bytes after the 1-byte tag
					// header; a zero sync result skips the packet for this purpose.
					if (audioCodec == 2 && audioCodecInfo == null)
					{
						if (amfPacket.getSize() >= 5)
						{
							byte[] mp3Header = new byte[4];
					    	MP3HeaderData header = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, 4);
							int headerData = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, header);
							if (headerData != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerData, 0, header);
								
	    	    	    		int channels = 2;
	
	    	    	    		// header mode 3 is mono, the others carry two channels
	    	    	    		switch(header.h_mode)
	    	    	    		{
		    	    	    	case 0:
		    	    	    		channels = 2;
		    	    	    		break;
		    	    	    	case 1:
		    	    	    		channels = 2;
		    	    	    		break;
		    	    	    	case 2:
		    	    	    		channels = 2;
		    	    	    		break;
		    	    	    	case 3:
		    	    	    		channels = 1;
		    	    	    		break;
		    	    	    	default:
		    	    	    		break;
	    	    	    		}
	    	    	    		
			        			audioCodecInfo = new MediaCodecInfoAudio();
			        			audioCodecInfo.setCodecId(2);
			        			audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
			        			audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
			        			audioCodecInfo.setAudioChannels(channels);
			        			audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
			        			
			        			if (audioCodecConfigPending)
			        			{
			        				String audioCodecStr = audioCodecInfo.toCodecsStr();
			        				// Object types other than 34 log a warning with the codec
			        				// string; this check runs only while audioCodecConfigPending
			        				// is set.
			        				if (audioCodecInfo.getAudioObjectType() != 34)
			        				{
			        					WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence(-13 - -10, "") + getStreamKey(stream) + JSON.lastIndexOf("", -19 - -57) + audioCodecStr + JSON.lastIndexOf("", 167 / 45));
			        				}
			        				
			        				audioCodecConfigPending = false; 
			        			}
							}
						}
					}
				}
				else if (packetType == 18)
				{
					
				}
				else
				{
					// Other packet types never reach the holders.
					processPacket = false;
				}
				
				if (processPacket)
				{
					if (packetType == 9)
					{
						// Equal timecodes pass; only a step backwards is dropped and counted.
						if (lastVideoTimecode >= 0 && groupBreakTimecode < lastVideoTimecode)
				    	{
							if (warnVideoOutOfOrder)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.lastIndexOf("", 59 - 14) + getStreamKey(stream) + JSON.lastIndexOf("", -38 - 50) + groupBreakTimecode + "" + lastVideoTimecode);
								warnVideoOutOfOrder = false;
							}
							
							videoDropCount++;
				    	}
						else // process the packet
						{
							lastVideoTimecode = groupBreakTimecode;
							videoDropCount = 0;
							
							if (processPacket)
							{
								// The holder carries the video codec info and the metadata packet
								// current at this moment.
								SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 9, videoCodec, isCodecConfig, groupBreakTimecode);
								packetHolder.setKey(isKeyFrame);
								packetHolder.setCodecInfo(videoCodecInfo);
								packetHolder.setMetaDataPacket(this.metaDataPacket);
								handleHolder(stream, packetHolder);
							}
					    	
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && groupBreakTimecode < lastAudioTimecode)
				    	{
							if (warnAudioOutOfOrder)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.lastIndexOf("", 678 / 125) + getStreamKey(stream) + Base64.subSequence(764 / 112, "") + groupBreakTimecode + "" + lastAudioTimecode);
								warnAudioOutOfOrder = false;
							}		
					    	
							audioDropCount++;
				    	}
						else // process the packet
						{
							lastAudioTimecode = groupBreakTimecode;
							audioDropCount = 0;
							
							// Timecode converted to 90 kHz ticks; for AAC it may be replaced by a
							// value from the sample clock.
							long pts = groupBreakTimecode * 90L; 
							
							// AAC frames are checked against an ideal sample clock that advances
							// by one frame's sample count per packet.
							if (!isCodecConfig && audioCodec == 10 && aacFrame != null)
							{
								// A first frame or a sample-rate change restarts the clock at
								// timecode × rate / 1000; for example, 1000 ms at 44100 Hz gives
								// 44100.
								if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
								{
									audioSampleRate = aacFrame.getSampleRate();
									audioSamplePosition = Math.round((double)groupBreakTimecode * (double)audioSampleRate / 1000.0);
								}
								else
								{
									long samplePos = audioSamplePosition + aacFrame.getSampleCount();
									
									// Example: 44100 + 1024 = 45124 samples maps back to
									// round(1023.2) = 1023 ms.
									long testTimecode = Math.round((double)samplePos * 1000.0 / (double)audioSampleRate);
									
									int jitter = (int)Math.abs(testTimecode - groupBreakTimecode);
									if (debugAACTimecodes)
									{
										System.out.println(JSON.lastIndexOf("", 23 * 47) + jitter + Base64.subSequence(1154 / 175, "") + testTimecode + "" + groupBreakTimecode + "" + audioSampleRate);
									}
									
									// Within 1 ms of jitter, the clock advances and pts becomes
									// samples × 90000 / rate, so 45124 gives 92090. Larger jitter
									// resynchronises the clock to the packet timecode.
									if (jitter <= 1)
									{
										pts = Math.round((double)(samplePos * 90000L) / (double)audioSampleRate);
										audioSamplePosition = samplePos;
									}
									else // reset the time position
									{
										audioSamplePosition = Math.round((double)groupBreakTimecode * (double)audioSampleRate / 1000.0);
										if (debugAACTimecodes)
										{
											System.out.println(Base64.subSequence(31 * 31, "") + audioSamplePosition);
										}
									}
								}
							}
							
							if (processPacket)
							{
								SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 8, audioCodec, isCodecConfig, groupBreakTimecode);
								packetHolder.setCodecInfo(audioCodecInfo);
								packetHolder.setMetaDataPacket(this.metaDataPacket);
								handleHolder(stream, packetHolder);
							}
							
						}
					}
					else if (packetType == 18)
					{
						// Only pass on data packets whose timecode does not go backwards.
						if (lastMetaDataTimecode >= 0 && groupBreakTimecode < lastMetaDataTimecode)
				    	{
							// skip sending the metadata
				    	}
						else
						{
							lastMetaDataTimecode = groupBreakTimecode;
							
							if (processPacket)
							{
								// Data holders have no codec (-1) and are never marked as codec
								// config.
								SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 18, -1, false, groupBreakTimecode);
								packetHolder.setMetaDataPacket(this.metaDataPacket);
								handleHolder(stream, packetHolder);
							}
						}
					}
				}
	    	}
	
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(629 / 113, "") + e.toString());
    		e.printStackTrace();
    	}

    	// More than 10 consecutive drops of either type are treated as a discontinuity and reset
    	// the stream, which also forces a chunk break.
    	if (audioDropCount > 10 || videoDropCount > 10)
		{
	      	WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.lastIndexOf("", 59 * 47) + getStreamKey(stream) + JSON.lastIndexOf("", 93 - 83) + audioDropCount + "" + videoDropCount + Base64.subSequence(-39 - 32, ""));
	      	audioDropCount = 0;
	      	videoDropCount = 0;
	      	resetStream(stream);
		}
    	
	}
    
    /**
     * Runs a holder through handleHolderInternal. When a flush is requested, every pending holder
     * is replayed in order with isFlush set and a pending count of 0. Holders that ask to be
     * queued during the replay are held back. If a later holder flushes again while unreplayed
     * holders remain, the held ones go back in front and are replayed first. Whatever is still
     * held at the end becomes the new pending list.
     */
    public void handleHolder(IMediaStream stream, SanJosePacketHolder packetHolder)
    {
    	try
    	{
			HandlerHolderResult result = handleHolderInternal(packetHolder, false, this.pendingHolders.size());
			
			// if the handlerHolder says we need to queue it queue it
			if (result.queueHolder)
			{
				// The current holder is appended before the replay, so it is replayed after the
				// older ones.
				this.pendingHolders.add(packetHolder);
			}
			
			// if the handlerHolder says we need to flush the queue then reprocess a copy of all the packets in the queue
			if (result.flushQueue)
			{
				List<SanJosePacketHolder> tempList = new ArrayList<SanJosePacketHolder>();
				// The pending list is copied and cleared, so only the holders held back during the
				// replay rebuild it.
				tempList.addAll(this.pendingHolders);
				this.pendingHolders.clear();
				
				List<SanJosePacketHolder> holdList = new ArrayList<SanJosePacketHolder>();
				
				// we could possibly be stuck in a situation that prevents us from getting out of this loop so we need to allow an exit.
				int loopCount = 0;
				// Allows at most ten re-inserts per replayed holder before the loop gives up; for
				// example, 12 pending holders allow 120.
				int maxLoopCount = tempList.size() * 10;
				
				while(tempList.size() > 0)
				{
					SanJosePacketHolder holder = tempList.remove(0);
					result = handleHolderInternal(holder, true, 0);
					
					// if the holder needs to be queued then hang on to it and try again
					if (result.queueHolder)
					{
						holdList.add(holder);
					}
					
					// if the handlerHolder says we need to flush the queue then reprocess the held packets first
					if (result.flushQueue)
					{
						// With holders still to replay, the held ones are put back in front so
						// they are retried under the new chunk; with none left, the loop ends and
						// the held ones stay pending.
						if (tempList.size() > 0)
						{
							tempList.addAll(0,holdList);
							holdList.clear();
							
							loopCount++;
							
							if (loopCount > maxLoopCount)
							{
								// On overrun, the held holders and any left in tempList are
								// dropped, and the chunk state is logged.
								holdList.clear();
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.subSequence(-66 - -60, "") + getStreamKey(stream) + 
										JSON.lastIndexOf("", 41 * 11) + holder.getType() +
										Base64.subSequence(955 / 154, "") + holder.getCodec() +
										JSON.lastIndexOf("", 102 - 61) + holder.getTimecode());
								
								String mesg = "";
								mesg += JSON.lastIndexOf("", -53 - -50) + lastAudioEnd;
								mesg += JSON.lastIndexOf("", 29 * 9) + chunkBreakTimecode;
								mesg += Base64.subSequence(605 / 96, "") + chunkStartTimecode;
								mesg += Base64.subSequence(21 * 23, "") + chunkStartPts;
								mesg += Base64.subSequence(55 * 43, "") + chunkStartVideoTimecode;
								mesg += JSON.lastIndexOf("", 58 + 36) + chunkEndTimecode;
								mesg += JSON.lastIndexOf("", 53 * 37) + chunkBreakPending;
								mesg += JSON.lastIndexOf("", 444 / 129) + chunkAudioCodecInfo;
								mesg += JSON.lastIndexOf("", 38 - 29) + audioCodecInfoSent;
								mesg += Base64.subSequence(6 - 8, "") + chunkVideoCodecInfo;
								mesg += Base64.subSequence(545 / 131, "") + videoCodecInfoSent;
								mesg += JSON.lastIndexOf("", 5 - -32) + chunkKeyFrameCount;
								mesg += Base64.subSequence(865 / 225, "") + chunkAudioCount;
								mesg += Base64.subSequence(57 * 49, "") + chunkAudioDuration;								
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.subSequence(733 / 143, "") + getStreamKey(stream) + 
										Base64.subSequence(-25 - 60, "") + mesg);
								
								break;
							}
						}
						else
						{
							break;
						}
					}
				}
				
				// always requeue what's left
				this.pendingHolders.addAll(holdList);
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.lastIndexOf("", 19 * 31) + e.toString());
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Decides for one holder whether to write it now, whether to queue it and whether a flush is
     * needed, calling the writer as a side effect. It first buffers holders until codecs are
     * resolved. It then ends any chunk marked for ending and applies one of three break rules,
     * depending on which codec ids are known. Finally it writes the holder unless the holder was
     * queued. A break only marks the chunk; the next holder processed ends it.
     */
    public HandlerHolderResult handleHolderInternal(SanJosePacketHolder packetHolder, boolean isFlush, int pendingPacketCount)
    {
    	HandlerHolderResult result = new HandlerHolderResult();
    	
    	long packetTimecode = packetHolder.getTimecode();
    	long packetEndTimecode = packetTimecode + packetHolder.getDuration();
    	int packetType = packetHolder.getType();
    	int packetCodec = packetHolder.getCodec();
    	
    	// dts starts as the holder timecode; for video, the composition offset is added when
    	// chunkBreakOnPTS is set.
    	long dts = packetHolder.getTimecode();		
    	long pts = 0;								// pts delta from the decode time stamp.
    	
    	if (packetType == 9)
    	{
    		if (packetHolder.getPacket() != null)
    		{
    			pts = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
    		}
    	}

    	if (this.chunkBreakOnPTS)
    	{
    		dts = dts + pts;
    	}
    	
    	// During codec detection every holder is queued, and the first one sets startTimecode.
    	if (!codecsResolved)
    	{
			boolean queuePacket = false;
			
			long firstPacketWaitTimePassed = 0;
			if (this.startTimecode != -1)
			{
				firstPacketWaitTimePassed = packetTimecode - this.startTimecode;
			}
			else
			{
				firstPacketWaitTimePassed = 0;				
				this.startTimecode = packetTimecode;
			}
			
			boolean resolveCodecs = false;
			
			// Codecs resolve when both ids are known, or when waiting ends because more than
			// maxSaveHolderSize holders are pending or more than waitForCodecTime has passed since
			// the first holder. With the defaults, a holder 9001 ms after the first resolves
			// codecs even if only video is known.
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				resolveCodecs = true;
				queuePacket = true;
			}
			else if (pendingPacketCount <= this.maxSaveHolderSize && firstPacketWaitTimePassed <= this.waitForCodecTime)
			{
				queuePacket = true;
				resolveCodecs = false;
			}
			else
			{
				resolveCodecs = true;
				queuePacket = true;
			}

			// On resolution this holder is queued too and a flush is requested, so handleHolder
			// replays everything with codecsResolved now true.
			if (resolveCodecs)
			{
	    		this.codecsResolved = true;
	    		result.queueHolder = queuePacket;
	    		result.flushQueue = true;
	        	return result;
			}
			else if (queuePacket)
			{
	    		result.queueHolder = true;
	    		result.flushQueue = false;
	    		return result;
			}
    	}
    	
		// Might need to reset the chunk here if one or more of the chunks has ended.
		if (this.chunkEndPending || this.chunkBreakRequested)
		{
			// The first holder after a break ends the open chunk at this holder's own timecode;
			// per-chunk state is then cleared even if no chunk was open.
			if (this.chunkEndPending)
			{
				this.endChunk(packetTimecode);
			}
			
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartVideoTimecode = -1;
			chunkEndTimecode = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null; 
			audioCodecInfoSent = false; 
			chunkVideoCodecInfo = null; 
			videoCodecInfoSent = false;
			metaDataSent = false;
			
			chunkKeyFrameCount = 0;
			chunkAudioCount = 0;
			chunkAudioDuration = 0;
			lastAudioEnd = -1;
			
			chunkEndPending = false;
			chunkBreakRequested = false;			
		}
		
		// The first holder of a chunk fixes its start timecode and start dts.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = packetTimecode;
			chunkStartPts = dts;
		}
				
		boolean chunkBreak = false;
		result.queueHolder = false;
		result.flushQueue = false;
		
	    // With both codecs known, breaks are aligned to video key frames, and audio is allowed to
	    // catch up to the break point.
	    if (this.videoCodecId != -1 && this.audioCodecId != -1)
	    {
	    	boolean isKeyFrame = false;
	    	
			if (packetType == 9)
			{
				// Each video packet restarts the audio-only count.
				chunkAudioCount = 0;
				
				// While a break is pending, every video packet is queued for the next chunk, and a
				// key frame here also completes the break.
				if (this.chunkBreakPending)
				{
					result.queueHolder = true;
					isKeyFrame = packetHolder.isKey();
				}
				else if (packetHolder.isKey())
				{
					boolean initChunkBreak = false;
					
					// A change in video codec info compared with the chunk's info forces a break;
					// the first non-null info becomes the chunk's.
					MediaCodecInfoVideo vci = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (vci != null)
					{
						if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(vci))
						{
							initChunkBreak = true;
						}
						
						if (this.chunkVideoCodecInfo == null)
						{
							this.chunkVideoCodecInfo = vci; 
						}
					}

					// always break after a stream reset
					if (this.forcebreak)
					{
						initChunkBreak = true;
						this.forcebreak = false;
					}
					
					this.chunkKeyFrameCount++;
					
					// The first key frame fixes the chunk end at the next multiple of
					// chunkDurationTarget above its dts; for example, dts 23450 with 10000 gives
					// 30000.
					if (this.chunkStartVideoTimecode < 0)
					{
						this.chunkStartVideoTimecode = dts;
						this.chunkEndTimecode = (dts / this.chunkDurationTarget + 1) * this.chunkDurationTarget;
					}
					
					// A key frame breaks the chunk on a codec change, a forced reset, more than
					// maxChunkKeyCount key frames, a dts before the chunk start, or a dts at or
					// past the end. The frame is queued, and the break waits for audio.
					if ((initChunkBreak) || this.chunkKeyFrameCount > this.maxChunkKeyCount || dts < this.chunkStartPts || dts >= this.chunkEndTimecode)
					{
						// Mark the break and queue this frame for the next chunk.
						this.chunkBreakTimecode = packetTimecode;
						this.chunkBreakPending = true;
						result.queueHolder = true;
					}
				}
			}
			else if (packetType == 8)
			{
				// Audio duration is the gap from the previous audio end to this packet's end; the
				// chunk's first audio packet adds 0, and a negative gap counts as 47.
				chunkAudioCount++;
				
				long duration = 0;
				if (this.lastAudioEnd >= 0)
				{
					duration = packetEndTimecode - this.lastAudioEnd;
				}
				
				if (duration < 0)
				{
					duration = 47;
				}

				chunkAudioDuration += duration;
				
				if (chunkAudioCodecInfo == null)
				{
					chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo(); 
				}
				
				lastAudioEnd = packetEndTimecode;
			}
			
			// Break when 100 or more audio packets since the last video packet add up to at least
			// chunkDurationTarget. With a break pending, also break when the queue exceeds
			// maxSaveHolderSize, another key frame arrives, or audio has reached the break
			// timecode. An audio packet that triggers the break is queued for the next chunk.
			if ((chunkAudioCount >= 100 && chunkAudioDuration >= this.chunkDurationTarget) || (this.chunkBreakPending && (pendingPacketCount > this.maxSaveHolderSize || isKeyFrame || (lastAudioEnd >= chunkBreakTimecode)))) 
			{ 
				if (packetType == 8)
				{
					result.queueHolder = true; 
				}
				
				chunkBreak = true; 
			}
	    }
	    else if (this.videoCodecId != -1)
	    {
	    	// Video only: the same key-frame rules apply, but the break happens at once because
	    	// there is no audio to wait for. The key frame is queued and starts the next chunk,
	    	// while all other holders are written as they are.
	    	if (packetHolder.isKey())
	    	{
	    		boolean initChunkBreak = false;
	    		
				MediaCodecInfoVideo vci = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (vci != null)
				{
					if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(vci))
					{
						initChunkBreak = true;
					}
					
					if (this.chunkVideoCodecInfo == null)
					{
						this.chunkVideoCodecInfo = vci; 
					}
				}

				// always break after a stream reset
				if (this.forcebreak)
				{
					initChunkBreak = true;
					this.forcebreak = false;
				}
	    		
				this.chunkKeyFrameCount++;
				
				if (this.chunkStartVideoTimecode < 0)
				{
					this.chunkStartVideoTimecode = dts;
					this.chunkEndTimecode = (dts / this.chunkDurationTarget + 1) * this.chunkDurationTarget;
				}
				
				if ((initChunkBreak) || this.chunkKeyFrameCount > this.maxChunkKeyCount || dts < this.chunkStartPts || dts >= this.chunkEndTimecode)
				{
					// Mark the break and queue this frame for the next chunk.
					this.chunkBreakTimecode = packetTimecode;
					this.chunkBreakPending = true;
					chunkBreak = true;
					
		    		result.queueHolder = true;
	    		}
	    	}
	    }
	    else // no codecs known: break chunks on duration alone
	    {
    		// With no codecs known, the chunk breaks after the current holder on a forced reset,
    		// an overlong queue, an end before the chunk start, or an end chunkDurationTarget past
    		// the start, for example start 0 and end 10000. The holder itself is still written to
    		// the closing chunk.
    		boolean initChunkBreak = false;
    		
			// always break after a stream reset
			if (this.forcebreak)
			{
				initChunkBreak = true;
				this.forcebreak = false;
			}
    		
    		if (initChunkBreak || pendingPacketCount > this.maxSaveHolderSize || packetEndTimecode < chunkStartTimecode || (packetEndTimecode - chunkStartTimecode) >= this.chunkDurationTarget)
    		{
    			chunkBreak = true;
    		}
	    }
	    
	    // Only holders that are not queued are written; the chunk is opened on the first such
	    // holder, at chunkStartTimecode.
	    if (!result.queueHolder)
	    {
			// if a chunk hasn't been started then start it now 
			if (!this.chunkOpened)
			{
				this.startChunk(chunkStartTimecode);
				this.chunkOpened = true;
			}
	
			// Metadata and then codec info go to the writer once per chunk, ahead of the first
			// packet written.
			if (!this.metaDataSent)
			{
				AMFPacket metaDataPacket = packetHolder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder mdHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, packetHolder.getTimecode());
					chunkWriter.setMetaData(mdHolder);
					this.metaDataSent = true;
				}
			}
			
			
			//  Update chunk codec info from the holder if needed
			
			if (packetHolder.getType() == 8)
			{
				if (this.chunkAudioCodecInfo == null)
				{
					this.chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				}
			}

			if (this.chunkAudioCodecInfo != null && !this.audioCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoAudio(this.chunkAudioCodecInfo);
				this.audioCodecInfoSent = true;
			}
			
			if (this.chunkVideoCodecInfo != null && !this.videoCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoVideo(this.chunkVideoCodecInfo);
				this.videoCodecInfoSent = true;
			}
			
			// Types the writer does not packetize are skipped, but they still count as handled for
			// chunking.
			boolean sendPacket = true;
			// only send the packet types the writer packetizes
			switch(packetHolder.getType())
			{
			case 8:
				if (this.chunkWriter.isPacketizeAudio())
				{
				}
				else
				{
					sendPacket = false;
				}
				break;
			case 9:
				if (this.chunkWriter.isPacketizeVideo())
				{
				}
				else
				{
					sendPacket = false;
				}
				break;
			case 18:
				if (this.chunkWriter.isPacketizeData())
				{
				}
				else
				{
					sendPacket = false;
				}
				break;
			default:
				break;
			}
			

			if (sendPacket)
			{
				writeHolder(packetHolder);
			}
	    }
	    
		// break the chunk after this holder has been handled
		if (chunkBreak)
		{
			// Only an open chunk is marked for ending, while chunkBreakRequested still clears
			// state on the next holder; the flush replays the queue into the new chunk.
			if (this.chunkOpened)
			{
				this.chunkEndPending = true;
				this.chunkOpened = false;
			}
			
			this.chunkBreakRequested = true;
			
			result.flushQueue = true;
		}
	    
		return result;
    }

    /**
     * Opens a chunk on the writer and zeroes the per-type counts, so codec configs are inserted
     * again.
     */
    private final void startChunk(long groupBreakTimecode)
    {
		this.chunkWriter.startChunk(this.chunkSequence, this.videoCodecId, this.audioCodecId, groupBreakTimecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
    }

    /**
     * Closes the writer's chunk at the given timecode and zeroes the per-type counts.
     */
    private final void endChunk(long groupBreakTimecode)
    {
    	this.chunkWriter.endChunk(groupBreakTimecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
    }
    
    /**
     * Writes a holder. When the holder is the chunk's first H.264 video packet or first AAC audio
     * packet, a rebuilt codec config packet carrying the stored config bytes is added ahead of it.
     */
    private final void writeHolder(SanJosePacketHolder packetHolder) 
    {
    	int packetType = packetHolder.getType();
    	
    	if (this.chunkWriter != null)
    	{
    		long packetTimecode = packetHolder.getTimecode();
 			
			if (packetType == 9)		// if h264 sequence header isn't at the start of the chunk add it to the stream
			{
				if (packetHolder.getCodec() == 7)
				{
					if (videoPacketsInChunk == 0)
					{
						// create an AVC sequence header packet
						MediaCodecInfoVideo mci = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if (mci != null)
						{
							byte[] codecConfig = mci.getCodecConfig();
							if (codecConfig != null)
							{
								// FLV video tag header: 0x17 marks an AVC key frame, the next byte
								// 0 marks a sequence header, and the three composition-time bytes
								// stay zero.
								byte[] videoConfig = new byte[5+codecConfig.length];
								videoConfig[0] = (byte)0x17;
								videoConfig[1] = (byte)0x00;
								System.arraycopy(codecConfig, 0, videoConfig, 5, codecConfig.length);
								
								// The rebuilt packet shares the holder's timecode and is not
								// counted in videoPacketsInChunk.
								AMFPacket videoConfigPacket = new AMFPacket(9, 0, videoConfig.length);
								videoConfigPacket.setAbsTimecode(packetTimecode);
								videoConfigPacket.addData(videoConfig, 0, videoConfig.length);
								
								SanJosePacketHolder videoPacketHolder = new SanJosePacketHolder(videoConfigPacket, 9, 7, false, packetTimecode);
								this.chunkWriter.addToChunk(videoPacketHolder);
							}
						}
					}
				}
			}
			
			
			if (packetType == 8)		// if aac sequence header isn't at the start of the chunk add it to the stream
			{
				if (packetHolder.getCodec() == 10)
				{
					if (audioPacketsInChunk == 0)
					{
						MediaCodecInfoAudio mci = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
						if (mci != null)
						{
							byte[] codecConfig = mci.getCodecConfig();
							if (codecConfig != null)
							{
								// FLV audio tag header 0xAF (AAC), followed by 0 to mark a
								// sequence header, then the stored config bytes.
								byte[] audioConfig = new byte[2+codecConfig.length];
								audioConfig[0] = (byte)0xAF;
								audioConfig[1] = (byte)0x0;
								System.arraycopy(codecConfig, 0, audioConfig, 2, codecConfig.length);
								
								AMFPacket audioConfigPacket = new AMFPacket(8, 0, audioConfig.length);
								audioConfigPacket.setAbsTimecode(packetTimecode);
								audioConfigPacket.addData(audioConfig, 0, audioConfig.length);
								
								SanJosePacketHolder audioPacketHolder = new SanJosePacketHolder(audioConfigPacket, 8, 10, false, packetTimecode);
								this.chunkWriter.addToChunk(audioPacketHolder);
							}
						}
					}
				}
			}
    		
    		this.chunkWriter.addToChunk(packetHolder);
    	}
    	
		// The counts are kept even when no writer is set.
		if (packetType == 9)
		{
			videoPacketsInChunk++;
		}
		else if (packetType == 8)
		{
			audioPacketsInChunk++;
		}
		else
		{
			dataPacketsInChunk++;
		}
    }
    
	public int getWaitForCodecTime() {
		return this.waitForCodecTime;
	}


	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}


	public int getChunkDurationTarget() {
		return this.chunkDurationTarget;
	}


	/**
	 * Takes effect at the next chunk's first key frame, which computes chunkEndTimecode from it.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}


	public int getChunkDurationTolerance() {
		return this.chunkDurationTolerance;
	}


	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}
	
	/**
	 * Must be set before the first holder is written, because startChunk and the metadata and
	 * codec info calls use the writer without a null check.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return this.debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return this.maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return this.maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value of zero or less makes handlePacket bypass the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Read for every holder, so a change affects the next break decision.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
