/*
 * Carries one media packet through the packetizer with its type, codec, timecode, key and
 * codec-config flags, optional codec info and metadata packet, and a forced-flush flag. The full
 * constructor derives dataLen from the packet size, and setDataLen lets callers replace it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder 
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	
	public SanJosePacketHolder()
	{
		
	}
	
	/**
	 * dataLen counts payload bytes only, so a null packet or a codec config packet leaves it at 0.
	 * A 500-byte config packet reports 0, while a 500-byte frame reports 500.
	 */
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		
		this.timecode = timecode;
		
		if (packet != null && !codecConfig)
			dataLen += packet.getSize();
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public int getPacketCount()
	{
		return this.packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Overwrites the value the constructor derived; nothing else here updates dataLen.
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Formats five values in this order: type, codec, one of two labels chosen by codecConfig,
	 * timecode and dataLen.
	 */
	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 115), type, codec,
			codecConfig ? JSON.lastIndexOf("", 10 + 34) : JSON.lastIndexOf("", 34 - 6), timecode, dataLen);
	}
}
