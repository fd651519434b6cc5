/*
 * Adds to the general media reader the two steps the segmented HTTP index needs: indexFile, which
 * fills an index from the reader's file, and fillChunk, which writes the media of one index item
 * into a chunk, passing on optional ID3 header and footer frames and an encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "cupertino";
	
	public void indexFile(IHTTPStreamerCupertinoIndex index);
	/**
	 * In the MP3 implementation both methods lock the same object, so filling a chunk cannot
	 * interleave with indexing on one reader.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppCupertino, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean allowCaching, long timeOffset, ID3Frames dataFramesHeader, ID3Frames dataFramesFooter, ICupertinoEncryptor encryptor, boolean isEnclosingFolder);
}
