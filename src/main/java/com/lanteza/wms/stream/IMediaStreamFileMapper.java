/*
 * Maps a stream to the File to read or write, each direction having a form that uses the stream
 * alone and one that adds name, extension and query string.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String streamname, String requestExtension, String queryString);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String streamname, String requestExtension, String queryString);
}
