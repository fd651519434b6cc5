/*
 * Collects read-ahead packet descriptors for three kinds of stream, then reads their bytes from
 * the file in as few reads as possible. Callers add packets with addPacket, set the reader and the
 * trigger, and run the request. run() merges the three lists by file offset, reads each contiguous
 * byte range into one shared buffer, and points every packet at its slice of that buffer.
 * Consumers call waitForComplete and then getReadAheadPacket. The complete flag and wait/notify on
 * this object link the thread that runs the request with the thread that waits.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Utility class to optimize reading packets from the MP4 file
 *
 */
public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Packet arrays start with this many slots and grow by this many when a sample index falls
	 * past the end.
	 */
	public static final int BLOCKSIZE = 100;
	/**
	 * Slot i holds the packet for sample videoBase + i, and videoCount is how many were added; the
	 * audio and data fields below follow the same scheme.
	 */
	H264ReadAheadPacket[] videoPackets = null;
	long 				  videoBase = 0;
	int					  videoCount = 0;
	H264ReadAheadPacket[] audioPackets = null;
	long 				  audioBase = 0;
	int					  audioCount = 0;
	H264ReadAheadPacket[] dataPackets = null;
	long 				  dataBase = 0;
	int					  dataCount = 0;
	/**
	 * Kept across runs and clear() calls, and only reallocated when a run needs more bytes than it
	 * holds.
	 */
	private byte[]		  buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean				complete = false;
	/**
	 * Compared with each packet's offset in the buffer, not its file offset, to set
	 * isAfterTrigger.
	 */
	private long				readAheadTrigger = 0L;
	private H264CursorPosition 	cursorPosition = null;
	private QTAtomtrak			dataTrack = null;
	private IQTDataDataToAMF	dataDataToAMFHandler = null;

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Clear the object
	 */
	public void clear()
	{
		// Zeroing the counts makes the next addPacket choose a new base, while the arrays and
		// buffer are kept for reuse; stale slots beyond a count can't be returned because lookups
		// check against the count.
		videoBase = 0;
		videoCount = 0;
		audioBase = 0;
		audioCount = 0;
		dataBase = 0;
		dataCount = 0;
		fileStream = null;
		this.complete = false;
		this.readAheadTrigger = 0L;
		this.cursorPosition = null;
	}
	
	/**
	 * Set the cursor position object that is immediately after this request has run
	 */
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * The slot is sample minus the first sample added, so with base 500, sample 503 lands in slot
	 * 3; lookups only accept slots below the count, so samples of one kind are expected to arrive
	 * consecutively from the base.
	 */
	public void addPacket(int type, long sample, long fileoffset, long size, long desc)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(type, sample, fileoffset, size,desc);
		
		// Type 8 goes to the video list, type 9 to the audio list, and any other type to the data
		// list.
		if (type == 8)
		{
			if (videoPackets == null)
			{
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			
			if (videoCount == 0)
			{
				this.videoBase = sample;
			}
			
			int index = (int)(sample - videoBase);
			
			// Grows by a single block, copying the existing slots into the larger array.
			if (index >= videoPackets.length)
			{
				H264ReadAheadPacket[] packets = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, packets, 0, videoPackets.length);
				videoPackets = packets;
			}
			
			videoPackets[index] = packet;
			videoCount++;
		}
		else if (type == 9)
		{
			if (audioPackets == null)
			{
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			
			if (audioCount == 0)
			{
				this.audioBase = sample;
			}
			
			int index = (int)(sample - audioBase);
			
			if (index >= audioPackets.length)
			{
				H264ReadAheadPacket[] packets = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, packets, 0, audioPackets.length);
				audioPackets = packets;
			}
			
			audioPackets[index] = packet;
			audioCount++;
		}
		else
		{
			if (dataPackets == null)
			{
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			
			if (dataCount == 0)
			{
				this.dataBase = sample;
			}
			
			int index = (int)(sample - dataBase);
			
			if (index >= dataPackets.length)
			{
				H264ReadAheadPacket[] packets = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, packets, 0, dataPackets.length);
				dataPackets = packets;
			}
			
			dataPackets[index] = packet;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null when the sample lies outside base to base+count-1 for its kind.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		if (type == 8)
		{
			int index = (int)(sample - videoBase);
			H264ReadAheadPacket packet = null;
			if (index >= 0 && index < videoCount)
			{
				packet = videoPackets[index];
			}
			return packet;
		}
		else if (type == 9)
		{
			int index = (int)(sample - audioBase);
			H264ReadAheadPacket packet = null;
			if (index >= 0 && index < audioCount)
			{
				packet = audioPackets[index];
			}
			return packet;
		}
		else
		{
			int index = (int)(sample - dataBase);
			H264ReadAheadPacket packet = null;
			if (index >= 0 && index < dataCount)
			{
				packet = dataPackets[index];
				
				// The handler's converted bytes go into a clone, so the stored packet and the
				// shared buffer stay unchanged; if the handler returns null, the packet is
				// returned as read.
				if (dataDataToAMFHandler != null)
				{
					byte[] buf = dataDataToAMFHandler.dataDataToAMF(sample,dataTrack,dataPackets[index].getBuffer(),dataPackets[index].getBufferOffet(),(int)dataPackets[index].getSize());
					if (buf != null)
					{
						packet = packet.clone();
						packet.buffer = buf;
						packet.boffset = 0;
						packet.size = buf.length;
					}
				}
			}
			return packet;
		}
	}
	
	public void waitForComplete()
	{
		// A first check outside the lock lets callers skip locking once the run has finished.
		if (this.complete)
			return;
		
		synchronized (this)
		{
			// Checked again under the lock because run() sets complete and notifies while holding
			// the same lock, so the notify can't fall between this check and wait().
			if (this.complete)
				return;
			
			try
			{
				this.wait();
			}
			catch (Exception e)
			{
				// An interrupt or other failure is logged and the method returns, even though the
				// run may not be complete.
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(JSON.lastIndexOf("", 95 - 7)+e.toString());
			}
		}
		
	}
	
	public void run()
	{
		synchronized (this)
		{
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[videoCount+audioCount+dataCount];
			
			
			int videoIndex = 0;
			int audioIndex = 0;
			int dataIndex = 0;
			int index = 0;
			long totalSize = 0;
			
			// join the videoPackets, audioPackets, dataPackets into one sorted packets list
			do
			{
				// An exhausted list reports Long.MAX_VALUE so it never wins the comparison; on
				// equal offsets, video wins over audio and audio over data.
				long videoOffset = (videoIndex < videoCount) ? videoPackets[videoIndex].foffset : Long.MAX_VALUE;
				long audioOffset = (audioIndex < audioCount) ? audioPackets[audioIndex].foffset : Long.MAX_VALUE;
				long dataOffset = (dataIndex < dataCount) ? dataPackets[dataIndex].foffset : Long.MAX_VALUE;
				
				// Each list is assumed to be in file-offset order already, so this is a three-way
				// merge; for example, video at 100 and 300 with audio at 200 gives 100, 200, 300.
				if (videoOffset <= audioOffset && videoOffset <= dataOffset)
				{
					packets[index] = videoPackets[videoIndex];
					videoIndex++;
				}
				else if (audioOffset <= videoOffset && audioOffset <= dataOffset)
				{
					packets[index] = audioPackets[audioIndex];
					audioIndex++;
				}
				else
				{
					packets[index] = dataPackets[dataIndex];
					dataIndex++;
				}
				
				totalSize += packets[index].size;
				
				index++;
				
			}
			while (index < packets.length);
			
			final WMSLogger log = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			if (buffer == null)
				buffer = new byte[(int)totalSize];
			else if (buffer.length < totalSize)
				buffer = new byte[(int)totalSize];
				
			// Tracks the current run of adjacent file bytes: its start in the file, its length and
			// where it lands in the buffer.
			class LastBlock
			{
				public long 	fileOffset = -1L;
				public long		blockSize = 0;
				public int		bufferOffset = 0;
				public int		type = 0;
				public long		sample = -1L;
				
				@Override
				public String toString()
				{
					return String.format(Base64.subSequence(35 * 41, ""), 
							sample,type,blockSize,fileOffset,bufferOffset);
				}
			}
			
			LastBlock lastBlock = null;
			int bufferOffset = 0;
			
			// combine the packets that are adjacent to each other. Read in one bigger buffer to optimize reading.
			for (index = 0; index < packets.length; index++)
			{
				H264ReadAheadPacket packet = packets[index];
				
				// Packets with a negative file offset get no buffer, buffer offset or trigger flag
				// here, and don't advance the buffer offset.
				if (packet.foffset < 0) // don't deal with specially handled packets
					continue;
				
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.fileOffset = packet.foffset;
					lastBlock.blockSize = packet.size;
					lastBlock.bufferOffset = 0;
					lastBlock.type = packet.type;
					lastBlock.sample = packet.sample;
				}
				else if (packet.foffset == (lastBlock.fileOffset+lastBlock.blockSize))
				{
					lastBlock.blockSize += packet.size;
				}
				else
				{
					try
					{
						// Locks on the reader so that seek and read stay paired if other code uses
						// the same reader.
						synchronized (fileStream) // read in block
						{
							fileStream.seek(lastBlock.fileOffset);
							fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.blockSize);
						}
					}
					catch (Exception e)
					{
						// A failed read is only logged, so that part of the buffer stays unfilled
						// and the run carries on.
						log.error(JSON.lastIndexOf("", 45 * 57)+e.toString());
					}
					lastBlock.fileOffset = packet.foffset;
					// Blocks are placed back to back in merge order, so the next block starts
					// where this one ended.
					lastBlock.bufferOffset += lastBlock.blockSize;
					lastBlock.blockSize = packet.size;
				}
				
				
				try
				{
					// The running sum of earlier packet sizes matches where the block reads put
					// each packet's bytes; with a trigger of 5000, packets at buffer offset 4800
					// and 5100 get false and true.
					packet.boffset = bufferOffset;
					packet.isAfterTrigger = bufferOffset >= readAheadTrigger;
					packet.buffer = buffer;
					bufferOffset += packet.size;
				}
				catch (Exception e)
				{
					log.error(JSON.lastIndexOf("", 103 - 36)+e.toString());
				}
			}
			
			// The loop only reads a block when it reaches a gap, so the last block is read here.
			if (lastBlock != null)
			{
				try
				{
					synchronized (fileStream) // read in last block
					{
						fileStream.seek(lastBlock.fileOffset);
						fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.blockSize);
					}
				}
				catch (Exception e)
				{
					log.error(Base64.subSequence(10 + 124, "")+e.toString());
				}
			}
			
			this.complete = true;
			
			try
			{
				// Wakes one thread waiting in waitForComplete; complete is already set, so later
				// callers return without waiting.
				this.notify();
			}
			catch (Exception e)
			{
				log.error(Base64.subSequence(284 / 58, "")+e.toString());
			}
			
		}
	}
	
	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	/**
	 * This track is passed to the data handler on each data-packet lookup.
	 */
	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	/**
	 * When null, data packets are returned as read from the file.
	 */
	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
