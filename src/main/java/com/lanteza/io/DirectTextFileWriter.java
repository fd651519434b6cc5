/*
 * Writes characters to a text file at basePath joined with mediaName, using a FileWriter that open
 * creates in overwrite or append mode. The append flag is read only in open, so setAppend must
 * come before open to take effect. Character and string writes go through fileLock, are skipped
 * while closed, and log failures instead of passing them to the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * False by default, so open truncates an existing file unless setAppend(true) ran first.
	 */
	protected boolean append = false;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			// An open writer is closed first so its handle is released before the new one is
			// created.
			if (fileWriter != null)
				close();
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void write(byte[] b, int off, int len)
	{
		// byte writes are ignored by the text writer
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return (fileWriter != null);
		}
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", -63) + e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(137, "") + e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean b)
	{
		append = b;
	}

	/**
	 * Delegates with offset 0 and the array length, so the whole array goes through the locked
	 * write below.
	 */
	public void write(char[] cbuf) throws IOException
	{
		write(cbuf, 0, cbuf.length);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				// Nothing is written while closed, and no error is raised.
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and printed, so despite the throws clause the caller never sees
			// an IOException from the write itself.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(3, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void write(String str) throws IOException
	{
		// Writes the whole string by passing offset 0 and its length.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 6) + e.toString());
			e.printStackTrace();
		}
	}

}
