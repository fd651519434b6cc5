package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;

/**
 * State of the transcode of one media chunk: the destination, the chunk request, the encoder taken from the pool and its settings
 */
public class TranscoderVODChunkContext
{
	/**
	 * Fields are public and set by whoever drives the chunk; only destination and chunkRequest
	 * come from the constructor, so encoder and settings stay null until assigned.
	 */
	public TranscoderVODDestination destination = null;
	public MediaReaderH264Chunk chunkRequest = null;
	public TranscoderVODEncoder encoder = null;
	public TranscoderNativeVODTranscoderSettings settings = null;
	public long framesIn = 0;
	public long framesOut = 0;

	public TranscoderVODChunkContext(TranscoderVODDestination destination, MediaReaderH264Chunk chunkRequest)
	{
		this.destination = destination;
		this.chunkRequest = chunkRequest;
	}
}
