/*
 * Collects one output chunk of a live stream as an ordered list of byte blocks, together with its
 * timing, its audio, video and key-frame counts, its codec info and its encryption settings.
 * addBlock and insertBlock keep size equal to the sum of the block lengths they were given.
 * dataSize is a separate counter that only moves through incDataSize or setDataSize. The framing
 * helpers build small headers or trailers and append or prepend them as blocks, so their place in
 * the output follows the order in which they are called.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks are kept in write order; getBlockList returns this same list, so blocks added to it
	 * directly are not counted in size.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Stays at -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private SanJoseTSHolder metaDataHolder = null;


	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Wraps the given range in a block and adds len to size; dataSize is not touched.
	 */
	public void addBlock(byte bytes[], int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(bytes, offset, len));
		size += len;
	}

	/**
	 * Works like addBlock but places the block at index and shifts later blocks, so index 0 makes
	 * it the first block written; an index past the block count makes the list throw
	 * IndexOutOfBoundsException.
	 */
	public void insertBlock(int index, byte bytes[], int offset, int len)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(bytes, offset, len));
		size += len;
	}

	
	
	public int getSize()
	{
		return size;
	}

	/**
	 * Replaces the running total outright; later addBlock calls add on top of this value rather
	 * than recounting the blocks.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long tc)
	{
		this.startTimecode = tc;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * Adds to dataSize only; size is unaffected.
	 */
	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return this.audioCount;
	}
	
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return this.videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return this.videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Appends an 11-byte header: the type byte, the data size in three bytes high first, the low
	 * three timestamp bytes high first, then the timestamp's top byte as the extension, then three
	 * zero stream id bytes. For example ts 0x01234567 is written as 23 45 67 01, and a dataSize
	 * above 0xFFFFFF loses its top byte.
	 */
	public void addRTMPHeader(int payloadType, int dataSize, long ts)
	{
		byte[] bytes = new byte[11];
		int i = 0;
		bytes[0 + i++] = (byte)payloadType;
		bytes[0 + i++] = (byte)(0xFF & (dataSize>>16)); // data size, 3 bytes
		bytes[0 + i++] = (byte)(0xFF & (dataSize>>8));
		bytes[0 + i++] = (byte)(0xFF & dataSize);		
		bytes[0 + i++] = (byte)(0xFF & (ts>>16)); 		// timestamp, 3 bytes + 1 byte extension
		bytes[0 + i++] = (byte)(0xFF & (ts>>8));
		bytes[0 + i++] = (byte)(0xFF & ts);
		bytes[0 + i++] = (byte)(0xFF & (ts>>24));
		bytes[0 + i++] = (byte)0; // stream id, 3 bytes
		bytes[0 + i++] = (byte)0;
		bytes[0 + i++] = (byte)0;
		
		this.addBlock(bytes, 0, bytes.length);
	}

	/**
	 * Appends a four-byte big-endian trailer holding dataSize plus the header length; a 100-byte
	 * payload gives 00 00 00 6F (111). Pass the same dataSize that was given to addRTMPHeader so
	 * the two agree.
	 */
	public void addRTMPFooter(int dataSize)
	{
		byte[] bytes = new byte[4];
		int i = 0;
		
		dataSize+=11; // previous tag size: data plus the 11-byte header
		bytes[0 + i++] = (byte)(0xFF & (dataSize>>24));
		bytes[0 + i++] = (byte)(0xFF & (dataSize>>16));
		bytes[0 + i++] = (byte)(0xFF & (dataSize>>8));
		bytes[0 + i++] = (byte)(0xFF & dataSize);
		
		this.addBlock(bytes, 0, bytes.length);
		
	}
	
	/**
	 * Prepends an eight-byte header: four bytes holding size + 8, so the length covers the blocks
	 * already present plus this header, then a four-byte tag. insertBlock adds 8 to size, so call
	 * this once, after every payload block, or the stored length no longer matches the chunk.
	 */
	public void addMDATHeader()
	{
		byte[] bytes = new byte[8];
		BufferUtils.intToByteArray(size + 8, bytes, 0, 4);
		String tag = JSON.lastIndexOf("", 320 / 97);
		// Copies the first four bytes of the tag's default-charset encoding; a shorter encoding
		// makes arraycopy throw.
		System.arraycopy(tag.getBytes(), 0, bytes, 4, 4);
		insertBlock(0, bytes, 0, bytes.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

}
