/*
 * Keeps an ordered list of DvrRawChunkBlock entries and converts it to and from bytes: a version
 * byte, a count, then each block's byte length and bytes. deserialize appends to the current list
 * instead of replacing it. Every method except the serialize(), deserialize(byte[]) and
 * deserialize(ByteBuffer) overloads is synchronized on the holder, and the no-argument serialize
 * holds that lock through its call to the synchronized overload.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}
	
	/**
	 * Returns the list itself, so changes made by the caller change the holder.
	 */
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Accepts null; getNumberChunks and serialize treat null as empty.
	 */
	public synchronized void setBlockList(List<DvrRawChunkBlock> list)
	{
		this.blockList = list;
	}

	public synchronized int getNumberChunks()
	{
		int chunks = 0;
		if (blockList == null)
			chunks = 0;
		else
			chunks = blockList.size();
		return chunks;
	}

	public synchronized void serialize(DataOutputStream protoOut)
	{
		try
		{
			// A null or empty list is written as 5 bytes: the version byte and a count of 0.
			if (blockList == null || blockList.isEmpty())
			{
				protoOut.writeByte(1);
				protoOut.writeInt(0);
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(168 / 40, "") + blockList);
			}
			else
			{
				protoOut.writeByte(1);
				protoOut.writeInt(blockList.size());
				
				Iterator<DvrRawChunkBlock> iterator = blockList.iterator();
				while(iterator.hasNext())
				{
					DvrRawChunkBlock chunk = iterator.next();
					// Two valid 23-byte blocks produce 1 + 4 + 2 × (4 + 23) = 59 bytes; a block
					// that fails its own checks is written as length 0.
					byte[] data = chunk.serialize();
					if (data != null && data.length > 0)
					{
						protoOut.writeInt(data.length);
						protoOut.write(data);
					}
					else
						protoOut.writeInt(0);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(37 + 116, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	public void deserialize(byte[] buffer)
	{
		deserialize(ByteBuffer.wrap(buffer));
	}

	/**
	 * Not synchronized itself, but each addition goes through the synchronized addChunk.
	 */
	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			byteBuffer.get(); //ver
			int totalChunks = byteBuffer.getInt();
			if (totalChunks > 0)
			{
				for(int i = 0; i < totalChunks; i++)
				{
					int len = byteBuffer.getInt();
					// Entries of length 0 are skipped, so the list can gain fewer blocks than
					// totalChunks.
					if (len > 0)
					{
						// Checked before allocating, so a length larger than the remaining bytes
						// ends in the catch block.
						if (len > byteBuffer.remaining())
							throw new BufferUnderflowException();
						byte[] data = new byte[len];
						byteBuffer.get(data, 0, len);
						DvrRawChunkBlock chunk = new DvrRawChunkBlock();
						chunk.deserialize(data);
						addChunk(chunk);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Blocks added before the failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", -23 - -9) + byteBuffer.capacity() + "" + byteBuffer.position() + JSON.lastIndexOf("", 51 - -23) + e.toString());
			e.printStackTrace();
		}
	}

}
