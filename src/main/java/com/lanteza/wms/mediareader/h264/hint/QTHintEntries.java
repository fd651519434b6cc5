/*
 * Parses one hint sample buffer into a reusable list of packet descriptions. parseEntry reads the
 * packet count first. For each packet it then reads the transmission time, two header bytes, the
 * sequence number, flags, an optional TLV block and the data entries, all big-endian, into the
 * QTHintEntry and QTHintDataEntry objects already held in the arrays. The arrays only grow, so one
 * instance can parse sample after sample; entryCount, not the array length, says how many entries
 * are current.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;
	/**
	 * Bit masks for the second flags byte; parseEntry tests the same values inline.
	 */
	public static final int FLAG_HASTLV =  0x04;
	public static final int FLAG_ISBFRAME = 0x02;
	public static final int FLAG_ISRFRAME= 0x01;
	
	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for(int i=0;i<hintEntries.length;i++)
			hintEntries[i] = new QTHintEntry();
	}

	/**
	 * Copies the existing entries into a larger array and fills the rest with new ones; a smaller
	 * count keeps the old array along with its extra entries.
	 */
	private final void growEntries()
	{
		if (this.entryCount > this.hintEntries.length)
		{
			QTHintEntry[] tempEntries = new QTHintEntry[this.entryCount];
			for(int i=0;i<tempEntries.length;i++)
			{
				if (i<this.hintEntries.length)
				{
					tempEntries[i] = this.hintEntries[i];
				}
				else
				{
					tempEntries[i] = new QTHintEntry();
				}
					
			}
			
			this.hintEntries = tempEntries;
		}

	}

	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		growEntries();
	}
	
	public void parseEntry(byte[] hintBuffer,int pos,int numHintSamples)
	{
		int packetCount = BufferUtils.byteArrayToInt(hintBuffer, pos, 2);
		// The count sits in the first two of these four bytes, so four are skipped.
		pos += 4;
		
		this.setEntryCount(packetCount);

		for (int i=0;i<packetCount;i++)
		{
			QTHintEntry qthe = this.hintEntries[i];

			// relative transmission time
			qthe.relativeTransmissionTime = BufferUtils.byteArrayToInt(hintBuffer,pos,4);
			pos += 4;
			
			System.arraycopy(hintBuffer,pos,qthe.headerInfo,0,2);
			
			pos += 2;
			// Forces the top bit of the first header byte on, e.g. 0x60 becomes 0xE0, before the
			// two bytes are copied as they are into each packet.
			qthe.headerInfo[0] |= 0x80;
			
			qthe.seqNum = BufferUtils.byteArrayToInt(hintBuffer, pos, 2);
			pos += 2;	
			
			System.arraycopy(hintBuffer,pos,qthe.flags,0,2);
			pos += 2;

			int dataCount = BufferUtils.byteArrayToInt(hintBuffer, pos, 2);
			pos += 2;
			
			qthe.setDataCount(dataCount);
			
			qthe.hasTLV = ((qthe.flags[1]&0x04)==0x04);
			qthe.isBFrame = ((qthe.flags[1]&0x02)==0x02);
			qthe.isRFrame = ((qthe.flags[1]&0x01)==0x01);
			
			qthe.timecodeOffset = 0;
			
			if (qthe.hasTLV)
			{
				// walk the TLV entries, picking up the timecode offset
				int tlvSize = BufferUtils.byteArrayToInt(hintBuffer,pos,4);
				pos += 4;
				int tlvread = 4;
								
				byte[] tlvtype = new byte[4];
				do
				{
					int tlvLength = BufferUtils.byteArrayToInt(hintBuffer,pos, 4);
					pos += 4;
					
					tlvread += 4;					
					System.arraycopy(hintBuffer,pos,tlvtype,0,4);
					pos += 4;
					tlvread += 4;
					String tlvTypeString = new String(tlvtype);
					// When the type matches, the first 4 bytes of the entry's value become the
					// timecode offset; either way, pos then moves by the entry length.
					if (tlvTypeString.equals(JSON.lastIndexOf("", 55 * 9)))
					{
						qthe.timecodeOffset = BufferUtils.byteArrayToInt(hintBuffer,pos,4);
					}
					tlvread += tlvLength - 8;
					pos += tlvLength - 8;

				}while(tlvread != tlvSize);
			}
			
			for(int di=0;di<dataCount;di++)
			{
				QTHintDataEntry qthde = qthe.dataEntries[di];
				// Every entry other than a no-op takes 16 bytes including the mode byte; a no-op
				// entry takes only its mode byte here.
				qthde.dataSource = hintBuffer[pos++];
				switch(qthde.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
						break;
					case QTHintEntry.DATAMODE_IMMEDIATE:
						// Immediate mode: one size byte, then all 14 data bytes whatever that size
						// is.
						qthde.dataSize = BufferUtils.byteArrayToShort(hintBuffer, pos, 1);
						pos += 1;;
						System.arraycopy(hintBuffer,pos,qthde.data, 0, 14);
						pos += 14;
						break;
					case QTHintEntry.DATAMODE_SAMPLE:
						qthde.trackRefIndex = hintBuffer[pos++];
						qthde.length = BufferUtils.byteArrayToInt(hintBuffer, pos, 2);
						pos += 2;
						qthde.sampleNumber = BufferUtils.byteArrayToInt(hintBuffer, pos, 4);					
						pos += 4;
						// Stored sample numbers are one-based and become zero-based for
						// QTMediaCursor.moveToSample, e.g. 5 becomes 4, while 0 stays 0.
						if (qthde.sampleNumber > 0)
						{
							qthde.sampleNumber--;
						}
						qthde.offset = BufferUtils.byteArrayToInt(hintBuffer, pos, 4);				
						pos += 4;
						qthde.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(hintBuffer, pos, 2);
						pos += 2;
						qthde.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(hintBuffer, pos, 2);
						pos += 2;
						break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						qthde.trackRefIndex = hintBuffer[pos++];
						qthde.length = BufferUtils.byteArrayToInt(hintBuffer, pos, 2);
						pos += 2;
						qthde.sampleDescriptionIndex = BufferUtils.byteArrayToInt(hintBuffer, pos, 4);
						pos += 4;
						qthde.offset = BufferUtils.byteArrayToInt(hintBuffer, pos, 4);
						pos += 4;
						qthde.reserved = BufferUtils.byteArrayToInt(hintBuffer, pos, 4);
						pos += 4;
						break;
				}
				
			}
		}
	}
	
	
	/**
	 * Lists only the first entryCount entries, each after its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.subSequence(1267 / 239, "")+this.entryCount+"\n");
				
		for(int i=0;i<this.entryCount;i++)
		{
			sb.append(Base64.subSequence(91 - 25, "")+i+"\n");
			sb.append(this.hintEntries[i].toString());
		}
		
		return sb.toString();
	}
}
