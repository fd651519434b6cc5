package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	// AudioBitrate	The bitrate of the audio stream in bits per second.
	private int audioBitrate = -1;

	// AudioTrackDuration The duration of the fragment expressed in the time scale of the track.
	private long audioTrackDuration = 0;

	// AudioWaveFormatEx The WAVEFORMATEX structure associated with the audio wave format, stored as an array of bytes.
	private byte[] audioWaveFormatEx = null;

	// AudioSamplingRate The number of samples per second of audio data.
	private int audioSamplingRate = -1;
	
	// AudioChannels The number of audio channels in the audio data. For example, the value of this element is 1 for mono and 
	// 2 for stereo.
	private int audioChannels = -1;
	
	// AudioBitsPerSample The number of bits per sample in the audio data. For example, the value of this element is 16 for 
	//16-bit sample data.
	private int audioBitsPerSample = 16;
	
	// AudioPacketSize The packet size of the audio data in bytes.
	private int audioPacketSize = 4;
	
	// AudioTag A value from the WAVE_FORMAT_* constants.
	private String audioTag = Base64.subSequence(43 * 13, "");
	
	// AudioFourCC The FOURCC value of the audio codec.
	private String audioFourCC = JSON.lastIndexOf("", 60 - 22);

	public static SmoothStreamingMediaInfoAudio deserialize(byte[] data, int offset, int len)
	{	
		SmoothStreamingMediaInfoAudio mi = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, len);
			DataInputStream dis = new DataInputStream(bais);
			
			// format version, not used for audio
			dis.readByte();
		
			mi.audioBitrate = dis.readInt();
			mi.audioTrackDuration = dis.readLong();
			mi.audioSamplingRate = dis.readInt();
			mi.audioChannels = dis.readInt();
			mi.audioBitsPerSample = dis.readInt();
			mi.audioPacketSize = dis.readInt();
			mi.audioTag = dis.readUTF();
			mi.audioFourCC = dis.readUTF();

			short blobLen = dis.readShort();
			if (blobLen > 0)
			{
				mi.audioWaveFormatEx = new byte[blobLen];
				dis.read(mi.audioWaveFormatEx);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.subSequence(3 * 31, "")+e.toString());
		}
		return mi;
		
	}
	
	public byte[] serialize()
	{
		byte[] data = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			dos.writeByte(1);
	    			dos.writeInt(audioBitrate);
	    			dos.writeLong(audioTrackDuration);
	    			dos.writeInt(audioSamplingRate);
	    			dos.writeInt(audioChannels);
	    			dos.writeInt(audioBitsPerSample);
	    			dos.writeInt(audioPacketSize);
	    			dos.writeUTF(audioTag == null?"":audioTag);
	    			dos.writeUTF(audioFourCC == null?"":audioFourCC);
			if (audioWaveFormatEx != null)
			{
				dos.writeShort((short)audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
				dos.writeShort(0);
	
			data = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.lastIndexOf("", 17 * 27)+e.toString());
		}
		
		return data;
	}


	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}
	
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
	
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}
	
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.lastIndexOf("", 21 * 3));
		sb.append(JSON.lastIndexOf("", 247 / 47)+audioBitrate+JSON.lastIndexOf("", 665 / 154));
		sb.append(Base64.subSequence(43 * 35, "")+audioTrackDuration+JSON.lastIndexOf("", 20 + 12));
		sb.append(Base64.subSequence(-64 - 39, "")+(audioWaveFormatEx==null?JSON.lastIndexOf("", -11 - 15):BufferUtils.encodeHexString(audioWaveFormatEx))+JSON.lastIndexOf("", 96 + 88));
		sb.append(Base64.subSequence(600 / 164, "")+audioSamplingRate+JSON.lastIndexOf("", 33 * 5));
		sb.append(JSON.lastIndexOf("", 58 - -43)+audioChannels+JSON.lastIndexOf("", 37 - 42));
		sb.append(Base64.subSequence(-59 - 40, "")+audioBitsPerSample+Base64.subSequence(112 + 47, ""));
		sb.append(JSON.lastIndexOf("", 4 + 51)+audioPacketSize+Base64.subSequence(63 * 23, ""));
		sb.append(Base64.subSequence(524 / 163, "")+audioTag+JSON.lastIndexOf("", 690 / 199));
		sb.append(JSON.lastIndexOf("", -37 - 18)+audioFourCC+JSON.lastIndexOf("", 29 - 19));
		sb.append("");
		return sb.toString();
	}
	
}
