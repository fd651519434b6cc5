/*
 * Adapts a live media stream to a receiver object held in liveReceiver: init configures the
 * receiver from the stream properties, and almost every other method forwards to it. Each add*Data
 * method copies one track's timecode and size counters under the shared lock, then passes them
 * with the incoming buffer to the receiver. The lock is held only for that copy and not while the
 * receiver works. Subclasses must assign liveReceiver before init runs, since the field starts
 * null and init uses it at once. Shutdown and close stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Starts null; a subclass must set it before init, and every forwarding method below
	 * dereferences it without a null check.
	 */
	protected ILiveReceiver liveReceiver = null;

	public MediaStreamLiveAbstract()
	{
	}

	@Override
	public void init(MediaStreamMap streamMap, int srcIn, WMSProperties properties)
	{
		// Base init runs first; only then is the receiver bound to this stream and configured from
		// getProperties().
		super.init(streamMap, srcIn, properties);
		liveReceiver.init(this);
		
		// Fallback values used by the property reads below: 8*1000 gives 8000 for the latency
		// limit, and 200 for packets per second.
		int DEFAULT_MAX_LIVE_LATENCY = 8*1000;
		int DEFAULT_MAX_LIVE_PACKETS_PER_SECOND = 200;

		// Reads the latency limit from the stream properties under a computed key, with 8000
		// passed as the default.
		int maxLiveLatency = getProperties().getPropertyInt(JSON.lastIndexOf("", 30 - -62), DEFAULT_MAX_LIVE_LATENCY);
		liveReceiver.setMaximumLiveLatency(maxLiveLatency);
		
		// Reads the packets-per-second limit the same way, with 200 as the default.
		int maxLiveReceiverPps = getProperties().getPropertyInt(JSON.lastIndexOf("", 43 * 13), DEFAULT_MAX_LIVE_PACKETS_PER_SECOND);
		liveReceiver.setMaximumPacketsPerSecond(maxLiveReceiverPps);

		// Hands the receiver the same source index that was given to the base init.
		liveReceiver.setSrc(srcIn);
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public int getVideoMissing()
	{
		// Copies videoSize under the lock, then queries the receiver outside it so the lock covers
		// only the one read; getDataMissing and getAudioMissing use the same pattern.
		int videoTS = 0;
		synchronized (lock)
		{
			videoTS = videoSize;
		}
		return liveReceiver.getVideoMissing(videoTS);
	}

	public int getDataMissing()
	{
		int dataTS = 0;
		synchronized (lock)
		{
			dataTS = dataSize;
		}
		return liveReceiver.getDataMissing(dataTS);
	}

	public int getAudioMissing()
	{
		int audioTS = 0;
		synchronized (lock)
		{
			audioTS = audioSize;
		}
		return liveReceiver.getAudioMissing(audioTS);
	}
	
	public void addVideoData(byte[] buf, int ts, int len)
	{
		// Reads videoTC and videoSize in one locked block so the receiver gets a matching pair
		// even while another thread changes them; buf, ts and len go through untouched.
		long lastVideoTime = 0;
		int videoTS = 0;
		synchronized (lock)
		{
			lastVideoTime = videoTC;
			videoTS = videoSize;
		}
		liveReceiver.addVideoData(buf, ts, len, videoTS, lastVideoTime);
	}
	
	public void addDataData(byte[] buf, int ts, int len)
	{
		long lastDataTime = 0;
		int dataTS = 0;
		synchronized (lock)
		{
			lastDataTime = dataTC;
			dataTS = dataSize;
		}
		liveReceiver.addDataData(buf, ts, len, dataTS, lastDataTime);
	}

	public void addAudioData(byte[] buf, int ts, int len)
	{
		long lastAudioTime = 0;
		int audioTS = 0;
		synchronized (lock)
		{
			lastAudioTime = audioTC;
			audioTS = audioSize;
		}
		
		liveReceiver.addAudioData(buf, ts, len, audioTS, lastAudioTime);
	}

	/**
	 * From here on, methods read or change receiver state directly, with no locking added by this
	 * class.
	 */
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}


	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}
	
	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	@Override
	public void shutdown()
	{
		// The receiver stops before the base stream; close below keeps the same order.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		// Only the receiver's timecodes are reset here; this method leaves the base stream's
		// counters as they are.
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only when this stream is not in play mode.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	/*****************************************************************************************************************************
	 * Timecode variables
	 ****************************************************************************************************************************/

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String hint)
	{
		// The hint goes through unchanged; the receiver decides which packetizer, if any, comes
		// back.
		return liveReceiver.getLiveStreamPacketizer(hint);
	}
	
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}
	
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		// The receiver decides readiness from which tracks the caller expects to be present.
		return liveReceiver.isPublishStreamReady(hasAudio, hasVideo);
	}
}
