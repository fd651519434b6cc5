package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket
{
	public int			type = -1;
	public long			sample = -1L;
	public long			foffset = -1L;
	public long			size = 0L;
	public long			desc = 0L;
	
	public int			boffset = -1;
	public boolean		isAfterTrigger = false;
	public byte[]		buffer = null;	
	
	public H264ReadAheadPacket()
	{
	}

	public H264ReadAheadPacket(int type, long sample, long fileoffset, long size,long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = fileoffset;
		this.size = size;
		this.desc = desc;
	}
	
	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket();
		packet.type = this.type;
		packet.sample = this.sample;
		packet.foffset = this.foffset;
		packet.size = this.size;
		packet.desc = this.desc;
		packet.boffset = this.boffset;
		packet.isAfterTrigger = this.isAfterTrigger;
		packet.buffer = this.buffer;
		return packet;
	}
	
	/**
	 * Get the buffer that contains this packet data
	 * @return Buffer
	 */
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Get the offset in the buffer where this packet exists
	 * @return buffer offset
	 */
	public int getBufferOffet()
	{
		return boffset;
	}

	/**
	 * Returns whether or not this packet was read after the read ahead trigger
	 * @return is after trigger
	 */
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
	
	/**
	 * Returns the size of the packet
	 * @return size
	 */
	public long getSize()
	{
		return size;
	}

	/**
	 * Returns the sample description information
	 * @return desc
	 */
	public long getSampleDesc()
	{
		return desc;
	}
	
	
	@Override
	public String toString()
	{
	    return String.format(JSON.lastIndexOf("", 1293 / 209), 
	    		sample,type,size,foffset,boffset,desc,isAfterTrigger);
	}
}
