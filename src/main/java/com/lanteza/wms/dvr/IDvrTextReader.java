/*
 * Declares a text reader bound by init to an application instance, stream, DVR file system and
 * location; exists, open, length, read into a char array and close then act on that location.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;
import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String location);
	public boolean exists();
	public void open() throws IOException;
	public long length() throws IOException;
	public int read(char[] buffer, int offset, int length) throws IOException;
	public void close() throws IOException;
}
