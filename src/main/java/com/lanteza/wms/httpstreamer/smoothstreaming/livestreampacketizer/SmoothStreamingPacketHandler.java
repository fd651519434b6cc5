/*
 * Turns a live stream's FLV-style audio, H.264 video and data packets into Smooth Streaming
 * fragments, which it hands to the owning LiveStreamPacketizerSmoothStreaming. handlePacket can
 * reorder packets through a LiveReceiverPacketSorter. handlePacketSorted then builds codec
 * descriptions from config packets, converts millisecond timecodes to 100-nanosecond units, and
 * groups frames into pending fragments that it opens, fills and ends on the packetizer. An ended
 * fragment waits in a queue until readAheadSize later fragments exist, because the moof/mdat
 * header built for it carries their start times and durations. Data-track fragments take the same
 * queue-and-header path. init must run before startStream, which clears all per-stream state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds no locks, and every field below is mutable per-stream state that changes on each packet.
 */
public class SmoothStreamingPacketHandler {
	/**
	 * Codec config split into parts, taken from the last AVC config packet or fetched from the
	 * stream on a video frame if none was seen. Video frames are fragmented only once this is
	 * non-null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC config that supplies picture sizes and the NAL length-field size used when
	 * rewriting frames. It is only set from a config packet.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Audio description filled from a config packet or from the first MP3 or AC-3 frame. Audio
	 * samples are dropped until its WaveFormatEx is set.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame from the last decoded header, or -1 until known. It drives the
	 * sample-counting timecode path.
	 */
	protected int audioSamplesPerFrame = -1;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * Fragment being filled. It is null between the end of one fragment and the next frame of that
	 * kind.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Ended fragments, oldest first, that wait for readAheadSize successors before their headers
	 * can be built.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Stays true until the first video keyframe after startStream, and earlier inter frames are
	 * dropped. resetStream leaves it unchanged.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Times of the last accepted frames in 100-nanosecond units, or -1 when there are none. A
	 * frame earlier than these is not added.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Allow each backwards-timecode warning once until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Lets the MP3 layer warning be logged once per clearStreamState.
	 */
	protected boolean lastAudioCodecWarning = true;
	/**
	 * Consecutive backwards frames per track. More than 10 on either track triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Set by the first non-config video packet. After that, audio fragments follow video keyframes
	 * when alignAudioWithVideo is on.
	 */
	protected boolean videoExists = false;
	/**
	 * Set on each video keyframe and cleared when an audio fragment ends. Aligned audio fragments
	 * therefore end at the first audio packet after a keyframe.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Counts keyframes that came while the open video fragment was still shorter than the minimum.
	 * The fourth one forces a cut.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	/**
	 * Owning packetizer, which supplies settings and receives fragments. init sets it, and
	 * startStream and every packet dereference it.
	 */
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Ring of the last three ended video fragment durations in 100-nanosecond units. It is checked
	 * once, when the third is stored.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Buffers packets for packetSortTime when that is positive. Each reset replaces it, so packets
	 * still buffered in the old sorter are never delivered.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Data-track fragments waiting for read-ahead successors, like the audio and video queues.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode of the last data-track callback. The value -1 forces a callback on the
	 * next packet.
	 */
	protected long lastLiveDataRequestTimecode = -1;

	public SmoothStreamingPacketHandler()
	{
	}

	/**
	 * Must come before startStream, because clearing stream state calls into the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	public void startStream(IMediaStream stream)
	{
		clearStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(65 - 26, "")+smoothStreamingPacketizer.getContextStr()+"");
	}

	/**
	 * Recovery after runs of backwards timecodes. It clears timecode tracking, warning flags and
	 * the sorter, but keeps pending fragments, codec info and the keyframe gate.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode= -1;
		lastAdjVideoTimecode= -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		lastLiveDataRequestTimecode = -1;

		// A new sorter discards whatever the old one still held.
		packetSorter = new LiveReceiverPacketSorter();
	}


	/**
	 * Full restart for a new stream. On top of resetStream's fields, it re-arms the keyframe gate,
	 * drops every pending and queued fragment, and tells the packetizer to clear its audio and
	 * video fragments.
	 */
	private final void clearStreamState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode= -1;
		lastAdjVideoTimecode= -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;

		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();

