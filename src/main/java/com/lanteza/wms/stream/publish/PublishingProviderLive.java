/*
 * Relays a live stream's buffered packets to a Publisher, driven by repeated play calls. The
 * constructor notes the newest buffered packet so only later packets go out. The first play that
 * finds packets picks a start point: the buffer's end plus the stream's last keyframe, or an
 * earlier keyframe when startOnPreviousKeyFrame is set. Later calls forward every packet whose seq
 * is past lastSeq. sendPacket measures each timecode from lastTimecode, adds timeOffset, and sends
 * metadata and codec config once ahead of the first media. play returns false once duration has
 * elapsed, or when the stream vanishes and stopIfStreamMissing is set.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider {

	/**
	 * Added to every outgoing timecode after it is measured from lastTimecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean needsStart = true;
	/**
	 * Seq of the last packet handed to the publisher; -1 means nothing seen yet.
	 */
	private long lastSeq = -1;
	/**
	 * Zero point for outgoing timecodes; packets older than this are dropped in sendPacket.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * Only video packets are held back while this is set; audio and data still pass.
	 */
	private boolean waitForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	private long duration = 0;
	private boolean playing = true;
	private long startTimeMillis = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Upper bound, in ms of summed video gaps, for the backward search for an earlier keyframe.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Video span between the chosen earlier keyframe and the buffer's newest video packet. While
	 * positive, that much of the newest video is withheld on each call.
	 */
	private long previousKeyFrameDelta = 0;
	private boolean stopIfStreamMissing = true;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		// With no stream or an empty buffer, lastSeq stays -1 and debugEnabled stays false,
		// because the early returns skip the logger lookup.
		if (stream == null) {
			return;
		}

		List<AMFPacket> amfPackets = stream.getPlayPackets();
		if (amfPackets.size() == 0)
			return;
		
		AMFPacket amfPacket = amfPackets.get(amfPackets.size()-1);
		lastSeq = amfPacket.getSeq();
		lastTimecode = amfPacket.getAbsTimecode();

		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	@Override
	public void close() {
	}

	@Override
	public boolean play(Publisher publisher) {
		MediaStreamMap streamMap = publisher.getAppInstance().getStreams();
		
		long currentTime = System.currentTimeMillis();
		
		if (startTimeMillis < 0)
			startTimeMillis = currentTime;

		// duration is compared with wall-clock time since the first play call, not with media
		// time.
		if (duration > 0 && (currentTime - startTimeMillis) >= duration)
			playing = false;
		else
		{
			IMediaStream stream = streamMap.getStream(streamName);
			if (stream == null)
			{
				if (stopIfStreamMissing)
					playing = false;
			}
			else
			{
				List<AMFPacket> amfPackets = stream.getPlayPackets();
				if (amfPackets.size()>0)
				{
					if (realTimeStart < 0)
						realTimeStart = currentTime;
					if (needsStart)
					{
						// Default start: the newest packet, with the stream's last keyframe sent
						// separately so decoding can begin.
						AMFPacket lastPacket = amfPackets.get(amfPackets.size()-1);
						AMFPacket lastKeyFramePacket = stream.getLastKeyFrame();
						// Walks video packets backwards, summing gaps: negative gaps count 0 and
						// gaps over 1500 ms count 1000/30 = 33 ms. It stops at the first keyframe,
						// or once the sum reaches startOnPreviousBufferTime. Example: at 40 ms per
						// frame and 4100, it gives up after 103 gaps (4120 ms).
						if (startOnPreviousKeyFrame)
						{
							long previousTC = -1;
							long totalDur = 0;
							for(int i=amfPackets.size()-1;i>=0;i--)
							{
								AMFPacket testPacket = amfPackets.get(i);
								if (testPacket != null && testPacket.getType() == 9)
								{
									long curTC = testPacket.getAbsTimecode();
									if (previousTC >= 0)
									{
										long dur = previousTC - curTC;
										if (dur < 0)
											dur = 0;
										
										if (dur > 1500)
											dur = 1000/30;
										
										totalDur += dur;
										
										if (totalDur >= startOnPreviousBufferTime)
											break;
									}
									previousTC = curTC;
									
									if (FLVUtils.isVideoKeyFrame(testPacket))
									{
										lastPacket = testPacket;
										// Starting on a buffered keyframe, so no separate keyframe
										// send is needed.
										lastKeyFramePacket = null;
										
										long keyFrameTC = testPacket.getAbsTimecode();
										previousTC = keyFrameTC;
										long tcAtEnd = keyFrameTC;
										// Measures forward from the keyframe to the newest video
										// packet with the same gap rules. Example: keyframe at
										// 10000 and newest video at 12000 give a delta of 2000.
										for(int k = i+1;k<amfPackets.size();k++)
										{
											testPacket = amfPackets.get(k);
											if (testPacket != null && testPacket.getType() == 9)
											{
												long curTC2 = testPacket.getAbsTimecode();
												long dur2 = curTC2 - previousTC;
												if (dur2 < 0)
													dur2 = 0;
												
												if (dur2 > 1500)
													dur2 = 1000/30;
												
												tcAtEnd += dur2;
												previousTC = curTC2;
											}
										}
										
										previousKeyFrameDelta = tcAtEnd - keyFrameTC;
										break;
									}									
								}
							}
						}
						
						if (lastPacket != null)
						{
							// One below the start packet's seq, so the forwarding loop below
							// treats that packet itself as new. This relies on consecutive seqs.
							lastSeq = lastPacket.getSeq()-1;
							lastTimecode = lastPacket.getAbsTimecode();
						}
						
						if (lastKeyFramePacket != null)
						{
							// A null packet sends an empty audio frame at timeOffset to set the
							// timebase. Passing lastTimecode then stamps the keyframe at exactly
							// timeOffset.
							sendPacket(stream, publisher, null, lastTimecode);
							sendPacket(stream, publisher, lastKeyFramePacket, lastTimecode);
						}

						needsStart = false;
					}
					
					AMFPacket lastPacket = amfPackets.get(amfPackets.size()-1);
					// Check to see if there is something new to send
					if (lastPacket.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(-35 - 62, "")+amfPackets.size()+""+lastPacket.getSeq()+""+lastSeq);

						// Index of the first unsent packet. Example: 50 buffered, newest seq 1000,
						// lastSeq 990 gives 40, so indexes 40..49 (seqs 991..1000) go out. A
						// negative value means unsent packets already left the buffer.
						int start = (int)(amfPackets.size()-(lastPacket.getSeq()-lastSeq));
						if (start < 0)
						{
							// We lost some packets somehow
							start = 0;
							waitForKeyFrame = true;
						}
						
						// Create a sub set from the last position
						int stop = amfPackets.size();
						// Scans back from the end. stop moves to just after each video packet
						// while the summed gap stays under previousKeyFrameDelta-1. Packets past
						// stop wait for later calls, because lastSeq only advances on packets
						// actually sent.
						if (previousKeyFrameDelta > 0)
						{
							long previousTC = -1;
							long totalDur = 0;
							for(int i=amfPackets.size()-1;i>=0;i--)
							{
								AMFPacket testPacket = amfPackets.get(i);
								if (testPacket != null && testPacket.getType() == 9)
								{
									long curTC = testPacket.getAbsTimecode();
									if (previousTC >= 0)
									{
										long dur = previousTC - curTC;
										if (dur < 0)
											dur = 0;
										
										if (dur > 1500)
											dur = 1000/30;
										
										totalDur += dur;
										
										if (totalDur >= previousKeyFrameDelta-1)
											break;
										
										stop = i+1;
									}
									previousTC = curTC;
								}
							}
						}
						

						for(int i=start;i<stop;i++)
						{
							AMFPacket amfPacket = amfPackets.get(i);

							if (waitForKeyFrame)
							{
								if (amfPacket.getType() == 9)
								{
									if (FLVUtils.isVideoKeyFrame(amfPacket))
										waitForKeyFrame = false;
									else
										continue;
								}
							}

							sendPacket(stream, publisher, amfPacket, -1);
							lastSeq = amfPacket.getSeq();
						}
					}
				}
			}
		}

		return playing;
	}

	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long keyFrameTC)
	{
		// A non-negative keyFrameTC replaces the packet's own timecode; it is also the only
		// timecode source when packet is null.
		long curTimecode = keyFrameTC < 0 ? packet.getAbsTimecode() : keyFrameTC;
		long timeSinceLast = curTimecode - lastTimecode;
		if (timeSinceLast < 0)
			return;
		
		// Example: lastTimecode 10000, packet at 10040, timeOffset 5000 gives 5040.
		long absTimecode = timeSinceLast + timeOffset;

		// Runs once, before the first packet of any kind. The flag is cleared even when
		// sendOnMetadata is off or the provider throws.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metadata = new ArrayList<AMFPacket>();
						// keyFrameTC is -1 when called from the forwarding loop.
						metaDataProvider.onStreamStart(metadata, keyFrameTC);
						for(AMFPacket metadataPacket : metadata)
						{
							if (metadataPacket != null && metadataPacket.getSize() > 0)
							{
								byte[] mdArry = metadataPacket.getData();
								if (mdArry != null)
								{
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.lastIndexOf("", 1318 / 223)+absTimecode);
									publisher.addDataData(mdArry, mdArry.length, absTimecode);
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(JSON.lastIndexOf("", 559 / 82)+e.toString());
					e.printStackTrace();
				}
			}
			metadataPending = false;
		}
		
		if (packet == null)
		{
			// send "no data" for timebase
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(789 / 124, "")+absTimecode+JSON.lastIndexOf("", -35 - 43));
			byte[] emptyAudio = {};
			publisher.addAudioData(emptyAudio, 0, absTimecode);
		}
		else
		{
			switch (packet.getType())
			{
				case 8:		// audio
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.lastIndexOf("", 59 + 79)+absTimecode+""+packet.getSeq());
					// Config is looked up at the packet's own timecode and sent once, just before
					// the first audio packet. The flag clears even if none is found.
					if (audioConfigPending)
					{
						AMFPacket acc = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						if (acc != null)
							publisher.addAudioData(acc.getData(), acc.getSize(), absTimecode);
						audioConfigPending = false;
					}
					publisher.addAudioData(packet.getData(), packet.getSize(), absTimecode);
					break;
				case 9:		// video
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(92 + 50, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+absTimecode+""+packet.getSeq());
					if (videoConfigPending)
					{
						// Same once-only rule as audio, applied to the first video packet.
						AMFPacket vcc = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						if (vcc != null)
							publisher.addVideoData(vcc.getData(), vcc.getSize(), absTimecode);
						videoConfigPending = false;
					}
					publisher.addVideoData(packet.getData(), packet.getSize(), absTimecode);
					break;
				case 18:	// data
				case 15:	// data (AMF3)
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.lastIndexOf("", -21 + 29)+absTimecode+""+packet.getSeq());
					publisher.addDataData(packet.getData(), packet.getSize(), absTimecode);
					break;
			}
		}
	}

	@Override
	public boolean seek(long seekTimecode) {
		// Seeking is not supported on live input; both overloads report failure.
		return false;
	}

	@Override
	public boolean seek(long seekTimecode, int frameMode) {
		return false;
	}
	
	@Override
	public long getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimestamp) {
		this.realTimeStart = realTimestamp;
	}

	@Override
	public boolean isStartOnPreviousKeyFrame() {
		return startOnPreviousKeyFrame;
	}

	@Override
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame) {
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	@Override
	public long getStartOnPreviousBufferTime() {
		return startOnPreviousBufferTime;
	}

	@Override
	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime) {
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	@Override
	public boolean isStopIfStreamMissing() {
		return stopIfStreamMissing;
	}

	@Override
	public void setStopIfStreamMissing(boolean stopIfStreamMissing) {
		this.stopIfStreamMissing = stopIfStreamMissing;
	}
}
