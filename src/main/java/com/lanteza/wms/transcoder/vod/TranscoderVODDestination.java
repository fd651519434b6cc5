/*
 * Describes one rendition of a VOD transcoder session: a template destination, taken either whole
 * or as audio only. Only a full rendition whose video is neither pass-through nor disabled gets a
 * frame size holder. That holder is what makes isVideoTranscode true and what receives the encoded
 * size once the source size is known. Frame rounding comes from the target video codec.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * A rendition a VOD transcoder session offers: a template destination (or only its audio) and the frame size its video is encoded at
 */
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	private boolean audioOnly = false;
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination, boolean audioOnly)
	{
		this.streamDestination = streamDestination;
		this.audioOnly = audioOnly;

		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		if (!audioOnly && video != null && !video.isPassThrough() && !video.isDisable())
		{
			TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(),
					video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(), TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec()));
			videoFrameSizeHolder = new TranscoderVideoFrameSizeHolder(frameSize);
		}
	}

	public String getName()
	{
		// The audio only rendition of a destination named "360p" is named "360p_audio", so the two
		// renditions of one destination get distinct names.
		return streamDestination.getName() + (audioOnly ? "_audio" : "");
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoTranscode()
	{
		return videoFrameSizeHolder != null;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	/**
	 * works out the encoded frame size from the size of the source video
	 */
	public void setSourceVideoSize(int width, int height)
	{
		// Zero or negative sizes are ignored and leave the previous size in place; renditions
		// without a holder ignore every size.
		if (videoFrameSizeHolder != null && width > 0 && height > 0)
			videoFrameSizeHolder.calculateActualSize(width, height);
	}
}
