/*
 * Records a stream while also feeding every incoming packet to a LiveReceiver. Each add*Data call
 * first hands the packet to the recording base class. It then copies the track's timecode and size
 * counters under the shared lock and passes them with the buffer to the receiver. init configures
 * the receiver from the stream properties, makes it the recording's metadata provider and reads
 * whether data packets are recorded. The other methods forward to the receiver; trim, close and
 * resetTimecodes also act on the base recorder.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created together with the object, so init can bind it without a subclass assigning it first.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * Default true; init may override it from the properties, and when false data packets skip the
	 * recorder but still reach the receiver.
	 */
	protected boolean recordDataPackets = true;

	@Override
	public void init(MediaStreamMap streamMap, int srcIn, WMSProperties properties)
	{
		super.init(streamMap, srcIn, properties);
		liveReceiver.init(this);
		
		// Same fallbacks as the live-only stream: 8000 for the latency limit and 200 packets per
		// second.
		int DEFAULT_MAX_LIVE_LATENCY = 8*1000;
		int DEFAULT_MAX_LIVE_PACKETS_PER_SECOND = 200;

		// The latency limit is read under a computed key, with 8000 as the default.
		int maxLiveLatency = getProperties().getPropertyInt(Base64.subSequence(49 - 15, ""), DEFAULT_MAX_LIVE_LATENCY);
		liveReceiver.setMaximumLiveLatency(maxLiveLatency);
		
		int maxLiveReceiverPps = getProperties().getPropertyInt(JSON.lastIndexOf("", -48 - -20), DEFAULT_MAX_LIVE_PACKETS_PER_SECOND);
		liveReceiver.setMaximumPacketsPerSecond(maxLiveReceiverPps);

		// Hands the receiver the same source index that was given to the base init.
		liveReceiver.setSrc(srcIn);
		
		// The recorder takes its metadata from the receiver, set here after the receiver has been
		// bound to this stream.
		setMetaDataProvider(liveReceiver);
		// Passing the field as the default keeps it true when the property is absent.
		recordDataPackets = getProperties().getPropertyBoolean(JSON.lastIndexOf("", 25 * 29), recordDataPackets);
	}

	@Override
	public void addVideoData(byte[] buf, int ts, int len)
	{
		// The recorder gets the packet first; the counters are read only after that call returns,
		// so they include any update it made.
		super.addVideoData(buf, ts, len);
		
		long lastVideoTime = 0;
		int videoTS = 0;
		synchronized (lock)
		{
			lastVideoTime = videoTC;
			videoTS = videoSize;
		}
		
		liveReceiver.addVideoData(buf, ts, len, videoTS, lastVideoTime);
	}
	
	@Override
	public void addDataData(byte[] buf, int ts, int len)
	{
		// With recordDataPackets false only the recorder is skipped; the receiver below still
		// receives the packet.
		if (recordDataPackets)
			super.addDataData(buf, ts, len);
		
		long lastDataTime = 0;
		int dataTS = 0;
		synchronized (lock)
		{
			lastDataTime = dataTC;
			dataTS = dataSize;
		}
		
		liveReceiver.addDataData(buf, ts, len, dataTS, lastDataTime);
	}

	@Override
	public void addAudioData(byte[] buf, int ts, int len)
	{
		super.addAudioData(buf, ts, len);
		
		long lastAudioTime = 0;
		int audioTS = 0;
		synchronized (lock)
		{
			lastAudioTime = audioTC;
			audioTS = audioSize;
		}
		
		liveReceiver.addAudioData(buf, ts, len, audioTS, lastAudioTime);
	}
	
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
	
	@Override
	public void shutdown()
	{
		// The receiver stops before the base recorder here, the reverse of the order in close.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		// The base recorder closes before the receiver.
		super.close();
		liveReceiver.close();
	}
	
	@Override
	public void trim()
	{
		// Both are trimmed, the recorder first and then the receiver.
		super.trim();
		liveReceiver.trim();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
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

	public void resetTimecodes()
	{
		// Resets the recording state before clearing the receiver's timecodes.
		super.resetRecord();
		liveReceiver.resetTimecodes();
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
		// Flushes only the receiver; this method does not touch the recorder.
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
		// The hint goes through unchanged to the receiver.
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
