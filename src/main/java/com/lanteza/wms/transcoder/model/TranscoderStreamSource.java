/*
 * Holds the source side of one transcoder stream and links it to its transcoder. The video and
 * audio parts are created with this object as their owner and are pointed at it again in init.
 * init must run after the properties are filled, because the video part reads its decoding-log
 * setting from them at that point.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * The source side of a transcoder stream (template &lt;Source&gt;): its video and audio settings and properties
 */
public class TranscoderStreamSource
{
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo(this);
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio(this);
	private WMSProperties properties = new WMSProperties();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;

	public TranscoderStreamSource()
	{
	}

	/**
	 * The null checks are needed because setVideo and setAudio may have stored null in either
	 * part.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;

		if (video != null)
			video.init(this);
		if (audio != null)
			audio.init(this);
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamSourceVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamSourceAudio audio)
	{
		this.audio = audio;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public String toString()
	{
		return "{TranscoderStreamSource: video:" + video + ", audio:" + audio + "}";
	}
}
