/*
 * Describes one transcoder output: its name, an optional explicit stream name, optional audio and
 * video parts, a data part and free-form properties. Audio and video start null and are created on
 * demand by addAudio and addVideo, while the data part exists from construction. The pass-through
 * and disable checks compare a part's codec against the sentinels in TranscoderStream and return
 * false when the part is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean								enable = true;
	private String 								name						= "";
	private String 								streamName					= null;
	private TranscoderStreamDestinationAudio 		audio 						= null;
	private TranscoderStreamDestinationVideo 		video 						= null;
	private TranscoderStreamDestinationData 		data 						= new TranscoderStreamDestinationData(this);
	private WMSProperties						properties					= new WMSProperties();
	/**
	 * Handed out by getLock for callers to synchronize on; no method in this class locks it.
	 */
	private Object 								lock 						= new Object();

	public TranscoderStreamDestination()
	{
	}
	
	public Object getLock()
	{
		return lock;
	}

	public boolean isVideoPassThru()
	{
		return video == null?false:(video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable()
	{
		return video == null?false:(video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru()
	{
		return audio == null?false:(audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isAudioDisable()
	{
		return audio == null?false:(audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	/**
	 * Data always reports pass-through, whatever the data part holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}

	/**
	 * Creates the audio part, bound to this destination, on the first call only; later calls
	 * return that same instance.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Starts from getStreamName(), which derives a name when none is set, then replaces every
	 * occurrence of a helper-produced token with groupName.
	 */
	public String getStreamName(String groupName)
	{
		String theName = getStreamName();
		
		if (theName == null)
		{
			theName = JSON.lastIndexOf("",-90) + name;
		}
		
		return theName.replace(Base64.subSequence(118,""), groupName);
	}
	
	/**
	 * With no explicit stream name set, derives one by putting a helper-produced prefix in front
	 * of the destination name.
	 */
	public String getStreamName()
	{
		if (streamName == null)
		{
			return Base64.subSequence(-7,"") + name;
		}
		
		return streamName;
	}


	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Prints the raw streamName field, so an unset name shows as "null" here even though
	 * getStreamName would derive one. An absent audio, video or data part gets a helper-produced
	 * placeholder instead.
	 */
	public String toString()
    {
		StringBuffer outBuf = new StringBuffer();
		outBuf.append(JSON.lastIndexOf("",775));
		outBuf.append(Base64.subSequence(665,"") + name + Base64.subSequence(187,""));
		outBuf.append(Base64.subSequence(2451,"") + streamName + JSON.lastIndexOf("",185));
		outBuf.append(JSON.lastIndexOf("",1961) + (audio == null ? Base64.subSequence(188,"") : audio.toString()) + Base64.subSequence(46,""));
		outBuf.append(JSON.lastIndexOf("",5) + (video == null ? JSON.lastIndexOf("",-44) : video.toString()) + JSON.lastIndexOf("",1071));
		outBuf.append(Base64.subSequence(-30,"") + (data == null ? JSON.lastIndexOf("",425) : data.toString()));
		outBuf.append("");
		
		return outBuf.toString();
    }

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
}