		pendingDataFragments.clear();

		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Fallback duration for a fragment whose end time is before its start. It sums the gaps
	 * between consecutive frame timecodes plus the gap from the last frame to timecode, using the
	 * previous non-negative gap for any negative one. Frames at 0, 400000 and 300000 ending at
	 * 700000 give 400000 + 400000 + 400000 = 1200000. An empty fragment gives 0. Both audio and
	 * video use it, despite the parameter name.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingAudioFragment,long timecode) {
		long lastTimecode = -1L;
		long duration = 0L;
		long lastFrameDuration = 0L;

		for(IMP4MediaPacket mp4MediaPacket : (List<IMP4MediaPacket>)(List)pendingAudioFragment.frames) {
			long newTimecode = mp4MediaPacket.getTimecode();
			if (lastTimecode>=0) {
				long frameDuration = (newTimecode - lastTimecode);
				// A negative gap from an out-of-order frame reuses the last good gap, which is 0
				// if none has been seen yet.
				if (frameDuration < 0)
					frameDuration = lastFrameDuration;
				else
					lastFrameDuration = frameDuration;
				duration += frameDuration;
			}
			lastTimecode = newTimecode;
		}
		// Closes the span at timecode. The last good gap stands in if timecode is earlier than the
		// final frame.
		if (lastTimecode>=0) {
			long frameDuration = (timecode - lastTimecode);
			if (frameDuration < 0)
				frameDuration = lastFrameDuration;
			duration += frameDuration;
		}
		return duration;
	}

	/**
	 * When packetSortTime is zero or below, packets go straight through. Otherwise each packet is
	 * buffered, and the sorter releases in order the packets ready at receiveTime, which may be
	 * none or several per call.
	 */
	public void handlePacket(long receiveTime,IMediaStream stream, AMFPacket amfPacket)
	{
		if(smoothStreamingPacketizer.packetSortTime<=0) {
			this.handlePacketSorted(receiveTime, stream, amfPacket);
			return;
		}

		packetSorter.addPacket(amfPacket, receiveTime);

		List<AMFPacket> sortedPackets = packetSorter.getPackets(receiveTime, smoothStreamingPacketizer.packetSortTime);
		if (sortedPackets.size() > 0) {
			for(AMFPacket sortedPacket : sortedPackets) {
				this.handlePacketSorted(receiveTime, stream, sortedPacket);
			}
		}
	}
	/**
	 * Handles one packet in delivery order. Audio and video packets share a layout: the first byte
	 * holds codec and frame flags and the second a packet type. Config packets update the media
	 * info, and other packets become samples of the open fragment. Any exception drops the packet
	 * after logging, and the backwards-count check at the end still runs.
	 */
	public void handlePacketSorted(long receiveTime,IMediaStream stream, AMFPacket amfPacket)
	{
		int type = amfPacket.getType();
		int size = amfPacket.getSize();
		long timecode = amfPacket.getAbsTimecode();		// milliseconds
		// The 100-nanosecond unit is used for every fragment time in this class, so 1500 ms
		// becomes 15000000. The audio path may replace this value with a sample-counted one.
		long adjTimecode = timecode*10000L;				// 100 nanoseconds

		// The label lets short or rejected packets skip ahead to the backwards-count check without
		// throwing.
		packetBlock:
		try
		{
			if(smoothStreamingPacketizer.enableDataEvents)
			{
				// Callbacks fire on the first packet, then whenever a packet of any type is at
				// least dataEventFrequency ms past the last callback. With 1000 and a last
				// callback at 5000, a packet at 5999 does nothing and one at 6000 fires.
				if(lastLiveDataRequestTimecode == -1 || timecode >= lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency) {
					performDataTrackCallbacks(timecode);
					lastLiveDataRequestTimecode = timecode;
				}
			}

			// Type 8 is handled as audio. Its first two bytes are read, so shorter packets are
			// skipped.
			if (type == 8)
			{
				if (size < 2)
					break packetBlock;

				byte[] data = amfPacket.getData();

				int soundFormatId = (int) data[0] & 0xff;
				int packetTypeId = (int) data[1] & 0xff;

				int audioCodecId = FLVUtils.getAudioCodec(soundFormatId);
				// Codec ids 10, 2 and 1 go to the AAC, MP3 and AC-3 branches below. Any other
				// audio codec is ignored.
				if(audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1)
				{
					// For codec 10 only packet type 1 carries samples. Type 0 is the config, and
					// other types are dropped.
					if(audioCodecId == 10 && packetTypeId != 1)
					{
						// Build the Smooth Streaming Audio Codec Private Data
						if(packetTypeId == 0)
						{
							// Config bytes start after the two header bytes. Packet size is two
							// bytes per channel, so stereo gives 4.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data,2);
							if(aacFrame != null) {
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
								audioSamplesPerFrame = aacFrame.getSampleCount();
							}

							mediaInfoAudio.setAudioFourCC(Base64.subSequence(15 * 39, ""));
							mediaInfoAudio.setAudioTag(JSON.lastIndexOf("", 52 + 121));

			        		byte[] wave_formatex = AACUtils.codecConfigToWaveFormatEX(data,2,size-2);
			        		mediaInfoAudio.setAudioWaveFormatEx(wave_formatex);
						}
					}
					else
					{
						// MP3 and AC-3 have no config packet, so the description comes from the
						// first frame while none exists. Later frames skip this.
						if(audioCodecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							// Needs the header byte plus a four-byte frame header.
							if (size<5)
								break packetBlock;

							// Copies the four bytes after the header byte and parses them as an
							// MP3 frame header.
							byte[] mp3Data = new byte[4];
							System.arraycopy(data, 1, mp3Data, 0, mp3Data.length);
							byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3Data);
							if(waveFormatEx != null)
								mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);

			        		MP3HeaderData mp3HeaderData = new MP3HeaderData();
			        		int syncHeader = MP3BufferedDecoder.syncHeader((byte)0,mp3Data,mp3HeaderData);
			        		// A zero sync result leaves rate, channels and samples per frame as
			        		// they were.
			        		if(syncHeader != 0)
			        		{
			        			MP3BufferedDecoder.decodeHeader(syncHeader,0,mp3HeaderData);
			        			int channels = 2;
			        			int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
					        	// Channel mode 3 counts as mono, and every other mode as two
					        	// channels.
					        	switch(mp3HeaderData.h_mode)
					        	{
					        	case 0:         	channels = 2;   break;
					        	case 1:         	channels = 2;   break;
					        	case 2:         	channels = 2;   break;
					        	case 3:         	channels = 1;   break;
					        	}

								mediaInfoAudio.setAudioSamplingRate(sampleRate);
								mediaInfoAudio.setAudioChannels(channels);
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(channels<<1);
				    			audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			        		}

							mediaInfoAudio.setAudioFourCC(JSON.lastIndexOf("", 1061 / 203));
			    			mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? JSON.lastIndexOf("", 431 / 71) : Base64.subSequence(1420 / 249, ""));
			    			// Layers below 3 log a warning naming the object type, once per
			    			// clearStreamState.
			    			if(mp3HeaderData.h_layer < 3)
			    			{
			    				String warning=JSON.lastIndexOf("", 348 / 54)+MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
			    				if(lastAudioCodecWarning)
			    				{
				    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(13 * 45, "")+stream.getContextStr()+Base64.subSequence(776 / 247, "")+warning+JSON.lastIndexOf("", 59 * 31));
				    				lastAudioCodecWarning = false;
			    				}
			    			}
						}
						else if(audioCodecId == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							// Decodes the frame from the byte after the header. Packets of 8 bytes
							// or fewer are skipped.
							if (size<=8)
								break packetBlock;

							AC3Frame ac3Frame = null;
							int packet_length = data.length - 1;
							ac3Frame = AC3Utils.decodeAC3Frame(data,1,packet_length);
							if(ac3Frame != null){
								boolean isEAC3 = ac3Frame.isEAC3();
					    		byte[] ac3Header = AC3Utils.ac3FrameToBox(ac3Frame);
					    		if(ac3Header != null)
					    		{
						    		byte[] waveFormatEX = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Header);
						    		if(waveFormatEX != null)
						    		{
						    			mediaInfoAudio.setAudioWaveFormatEx(waveFormatEX);
						    			mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
						    			mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
						    			mediaInfoAudio.setAudioBitsPerSample(16);		// unknown
						    			// Packet size here is the whole frame length without the
						    			// header byte, unlike the per-channel value used for AAC
						    			// and MP3.
						    			mediaInfoAudio.setAudioPacketSize(packet_length);
						    			mediaInfoAudio.setAudioFourCC(isEAC3 ? JSON.lastIndexOf("", 59 + 108) : JSON.lastIndexOf("", 11 * 9));
						    			mediaInfoAudio.setAudioTag(JSON.lastIndexOf("", 330 / 66));

						    			audioSamplesPerFrame=ac3Frame.getSamplesPerFrame();
						    		}
					    		}
							}
						}

			    		// Samples of every codec are dropped until a WaveFormatEx exists, so
			    		// frames that arrive before it are lost.
			    		if(mediaInfoAudio.getAudioWaveFormatEx() != null)
			    		{
			        		// When both rate and samples per frame are known, consecutive frames
			        		// get times derived from a running sample count instead of the
			        		// packets' millisecond times.
			        		if(mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
			        		{
			            		// generate audio timecodes since audio codec configuration is loaded
			        			if( lastAudioAdjSampleRate!=-1 && lastAudioAdjSampleRate == mediaInfoAudio.getAudioSamplingRate()) {
				        			// lastAudioAdjTimecode counts samples. At 44100 Hz with 1024
				        			// samples per frame and a previous count of 44100 (1000 ms),
				        			// the next count is 45124, which predicts round(1023.2) = 1023
				        			// ms. A packet stamped 1023 or 1024 ms is within 1 and gets
				        			// 45124*10000000/44100 = 10232199 instead of 10230000.
				        			long calculatedTime = lastAudioAdjTimecode + audioSamplesPerFrame;
				        			long calculatedTimecode = Math.round(((double)calculatedTime)*1000.0/((double)lastAudioAdjSampleRate));
				        			int adjError = (int)Math.abs(calculatedTimecode-timecode);

				        			if(debugAudioAdjTimecodes)
				        			{
					        			System.out.println(JSON.lastIndexOf("", -40 - -36)+adjError+JSON.lastIndexOf("", 64 + 111)+calculatedTimecode+""+timecode+""+lastAudioAdjSampleRate);
				        			}

				        			if(adjError<=1)
				        			{
				        				// Beyond this count, multiplying by 10000000 would exceed
				        				// the long range, so the BigInteger path with
				        				// audioAdjFactor is used instead.
				        				if(calculatedTime >= 922337203685L)
				        				{
				            				adjTimecode = ((new BigInteger(calculatedTime+"")).multiply(audioAdjFactor)).divide(lastAudioAdjSampleRateObj).longValue();
				        				}
				        				else
				        				{
				            				adjTimecode = calculatedTime*10000000L/lastAudioAdjSampleRate;
				        				}
				            			lastAudioAdjTimecode = calculatedTime;
				        			}
				        			else
				        			{
				            			// An error above 1 ms resets the sample count to the
				            			// packet's time. This packet keeps its own
				            			// millisecond-based adjTimecode.
				            			lastAudioAdjTimecode = Math.round(((double)(timecode*lastAudioAdjSampleRate))/1000.0);
				            			if(debugAudioAdjTimecodes)
				            			{
					            			System.out.println(Base64.subSequence(-104 + 115, "")+lastAudioAdjTimecode);
				            			}
				        			}
			        			}
			        			else {
			        				// On the first counted frame or a rate change, counting starts
			        				// from the packet time: 1000 ms at 48000 Hz starts at 48000
			        				// samples. adjTimecode stays packet-based.
			        				lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
			            			lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
			            			lastAudioAdjTimecode = Math.round(((double)(timecode*lastAudioAdjSampleRate))/1000.0);
			        			}
			        		}

			        		// A pending fragment is ended before the current packet is added, so
			        		// the packet becomes the first frame of the next fragment.
			        		if(pendingAudioFragment != null)
			        		{
			        			boolean saveAudioFragment = false;
			        			// With video present and alignment on, audio is cut at the first
			        			// audio packet after a video keyframe. It is also cut once the
			        			// accumulated frame gaps pass the maximum audio duration in ms
			        			// times 10000.
			        			if(videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
			        			{
			        				saveAudioFragment = pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 &&
			        						(
			        						videoHitKeyFrame ||
			        						pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000)
			        						);
			        			}
			        			else
			        			{
			        				// Without alignment the cut is time-based. With a 2000 ms
			        				// target (20000000) and a start of 10000000, a packet at
			        				// 30000001 ends the fragment, as does any packet earlier than
			        				// the start.
			        				saveAudioFragment = pendingAudioFragment.startTime >= 0 &&
			        					(
			        					adjTimecode < pendingAudioFragment.startTime ||
			                			adjTimecode - pendingAudioFragment.startTime > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000)
			        					);
			        			}

			        			if(saveAudioFragment)
			        			{
			        				videoHitKeyFrame = false;

			        				// Duration runs to this packet's time. If time went backwards,
			        				// the frame timecodes are summed instead.
			        				pendingAudioFragment.duration = adjTimecode - pendingAudioFragment.startTime;
			        				if (pendingAudioFragment.duration<0)
			        					pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, adjTimecode);
			        				pendingAudioFragments.add(pendingAudioFragment);
			        				smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime,adjTimecode);

			        				// Headers come back only for queued fragments that now have
			        				// readAheadSize successors, keyed by start time. Each one goes
			        				// to the packetizer with the current audio description.
			        				Map<Long,SmoothStreamingFragmentHeader> audioHeadersMap = buildAudioFragmentHeaders(pendingAudioFragments);
			        				Set<Long> keySet = audioHeadersMap.keySet();
			        				Iterator<Long> iterator = keySet.iterator();
			        				while (iterator.hasNext())
			        				{
			        					long startTime = iterator.next();
			        					SmoothStreamingFragmentHeader header = audioHeadersMap.get(startTime);
			        					smoothStreamingPacketizer.setFragmentAudioHeader(startTime, header, mediaInfoAudio);
			        				}
			        				audioHeadersMap.clear();

			        				pendingAudioFragment = null;
			        			}
			        		}
			        		// Opens a fragment at this packet. Encryption sample data is created
			        		// only if an audio encryptor is configured at this moment.
			        		if(pendingAudioFragment == null) {
			        			pendingAudioFragment = new SmoothStreamingPendingFragment();
			        			if(pendingAudioFragment.startTime == -1)
			        			{
			        				pendingAudioFragment.startTime = adjTimecode;
			        			}
			        			smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
			        			if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
			        				pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
			        		}

		        			// A frame older than the last accepted one is counted but not added,
		        			// after the fragment cut above has already used its time.
		        			if(lastAdjAudioTimecode >= 0 && adjTimecode < lastAdjAudioTimecode)
		        			{
		        				if(lastAdjAudioTimecodeWarning)
		        				{
			        				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(29 * 9, "")+smoothStreamingPacketizer.getContextStr()+JSON.lastIndexOf("", 1 - 7)+adjTimecode+""+lastAdjAudioTimecode);
			        				lastAdjAudioTimecodeWarning = false;
		        				}
		        				lastAdjAudioTimecodeBackwardsCount++;
		        			}
		        			else
		        			{
		        				if(lastAdjAudioTimecode >= 0)
		        				{
		        					// Accumulates gaps between accepted frames for the
		        					// maximum-duration check. A zero gap is replaced by rate
		        					// divided by samples per frame (1024 if unknown), so
		        					// 44100/1024 gives 43.
		        					long duration = adjTimecode - lastAdjAudioTimecode;
		        					if(duration <= 0)
		        					{
		        						int samplingRate = 48000;
			        		    		if(mediaInfoAudio != null)
			        		    		{
			        		    			samplingRate = mediaInfoAudio.getAudioSamplingRate();
			        		    		}
			        		    		duration = samplingRate/(audioSamplesPerFrame > 0 ? audioSamplesPerFrame : 1024);
		        					}
		        					pendingAudioFragment.durationAccum += duration;
		        				}
		        				lastAdjAudioTimecode = adjTimecode;
			        			lastAdjAudioTimecodeBackwardsCount = 0;

			        			// AAC samples start after two header bytes, and MP3 and AC-3
			        			// samples after one.
			        			int audioDataOffset = audioCodecId == 10 ? 2 : 1;
			        			SmoothStreamingMediaPacket smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			        			smoothStreamingMediaPacket.setType(8);
			        			smoothStreamingMediaPacket.setTimecode(adjTimecode);
			        			// When encrypting, the encrypted fragments replace the packet's
			        			// data, and the result is recorded in the fragment's sample data
			        			// for its header.
			        			if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
			        			{
			        				PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio,data,audioDataOffset,size-audioDataOffset);
			        				if(playReadyEncryptionResult != null)
			        				{
					        			smoothStreamingMediaPacket.setFragmentList(playReadyEncryptionResult.getFragments());
				        				pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
			        				}
			        			}
			        			else
			        			{
				        			smoothStreamingMediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, audioDataOffset, size-audioDataOffset));
			        			}
			        			// The packet goes both to the packetizer and to the pending
			        			// fragment, whose frame list feeds the header writer.
			        			smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, smoothStreamingMediaPacket);
			        			pendingAudioFragment.frames.add(smoothStreamingMediaPacket);
			        			pendingAudioFragment.size += smoothStreamingMediaPacket.getSize();
		        			}
			        	}
					}
				}
			}
			else if (type == 9)
			{
				// Type 9 is handled as video. The first five bytes are the frame/codec byte, the
				// packet type and a three-byte composition offset, so the payload starts at offset
				// 5.
				if (size<5)
					break packetBlock;

				byte[] data = amfPacket.getData();

				int dataOffset = 5;
				int dataSize = size - dataOffset;

				int videoHeaderByte = (int) data[0] & 0xff;
				int videoPacketType = (int) data[1] & 0xff;

				int videoCodecId = FLVUtils.getVideoCodec(videoHeaderByte);
				// Only codec id 7, decoded with the H.264 helpers, is handled. Other video is
				// ignored.
				if(videoCodecId == 7)
				{
					if(videoCodecId == 7 && videoPacketType != 1)
					{
						// Packet type 0 is the codec config, which supplies the codec private data
						// and the picture sizes. Types other than 0 and 1 are ignored.
						if(videoPacketType == 0)
						{
		        			h264CodecConfigPart = H264Utils.breakApartAVCC(data,dataOffset,dataSize);
		    				h264CodecConfigInfo = H264Utils.decodeAVCC(data,dataOffset);
		    				if(h264CodecConfigPart != null)
		    				{
					    		byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
					    		mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
		    				}
		    				mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
		    				mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(Base64.subSequence(1088 / 209, ""));
						}
					}
					else
					{
						// Any non-config packet marks video as present, even one dropped below
						// while waiting for a keyframe.
						int frameType = FLVUtils.getFrameType(videoHeaderByte);
						videoExists = true;
						int frameTimeCodeOffset = 0;
		        		if(videoCodecId == 7 && size >= 5)
		        		{
		        			// Converts the composition offset from ms to 100-nanosecond units for
		        			// the sample's CTTS.
		        			frameTimeCodeOffset = FLVUtils.getVideoTimecodeOffset(data)*10000;
		        		}

						// Only clearStreamState re-arms this gate.
						if(waitingForKeyFrame && frameType != FLVUtils.FLV_KFRAME)
						{
							// drop leading frames until keyframe
							break packetBlock;
						}
						// Tells the audio path to cut an aligned audio fragment.
						if(frameType == FLVUtils.FLV_KFRAME) {
							videoHitKeyFrame = true;
						}
						waitingForKeyFrame = false;

		        		// Without a config packet, the stream's stored config for this time is
		        		// used, skipping its five header bytes. Only the parts are filled, not
		        		// h264CodecConfigInfo.
		        		if(h264CodecConfigPart == null)
		        		{
			        		AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(timecode);
			        		if(videoConfigPacket != null)
			        		{
			        			h264CodecConfigPart = H264Utils.breakApartAVCC(videoConfigPacket.getData(),5,videoConfigPacket.getSize()-5);
			        		}
		        		}

		        		// Frames that arrive before any config is known are dropped after passing
		        		// the keyframe gate.
		        		if(h264CodecConfigPart != null)
		        		{
		        			if(pendingVideoFragment != null)
		        			{
		        				// Video fragments end only at a keyframe, and never while empty.
		        				boolean saveVideoFragment = frameType == FLVUtils.FLV_KFRAME && pendingVideoFragment.frames.size() > 0;

		        				// A keyframe that arrives before the minimum duration is passed
		        				// over as a cut point three times, and the fourth consecutive
		        				// short keyframe cuts anyway. With a 5000 ms minimum and keyframes
		        				// every 500 ms, the keyframe at 2000 ms ends the fragment.
		        				if(saveVideoFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
		        				{
		        					long pendingVideoFragmentDuration = adjTimecode - pendingVideoFragment.startTime;
		        					// A zero or negative span never blocks the cut.
		        					if(pendingVideoFragmentDuration > 0 && pendingVideoFragmentDuration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000))
		        					{
		        						r_break:
		        						do
		        						{
		        							videoMinDurationSkipBreakCount++;
		        							if(videoMinDurationSkipBreakCount >= 4)
		        							{
		        								break r_break;
		        							}
		        							saveVideoFragment = false;
		        						}while(false);
		        					}
		        				}

		        				if(saveVideoFragment)
		        				{
			        				pendingVideoFragment.duration = adjTimecode - pendingVideoFragment.startTime;
			        				if (pendingVideoFragment.duration<0)
			        					pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, adjTimecode);
			        				pendingVideoFragments.add(pendingVideoFragment);
			        				smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime,adjTimecode);
			        				// Reset so the next fragment again gets three skips.
			        				videoMinDurationSkipBreakCount = 0;
			        				fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
			        				fragmentDurationIndex++;

			        				// Runs once, after the third ended video fragment. Later
			        				// fragments overwrite the ring without another check.
			        				if(fragmentDurationIndex == fragmentDurations.length)
			        				{
			        					String verStr = "";
			        					boolean verPass = true;
			        					for(int i=0;i<fragmentDurations.length;i++)
			        					{
			        						if(i > 0)
			        						{
			        							verStr+="";
			        						}
			        						// Integer division truncates to tenths before scaling,
			        						// so 41000000 gives 4.1 and fails while 40999999 gives
			        						// 4.0 and passes.
			        						double duration = fragmentDurations[i]/1000000L/10.0;
			        						if(duration  >= 4.1)
			        						{
			        							verPass = false;
			        						}
			        						verStr += duration + "";
			        					}
			        					if(verPass)
			        					{
			        						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.lastIndexOf("", 847 / 152)+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(-7 - -27, "")+verStr+"");
			        					}
			        					else
			        					{
			        						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.lastIndexOf("", -22 - -63)+smoothStreamingPacketizer.getContextStr()+JSON.lastIndexOf("", 47 - 2)+verStr+"");
			        					}
			        				}

			        				// As with audio, headers are produced only for fragments that
			        				// have readAheadSize successors.
			        				Map<Long,SmoothStreamingFragmentHeader> videoHeadersMap = buildVideoFragmentHeaders(pendingVideoFragments);
			        				Set<Long> keySet = videoHeadersMap.keySet();
			        				Iterator<Long> iterator = keySet.iterator();
			        				while (iterator.hasNext())
			        				{
			        					long startTime = iterator.next();
			        					SmoothStreamingFragmentHeader header = videoHeadersMap.get(startTime);
			            				smoothStreamingPacketizer.setFragmentVideoHeader(startTime, header, mediaInfoVideo);
			        				}
			        				videoHeadersMap.clear();

			        				pendingVideoFragment = null;
		        				}
		        			}

		        			// Opens the next fragment at this frame. Encryption sample data is
		        			// created only when a video encryptor is set.
		        			if(pendingVideoFragment == null)
		        			{
			        			pendingVideoFragment = new SmoothStreamingPendingFragment();
			        			if(pendingVideoFragment.startTime == -1)
			        			{
			        				pendingVideoFragment.startTime = adjTimecode;
			        			}
			        			smoothStreamingPacketizer.startFragmentVideo(adjTimecode);
				        		if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
				        			pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
		        			}

		        			// Backwards frames are counted and not added.
		        			if(lastAdjVideoTimecode >= 0 && adjTimecode < lastAdjVideoTimecode)
		        			{
		        				if(lastAdjVideoTimecodeWarning)
		        				{
		        					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(1559 / 242, "")+smoothStreamingPacketizer.getContextStr()+JSON.lastIndexOf("", -43 - -26)+adjTimecode+""+lastAdjVideoTimecode);
		        					lastAdjVideoTimecodeWarning = false;
		        				}
		        				lastAdjVideoTimecodeBackwardsCount++;
		        			}
		        			else
		        			{
			        			lastAdjVideoTimecode = adjTimecode;
			        			lastAdjVideoTimecodeBackwardsCount = 0;

			        			// adjust from the stream codec nal unit length to the media packet nal unit length:
			        			int packetNALUnitSizeLen = 4;
			        			// The config's length-field size defaults to 4 when only the
			        			// stream-derived parts are known. When it differs from 4, frames
			        			// are rewritten with 4-byte length fields into a copy that starts
			        			// at offset 0.
			        			if(h264CodecConfigInfo != null)
			        			{
			        				packetNALUnitSizeLen = h264CodecConfigInfo.nalUnitLen;
			        			}
			        			int streamNALUnitSizeLen = 4;
			        			if(packetNALUnitSizeLen != streamNALUnitSizeLen)
			        			{
					        		byte[] data2 = H264Utils.fixNALUnitSizeLen(data, dataOffset, dataSize, packetNALUnitSizeLen, streamNALUnitSizeLen);
					        		// If the rewrite returns null, the original bytes are used
					        		// unchanged.
					        		if(data2 != null)
					        		{
					        			data = data2;
					        			dataOffset = 0;
					        			dataSize = data.length;
					        		}
			        			}

		        				PacketFragmentList dataFragmentList = null;

		        				// Major version 2 and above keep length-prefixed samples, leaving
		        				// smoothPlayReadyH264ClearSize bytes clear when encrypting. Older
		        				// versions get delimited NAL units built with the config parts.
		        				if(smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
		            			{
		            				// H264 video isn't Annex B, we are using the AVCC format, so we only have to convert from the stream packet header size to the media packet header size
					        		if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
					        		{
					        			PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo,data,dataOffset,dataSize,smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
				            			if(playReadyEncryptionResult != null)
				            			{
						        			dataFragmentList = playReadyEncryptionResult.getFragments();
					        				pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
				            			}
					        		}
					        		else {
					        			dataFragmentList = new PacketFragmentList();
						        		dataFragmentList.addPacketFragment(new PacketFragment(data,dataOffset,dataSize));
					        		}
		            			}
		            			else
		            			{
			                		dataFragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(data,dataOffset,dataSize,frameType,h264CodecConfigPart);
		            			}

		                		// A null list from either path drops the frame, although
		                		// lastAdjVideoTimecode has already advanced.
		                		if(dataFragmentList != null)
		                		{
		                			SmoothStreamingMediaPacket smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
		                			smoothStreamingMediaPacket.setType(9);
		                			smoothStreamingMediaPacket.getFragmentList().addPacketFragments(dataFragmentList);
		                			smoothStreamingMediaPacket.setTimecode(adjTimecode);
		                			smoothStreamingMediaPacket.setCTTS(frameTimeCodeOffset);
		                			smoothStreamingMediaPacket.setFrameType(frameType);
		                			smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, smoothStreamingMediaPacket);
		                			pendingVideoFragment.frames.add(smoothStreamingMediaPacket);
		                			pendingVideoFragment.size += dataFragmentList.size();
		                		}
		        			}
		        		}
					}
				}
			}
			else if (type == 18 || type == 15)
			{
				// Types 18 and 15 go to the data handler only when data events are on, and they
				// never create fragments.
				if(smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if(dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(amfPacket);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The packet is dropped, and any state changed before the throw stays changed.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.lastIndexOf("", 7 + 76)+e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards frames on either track reset timecode tracking.
		// Pending fragments survive.
		if(lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			// if we are getting a bunch of errors in a row then reset the stream
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(79 + 95, "")+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(57 * 53, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.subSequence(28 - -17, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			this.resetStream(stream);
		}
	}

	/**
	 * Gives bits per second over the listed fragments: bytes times 8 times 10000000, divided by
	 * the total duration in 100-nanosecond units. 500000 bytes across 20000000 (2 s) gives
	 * 2000000. A zero total duration gives 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingFragmentList)
	{
		long duration = 0;
		long size = 0;
		for(SmoothStreamingPendingFragment pendingFragment : pendingFragmentList)
		{
			duration += pendingFragment.duration;
			size += pendingFragment.size;
		}
		if(duration > 0)
		{
			long calculatedBitrate = (size*8*10000000L)/duration;
			return (int)calculatedBitrate;
		}
		return 0;
	}

    private final Map<Long,SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragmentList)
    {
    	Map<Long,SmoothStreamingFragmentHeader> result = new HashMap<Long,SmoothStreamingFragmentHeader>();

    	// Each pass emits the oldest fragment. The loop stops when readAheadSize fragments remain,
    	// because they are the look-ahead for the next one.
    	while(pendingFragmentList.size() > smoothStreamingPacketizer.readAheadSize) {

        	// The bitrate is computed once, over every queued fragment, while none is known.
        	if(mediaInfoVideo.getVideoBitrate() <= 0)
        	{
        		int calculatedBitrate = computeBitrate(pendingFragmentList);
        		if(calculatedBitrate > 0)
        		{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.lastIndexOf("", 67 - 37)+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(57 * 37, "")+calculatedBitrate);
        			mediaInfoVideo.setVideoBitrate(calculatedBitrate);
        		}
        	}

        	try {

	    		// After the oldest is removed, index 0 is its successor, and that successor's
	    		// start time ends this fragment's sample run.
	    		SmoothStreamingPendingFragment pendingVideoFragment = pendingFragmentList.remove(0);
        		long lastTimecode = pendingFragmentList.get(0).startTime;

		        MP4FragmentWriterContext context = new MP4FragmentWriterContext();

		        MP4FragmentWriterMedia videoMedia = new MP4FragmentWriterMedia();
		        videoMedia.packets = pendingVideoFragment.frames;
		        videoMedia.lastTimecode = lastTimecode;
		        videoMedia.timescaleAdjust = 1;
		        videoMedia.playReadySampleData = pendingVideoFragment.playReadySampleData;
	    		if(videoMedia.playReadySampleData != null)
	    		{
	    			videoMedia.playReadySampleData.flush();
	    		}
		        videoMedia.startTimecode = pendingVideoFragment.startTime;
		        videoMedia.duration = pendingVideoFragment.duration;

		        // Start times and durations of the next readAheadSize fragments, oldest first, for
		        // the header.
		        videoMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
		        videoMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
		        for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
		        {
		    		videoMedia.readAheadStartTimes[i] = pendingFragmentList.get(i).startTime;
		    		videoMedia.readAheadDurations[i] = pendingFragmentList.get(i).duration;
		        }

		        // Sizing first lets the buffer be allocated exactly. metaSize is the running write
		        // offset that each writer returns.
		        int fragmentSize = MP4FragmentWriter.getFragmentSize(videoMedia, false);
		        int mdatSize = MP4FragmentWriter.getMediaSize(videoMedia);
				byte[] videoMetaDataAtoms = new byte[fragmentSize];

		        int metaSize = 0;
		        // The order matters. moof holds mfhd and traf, and traf holds tfhd, trun, sdtp,
		        // the optional encryption atom and the uuid atom. Then comes the mdat header,
		        // which declares mdatSize bytes of media.
		        metaSize=MP4FragmentWriter.writeStartMOOF(videoMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeAtomMFHD(videoMetaDataAtoms, metaSize, context, videoMedia);

		        metaSize=MP4FragmentWriter.writeStartTRAF(videoMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeAtomTFHD(videoMetaDataAtoms, metaSize, context, videoMedia);

				metaSize=MP4FragmentWriter.writeAtomTRUN(videoMetaDataAtoms, metaSize, context, videoMedia);
				metaSize=MP4FragmentWriter.writeAtomSDTP(videoMetaDataAtoms, metaSize, context, videoMedia);
				if(videoMedia.playReadySampleData != null)
				{
					metaSize=MP4FragmentWriter.writeAtomPlayReadyTrackUUID(videoMetaDataAtoms, metaSize, context, videoMedia);
				}
				metaSize=MP4FragmentWriter.writeAtomUUID(videoMetaDataAtoms, metaSize, context, videoMedia);

		        metaSize=MP4FragmentWriter.writeStopTRAF(videoMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeStopMOOF(videoMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeStartMDAT(videoMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeStopMDAT(videoMetaDataAtoms, metaSize, context, mdatSize);

		        SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
		        fragmentHeader.setHeaderData(new PacketFragment(videoMetaDataAtoms,0,fragmentSize));
				// Keyed by start time, the same key used when the fragment was opened on the
				// packetizer.
				result.put(new Long(pendingVideoFragment.startTime), fragmentHeader);

        	}
        	catch(Exception e)
        	{
        		// The fragment was already removed from the queue, so it gets no header.
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.lastIndexOf("", 46 - 39)+e.toString());
        		e.printStackTrace();
        	}
    	}

    	return result;
    }

    /**
     * Audio counterpart of the video header builder, with the same read-ahead rule, bitrate step
     * and atom order.
     */
    private final Map<Long,SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragmentList)
    {
    	Map<Long,SmoothStreamingFragmentHeader> result = new HashMap<Long,SmoothStreamingFragmentHeader>();

    	while(pendingFragmentList.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		if(mediaInfoAudio.getAudioBitrate() <= 0)
    		{
    			int calculatedBitrate = computeBitrate(pendingFragmentList);
        		if(calculatedBitrate > 0)
        		{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(59 * 61, "")+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(7 + 40, "")+calculatedBitrate);
    				mediaInfoAudio.setAudioBitrate(calculatedBitrate);
        		}
    		}

    		try
    		{

	    		// After removal, index 0 is the next fragment, whose start time bounds this one.
	    		SmoothStreamingPendingFragment pendingAudioFragment = pendingFragmentList.remove(0);
        		long lastTimecode = pendingFragmentList.get(0).startTime;

		        MP4FragmentWriterContext context = new MP4FragmentWriterContext();

		        MP4FragmentWriterMedia audioMedia = new MP4FragmentWriterMedia();
		        audioMedia.packets = pendingAudioFragment.frames;
		        audioMedia.lastTimecode = lastTimecode;
		        audioMedia.timescaleAdjust = 1;
		        audioMedia.playReadySampleData = pendingAudioFragment.playReadySampleData;
	    		if(audioMedia.playReadySampleData != null)
	    		{
	    			audioMedia.playReadySampleData.flush();
	    		}
		        audioMedia.startTimecode = pendingAudioFragment.startTime;
		        audioMedia.duration = pendingAudioFragment.duration;

		        audioMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
		        audioMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
		        for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
		        {
		        	audioMedia.readAheadStartTimes[i] = pendingFragmentList.get(i).startTime;
		        	audioMedia.readAheadDurations[i] = pendingFragmentList.get(i).duration;
		        }

		        int fragmentSize = MP4FragmentWriter.getFragmentSize(audioMedia, false);
		        int mdatSize = MP4FragmentWriter.getMediaSize(audioMedia);
				byte[] audioMetaDataAtoms = new byte[fragmentSize];

		        int metaSize = 0;

		        metaSize=MP4FragmentWriter.writeStartMOOF(audioMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeAtomMFHD(audioMetaDataAtoms, metaSize, context, audioMedia);

		        metaSize=MP4FragmentWriter.writeStartTRAF(audioMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeAtomTFHD(audioMetaDataAtoms, metaSize, context, audioMedia);

				metaSize=MP4FragmentWriter.writeAtomTRUN(audioMetaDataAtoms, metaSize, context, audioMedia);
				metaSize=MP4FragmentWriter.writeAtomSDTP(audioMetaDataAtoms, metaSize, context, audioMedia);
				if(audioMedia.playReadySampleData != null)
				{
					metaSize=MP4FragmentWriter.writeAtomPlayReadyTrackUUID(audioMetaDataAtoms, metaSize, context, audioMedia);
				}
				metaSize=MP4FragmentWriter.writeAtomUUID(audioMetaDataAtoms, metaSize, context, audioMedia);

		        metaSize=MP4FragmentWriter.writeStopTRAF(audioMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeStopMOOF(audioMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeStartMDAT(audioMetaDataAtoms, metaSize, context);
		        metaSize=MP4FragmentWriter.writeStopMDAT(audioMetaDataAtoms, metaSize, context, mdatSize);

		        SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
		        fragmentHeader.setHeaderData(new PacketFragment(audioMetaDataAtoms,0,fragmentSize));

				result.put(new Long(pendingAudioFragment.startTime), fragmentHeader);

    		}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence(43 * 41, "")+e.toString());
        		e.printStackTrace();
        	}
    	}

    	return result;
    }


    /**
     * Builds text-track fragments for queued data payloads, again holding back readAheadSize
     * fragments. Unlike audio and video, the payload is copied into the same buffer after the mdat
     * header, so the result is a complete fragment.
     */
    private final Map<Long,SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingDataFragmentList)
    {
    	SmoothStreamingPendingDataFragment pendingDataFragment = null;
    	Map<Long,SmoothStreamingFragmentHeader> result = new HashMap<Long,SmoothStreamingFragmentHeader>();

    	while(pendingDataFragmentList.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		try
    		{
	    	    pendingDataFragment = pendingDataFragmentList.remove(0);

	    	    String dataPayload = pendingDataFragment.dataPayload;
	    	    // A null payload yields an empty mdat.
	    	    if(dataPayload == null)
	    	    	dataPayload = "";

		        long startTime = pendingDataFragment.startTime;
		        long duration = pendingDataFragment.duration;

		        MP4FragmentWriterContext context = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia dataMedia = new MP4FragmentWriterMedia();
		        dataMedia.timescaleAdjust = 1;
		        dataMedia.startTimecode = startTime;
		        dataMedia.duration = duration;

		        dataMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
		        dataMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
		        for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
		        {
		        	dataMedia.readAheadStartTimes[i] = pendingDataFragmentList.get(i).startTime;
		        	dataMedia.readAheadDurations[i] = pendingDataFragmentList.get(i).duration;
		        }

		        int dataPayloadSize = dataPayload.length();
		        int metaSize = MP4TextTrackFragmentWriter.getFragmentSize(dataMedia);

		        // The buffer size is the atom bytes plus the payload's character count.
		        int fragmentSize = metaSize+dataPayloadSize;
		        byte[] dataMetaDataAtoms = new byte[fragmentSize];

		        metaSize=0;
		        metaSize=MP4TextTrackFragmentWriter.writeStartMOOF(dataMetaDataAtoms, metaSize, context);
		        metaSize=MP4TextTrackFragmentWriter.writeAtomMFHD(dataMetaDataAtoms, metaSize, context, dataMedia);

		        metaSize=MP4TextTrackFragmentWriter.writeStartTRAF(dataMetaDataAtoms, metaSize, context);
		        metaSize=MP4TextTrackFragmentWriter.writeAtomTFHD(dataMetaDataAtoms, metaSize, context, dataMedia);

				metaSize=MP4TextTrackFragmentWriter.writeAtomTRUN(dataMetaDataAtoms, metaSize, context, dataMedia);
				metaSize=MP4TextTrackFragmentWriter.writeAtomSDTP(dataMetaDataAtoms, metaSize, context, dataMedia);
				metaSize=MP4TextTrackFragmentWriter.writeAtomUUID(dataMetaDataAtoms, metaSize, context, dataMedia);

		        metaSize=MP4TextTrackFragmentWriter.writeStopTRAF(dataMetaDataAtoms, metaSize, context);
		        metaSize=MP4TextTrackFragmentWriter.writeStopMOOF(dataMetaDataAtoms, metaSize, context);
		        metaSize=MP4TextTrackFragmentWriter.writeStartMDAT(dataMetaDataAtoms, metaSize, context);
		        MP4TextTrackFragmentWriter.writeStopMDAT(dataMetaDataAtoms, metaSize, context, dataPayloadSize);

		        // The payload goes at the offset returned by writeStartMDAT, right after the mdat
		        // header.
		        System.arraycopy(dataPayload.getBytes(),0, dataMetaDataAtoms, metaSize, dataPayload.length());

		        SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
		        fragmentHeader.setHeaderData(new PacketFragment(dataMetaDataAtoms,0,fragmentSize));

				result.put(new Long(pendingDataFragment.startTime), fragmentHeader);
    		}
    		catch(Exception e)
    		{
        		// The data fragment was already removed, so it gets no header.
        		WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.subSequence(147 / 39, "")+e.toString());
        		e.printStackTrace();
    		}
    	}

    	return result;
    }

    /**
     * Asks the handler for the payload at this millisecond timecode, and queues a fragment
     * starting at timecode*10000 that lasts dataEventFrequency*10000 (1000 ms gives 10000000).
     * With no handler nothing is queued, yet the caller still advances its last-callback time.
     */
    public void performDataTrackCallbacks(long timecode)
    {
    	IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
    	if(dataTrackHandler == null)
    		return;

		String dataPayload = dataTrackHandler.getTrackData(timecode);
		long duration = smoothStreamingPacketizer.dataEventFrequency*10000;

		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		pendingDataFragment.startTime = timecode*10000L;
		pendingDataFragment.duration = duration;

		pendingDataFragment.dataPayload = dataPayload;

		pendingDataFragments.add(pendingDataFragment);

		Map<Long,SmoothStreamingFragmentHeader> dataHeadersMap = buildDataFragmentHeaders(pendingDataFragments);
		Set<Long> keySet = dataHeadersMap.keySet();
		Iterator<Long> iterator = keySet.iterator();
		while (iterator.hasNext())
		{
			long startTime = iterator.next();
			SmoothStreamingFragmentHeader header = dataHeadersMap.get(startTime);
			// Each ready header is sent with the current frequency-based duration.
			smoothStreamingPacketizer.addDataFragment(startTime, duration, header);
		}
		dataHeadersMap.clear();
    }

    /*
     *  audio timecode adjustment
     */

    protected long lastAudioAdjSampleRate = -1;
    /**
     * The sample rate as a BigInteger for the overflow branch. It is set together with
     * lastAudioAdjSampleRate, which is -1 until the first counted frame.
     */
    protected BigInteger lastAudioAdjSampleRateObj = null;
    /**
     * Running audio position in samples, not in 100-nanosecond units.
     */
    protected long lastAudioAdjTimecode = -1;
	/**
	 * When true, prints each frame's timecode error and resyncs to standard output.
	 */
	protected boolean debugAudioAdjTimecodes = false;
	/**
	 * Multiplier in the BigInteger conversion of large sample counts to adjTimecode.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(JSON.lastIndexOf("> !\"#$%&", -15 - -62));
}
