/*
 * Reads characters from a text file at basePath joined with mediaName, built directly in init
 * rather than through the stream. A FileReader is created by open and replaced or released under
 * fileLock, and read and ready report nothing while it is closed.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;
	/**
	 * Guards fileReader across open, read, ready and close.
	 */
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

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
			// Closing any reader already open avoids leaking it when open is called twice.
			if (fileReader != null)
				close();
			fileReader = new FileReader(file);
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// Returns 0, not the -1 that marks end of file, when no reader is open.
			if (fileReader == null)
				return 0;
			return fileReader.read(cbuf, off, len);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			// A closed reader is never ready.
			if (fileReader == null)
				return false;
			return fileReader.ready();
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			// Clearing the field makes isOpen false and makes later reads return 0.
			fileReader = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return (fileReader != null);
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("bnce_|p|p~}} ;", 46) + e.toString());
		}
		// Zero here means the time could not be read.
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 6) + e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}
}
