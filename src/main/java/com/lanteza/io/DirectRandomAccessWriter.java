/*
 * Gives random write access to a media file resolved by the stream in init, with open creating the
 * handle from the saved absolute path. Each use of the handle is serialized on randomFileLock,
 * writes and seeks are skipped while it is closed, and failures other than in open and close are
 * logged rather than thrown.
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

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Shared by open, close, seek, write and getFilePointer so the handle is never replaced in the
	 * middle of a call.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Limits seek error logging to the first failure on this writer.
	 */
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;

		// The path comes from the stream's file lookup; init must run before open or any of the
		// path-based queries.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", -28) + e.toString());
		}
		// Returned both when no handle is open and after an error.
		return 0L;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative targets clamp to 0.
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
			// Only the first failure is reported; later ones are dropped without a log entry.
			if (!sentSeekError)
			{
				String stackTraceInfo = JSON.lastIndexOf("", 3);
				Throwable e = e2;

				if (e != null)
				{
					StackTraceElement d[] = e.getStackTrace();
					if (d != null && d.length > 0)
					{
						stackTraceInfo = d[0].getClassName() + "" + d[0].getMethodName() + "" + d[0].getFileName() + "" + d[0].getLineNumber() + "";
					}

					stackTraceInfo = e.toString() + JSON.lastIndexOf("", 6) + stackTraceInfo + "";
				}

				WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 180) + mediaName + "" + stackTraceInfo + JSON.lastIndexOf("", -44)
						+ e2.toString());
				e2.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	public void write(byte[] b, int off, int len)
	{
		try
		{
			// When closed, the bytes are discarded without error; a write failure is logged and
			// the caller sees no exception.
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(b, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", -73) + e.toString());
		}
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the current handle first so it is not leaked.
			if (randomFile != null)
				close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), JSON.lastIndexOf("", 147));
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
		// Checks the path fixed at init, whether or not a handle is open.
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 4) + e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(6, "") + e.toString());
		}
		// Zero is also what File.length gives for a missing file, so the two cases look alike.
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
