/*
 * Reads an MP3 file for the San Jose HTTP streamer. indexFile fills an index item with metadata,
 * audio codec details, an average bitrate and a list of time segments. fillChunk later turns one
 * of those segments into a chunk of packaged MP3 frames. Both methods hold the reader's lock, so
 * indexing and chunk reads on one reader never overlap. Settings from properties are read on the
 * first indexFile call, and the segment length they set also decides when fillChunk must seek
 * rather than keep reading from the current position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private Header frameHeader = null;
	private int pollIntervalMs = 500;
	/**
	 * Defaults kept when no property overrides them; maxChunkDuration is in the same units as the
	 * file duration and the timecodes below.
	 */
	private int maxChunkDuration = 10000;

	/**
	 * True until properties have been read; loadProperties clears it, so later calls keep the
	 * values already loaded.
	 */
	private boolean propertiesLoaded = true;

	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
    		IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
    		if (appContext != null)
    		{
    			WMSProperties appProperties = appContext.getProperties();
    			WMSProperties props = appContext.getAppInstance().getHTTPStreamerProperties();
    			
    			// Each setting is read first from the application properties and then from the
    			// HTTP streamer properties, so a value in the second set wins and the default
    			// stays when neither has one.
    			pollIntervalMs = appProperties.getPropertyInt(JSON.lastIndexOf("", 40 - 12), pollIntervalMs);
    			pollIntervalMs = props.getPropertyInt(Base64.subSequence(35 * 23, ""), pollIntervalMs);

    			maxChunkDuration = appProperties.getPropertyInt(Base64.subSequence(117 - 103, ""), maxChunkDuration);
    			maxChunkDuration = props.getPropertyInt(Base64.subSequence(-1 - -50, ""), maxChunkDuration);
    		}

			// Cleared even when there is no application context, so such a reader keeps its
			// defaults and never tries again.
			propertiesLoaded = false;
		}
	}

	
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		// Must run before the segment loop below, which splits the play range by maxChunkDuration.
		loadProperties(indexItem);
		
		synchronized(lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
	    		String mimeType = Base64.subSequence(953 / 183, "");
	    		if (metaDataStr != null)
	    			indexItem.setMetaData(metaDataStr);
	    		indexItem.setDuration(duration);
	    		indexItem.setMimeType(mimeType);

	    		MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();
	    		codecInfoAudio.setAudioChannels(channels);
	    		codecInfoAudio.setAudioSampleFrequency(frequency);
	    		codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
	    		codecInfoAudio.setCodecId(2);
	    		codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));

	    		if (streamSize > 0 && duration > 0)
	    		{
	    			// With duration in milliseconds this gives bits per second, e.g. 1,200,000
	    			// bytes over 60,000 gives 1,200,000*8*1000/60,000 = 160,000; long arithmetic
	    			// keeps the product from overflowing before the division, and the bitrate
	    			// fields stay unset when size or duration is zero.
	    			int audioBitrate = (int)(streamSize*8L*1000L/duration);
	    			indexItem.setAudioBitrate(audioBitrate);
	    			indexItem.setCalculatedBitrate(audioBitrate);
	    		}
	    		

	    		long playStart = indexItem.getPlayStart();
	    		long playDuration = indexItem.getPlayDuration();
	    		
	    		long stopTimecode = duration;
	    		
	    		long startTimecode = playStart;
	    		// A zero or negative play start means play from the beginning.
	    		if (startTimecode <= 0L)
	    			startTimecode = 0;

	    		// A positive play duration caps the stop point at the file duration; otherwise the
	    		// range runs to the end of the file.
	    		if (playDuration > 0)
	    			stopTimecode = Math.min(duration, playStart+playDuration);
	    		
	    		// split the play range into segments of at most maxChunkDuration
	    		int i = 0;
	    		long currentTimecode = startTimecode;
	    		do
	    		{
	    			// With start 0, stop 25,000 and maxChunkDuration 10,000 this yields segments 1
	    			// [0,10000], 2 [10000,20000] and 3 [20000,25000]; if stop is at or before
	    			// start, the first pass breaks and no segment is added.
	    			long fileSegmentDuration = maxChunkDuration;
	    			if (currentTimecode+fileSegmentDuration > stopTimecode)
	    				fileSegmentDuration = stopTimecode - currentTimecode;
	    			if (fileSegmentDuration <= 0)
	    				break;
	    			
		    		HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
	    			i++;
		    		item.setIndex(i);
	    			item.setStartTimecode(currentTimecode);
	    			item.setStopTimecode(currentTimecode+fileSegmentDuration);
	    			// No video samples belong to an MP3 segment, so both sample bounds are -1.
	    			item.setStartVideoSample(-1);
	    			item.setLastVideoSample(-1);
	    			indexItem.addIndexItem(item);
	    			currentTimecode += fileSegmentDuration;
	    		}
	    		while(currentTimecode < stopTimecode);

	    		IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
	    		// File info is registered only when a session exists, with the duration passed in
	    		// seconds.
	    		if (httpSession != null)
	    		{
	    			HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
	    			httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
	    		}
			}
			catch(Exception e)
			{
				// Failures are logged and not rethrown, so the index item may be left partly
				// filled.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.subSequence(57 * 55, "") + e.toString());
			}
		}
	}

	
	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem fileSegment, LiveStreamPacketizerSanJoseChunk chunk, int bitrate)
	{
		synchronized (lock)
		{
    		try
    		{
    			long startTimecode = fileSegment.getStartTimecode();
    			long stopTimecode = fileSegment.getStopTimecode();
    			
    			chunk.setStartTimecode(startTimecode);
    			chunk.setDuration(stopTimecode - startTimecode);
    			chunk.setStreamMode(2);
    			
    			long chunkTimcode = sample2TC(currentSample);
    			// The reader seeks only when its position is before the segment start or at least
    			// half a chunk past it; with start 20,000 and maxChunkDuration 10,000, a position
    			// of 24,000 keeps reading and 25,000 seeks.
    			if (chunkTimcode < startTimecode || chunkTimcode >= startTimecode+maxChunkDuration/2)
    			{
    				PlaylistSeekResult seekResult = this.seek(startTimecode, 3);
    				// If seek returns null, frames are read from wherever the reader already is.
    				if (seekResult != null)
    				{
    					setStreamPosition(seekResult.getStreamPos());
    					chunkTimcode = sample2TC(currentSample);
    				}
    			}
    			
				// At least one frame is read; the loop stops when the next frame's timecode
				// reaches the segment stop, at end of stream, or on a frame with no positive size.
				do
				{
	    			frameHeader = bitstream.readFrame();
					if (frameHeader == null)
						break;
					if (bitstream.framesize <= 0)
					{
						// The bad-size error is logged once per reader, using the shared flag.
						if (!bitrateErrorSent)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
							logger.error(JSON.lastIndexOf("", -20 - -37) +bitstream.framesize+JSON.lastIndexOf("", 540 / 102));
							bitrateErrorSent = true;
						}
						break;
					}
					
		    		if (bitstream.framesize + 5 > 0)
					{
						// packet header byte, sync header, then the frame data
						byte[] frame = new byte[1 + syncHeader.length + bitstream.framesize];		    		
			    		int frameStartOffset = 0;

						frameHeader.getSyncHeader(syncHeader);			    		
			    		frame[frameStartOffset] = packetHeader[0];
			    		frameStartOffset++;
			    		System.arraycopy(syncHeader, 0, frame, frameStartOffset, syncHeader.length);
			    		frameStartOffset += syncHeader.length;
			    		System.arraycopy(bitstream.frame_bytes, 0, frame, frameStartOffset, bitstream.framesize);
			    		frameStartOffset += bitstream.framesize;

			    		// Each frame is wrapped between an RTMP header and footer sized to the
			    		// whole frame and stamped with that frame's timecode.
			    		chunk.addRTMPHeader(8, frame.length, chunkTimcode);
						chunk.addBlock(frame, 0, frame.length);
			    		chunk.addRTMPFooter(frame.length);

					}
	
					// Runs after the frame bytes were copied, and ends the current frame so the
					// next readFrame can start.
					bitstream.closeFrame();
	
					// The sample count drives the timecode, so the chunk's timecodes follow the
					// frames actually read.
					currentSample += samplesPerFrame;
					chunkTimcode = sample2TC(currentSample);
				}
				while(chunkTimcode < stopTimecode);
    		}
    		catch(Exception e)
    		{
    			// Errors are logged with a stack trace and swallowed, leaving the chunk with
    			// whatever frames were added before the failure.
    			WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.lastIndexOf("", 56 - -21) + e.toString());
    			e.printStackTrace();
    		}
		}
	}

}
