/*
 * Holds the audio details of a media stream (sample frequency, channel count, samples per frame
 * and object type) on top of the type, codec id and codec config kept by MediaCodecInfoBase.
 * Copying, equality, hashing, serialize and deserialize each run the base step first and then
 * handle the four audio ints. As a result, the base fields always come first in the byte record
 * and the audio ints follow in declaration order. toString and toCodecsStr turn the fields into
 * text, with the format picked by codec id.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	/**
	 * All four audio fields start at 0, so an object that was never filled in or deserialized
	 * reports zeros for each of them.
	 */
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		// Setting the base type to 8 makes isAudio return true for every object built this way.
		type = 8;
	}
	
	@SuppressWarnings("unused")
	public boolean equals(MediaCodecInfoAudio obj)
	{
		// The base check returns false for a null argument and compares type, codec id and config
		// bytes before any audio field is read.
		if (!super.equals(obj))
			return false;
		return (audioSampleFrequency == obj.audioSampleFrequency && audioChannels == obj.audioChannels && audioSamplesPerFrame == obj.audioSamplesPerFrame && audioObjectType == obj.audioObjectType );
	}

	@SuppressWarnings("unused")
	public @Override int hashCode()
	{
		// Starts from the base hash and folds in each audio field with the same multiply-by-31
		// step, so objects that match under equals also get equal hashes.
		int hashCode = super.hashCode();
		hashCode = 31 * hashCode + audioSampleFrequency;
		hashCode = 31 * hashCode + audioChannels;
		hashCode = 31 * hashCode + audioSamplesPerFrame;
		hashCode = 31 * hashCode + audioObjectType;
		return hashCode;
	}
	
	@SuppressWarnings("unused")
	public void deepCopy(MediaCodecInfoAudio codecInfoAudio)
	{
		// The base copy clones the codec config array, so the two objects share no config bytes
		// afterwards.
		super.deepCopy(codecInfoAudio);
		audioSampleFrequency = codecInfoAudio.audioSampleFrequency;
		audioChannels = codecInfoAudio.audioChannels; 
		audioSamplesPerFrame = codecInfoAudio.audioSamplesPerFrame;
		audioObjectType = codecInfoAudio.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getSerializeSize()
	{
		// The four audio ints take 4 bytes each and add 16 bytes, so a record with no codec config
		// is 12 + 16 = 28 bytes.
		return super.getSerializeSize() + (4 * 4); 
	}
	
	@SuppressWarnings("unused")
	public int serialize(byte[] buffer, int pos)
	{
		// Writing starts where the base header and config end. The returned position is just past
		// the last audio int, so a caller can append more data there.
		int i = super.serialize(buffer, pos);
		BufferUtils.intToByteArray(audioSampleFrequency, buffer, i, 4); i+=4;
		BufferUtils.intToByteArray(audioChannels, buffer, i, 4); i+=4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buffer, i, 4); i+=4;
		BufferUtils.intToByteArray(audioObjectType, buffer, i, 4); i+=4;
		return i;
	}
	
	public byte[] serialize()
	{
		// Sizing the buffer from getSerializeSize makes it exactly as long as what serialize(buf,
		// 0) writes.
		int sz = getSerializeSize();
		byte[] buf = new byte[sz];
		serialize(buf, 0);
		return buf;
	}

	@SuppressWarnings("unused")
	public int deserialize(byte[] buffer, int pos, int length)
	{
		// Fields must be read in the same order serialize wrote them. The length argument is only
		// passed on to the base here.
		int i = super.deserialize(buffer, pos, length);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buffer, i, 4); i+=4;
		audioChannels = BufferUtils.byteArrayToInt(buffer, i, 4); i+=4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buffer, i, 4); i+=4;
		audioObjectType = BufferUtils.byteArrayToInt(buffer, i, 4); i+=4;
		return i;
	}

	public String toString()
	{
		String strObjectType = "";
		// For codec ids 10 and 2 the object type is shown by AACUtils' profile name; for any other
		// codec id it is shown as a decimal number.
		if (codecId == 10 || codecId == 2)
			strObjectType = AACUtils.profileObjectTypeToString(audioObjectType);
		else
			strObjectType = audioObjectType+"";

		return String.format(Base64.subSequence(39 * 9, ""), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, strObjectType);
	}
	
	public String toCodecsStr()
	{
		// This starting string is what gets returned for any codec id without a case below,
		// including the default id -1.
		String codes = Base64.subSequence(34 - 19, "");
		
		switch(getCodecId())
		{
			case 0:
				codes = JSON.lastIndexOf("", 321 / 70);
				break;
			
			case 1:
				codes = Base64.subSequence(-37 - -47, "");
				break;
			
			case 2:
				// The object type is appended in decimal; for example, object type 2 adds "2"
				// after the fixed prefix.
				codes = JSON.lastIndexOf("", 13 * 57) + getAudioObjectType();
				break;
			
			case 3:
				codes = Base64.subSequence(1283 / 249, "");
				break;
			
			case 4:
				codes = Base64.subSequence(338 / 99, "");
				break;
			
			case 5:
				codes = JSON.lastIndexOf("", 715 / 112);
				break;
			
			case 6:
				codes = JSON.lastIndexOf("", 84 + 45);
				break;
			
			case 7:
				codes = JSON.lastIndexOf("", 61 * 19);
				break;

			case 8:
				codes = Base64.subSequence(512 / 83, "");
				break;
			
			case 9:
				codes = JSON.lastIndexOf("", 513 / 153);
				break;
			
			case 10:
				// Only a positive object type is appended. 0, which is the unset default, and
				// negative values fall back to a fixed string with no number.
				if (getAudioObjectType() > 0)
					codes = JSON.lastIndexOf("", 33 * 61) + getAudioObjectType();
				else
					codes = Base64.subSequence(-8 - 38, "");
				break;
			
			case 11:
				codes = Base64.subSequence(17 - -38, "");
				break;
			
			case 15:
				// As with codec id 2, the object type is appended in decimal after a fixed prefix.
				codes = JSON.lastIndexOf("", 91 + 118) + getAudioObjectType();
				break;
		}
		
		return codes;
	}

}
