/*
 * Records a published stream by handing each incoming audio, video and data packet to a
 * RecordReceiver built in the constructor, while length and size fall back to MediaStream when the
 * stream is playing. The packet methods and the missing-count methods copy the current size fields
 * under the shared lock, and the packet methods also copy the timecode, then call the receiver
 * outside that lock. init must run before packets arrive, since it configures the receiver and
 * then initializes it.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Created in the constructor and never replaced, so every delegating method can call it
	 * without a null check.
	 */
	private RecordReceiver receiver = null;

	public MediaStreamRecord()
	{
		receiver = new RecordReceiver(this);
	}

	public void init(MediaStreamMap map, int id, WMSProperties props)
	{
		super.init(map, id, props);
		// Both flags come from the stream properties with false as the default, and are set before
		// receiver.init() so the receiver starts with them.
		receiver.setVersionFile(getProperties().getPropertyBoolean(Base64.subSequence(56 - -23, ""), false));
		receiver.setWaitForVideoKeyFrame(getProperties().getPropertyBoolean(JSON.lastIndexOf("", -24 - -28),false));
		receiver.init();
	}

	/**
	 * Empty overrides here, in reset and in trim, keep the inherited versions from running on a
	 * recording stream.
	 */
	public void resetNoLookup()
	{
	}

	public void reset()
	{
	}

	public void resetRecord()
	{
		receiver.resetRecord();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		if (!isPlay())
			receiver.updateLoggingValues();
	}

	public double length()
	{
		double length = 0.0;
		// A playing stream reports the inherited length; otherwise the receiver's recorded length
		// is used, and size follows the same rule.
		if (isPlay())
			length = super.length();
		else
			length = receiver.length();

		return length;
	}

	public long size()
	{
		long length = 0;
		if (isPlay())
			length = super.size();
		else
			length = receiver.size();

		return length;
	}

	public void publish()
	{
		receiver.publish();
		// Only the inherited reset does work here, since this class's own reset is empty.
		super.reset();
	}

	public void trim()
	{
	}

	public void startPublishing()
	{
		receiver.startPublishing();
	}

	public void stopPublishing()
	{
		receiver.stopPublishing();
	}

	public void addDataData(byte[] packet, int off, int len)
	{
		long dataTC;
		int dataSize;
		// Copying the timecode and size together under the lock gives the receiver a consistent
		// pair, and the receiver's work then runs without holding the lock; the audio and video
		// methods follow the same pattern.
		synchronized (lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}

		receiver.addDataData(packet, off, len, dataSize, dataTC);
	}

	public void addVideoData(byte[] packet, int off, int len)
	{
		long videoTC;
		int videoSize;
		synchronized (lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}

		receiver.addVideoData(packet, off, len, videoSize, videoTC);
	}

	public void addAudioData(byte[] packet, int off, int len)
	{
		long audioTC;
		int audioSize;
		synchronized (lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}

		receiver.addAudioData(packet, off, len, audioSize, audioTC);
	}

	public int getAudioMissing()
	{
		int audioSize = 0;
		// Only the size is copied; the receiver derives the missing count from it.
		synchronized (lock)
		{
			audioSize = this.audioSize;
		}
		return receiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized (lock)
		{
			videoSize = this.videoSize;
		}
		return receiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized (lock)
		{
			dataSize = this.dataSize;
		}
		return receiver.getDataMissing(dataSize);
	}

	public void setVersionFile(boolean version)
	{
		receiver.setVersionFile(version);
	}

	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		receiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int id)
	{
		receiver.setVideoCodecId(id);
	}

	public void setPublishAudioCodecId(int id)
	{
		receiver.setAudioCodecId(id);
	}

	public boolean play()
	{
		// A recording stream never starts playback.
		return false;
	}

}
