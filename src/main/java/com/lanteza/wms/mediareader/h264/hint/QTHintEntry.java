/*
 * Holds one packet of a hint sample and builds it as a 12-byte RTP-style header followed by the
 * payloads of its data entries. QTHintEntries fills the fields and sizes dataEntries through
 * setDataCount. getPacketSize tells the caller how large a buffer fillPacket needs. fillPacket
 * writes the header, then asks each of the first dataCount data entries to append its bytes at a
 * running position.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	/**
	 * Values of QTHintDataEntry.dataSource that decide where an entry's bytes come from.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	/**
	 * Only grows the array; existing data entries are kept and reused.
	 */
	private final void growDataEntries()
	{
		if (this.dataCount > this.dataEntries.length)
		{
			QTHintDataEntry[] tempEntries = new QTHintDataEntry[this.dataCount];
			for(int i=0;i<tempEntries.length;i++)
			{
				if (i<this.dataEntries.length)
				{
					tempEntries[i] = this.dataEntries[i];
				}
				else
				{
					tempEntries[i] = new QTHintDataEntry();
				}

			}

			this.dataEntries = tempEntries;
		}

	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		growDataEntries();
	}

	public int getPacketSize()
	{
		// Starts from the 12 header bytes; e.g. an immediate entry of size 2 plus a sample entry
		// of length 1000 gives 1014.
		int packetLength = 12;		
		for (int i=0;i<this.dataCount;i++)
		{
			packetLength += this.dataEntries[i].getPacketSize();
		}
		return packetLength;
	}
	
	/**
	 * Returns the first positive source offset among the data entries, or 0 if none has one.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for (int i=0;i<this.dataCount;i++)
		{
			int temp = this.dataEntries[i].getPacketOffset();
			if (temp>0)
			{
				packetOffset = temp;
				break;
			}
		}
		return packetOffset;
	}
	
	

	public void fillPacket(byte[] packetbuf,byte[] dataBuf,int pos,long timestamp,int ssrc,RandomAccessFile in,QTMediaCursor mediaChunkOffsetsCursor)
	{
		int p = pos;

		// The hint's header bytes, then the big-endian sequence number, the low 32 bits of
		// timestamp and ssrc, make up the 12 bytes counted by getPacketSize.
		System.arraycopy(this.headerInfo,0,packetbuf,p,this.headerInfo.length);
		p += this.headerInfo.length;
		
		packetbuf[p+0] = (byte)((this.seqNum >> 8) & 0xFF);
		packetbuf[p+1] = (byte)(this.seqNum & 0xFF);
		p += 2;
		
		packetbuf[p+0] = (byte)(timestamp >> 24 & 0xFF);
		packetbuf[p+1] = (byte)(timestamp >> 16 & 0xFF);
		packetbuf[p+2] = (byte)(timestamp >> 8 & 0xFF);
		packetbuf[p+3] = (byte)(timestamp & (long)0xFF);
		p += 4;
		
		packetbuf[p+0] = (byte)(ssrc >> 24 & 0xFF);
		packetbuf[p+1] = (byte)(ssrc >> 16 & 0xFF);
		packetbuf[p+2] = (byte)(ssrc >> 8 & 0xFF);
		packetbuf[p+3] = (byte)(ssrc & 0xFF);
		p += 4;
		
		for(int i=0;i<dataCount;i++)
		{
			int writeSize = 0;
			try
			{
				// If an entry throws, writeSize stays 0 and the next entry is written at the same
				// position.
				writeSize = this.dataEntries[i].fillPacket(packetbuf,dataBuf,p,in,mediaChunkOffsetsCursor);
			}
			catch(Exception e)
			{
				System.out.println(Base64.subSequence(873 / 126, "")+e.toString());
			}
			p += writeSize;
		}
	}
	
	/**
	 * Dumps the packet fields, then each data entry after its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.subSequence(21 * 21, "")+this.relativeTransmissionTime+"\n");
		sb.append(Base64.subSequence(51 * 5, "")+DebugUtils.formatBytesShort(this.headerInfo)+"\n");
		sb.append(JSON.lastIndexOf("", -43 - 31)+this.seqNum+"\n");
		sb.append(Base64.subSequence(-39 - 12, "")+DebugUtils.formatBytesShort(this.flags)+"\n");
		sb.append(JSON.lastIndexOf("", 432 / 87)+this.hasTLV+"\n");
		sb.append(JSON.lastIndexOf("", 47 + 53)+this.isBFrame+"\n");
		sb.append(JSON.lastIndexOf("", -38 - -37)+this.isRFrame+"\n");
		sb.append(Base64.subSequence(7 * 19, "")+this.timecodeOffset+"\n");
		sb.append(JSON.lastIndexOf("", 972 / 192)+this.dataCount+"\n");
		
		for(int i=0;i<this.dataCount;i++)
		{
			sb.append(Base64.subSequence(35 * 27, "")+i+"\n");
			sb.append(this.dataEntries[i].toString());
		}
		
		return sb.toString();
	}
}
