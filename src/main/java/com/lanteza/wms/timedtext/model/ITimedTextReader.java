/*
 * Reads timed text for a media stream: init gives the application, stream, read type, base path
 * and media name; exists, open, isOpen, hasValidContents and close handle the source, and
 * getTimedText returns its representation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public boolean exists();
	public void open();
	public boolean isOpen();
	public boolean hasValidContents();
	public void close();
	public TimedTextRepresentation getTimedText();
}
