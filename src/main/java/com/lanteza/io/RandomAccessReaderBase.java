/*
 * Holds the state shared by readers of non-file sources: init records the location and context,
 * getPath joins the location into one string, and seek and getFilePointer set and report the
 * protected pos that subclass read methods move forward.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Base of random access readers over sources other than local files: keeps the media names,
 * the read position and direction. Subclasses do the opening and reading
 * and advance pos as they read.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected long pos = 0;
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public abstract void open() throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isOpen();

	public abstract int read(byte[] buf, int off, int len);

	public abstract boolean exists();

	public abstract long lastModified();

	public abstract long length();

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// Negative positions are clamped, so seek(-5) leaves pos at 0; positions past the end are
		// kept as given.
		this.pos = pos < 0 ? 0 : pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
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

	public String getPath()
	{
		// For base path "content", name "clip" and extension "mp4" this gives "content/clip.mp4";
		// a null or empty extension drops the dot, giving "content/clip".
		return basePath + "/" + mediaName + (mediaExtension != null && mediaExtension.length() > 0 ? "." + mediaExtension : "");
	}
}
