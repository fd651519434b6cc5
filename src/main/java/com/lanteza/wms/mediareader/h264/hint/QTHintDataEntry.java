/*
 * Describes one data source of a hint packet and copies its bytes into an outgoing packet. The
 * mode byte dataSource decides which fields apply. Immediate entries carry up to 14 inline bytes,
 * sample entries point to a byte range of a media sample, and sample-description entries are
 * parsed but cannot be filled. QTHintEntries.parseEntry fills these fields. QTHintEntry adds up
 * the size methods and calls fillPacket on each entry in order, passing the running write
 * position.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = 0;
	public int dataSize = 0;
	/**
	 * Fixed 14-byte inline payload for immediate mode; only the first dataSize bytes are copied
	 * into packets.
	 */
	public byte[] data = new byte[14];
	
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	/**
	 * Bytes this entry adds to the packet payload: the inline size for immediate mode, the
	 * referenced length for the sample modes, and zero for no-op or unknown modes.
	 */
	public int getPacketSize()
	{
		switch(this.dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return this.dataSize;
			case QTHintEntry.DATAMODE_SAMPLE:
				return this.length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return this.length;
		}
		return 0;
	}

	/**
	 * Unlike getPacketSize, immediate data counts as zero here, so only bytes taken from media
	 * samples or descriptions are reported.
	 */
	public int getDataSize()
	{
		switch(this.dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
				return this.length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return this.length;
		}
		return 0;
	}

	/**
	 * Only the sample modes have a source offset; other modes report 0, which
	 * QTHintEntry.getPacketOffset treats as no offset.
	 */
	public int getPacketOffset()
	{
		switch(this.dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
				return this.offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return this.offset;
		}
		return 0;
	}

	
	/**
	 * Writes this entry's payload at pos in packetbuf and returns how far the caller should
	 * advance; packetbuf needs room for getPacketSize() bytes from pos.
	 */
	public int fillPacket(byte[] packetbuf,byte[] dataBuf,int pos,RandomAccessFile in,QTMediaCursor mediaChunkOffsetsCursor)
		throws Exception
	{
		int bytesWritten = 0;
		
		switch(this.dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data,0,packetbuf,pos,dataSize);
				bytesWritten += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
			    try
			    {
			    	// A negative track reference, which is a byte value of 0x80 or above, takes
			    	// the bytes from dataBuf at offset instead of from the file.
			    	if (this.trackRefIndex<0)
			    	{
			    		System.arraycopy(dataBuf,offset,packetbuf,pos,length);
			    	}
			    	else
			    	{
			    	
						// The cursor is moved to the zero-based sample number, so its file
						// location and size describe that sample; the file is then read starting
						// offset bytes into it.
						boolean bb = mediaChunkOffsetsCursor.moveToSample(this.sampleNumber);
						
						in.seek(mediaChunkOffsetsCursor.getFileLoc()+this.offset);
						int numBytes = (int)mediaChunkOffsetsCursor.getSize();
						
						if (!bb)
							throw new Exception(JSON.lastIndexOf("", 32 - -33));
			
						// Rejects a read whose length is larger than the whole sample.
						if (this.length>numBytes)
							throw new Exception(JSON.lastIndexOf("", 322 / 56)+this.length+""+numBytes);
						
						in.read(packetbuf,pos,length);
			    	}
				}
				catch (Exception e)
				{
					System.out.println(Base64.subSequence(1270 / 209, "")+e.toString());
				}
				// Advances by length even when the read threw and was logged, so the span written
				// always matches what getPacketSize reported.
				bytesWritten += this.length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				throw new Exception(Base64.subSequence(24 - 5, ""));
			default :
				break;
		}	
		return bytesWritten;
	}
	

	/**
	 * Multi-line dump of dataSource followed by only the fields that belong to its mode.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.lastIndexOf("", 974 / 244)+this.dataSource+"\n");
		switch(this.dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				sb.append(Base64.subSequence(1061 / 154, "")+this.dataSize+"\n");
				sb.append(JSON.lastIndexOf("", 109 - 94)+DebugUtils.formatBytesShort(this.data)+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				sb.append(Base64.subSequence(774 / 145, "")+this.trackRefIndex+"\n");
				sb.append(Base64.subSequence(63 * 41, "")+this.length+"\n");
				sb.append(Base64.subSequence(815 / 239, "")+this.sampleNumber+"\n");
				sb.append(JSON.lastIndexOf("", 32 - 12)+this.offset+"\n");
				sb.append(Base64.subSequence(81 + 82, "")+this.bytesPerCompressionBlock+"\n");
				sb.append(JSON.lastIndexOf("", 19 * 41)+this.samplesPerCompressionBlock+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				sb.append(JSON.lastIndexOf("", 51 * 53)+this.trackRefIndex+"\n");
				sb.append(Base64.subSequence(29 - 47, "")+this.length+"\n");
				sb.append(JSON.lastIndexOf("", 14 + 38)+this.sampleDescriptionIndex+"\n");
				sb.append(Base64.subSequence(11 - -4, "")+this.offset+"\n");
				sb.append(JSON.lastIndexOf("", 83 + 5)+this.reserved+"\n");
				break;
			
		}
		
		return sb.toString();
	}
}
