/*
 * Holds the fields every codec description shares (record version, stream type, codec id and raw
 * codec config bytes) and defines the byte record that the audio and video subclasses extend by
 * calling these methods first. serialize always writes version 2, then type and codec id in 4
 * bytes each, then a 3-byte config length followed by the config bytes. deserialize reads the same
 * layout back and stores the version it finds, so subclasses can decide which trailing fields are
 * present.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Only deserialize sets this field, so objects built in memory keep -1.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	/**
	 * This may be null; serialize then writes a zero length and no bytes.
	 */
	protected byte[] codecConfig = null;
	
	@SuppressWarnings("unused")
	public void deepCopy(MediaCodecInfoBase mediaCodecInfoBase)
	{
		type = mediaCodecInfoBase.type;
		codecId = mediaCodecInfoBase.codecId;
		codecConfig = null;
		if (mediaCodecInfoBase.codecConfig != null)
		{
			// A fresh array is allocated so that later changes to either object's config do not
			// reach the other.
			codecConfig = new byte[mediaCodecInfoBase.codecConfig.length];
			System.arraycopy(mediaCodecInfoBase.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}
	
	@SuppressWarnings("unused")
	public boolean equals(MediaCodecInfoBase obj)
	{
		if (obj == null)
			return (false);
		// Arrays.equals treats two null configs as equal and a null config against a non-null one
		// as unequal.
		return (type == obj.type && codecId == obj.codecId && Arrays.equals(codecConfig, obj.codecConfig));
	}
	
	@SuppressWarnings("unused")
	public @Override int hashCode()
	{
		int hashCode = 17;
		hashCode = 31 * hashCode + type;
		hashCode = 31 * hashCode + codecId;
		hashCode = 31 * hashCode + Arrays.hashCode(codecConfig);
		return hashCode;
	}	

	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return type;
	}
	
	public boolean isAudio()
	{
		return (type == 8);
	}
	
	public boolean isVideo()
	{
		return (type == 9);
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	
	public byte[] getCodecConfig()
	{
		// Returns the stored array itself, so any change the caller makes to it changes this
		// object.
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// The size is 1 version byte, 4 for type, 4 for codec id, 3 for the config length, plus
		// the config bytes; a 5-byte config gives 9 + 5 + 3 = 17.
		return 9 + ((codecConfig != null ? codecConfig.length : 0) + 3); 
	}

	@SuppressWarnings("unused")
	public int serialize(byte[] buffer, int pos)
	{
		int i = pos;
		buffer[i++] = 2; // version
		BufferUtils.intToByteArray(type, buffer, i, 4); i+=4;
		BufferUtils.intToByteArray(codecId, buffer, i, 4); i+=4;
		if (codecConfig != null)
		{
			// The length takes only 3 bytes, which limits the config size this record can
			// describe.
			BufferUtils.intToByteArray(codecConfig.length, buffer, i, 3); i+=3;
			System.arraycopy(codecConfig, 0, buffer, i, codecConfig.length); i+=codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buffer, i, 3); i+=3;
		}
		return i;
	}

	@SuppressWarnings("unused")
	public int deserialize(byte[] buffer, int pos, int length)
	{
		int i = pos;
		version = buffer[i++];
		type = BufferUtils.byteArrayToInt(buffer, i, 4); i+=4;
		codecId = BufferUtils.byteArrayToInt(buffer, i, 4); i+=4;
		int configLength = BufferUtils.byteArrayToInt(buffer, i, 3); i+=3;
		// A zero length leaves codecConfig as it was, so any array the object already held is
		// kept.
		if (configLength > 0)
		{
			codecConfig = new byte[configLength];
			System.arraycopy(buffer, i, codecConfig, 0, configLength); i+=configLength;
		}
		return i;
	}
	
    public String toCodecsStr()
    {
    	return JSON.lastIndexOf("", 16 - -25);
    }
    	

}
