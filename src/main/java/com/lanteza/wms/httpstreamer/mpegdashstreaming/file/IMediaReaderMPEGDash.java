/*
 * Extends the media reader contract with two MPEG-DASH steps: indexing a file into an index item,
 * and filling a chunk from two index items with an encryptor for the chunk data.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderMPEGDash extends IMediaReader
{
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem indexItem2, MPEGDashDashChunk chunk, IMPEGDashEncryptor encryptor);
}
