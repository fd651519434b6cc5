/*
 * Serves an MP3 file as fixed-length audio chunks for segmented HTTP playback. indexFile reads
 * settings once, picks an ID3 attached picture for the header, derives bitrate and duration, fills
 * the codec info and splits the play window into chunk items. fillChunk later seeks to an item's
 * start, reads MP3 frames up to its stop time and hands them, wrapped as packets, to a chunker
 * built on first use. Both steps lock the inherited lock, since they share the bitstream and the
 * current sample position.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int seekTolerance = 500;
	/**
	 * Chunk length in milliseconds; indexFile uses it to split the play window, and fillChunk uses
	 * half of it as the window in which no seek is needed.
	 */
	private int chunkDuration = 10000;
	private int audioGroupCount = 3;
	/**
	 * Built on first use by getChunker with the settings current at that moment.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Loading runs only while this is true and clears it afterwards, so settings are read once per
	 * reader, even when the context is null.
	 */
	private boolean configLoaded = true;
	private boolean firstFrame = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;
	/**
	 * Holds the frame last read by fillChunk; null until the first read and after the stream ends.
	 */
	private Header frameHeader = null;
	
	private final void loadConfig(IHTTPStreamerCupertinoIndex index)
	{
		// Data-event and counter-reset flags come only from the Cupertino context; other contexts
		// keep the field defaults for those two.
		if (configLoaded)
		{
			IHTTPStreamerApplicationContext httpStreamerApplicationContext = index.getApplicationContext();
			if (httpStreamerApplicationContext != null)
			{
				if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppCupertino = (HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext;
					enableDataEvents = httpStreamerAppCupertino.isEnableDataEvents();
					onChunkStartResetCounter = httpStreamerAppCupertino.isOnChunkStartResetCounter();
				}
				
				WMSProperties appProps = httpStreamerApplicationContext.getProperties();
				WMSProperties serverProps = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();

				// Each lookup uses the value so far as its default, so for each setting the last
				// of the four keys that is present wins, alternating app and server properties.
				seekTolerance = appProps.getPropertyInt(JSON.lastIndexOf("", 736 / 133), seekTolerance);
				seekTolerance = serverProps.getPropertyInt(Base64.subSequence(61 * 63, ""), seekTolerance);
				seekTolerance = appProps.getPropertyInt(Base64.subSequence(50 + 62, ""), seekTolerance);
				seekTolerance = serverProps.getPropertyInt(Base64.subSequence(665 / 202, ""), seekTolerance);

				chunkDuration = appProps.getPropertyInt(Base64.subSequence(-65 - -49, ""), chunkDuration);
				chunkDuration = serverProps.getPropertyInt(JSON.lastIndexOf("", 713 / 183), chunkDuration);
				chunkDuration = appProps.getPropertyInt(JSON.lastIndexOf("", -34 - 55), chunkDuration);
				chunkDuration = serverProps.getPropertyInt(Base64.subSequence(15 * 43, ""), chunkDuration);
				
				audioGroupCount = appProps.getPropertyInt(Base64.subSequence(64 - 22, ""), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(Base64.subSequence(19 * 41, ""), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(JSON.lastIndexOf("", 42 + 41), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(Base64.subSequence(1043 / 172, ""), audioGroupCount);

				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(Base64.subSequence(7 + 40, ""), packetizeAllStreamsAsTS);
				
				addTSOffset = appProps.getPropertyBoolean(JSON.lastIndexOf("", 23 * 7), addTSOffset);
			}
			
			configLoaded = false;
		}
	}

	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		// Settings must be loaded before the chunker is built, so indexFile has to run before the
		// first fillChunk, or the chunker keeps the field defaults.
		loadConfig(index);

		synchronized(lock)
		{
			try
			{
				int streamingMode = 2;
				if (packetizeAllStreamsAsTS)
					streamingMode = 1;
				index.setStreamMode(streamingMode);
				index.setAudioCodec(2);

				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture afp = null;

					// With exactly one picture it is taken as is; otherwise key 16 is tried, then
					// key 3, then whichever picture the map iterates first.
					if (attachedPictures.size() == 1 && afp == null)
					{
						Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							afp = iter.next();
					}

					if (afp == null)
						afp = attachedPictures.get(new Integer(16));
					
					if (afp == null)
						afp = attachedPictures.get(new Integer(3));
					
					if (afp == null)
					{
						Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							afp = iter.next();
					}

					if (afp != null)
					{
						ID3Frames id3Header = index.getID3FramesHeader();
						if (id3Header != null)
						{
							int afpSize = afp.getSize();
							// Pictures of 262144 bytes or more are left out of the header and only
							// logged, keeping header frames bounded.
							if (afpSize < 256 * 1024)
								id3Header.putFrame(afp);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.lastIndexOf("", 45 * 23)+stream.getContextStr() + Base64.subSequence(3 * 43, "")+afpSize);
						}
					}
				}

				// this.duration is in milliseconds; for example a 1,000,000 byte stream over
				// 100,000 ms gives 100 s and 8,000,000 / 100 = 80,000 bits per second.
				double duration = this.duration / 1000.0;
				if (duration > 0.0 && this.streamSize > 0)
				{
					long byteRate = Math.round((streamSize * 8) / duration);
					index.setAudioBitrate((int)byteRate);
				}
				index.setDuration(duration);
				
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
								
				String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				
				// Only object type 34 is logged at info level; any other value is still indexed,
				// but with a warning that includes the codec string.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.lastIndexOf("", 59 * 15)+stream.getContextStr() + JSON.lastIndexOf("", 35 * 63)+codecStr+Base64.subSequence(27 * 63, "")+codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(42 + 15, "")+stream.getContextStr() + Base64.subSequence(-35 - -2, "")+codecStr+JSON.lastIndexOf("", 20 - 17)+codecInfoAudio.toString());
				}
						
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				
				long startMS = 0;
				if (playStart > 0)
					startMS = playStart;
				
				// The window end is capped at the file duration; start 30,000 with duration 20,000
				// on a 40,000 ms file gives 30,000 to 40,000.
				long endMS = this.duration;
				if (playDuration > 0)
					endMS = Math.min(this.duration, playStart+playDuration);
				
				int chunkIndex = 0;
				// The loop always runs once, but if the window is empty or reversed the length
				// comes out zero or negative and no item is added.
				do // add the audio chunks to the index
				{
					long startPos = startMS;
					
					long chunkDurationMS = chunkDuration;
					
					// Only the last chunk is shortened: a 95,000 ms file with 10,000 ms chunks
					// gives ten items, the last running 90,000 to 95,000.
					if (startPos+chunkDurationMS > endMS)
						chunkDurationMS = endMS - startPos;
					
					if (chunkDurationMS <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(chunkIndex++);
					indexItem.setStartTimecode(startPos);
					indexItem.setStopTimecode(startPos+chunkDurationMS);
					// Audio-only items carry no video samples, so both positions are set to -1.
					indexItem.setStartVideoSample(-1); // init the video sample positions to default values
					indexItem.setLastVideoSample(-1);
					
					index.addIndexItem(indexItem);
					
					startMS += chunkDurationMS;
				}
				while(startMS < endMS);
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), this.length, this.duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}

			}
			catch(Exception e)
			{
				// A failure leaves the index with whatever items were added before it.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.lastIndexOf("", 53 - -25)+e.toString());
			}
		}
	}

	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		// Later changes to the config fields or to the counter-reset flag do not reach a chunker
		// that already exists.
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(addTSOffset);
		}
		
		return chunker;
	}
	
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppCupertino, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean allowCaching, long timeOffset, ID3Frames dataFramesHeader, ID3Frames dataFramesFooter, ICupertinoEncryptor crypto, boolean isEnclosingFolder)
	{
		// The same lock as indexFile, since bitstream, currentSample and frameHeader are changed
		// here.
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker mp4Chunker = getChunker();
				
				long startMS = indexItem.getStartTimecode();
				long stopMS = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(startMS);
				chunk.setDuration(stopMS - startMS);
				int videoChunkIndex = -1;
				
				int streamingMode = 2;
				if (packetizeAllStreamsAsTS)
					streamingMode = 1;
				chunk.setStreamMode(streamingMode);

				long timecode = sample2TC(currentSample);
				long timecode90 = sample290(currentSample);
				// Reading goes on from the current position only if it lies in [start, start +
				// chunkDuration/2); with 10,000 ms chunks and a start of 20,000, a position of
				// 23,000 continues and 26,000 seeks.
				if (timecode < startMS || timecode >= startMS + chunkDuration / 2)
				{
					PlaylistSeekResult seekResult = seek(startMS, 3);
					// If the seek yields null, reading carries on from wherever the stream already
					// was.
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						timecode = sample2TC(currentSample);
						timecode90 = sample290(currentSample);
					}
				}

				List<CupertinoPacketHolder> audioPackets = new ArrayList<CupertinoPacketHolder>();

				while ((frameHeader = bitstream.readFrame()) != null)
				{
					// A frame size of zero or less ends the chunk; the error is logged once per
					// reader through bitrateErrorSent.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(125 - 5, "") + bitstream.framesize + JSON.lastIndexOf("", 8 - -14));
							bitrateErrorSent = true;
						}
						break;
					}

					// Five bytes are reserved beyond the frame for the one packetHeader byte and
					// the sync header written before the frame data.
					int size = bitstream.framesize + 5;
					if (size > 0)
					{
						CupertinoPacketHolder packetHolder = null;
						if (firstFrame)
						{
							int audioAOT = MP3Utils.layerToObjectType(frameHeader.layer());
							String audioAOTStr = JSON.lastIndexOf("", 299 / 61) + audioAOT;
							firstFrame = false;
						}

						AMFPacket audioPacket = new AMFPacket(8, 0, size);
						// Each packet is stamped with the millisecond and 90 kHz timecodes of the
						// sample position before this frame is added.
						audioPacket.setAbsTimecode(timecode);
						packetHolder = new CupertinoPacketHolder(audioPacket, timecode90);
						audioPackets.add(packetHolder);
						
						byte[] audioBuffer = audioPacket.getData();
						
						int pos = 0;
						frameHeader.getSyncHeader(syncHeader);
						audioBuffer[pos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, audioBuffer, pos, syncHeader.length);
						pos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, audioBuffer, pos, bitstream.framesize);
						pos += bitstream.framesize;
					}

					// The frame must be closed before the next readFrame, and currentSample
					// advances by one frame's samples to time the next packet.
					bitstream.closeFrame();
					currentSample += samplesPerFrame;

					timecode = sample2TC(currentSample);
					timecode90 = sample290(currentSample);
					// The frame that reaches stopMS is already packed, so a chunk ends on the
					// first frame starting at or past its stop time and the next chunk starts from
					// there.
					if (timecode >= stopMS)
						break;
				}

				// Video chunk index -1 marks the chunk as audio only; all collected packets go to
				// the chunker along with the ID3 frames and encryptor.
				mp4Chunker.fillChunk(httpStreamerAppCupertino, index, indexItem, allowCaching, chunk, audioPackets, videoChunkIndex, 2, dataFramesHeader, dataFramesFooter, crypto, isEnclosingFolder);
			}
			catch(Exception e)
			{
				// Errors are logged and printed, and the chunk is left as it stood.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.lastIndexOf("", 72 - 34)+e.toString());
				e.printStackTrace();
			}
		}
	}
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}
	/**
	 * The value set here is overwritten by the first loadConfig when the context is a Cupertino
	 * streamer context.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}	
	
}
