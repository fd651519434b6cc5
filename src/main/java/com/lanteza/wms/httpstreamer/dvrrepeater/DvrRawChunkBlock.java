/*
 * Holds one DVR chunk with its index and type, and converts it to and from bytes: a version byte,
 * the index, the type, then the length-prefixed chunk bytes. DvrRawChunksHolder stores these
 * blocks and writes each one as its own length-prefixed entry.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
		
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	/**
	 * index and type stay -1 until they are set; serialize writes nothing while either is negative
	 * or chunk is null.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public DvrRawChunkBlock()
	{
		
	}
	
	public DvrRawChunkBlock(int chunkType, int chunkIndex, DvrChunk chunk)
	{
		this.index = chunkIndex;
		this.type = chunkType;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream protoOut)
	{
		try
		{
			if (index < 0 || type < 0 || chunk == null)
				WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 285 / 43) + index + Base64.subSequence(24 - 47, "") + type + JSON.lastIndexOf("", 1037 / 235) + chunk);
			else
			{
				// A 10-byte chunk produces 1 + 4 + 4 + 4 + 10 = 23 bytes.
				protoOut.writeByte(1);
				protoOut.writeInt(index);
				protoOut.writeInt(type);
				byte[] data = chunk.serialize(false);
				if (data != null && data.length > 0)
				{
					protoOut.writeInt(data.length);
					protoOut.write(data);
				}
				else
					protoOut.writeInt(0);
			}
		}
		catch(Exception e)
		{
			// Write errors are logged and not rethrown, so the output may be partial.
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 31 * 15) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty array when the block fails the checks in serialize.
	 */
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
	
	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			// The version byte is read but not checked.
			byteBuffer.get(); //ver
			index = byteBuffer.getInt();
			type = byteBuffer.getInt();
			int len = byteBuffer.getInt();
			if (len > 0)
			{
				// The length is checked against the bytes remaining before allocating, so a length
				// that is too large ends in the catch block.
				if (len > byteBuffer.remaining())
					throw new BufferUnderflowException();
				byte[] data = new byte[len];
				byteBuffer.get(data, 0, len);
				chunk = new DvrChunk();
				chunk.deserialize(data);
			}
		}
		catch(Exception e)
		{
			// Fields read before the failure keep their new values.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(11 * 23, "") + byteBuffer.capacity() + "" + byteBuffer.position() + Base64.subSequence(57 * 31, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(1405 / 202, ""), index, type, chunk);
	}
}
