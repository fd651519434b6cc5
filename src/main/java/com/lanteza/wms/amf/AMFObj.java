package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream: the header values of the current message (size, type,
 * stream id, timecodes) and, when reading, the payload chunks gathered so far.
 */
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Timecode (delta) of the last header.
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the absolute timecode from a 24 bit value, keeping the higher bits and
	 * counting a wrap of the 24 bit value.
	 */
	public void setAbsTimecodeShort(long shortTimecode)
	{
		long high = absTimecode & ~0xffffffL;
		long low = absTimecode & 0xffffffL;
		shortTimecode &= 0xffffffL;
		// A 24-bit value smaller than the kept low bits by more than 0x800000 counts as a wrap.
		// For example, low 0xFFFFF0 and new value 0x10 differ by 0xFFFFE0, so high gains 0x1000000
		// and the result is 0x1000010. A smaller step back is taken as no wrap.
		if (shortTimecode < low && (low - shortTimecode) > 0x800000L)
			high += 0x1000000L;
		this.absTimecode = high | shortTimecode;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	/**
	 * True while no message has been sent on this chunk stream (the next header must be complete).
	 */
	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		this.byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		// A level at or below 0 counts as empty.
		return byteContainerLevel <= 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 the container is always full.
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// A new list is used, so a list returned earlier by getChunks keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
	}

	/**
	 * Keeps a copy of a payload chunk (the read buffer is reused).
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		// A zero or negative length adds no chunk.
		if (len <= 0)
			return;
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}
}
