/*
 * Gives random byte access to a media file that the stream resolves in init; open then creates the
 * file handle from the saved absolute path, so init must run first. Every use of the handle is
 * guarded by randomFileLock, and reads, seeks and pointer queries do nothing or return zero while
 * no handle is open. Failures are logged instead of thrown, except in open and close, and read
 * reports its byte counts to the optional stream and client counters.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards randomFile, which open and close swap, so no thread uses a handle while another
	 * closes or replaces it.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set after the first seek failure so that later failures on this reader are not logged again.
	 */
	protected boolean sentSeekError = false;

	/**
	 * Either counter may stay null, in which case read skips it.
	 */
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;

		// The stream decides where the file lives; only its absolute path is kept for open.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence(735, "") + e.toString());
		}
		// Also reached when no file is open, so zero does not by itself mean the start of the
		// file.
		return 0L;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to 0, so seek(-5) moves to the start.
			if (pos < 0)
				pos = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e2)
		{
			if (!sentSeekError)
			{
				String stackTraceInfo = JSON.lastIndexOf("", -35);
				Throwable e = e2;

				if (e != null)
				{
					StackTraceElement d[] = e.getStackTrace();
					if (d != null && d.length > 0)
					{
						// Describes only the top stack frame, where the exception was raised.
						stackTraceInfo = d[0].getClassName() + "" + d[0].getMethodName() + "" + d[0].getFileName() + "" + d[0].getLineNumber() + "";
					}

					stackTraceInfo = e.toString() + JSON.lastIndexOf("", -57) + stackTraceInfo + "";
				}

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence(16, "") + mediaName + "" + stackTraceInfo + JSON.lastIndexOf("", 33)
						+ e2.toString());
				e2.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	public int read(byte[] b, int off, int len)
	{
		try
		{
			long startPos = 0;
			long maxLength = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					startPos = randomFile.getFilePointer();
					maxLength = randomFile.length();
				}
			}
			// A reader that is not open leaves maxLength at 0 and returns 0 here; so does an empty
			// file.
			if (maxLength <= 0)
				return 0;
			int totalRead = 0;
			int lenToRead = len;
			// Loops because one read may return fewer bytes than asked; with length 100, pointer
			// 90 and len 20, the first read gets 10, 90 + 10 reaches the length and the loop
			// stops, returning 10.
			do
			{
				int lenRead = 0;
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						lenRead = randomFile.read(b, off + totalRead, lenToRead);
				}
				// Zero or -1 ends the loop, covering end of file and a handle closed by another
				// thread since the last pass.
				if (lenRead <= 0)
					break;
				totalRead += lenRead;
				lenToRead -= lenRead;
			}
			while (lenToRead > 0 && (startPos + totalRead) < maxLength);
			// Counters get the bytes actually read, not the requested len.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalRead);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalRead);
			return totalRead;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence(26, "") + e.toString());
		}
		return 0;
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Closing first keeps a second open from leaking the earlier handle.
			if (randomFile != null)
				close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return (randomFile != null);
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int d)
	{
		direction = d;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.lastIndexOf("", 54) + e.toString());
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence(3, "") + e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter ioPerformaceCounter)
	{
		this.clientIOPerformanceCounter = ioPerformaceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter ioPerformaceCounter)
	{
		this.streamIOPerformanceCounter = ioPerformaceCounter;
	}
}
