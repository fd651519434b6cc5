/*
 * Declares the byte writer counterpart: init binds the media name and file system, then open,
 * write from a byte array and close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import java.io.IOException;

public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public void open() throws IOException;
	public void write(byte[] buffer, int offset, int length) throws IOException;
	public void close() throws IOException;
}
