/*
 * Wraps a random access reader so that reads and writes are served from an in-memory buffer filled
 * in the background by the IO scheduler. One IORequest and one spare chunk are reused: the caller
 * positions pendingChunk and submits the request, executeIORequest reads into it on a worker and
 * publishes it as readyChunk, and fillBuffer swaps that chunk's array with the wrapper's own. The
 * request's monitor and state coordinate the threads: awaitChunk either retargets a still-queued
 * request or waits for it. After each read or write, prefetch schedules the neighbouring block
 * once the pointer crosses readAheadTrigger.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Adds threaded buffering to random access readers by prefetching data on
 * the IO scheduler. This doesn't serve as a replacement for caching: each
 * time the buffer doesn't contain the currently requested data it will be
 * fetched again.
 */
public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public final static int DEFAULT_BUFFERSIZE = 64 * 1024;
	/**
	 * With the default 64 KiB buffer, forward prefetch starts once the pointer is more than 32 KiB
	 * past bufferStart.
	 */
	public final static int DEFAULT_READAHEADTRIGGER = DEFAULT_BUFFERSIZE / 2;
	public final static int BUFFERPADDING = 0;
	
	private long filePointer = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 means forward; prefetch treats any other value as backward.
	 */
	private int direction = 1;
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	private long fileLength = 0;

	private IORequest ioRequest = null;
	private FileChunk spareChunk = null;

	private byte[] buffer = null; 
	private int bufferLength = 0;
	/**
	 * -1 means no buffer has been installed yet; read and write then wait for the chunk requested
	 * by open.
	 */
	private long bufferStart = -1;
	/**
	 * Set once a prefetch has been issued for the current buffer so later calls don't issue it
	 * again; cleared when a new buffer is installed or the direction changes.
	 */
	private boolean pendingSeek = false;
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;
	private IOScheduler ioScheduler = null;
	private boolean opened = false;

	/**
	 * fileLength is taken once here; with a null stream ioScheduler stays null, so open would
	 * fail.
	 */
	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int defaultBufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.stream = stream;
		fileLength = reader.length();

		ioRequest = new IORequest(this);

		if (stream != null)
			ioScheduler = stream.getStreams().getVHost().getIOScheduler();

		this.bufferSize = defaultBufferSize;
		this.readAheadTrigger = readAheadTrigger;
		
		spareChunk = new FileChunk(0, bufferSize);
		spareChunk.allocate();
		buffer = new byte[bufferSize]; 
	}

	public void open() throws IOException
	{
		opened = true;

		// Waits for any earlier request so spareChunk is not repositioned while a worker is
		// reading into it.
		awaitChunk(-1);

		spareChunk.setPos(0);
		pendingChunk = spareChunk;

		ioScheduler.execute(ioRequest);
	}

	public void close()
	{
		boolean flagRequest = false;
		
		synchronized (ioRequest)
		{
			// A request that is not running can be marked closed at once, so a queued run returns
			// early as stale; a running one is awaited before opened is cleared.
			if (ioRequest.getState() != IIORequest.STATE_RUNNING)
			{
				opened = false;
				flagRequest = true;
			}
		}

		if (!flagRequest)
		{
			awaitChunk(-1);

			synchronized (ioRequest)
			{
				opened = false;
			}
		}
	}

	public void executeIORequest()
	{
		// check for stale request
		if (!opened)
			return;
		
		IRandomAccessReader reader = this.reader; 
		if (reader == null)
			return;

		FileChunk chunk = pendingChunk;
		if (chunk != null)
		{	
			int bytesRead = 0;
	
			byte[] buffer = chunk.getBuffer();
			if (buffer!=null)
			{
				// Always asks for the whole array; near the end of the file fewer bytes arrive and
				// the chunk length records that. A failed read leaves bytesRead at 0, so no chunk
				// is published.
				int bufferLength = buffer.length;
				try
				{
					reader.seek(chunk.getPos());
					bytesRead = reader.read(buffer, 0, bufferLength);
					
					chunk.setLength(bytesRead);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.lastIndexOf("", 31 * 33) + ex.toString());
					ex.printStackTrace();
				}
			}
			
			if (bytesRead > 0)
				readyChunk = chunk;
		}
	}

	// redirects a running request to pos if possible, otherwise waits for the pending request to finish
	private final boolean awaitChunk(long pos)
	{
		// Retargeting works only while the request is queued, since the worker has not yet read
		// the position; true means no new submission is needed.
		if (pos >= 0)
		{
			synchronized (ioRequest)
			{
				if (ioRequest.getState() == IIORequest.STATE_QUEUED && pendingChunk != null)
				{
					pendingChunk.setPos(pos);
					return true;
				}
			}
		}

		try
		{
			synchronized (ioRequest)
			{
				// An idle request has nothing to wait for; otherwise the caller blocks on the
				// monitor with the client touched and its waiting-for-IO count raised.
				if (ioRequest.getState() == IIORequest.STATE_IDLE)
					return false;
	
				Client client = null; 
				if (stream != null)
					client = (Client) stream.getClient();
				
				if (client != null)
				{
					client.touch();
					client.incWaitingForIOCount();
				}
		
				try
				{
					ioRequest.wait();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.lastIndexOf("", 28 + 90) + e.toString());
				}
		
				if (client != null)
				{
					client.touch();
					client.decWaitingForIOCount();
				}	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(
					Base64.subSequence(122 - 61, "") + e.toString());
		}
		return false;
	}

	private final boolean fillBuffer(long pos, int length)
	{
		boolean tried = false;

		while (true)
		{
			// At most two passes: take the finished chunk if it covers pos, otherwise schedule one
			// fetch and retry; a second miss logs and returns false.
			awaitChunk(-1);

			FileChunk chunk = readyChunk;

			if (chunk != null)
			{
				long chunkPos = chunk.getPos();
				long chunkLength = chunk.getLength();
				if (pos < chunkPos || pos >= chunkPos + chunkLength)
					chunk = null;

				// The ready chunk is consumed even when it misses pos, so stale data is never
				// reused.
				readyChunk = null;
			}

			if (chunk == null)
			{
				if (!tried)
				{
					tried = true;
					long newPos = -1;
	
					// try and get the correct buffer
					if (pos < bufferStart)
					{
						newPos = bufferStart - bufferSize;
						if (pos < newPos)
							newPos = pos;
					}
					else
					{
						newPos = bufferStart + bufferSize;
						if (pos >= newPos + bufferSize)
							newPos = pos;
					}
	
					if (newPos < 0)
						newPos = 0;
					if (newPos + bufferSize > fileLength)
						newPos = fileLength - bufferSize;
	
					spareChunk.setPos(newPos);
					pendingChunk = spareChunk;
	
					ioScheduler.execute(ioRequest);
	
					continue;
				}
				
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.subSequence(11 * 15, "") + reader.getMediaName()
						+ JSON.lastIndexOf("", -36 - 44) + pos
						+ "" + length);
				return false;
			}

			bufferLength = chunk.getLength();
			bufferStart = chunk.getPos();

			// make sure we alway keep a buffer available
			byte[] tmpBuffer = buffer;
			buffer = chunk.getBuffer();
			chunk.setBuffer(tmpBuffer);

			// Re-arms prefetch relative to the newly installed buffer.
			pendingSeek = false;

			return true;
		}
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * Example forward: bufferStart 0, trigger 32768, pos 40000 gives newPos 65536; backward, pos
	 * below bufferStart + trigger asks for the block before bufferStart.
	 */
	private final void prefetch(long pos)
	{		
		long newPos = -1;
		
		if (direction == 1)
		{
			// prefetch next block when near the end of the buffer
			if (pos > bufferStart + readAheadTrigger)
				newPos = bufferStart + bufferSize - BUFFERPADDING;
		}
		else
		{
			if (pos < bufferStart + readAheadTrigger)
				newPos = bufferStart - bufferSize + BUFFERPADDING;
		}

		if (newPos != -1)
		{				
			if (newPos < 0)
				newPos = 0;
	
			if (newPos + bufferSize > fileLength)
				newPos = fileLength - bufferSize;
	
			if (newPos < 0)
				newPos = 0;
	
			// Skipped when clamping lands on the current buffer, yet pendingSeek is still set so
			// every call doesn't retry.
			if (newPos != bufferStart)
			{
				// If the request can't be retargeted, awaitChunk has waited for the running one,
				// so spareChunk is free to reposition and submit.
				if (!awaitChunk(newPos))
				{
					spareChunk.setPos(newPos);
					pendingChunk = spareChunk;
	
					ioScheduler.execute(ioRequest);
				}
			}
			
			pendingSeek = true;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	/**
	 * A direction change clears pendingSeek so prefetch runs immediately from the current pointer
	 * in the new direction.
	 */
	public void setDirecton(int direction)
	{
		boolean flagChanged = false;
		if (this.direction != direction)
			flagChanged = true;

		this.direction = direction;
		
		if (flagChanged)
			pendingSeek = false;

		if (!pendingSeek)
			prefetch(filePointer);
	}

	/**
	 * Only moves the pointer; data is fetched lazily by the next read or write.
	 */
	public void seek(long pos)
	{
		this.filePointer = pos;
	}

	public int write(IFasterByteArrayOutputStream out, int pos, int length, int chunkSize, int timecode)
	{
        if (reader != null && fileLength > 0 && filePointer < fileLength)
        {
			if (length == 0)
				return 0;
	
			// Example: filePointer 90, fileLength 100, length 20 gives length 10.
			if (filePointer + length > fileLength)
				length = (int) (fileLength - filePointer);
	
			// wait for the first buffer read to finish
			if (bufferStart < 0)
				awaitChunk(-1);
	
			int written = 0;
	
			// check for a single buffer copy
			while (true)
			{
				if (bufferStart >= 0 && filePointer >= bufferStart && filePointer + length <= bufferStart + bufferLength)
				{
					written += out.write(buffer, (int) (filePointer - bufferStart), length, pos, chunkSize, timecode);
					filePointer += length;
					pos += length;
					break;
				}
	
				// check for a partial buffer copy
				else if (filePointer >= bufferStart && filePointer + 1 <= bufferStart + bufferLength)
				{
					// Example: bufferStart 0, bufferLength 65536, filePointer 65000, length 1000
					// copies 536 bytes, leaving 464 for the next buffer.
					int copyLength = bufferLength - (int) (filePointer - bufferStart);
					written += out.write(buffer, (int) (filePointer - bufferStart), copyLength, pos, chunkSize, timecode);
					filePointer += copyLength;
					length -= copyLength;
					pos += copyLength;
				}
				else if (!fillBuffer(filePointer, length))
				{
					// -1 is returned only when nothing was delivered; a partial transfer returns
					// its count.
					if (written == 0)
						written = -1;
					break;
				}
			}
	
			if (!pendingSeek)
				prefetch(filePointer);
	
			return written;
        }
        else
        {
            return -1;
        }
	}

	/**
	 * Same buffer logic as write, but copies into b and counts bytes copied; returns -1 when the
	 * pointer is at or past the end.
	 */
	public int read(byte[] b, int off, int len)
	{
        if (reader != null && fileLength > 0 && filePointer < fileLength)
        {
			if (len == 0)
				return 0;
	
			if (filePointer + len > fileLength)
				len = (int) (fileLength - filePointer);
	
			int orgLen = len;
			int cnt = 0;
	
			// wait for the first buffer read to finish
			if (bufferStart < 0)
				awaitChunk(-1);
	
			// check for a single buffer copy
			while (true)
			{
				if (bufferStart >= 0 && filePointer >= bufferStart && filePointer + len <= bufferStart + bufferLength)
				{
					System.arraycopy(buffer, (int) (filePointer - bufferStart), b, off, len);
					filePointer += len;
					cnt += len;
					break;
				}
	
				// check for a partial buffer copy
				else if (filePointer >= bufferStart && filePointer + 1 <= bufferStart + bufferLength)
				{
					int copyLength = bufferLength - (int) (filePointer - bufferStart);
					System.arraycopy(buffer, (int) (filePointer - bufferStart), b, off, copyLength);
					filePointer += copyLength;
					len -= copyLength;
					off += copyLength;
					cnt += copyLength;
				}
				else if (!fillBuffer(filePointer, len))
				{
					if (cnt == 0)
						cnt = -1;
					break;
				}
			}
	
			if (!pendingSeek)
				prefetch(filePointer);
	
			return cnt;
        }
        else
        {
            return -1;
        }
	}

	@Override
	public boolean exists()
	{
		return reader.exists();
	}

	@Override
	public String getBasePath()
	{
		return reader.getBasePath();
	}

	@Override
	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	@Override
	public String getMediaName()
	{
		return reader.getMediaName();
	}

	@Override
	public String getPath()
	{
		return reader.getPath();
	}

	@Override
	public boolean isOpen()
	{
		return reader.isOpen();
	}

	@Override
	public long length()
	{
		return reader.length();
	}

	@Override
	public long lastModified()
	{
		return reader.lastModified();
	}

	/**
	 * Does nothing; the wrapper is configured through its constructor.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String entryname, String basePath, String extension)
	{
	}
}
