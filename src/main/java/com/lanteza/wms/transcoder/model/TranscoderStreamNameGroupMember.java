package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A member of a transcoder name group: the name of a destination and the rendition it adds to the group's media list
 */
public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();
	protected String name = null;
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Cleared by validateMembers when the destination disables audio or video; read under lock in
	 * checkRediness.
	 */
	public boolean isAudio = true;
	public boolean isVideo = true;

	public TranscoderStreamNameGroupMember()
	{
	}

	/**
	 * audio codec of the destination; for a pass through destination the codec of the source stream (-1 if not known yet)
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		// Stays -1 when neither a non-pass-through destination codec nor a source stream is
		// available.
		int codec = -1;
		TranscoderStreamDestination destination = stream == null ? null : stream.getDestination(getName());
		TranscoderStreamDestinationAudio audio = destination == null ? null : destination.getAudio();
		// A destination without an audio part also falls back to the source stream's codec.
		if (audio != null && !audio.isPassThrough())
			codec = audio.getCodec();
		else
		{
			IMediaStream source = liveStreamTranscoder == null ? null : liveStreamTranscoder.getStream();
			if (source != null)
				codec = source.getPublishAudioCodecId();
		}
		return codec;
	}

	/**
	 * video codec of the destination; for a pass through destination the codec of the source stream (-1 if not known yet)
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		int codec = -1;
		TranscoderStreamDestination destination = stream == null ? null : stream.getDestination(getName());
		TranscoderStreamDestinationVideo video = destination == null ? null : destination.getVideo();
		// A destination without a video part also falls back to the source stream's codec.
		if (video != null && !video.isPassThrough())
			codec = video.getCodec();
		else
		{
			IMediaStream source = liveStreamTranscoder == null ? null : liveStreamTranscoder.getStream();
			if (source != null)
				codec = source.getPublishVideoCodecId();
		}
		return codec;
	}

	/**
	 * a member is ready when the codecs of its audio and video parts are known
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		boolean audio;
		boolean video;
		synchronized(lock)
		{
			audio = isAudio;
			video = isVideo;
		}

		boolean ready = true;
		// Only enabled parts are checked, so a member with both parts disabled is always ready.
		if (audio && getAudioCodec(liveStreamTranscoder, stream) < 0)
			ready = false;
		if (video && geVideoCodec(liveStreamTranscoder, stream) < 0)
			ready = false;

		// Each call counts exactly one member, ready or not.
		rediness.addMember(ready);
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}
}
