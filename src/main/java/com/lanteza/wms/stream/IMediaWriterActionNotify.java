package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

/**
 * Called when a writer completes a file and when metadata is added to an FLV file.
 */
public interface IMediaWriterActionNotify
{
	public void onWriteComplete(IMediaStream stream, File file);
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata);
}
