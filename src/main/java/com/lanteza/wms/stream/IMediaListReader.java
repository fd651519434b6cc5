/*
 * Declares the two setters a list reader takes: its MediaReaderItem definition and properties.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaListReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
}
