/*
 * Declares writing of a text resource located by base path and media name: text goes in as raw
 * bytes, char arrays or strings, whole or as an offset and length range, and an append flag is
 * carried through isAppend and setAppend.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writer of a text file.
 */
public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	/**
	 * Unlike the char and String variants, this byte variant declares no IOException, so callers
	 * need no try block for it.
	 */
	public void write(byte[] b, int off, int len);

	public void write(char[] cbuf) throws IOException;

	public void write(char[] cbuf, int off, int len) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int off, int len) throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean isAppend();

	public void setAppend(boolean append);

	public String getBasePath();

	public String getMediaName();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
