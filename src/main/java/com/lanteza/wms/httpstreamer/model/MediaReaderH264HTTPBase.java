/*
 * Builds HTTP streaming chunks by walking the inherited sample cursor and turning each sample into
 * an AMFPacket, which is appended to the request's own packet list. fillChunk handles interleaved
 * video, audio and data, starting either from a video sample or, for audio, from a time.
 * fillChunkAudio and fillChunkVideo each walk a single track from a start sample. Each fill method
 * can queue its reads through a read optimizer and flush them after the loop. It then decrypts
 * PlayReady samples in place and hands the packets to a VOD transcoder session, which is opened
 * with fillChunkStart and closed with fillChunkStop whenever a destination was found. AAC and MP3
 * timecode-smoothing state lives in fields and carries over from one call to the next.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.transcoder.vod.TranscoderVODChunkContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Relies on the inherited cursor, container, videoFileStream, stream and codec fields for all
 * sample access and positioning.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> selfClass = MediaReaderH264HTTPBase.class;
	private static final Object encodedText = Base64.subSequence(360 / 117, "");

	/**
	 * When either flag is true, the fill methods run decryptPlayReady2 on the collected packets,
	 * and decryptPlayReady2 only decrypts the packet type whose flag is set.
	 */
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Cleared after the first missing-key warning, so decryptPlayReady2 logs that warning at most
	 * once for each reader.
	 */
	protected boolean playReadyReportKeyMissing = true;

	/**
	 * When true, each fill call creates its own read optimizer over videoFileStream. Sample reads
	 * are then queued with addRequest and flushReads is called after the loop, instead of a locked
	 * seek and read for each sample.
	 */
	protected boolean optimizeFileReads = false;
	/**
	 * Buffer size handed to the optimizer: 0xC000, which is 49152 bytes.
	 */
	protected int optimizeFileReadsBufferSize = 0x0000C000;

	protected void decryptPlayReady2(List<MediaReaderH264Packet> aacPackets)
	{
		// Both tracks are looked up even when only one kind is encrypted; a null track simply
		// leaves packets of that type untouched.
		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);

		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyDecryptorKey();
		// Without the sample-PlayReady method or a key, the packets stay encrypted and the method
		// returns, warning only on the first occurrence.
		if (encInfo.getEncMethod() != MediaReaderEncInfo.METHOD_SAMPLE_PLAYREADY || keyInfo == null)
		{
			if (playReadyReportKeyMissing)
			{
	            WMSLoggerFactory.getLogger(selfClass).warn(JSON.lastIndexOf("", 25 * 21)+stream.getContextStr()+Base64.subSequence(567 / 132, ""));
			}
			playReadyReportKeyMissing = false;
			return;
		}
		
		// A fresh encryptor is created for each call and initialised once with the key; each
		// sample then gets its own IV through the startDecrypt and stopDecrypt pair.
		PlayReadyEncryptor playReadyEncryptor = new PlayReadyEncryptor();
		playReadyEncryptor.initDecrypt(keyInfo);

        for (MediaReaderH264Packet packet : aacPackets)
        {
        	int packetType = packet.getPacketType();
        	long frameNumber = packet.getSample();
        	// Packets with a negative sample number have no per-sample DRM lookup and are passed
        	// over.
        	if (frameNumber < 0L)
        		continue;
        	
        	AMFPacket amfPacket = packet.getPacket();
        	if (amfPacket == null)
        		continue;
        	
        	byte[] buffer = amfPacket.getData();
    		int offset = packet.getDataOffset();
        	// Decryption runs in place, from the payload offset to the end of the buffer; for
        	// example, a 1029-byte buffer with a 5-byte header gives len 1024. The sample bytes
        	// must already be present, which is why every caller runs this only after flushReads.
        	int len=buffer.length-offset;

        	if(packetType==8)
        	{
        		if(isPlayReadyEncryptedAudio && audioTrack!=null)
        		{
            		// The IV and subsample layout come from the track's metadata, read through
            		// metaFileStream by sample number; a sample with no info or no IV is left as
            		// read.
            		PlayReadySampleInfo sampleInfo = audioTrack.getPlayReadySampleInfo(this.metaFileStream,frameNumber);
            		if (sampleInfo==null)
            			continue;
    				
					if (sampleInfo.iv==null)
						continue;
					
					playReadyEncryptor.startDecrypt(sampleInfo.iv);
					playReadyEncryptor.decryptChunk(buffer,offset,len,sampleInfo.subSample);
					playReadyEncryptor.stopDecrypt();
        		}
        	}
        	else if(packetType==9)
        	{
        		if(isPlayReadyEncryptedVideo && videoTrack!=null)
        		{
            		PlayReadySampleInfo sampleInfo = videoTrack.getPlayReadySampleInfo(this.metaFileStream,frameNumber);
            		if (sampleInfo==null)
            			continue;
    				
					if (sampleInfo.iv==null)
						continue;
					
					playReadyEncryptor.startDecrypt(sampleInfo.iv);
					playReadyEncryptor.decryptChunk(buffer,offset,len,sampleInfo.subSample);
					playReadyEncryptor.stopDecrypt();
        		}
        	}

        }
	}

	/**
	 * Stamps the session with the current time, and a null session is ignored. The fill loops call
	 * this on every sample, so the stamp keeps advancing while a long chunk is built.
	 */
	protected void touch(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
			httpSession.touch(System.currentTimeMillis());
	}

    /**
     * AAC sample rate and samples per frame, decoded from the current codec config. They stay -1
     * until a config decodes, and while they do, AAC timecode smoothing is off.
     */
    protected boolean debugAACTimecodes = false;
    protected int aacAudioSampleRate = -1;
    protected int aacAudioSampleCount = -1;
    
    /**
     * MP3 rate, samples per frame and object type, decoded from the first MP3 frame header that
     * syncs. mp3AudioSampleRate below zero is what triggers that decode, and the 4-byte buffer and
     * header holder are allocated on the first attempt.
     */
    protected boolean debugMP3Timecodes = false;
    protected int mp3AudioSampleRate = -1;
    protected int mp3AudioSampleCount = -1;
    protected int mp3AudioObjectType = -1;
    protected byte[] mp3HeaderBuf = null;
    protected MP3HeaderData mp3HeaderData = null;
    
    /**
     * Running AAC position in sample-rate ticks, together with the rate it was computed at; -1
     * means no earlier sample. These persist across fill calls, so smoothing continues from one
     * chunk into the next.
     */
    protected long lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;

    /**
     * Running MP3 position in sample-rate ticks and its rate, kept across calls in the same way as
     * the AAC pair.
     */
    protected long lastMP3SampleRate = -1;
    protected long lastMP3Timecode = -1;

    /**
     * Set once an AVCC record decodes; nalUnitLen keeps its default of 4 until then and is taken
     * only from the first successful decode.
     */
    private boolean avccParsed = false;
    protected int nalUnitLen = 4;

	/**
	 * Rewrites the 90 kHz timecodeAlt of MP3 packets so that consecutive frames advance by exactly
	 * one frame of samples, as long as that stays within 1 ms of each packet's millisecond
	 * timecode. Only packets of type 8, with codec 2 and at least 5 bytes, are touched.
	 */
	protected void updateMP3Timecodes2(List<MediaReaderH264Packet> packetList, long audioTimescale)
	{
		long timecodeAlt;
		
		for (MediaReaderH264Packet mediaReaderH264Packet : packetList)
		{
			AMFPacket packet = mediaReaderH264Packet.getPacket();
			
			if (packet.getType() != 8)
				continue;
			
			if (mediaReaderH264Packet.getCodec() != 2)
				continue;
			
			// Five bytes cover the leading header byte plus the four bytes copied for the header
			// sync.
			if (packet.getSize() < 5)
				continue;
			
			// The header is decoded only until a rate is known; later frames reuse it, so a rate
			// change later in the MP3 stream is not picked up here.
			if (mp3AudioSampleRate < 0)
			{
				if (mp3HeaderBuf==null)
				{
					mp3HeaderBuf = new byte[4];
					mp3HeaderData = new MP3HeaderData();
				}
		    	// Skips the first byte, which is the header byte written by the fill code, and
		    	// copies the next four bytes as the MP3 frame header.
		    	System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
		        // A zero result means no sync was found; the fields stay -1 and the next MP3
		        // packet tries again.
		        int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
		        if (header != 0)
		        {
			        MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
			    	mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
			        mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			        mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
		        }
			}
	        
	        long timecode = mediaReaderH264Packet.getTimecode();	// has milliseconds as the unit of measurement
	        timecodeAlt = mediaReaderH264Packet.getTimecodeAlt();	// has 90kHz clock ticks as unit of measurement

	        // Smoothing applies only when the track timescale differs from the MP3 rate; otherwise
	        // timecodeAlt is written back unchanged.
	        if (mp3AudioSampleRate > 0 && audioTimescale!=mp3AudioSampleRate)
	        {
	        	if (lastMP3SampleRate==-1 || lastMP3SampleRate!=mp3AudioSampleRate)
	        	{
	        		// first sample or changed sample rate, so just initialize values
	                lastMP3SampleRate = mp3AudioSampleRate;
	                // Converts milliseconds to sample ticks; for example, 1000 ms at 44100 Hz
	                // gives 44100.
	                lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
	        	}
	        	else
	        	{
	        		// Example with 1152 samples per frame at 44100 Hz: a last value of 44100 gives
	        		// newTimecode 45252 and calcTimecode round(1026.12) = 1026 ms. A packet at
	        		// 1025 to 1027 ms then gets timecodeAlt round(45252 * 90000 / 44100) = 92351.
	        		long newTimecode = lastMP3Timecode + mp3AudioSampleCount;
	                long calcTimecode = Math.round((newTimecode * 1000.0) / lastMP3SampleRate);
	                int diff = (int)Math.abs(calcTimecode - timecode);
	                
	                if(debugMP3Timecodes)
	                	System.out.println(Base64.subSequence(127 + 110, "")+diff+Base64.subSequence(13 - 8, "")+calcTimecode+""+timecode+""+lastMP3SampleRate+""+audioTimescale);
	                
	                if (diff<=1)
	                {
	                    timecodeAlt = Math.round((newTimecode * 90000L) / (double)lastMP3SampleRate);
	                    lastMP3Timecode = newTimecode;
	                }
	                else
	                {
	                	// Drift over 1 ms resyncs the running tick count from the packet's
	                	// millisecond time, and the packet keeps its own timecodeAlt.
	                	lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
	                	
	                	if(debugMP3Timecodes)
	                		System.out.println(Base64.subSequence(47 - -10, "")+lastMP3Timecode);
	                }
	        	}
	        }

	        // Written for every packet that passed the filters, so an unsmoothed packet keeps its
	        // original value.
	        mediaReaderH264Packet.setTimecodeAlt(timecodeAlt);
		}
		
	}

	/**
	 * Fills fillChunkRequest.packets with interleaved samples. With sampleVideoStart of zero or
	 * more, it walks all tracks from that video sample; otherwise, if audio is included, it walks
	 * audio and data from timecodeStart. Afterwards it flushes reads, decrypts and transcodes, and
	 * on the video-start path it also inserts captions and smooths MP3 timecodes. An exception in
	 * the body is logged, and the transcoder is still stopped.
	 */
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk fillChunkRequest)
	{
		TranscoderVODSession transcoderVODSession = null;
		TranscoderVODDestination transcoderVODDestination = null;
		TranscoderVODChunkContext transcoderVODContext = null;
		// A transcoder is used only for a positive bitrate whose string form, such as "800000",
		// names a destination index in the session. If fillChunkStart throws, the destination
		// stays set with a null context, so the transcode and stop calls still run.
		if (fillChunkRequest.bitrate > 0)
		{
    		transcoderVODSession = httpSession.getTranscoderVODSession();
    		if (transcoderVODSession != null)
    		{
    			IHTTPStreamerTranscoderVODDestinationIndex vodDestIndex = httpSession.getTranscoderVODIndex(fillChunkRequest.bitrate+"");
    			if (vodDestIndex != null)
    			{
    				transcoderVODDestination = vodDestIndex.getTranscoderVODDestination();
    				if (transcoderVODDestination != null)
    				{
    					try
    					{
    						transcoderVODContext = transcoderVODSession.fillChunkStart(transcoderVODDestination, fillChunkRequest);
    					}
    					catch (Exception e)
    		            {
    		                WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence(324 / 79, "")+e.toString());
    		    			e.printStackTrace();
    		            }
    				}
    			}
    		}
		}

		IRandomAccessReadOptimizer randomAccessReaderOptimizer = null;
		
		if(optimizeFileReads)
		{
			// The optimizer is created for this call only and held in a local, so queued requests
			// do not outlive the method.
			randomAccessReaderOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance,randomAccessReadOptimizerClass,videoFileStream);
			randomAccessReaderOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			randomAccessReaderOptimizer.setContextStr(JSON.lastIndexOf("", -42 - -64)+stream.getContextStr());
		}
		
		// Packets go into the request's own list, which is where the caller reads the result.
		List<MediaReaderH264Packet> contextPackets = fillChunkRequest.packets;

		try
		{
			long startTimecode = fillChunkRequest.timecodeStart;
			// The end time is used only when stopVideoSample is -2, or on the audio-only path.
			long endTimecode = fillChunkRequest.timecodeStart + fillChunkRequest.timecodeDuration;
			long startVideoSample = fillChunkRequest.sampleVideoStart;
			long stopVideoSample = fillChunkRequest.sampleVideoStop;
			long audioTimescale;

			boolean mp3Data = false;
			if (startVideoSample>=0L)
			{
				H264StreamPosition streamPosition = null;
				
				// Repositioning happens only when the cursor is not already at the requested video
				// sample, so a chunk that follows on from the previous one continues without a
				// seek.
				if (cursor.getVideoSample()!=startVideoSample)
				{
					long preRollVideoSample = -1;
					// Backs up 10 samples when possible: for example, a start of 250 seeks to 240
					// while preRollVideoSample keeps 250. Starts of 10 or less are used as given.
					if (startVideoSample > 10)
					{
						preRollVideoSample = startVideoSample;
						startVideoSample -= 10;
					}

					// The audio and data positions are derived from this video sample's time in
					// milliseconds, converted through each track's own timecode.
					long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
					long videoTimeMS = cursor.videoTimecodeToTimeMillis(videoTimecode);
					
					// Calculate corresponding AUDIO sample
					long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMS);
					long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						
					// Calculate corresponding DATA sample
					long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMS);
					long dataSample = cursor.dataTimecodeToSample(dataTimecode);
					// Advance the data sample (up to 10 steps) until it reaches the video time
					if (dataSample >= 0)
					{
						// Moves the data sample forward at most 10 times until its time reaches
						// the video time. If the next data sample is invalid, data is turned off
						// with -1.
						for(int i=0;i<10;i++)
						{
							long atdTimecode = cursor.dataSampleToTimecode(dataSample);
							long atdTimeMS = cursor.dataTimecodeToTimeMillis(atdTimecode);
							
							if (atdTimeMS >= videoTimeMS)
								break;
							
							if (!cursor.getDataSampleValid(dataSample+1))
							{
								dataSample = -1;
								break;
							}
							dataSample++;
						}
					}
					touch(httpSession);
						
					// Step the audio sample forward if it starts at or before the video time
					long atdTimecode = cursor.audioSampleToTimecode(audioSample);
					long atdTimeMS = cursor.audioTimecodeToTimeMillis(atdTimecode);
					// An audio sample with a positive time at or before the video time is moved
					// one sample later, if that next sample is valid; an audio time of 0 is left
					// alone.
					if (atdTimeMS > 0 && atdTimeMS <= videoTimeMS)
					{
						if (cursor.getAudioSampleValid(audioSample+1))
						{
							audioSample++;
							audioTimecode = cursor.audioSampleToTimecode(audioSample);
						}
					}
					
					// The three derived samples are applied through setStreamPosition. The at-end
					// flags are then cleared, so a cursor that reached the end earlier can move
					// again.
					streamPosition = new H264StreamPosition(audioSample, startVideoSample, dataSample);

					setStreamPosition(streamPosition);
					
					cursor.resetVideoAtEnd();
					cursor.resetAudioAtEnd();

					// With a pre-roll, the cursor is stepped without emitting packets until a
					// video sample at or past the requested start is current. In the example,
					// everything between video samples 240 and 250 is skipped, including the audio
					// and data interleaved there.
					if (preRollVideoSample>0)
					{
						while(true)
						{
							cursor.moveNextSample();
							if (cursor.isAtEnd())
								break;
							
							long cursorVideoSample = cursor.getVideoSample();
							int cursorCurrentType = cursor.getCurrentType();
							if (cursorCurrentType==9 && cursorVideoSample >= preRollVideoSample)
							{
								break;
							}
						}
					}
				}

				cursor.getAudioSample();

				// Starting at -1 makes the first sample of each kind emit its codec config packet.
				long lastAudioDesc = -1;
				long lastVideoDesc = -1;
				
				audioTimescale = cursor.getAudioTimescale();

				do
				{
					int type = cursor.getCurrentType();
					long timecodeMS = cursor.getTimeMillis();
					// A 90 kHz timecode is carried on each packet; for AAC it may be replaced by
					// the smoothed value below.
					long timecodeAlt = cursor.getTimeScaled(90000);
					long atomNumber = cursor.getSample();
					long sampleDescNum = cursor.getSampleDesc();
					AMFPacket amfPacket = null;

					touch(httpSession);

					// peekLen is the number of header bytes placed before the sample bytes: 1 by
					// default, 5 for video and 2 for audio codec 10.
					int peekLen = 1;
					int cto = 0;

		        	int mediaReaderCodec = -1;

		        	switch(type)
		        	{
		        	case 9:
		        		if (!fillChunkRequest.includeVideo)
		        			break;
		        		
		        		int videoCodec = this.videoCodec;
		        		mediaReaderCodec = videoCodec;
		        		
		        		// A config packet is emitted ahead of the sample each time the sample
		        		// description number changes.
		        		if (lastVideoDesc != sampleDescNum)
		        		{
		        			byte[] videoCodecConfig = getVideoCodecConfig(sampleDescNum);
		        			if (videoCodecConfig != null)
		        			{
		        				// AVCDecoderConfigurationRecord
					        	amfPacket = new AMFPacket(9, 0, videoCodecConfig.length+5);
					        	amfPacket.setAbsTimecode(timecodeMS);
					        	// Config packets use the constructor with a true flag and a fixed
					        	// header length (5 for video, 2 for audio); the header byte and
					        	// the config bytes are written into the packet's data array just
					        	// below.
					        	contextPackets.add(new MediaReaderH264Packet(amfPacket,timecodeAlt,videoCodec,5,true));
					            byte[] ba = amfPacket.getData();
					            ba[0] = (byte)0x17;
					            System.arraycopy(videoCodecConfig, 0, ba, 5, videoCodecConfig.length);
					            
					            // AVCC decoding starts at offset 5, past the header bytes. A
					            // failure is ignored and tried again on the next description
					            // change.
					            if (!avccParsed)
					            {
					                try
					                {
					                    H264CodecConfigInfo out = H264Utils.decodeAVCC(amfPacket.getData(), 5);
					                    if (out != null)
					                    {
						                    nalUnitLen = out.nalUnitLen;
						                    avccParsed = true;
					                    }
					                }
					                catch (Exception e)
	    		                	{}
					            }
		        			}
		        			lastVideoDesc = sampleDescNum;
		        		}

				        // In this method every video sample gets a 5-byte header regardless of
				        // codec, and cto, the composition offset in ms, fills header bytes 2 to 4.
				        peekLen+=4;
				        cto = cursor.getCTTSMillis();
				        break;
		        	case 8:
		        		if (!fillChunkRequest.includeAudio)
		        			break;
		        		
		        		int audioCodec = this.audioCodec;
		        		mediaReaderCodec = audioCodec;
		        		
		        		// Only audio codec 10 gets a config packet, a 2-byte header and timecode
		        		// smoothing; every other audio codec keeps a 1-byte header.
		        		if (audioCodec == 10)
		        		{
		        			if (lastAudioDesc != sampleDescNum)
			        		{
			        			byte[] audioCodecConfig = getAudioCodecConfig(sampleDescNum);
			        			if (audioCodecConfig != null)
			        			{
			        				// AAC codec config
						        	amfPacket = new AMFPacket(8, 0, audioCodecConfig.length+2);
						        	amfPacket.setAbsTimecode(timecodeMS);
						        	contextPackets.add(new MediaReaderH264Packet(amfPacket,timecodeAlt,audioCodec,2,true));
						            byte[] ba = amfPacket.getData();
						            ba[0] = (byte)0xAF;
						            System.arraycopy(audioCodecConfig, 0, ba, 2, audioCodecConfig.length);
	
						            // The decoded rate and frame size drive the smoothing below
						            // and stay in the fields after this chunk is done.
						            AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
						            if (aacFrame != null)
						            {
						            	aacAudioSampleRate = aacFrame.getSampleRate();
						            	aacAudioSampleCount = aacFrame.getSampleCount();
						            }
			        			}
			        			lastAudioDesc = sampleDescNum;
		        			}
	
					        peekLen+=1;

							// Example at 44100 Hz with 1024 samples per frame: a first sample at
							// 1000 ms sets lastAACTimecode to 44100. A next sample at 1023 ms
							// gives newTimecode 45124 and calcTimecode round(1023.2) = 1023, so
							// diff is 0. timecodeAlt then becomes round(45124 * 90000 / 44100) =
							// 92090 instead of the cursor's scaled value.
							if (aacAudioSampleRate > 0 && audioTimescale!=aacAudioSampleRate)
					        {
					        	if (lastAACSampleRate==-1 || lastAACSampleRate!=aacAudioSampleRate)
					        	{
					        		// first sample or changed sample rate, so just initialize values
					                lastAACSampleRate = aacAudioSampleRate;
					                lastAACTimecode = Math.round((timecodeMS * lastAACSampleRate) / 1000.0);
					        	}
					        	else
					        	{
					        		long newTimecode = lastAACTimecode + aacAudioSampleCount;
					                long calcTimecode = Math.round((newTimecode * 1000.0) / lastAACSampleRate);
					                int diff = (int)Math.abs(calcTimecode - timecodeMS);
					                
					                if(debugAACTimecodes)
					                	System.out.println(JSON.lastIndexOf("", 1289 / 221)+diff+JSON.lastIndexOf("", 801 / 126)+calcTimecode+""+timecodeMS+""+lastAACSampleRate);
					                
					                if (diff<=1)
					                {
					                    timecodeAlt = Math.round((newTimecode * 90000L) / (double)lastAACSampleRate);
					                    lastAACTimecode = newTimecode;
					                }
					                else
					                {
					                	// Drift over 1 ms resyncs from the millisecond time and
					                	// leaves the cursor's timecodeAlt on the packet.
					                	lastAACTimecode = Math.round((timecodeMS * lastAACSampleRate) / 1000.0);
					                	
					                	if(debugAACTimecodes)
					                		System.out.println(Base64.subSequence(9 * 19, "")+lastAACTimecode);
					                }
					        	}
					        }
		        		}
		        		break;
		        	}
		        	
		        	{
			        	// considerFrame stays true for any type not listed below, so type 15
			        	// samples are always read.
			        	boolean considerFrame=true;
						
						switch (type)
						{
						case 8:
							considerFrame = fillChunkRequest.includeAudio;
							break;
						case 9:
							considerFrame = fillChunkRequest.includeVideo;
							break;
						case 18:
							considerFrame = fillChunkRequest.includeData;
							break;
						}
			
						if (considerFrame)
						{
							long fileLocation = cursor.getFileLoc();
				            int size = (int)cursor.getSize();
				            if(size>0)
				            {
				            	// exit_loop marks types 18 and 15, which are read whole into their
				            	// own buffer without a header; the flag does not end the loop.
				            	boolean exit_loop = (type==18 || type==15);
				            	boolean addPacket = false;
				        		if (!exit_loop)
				        		{
									boolean readSuccess = false;
									byte[] ba = null;
					            	
									// The packet buffer holds peekLen header bytes followed by
									// size sample bytes.
									amfPacket = new AMFPacket(type, 0, size+peekLen);
									amfPacket.setAbsTimecode(timecodeMS);
									ba = amfPacket.getData();
		
									ba[0] = getFirstByte(cursor);
									// With a 5-byte header, byte 1 is 0x01 and bytes 2 to 4 hold
									// the low 24 bits of cto, big-endian; cto 40 gives 00 00 28,
									// and -40 gives FF FF D8.
									if(peekLen>1)
										ba[1] = (byte)0x01;
									if(peekLen>2)
									{
										ba[2] = (byte)((cto >> 16) & 0xFF);// CTTS
										ba[3] = (byte)((cto >> 8) & 0xFF);// CTTS
										ba[4] = (byte)(cto & 0xFF);	// CTTS
									}
					            	
					        		// With an optimizer, the read is only queued and counted as a
					        		// success without checking its outcome; flushReads is called
					        		// before any step after the loop uses the packet bytes.
					        		if (randomAccessReaderOptimizer != null)
					        		{
					        			randomAccessReaderOptimizer.addRequest(fileLocation, size, ba, peekLen);
					        			readSuccess = true;
					        		}
					        		else
					        		{
					        			// The seek and the read happen under the stream's monitor,
					        			// so code that also locks videoFileStream cannot move its
					        			// position in between; a short read drops the packet.
					        			synchronized(videoFileStream)
					        			{
						                	videoFileStream.seek(fileLocation);
					                		int bytesRead = videoFileStream.read(ba, peekLen, size);
					                		readSuccess = (size == bytesRead);
					        			}
					        		}
									addPacket = readSuccess;
				        		}
				        		else
				        		{
				        			byte[] dataBuffer = new byte[size];
				        			int bytesRead;
				        			synchronized(videoFileStream)
				        			{
				        				videoFileStream.seek(fileLocation);
				        				bytesRead = videoFileStream.read(dataBuffer, 0, size);
				        			}
				        			if (size == bytesRead)
				        			{
				        				QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
				        				// The data handler may convert the raw sample; if it
				        				// returns null, the raw bytes are kept.
				        				byte[] amfData = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataTrack, dataBuffer, 0, dataBuffer.length);
				        				if (amfData != null)
				        					dataBuffer = amfData;
				        				amfPacket = new AMFPacket(type, 0, dataBuffer.length);
				        				amfPacket.setAbsTimecode(timecodeMS);
				        				amfPacket.setDataBuffer(dataBuffer);
				        				addPacket = true;
				        			}
				        		}
			        			
				        		if (addPacket)
				        		{
				        			// Records that MP3 packets were emitted, so
				        			// updateMP3Timecodes2 runs after the loop.
				        			if (type==8 && this.audioCodec==2)
				        			{
				        				mp3Data = true;
				        			}
				        			// The sample number and description number are stored on the
				        			// packet, and decryptPlayReady2 uses the sample number for its
				        			// DRM lookup.
				        			contextPackets.add(new MediaReaderH264Packet(amfPacket,timecodeAlt,mediaReaderCodec,peekLen,atomNumber,sampleDescNum));
				        		}
				        	}
						}
		        	}
	
					// The end checks look at the next sample after the move, so the current sample
					// is always emitted first.
					cursor.moveNextSample();
					if (cursor.isAtEnd())
						break;
					
					long nextVideoSample = cursor.getVideoSample();
					int nextType = cursor.getCurrentType();
					
					// Keep iterating until timecode goes past endTimecode
					if (stopVideoSample == -2 && cursor.getTimeMillis() > endTimecode)
						break;
					
					// Keep iterating until atom goes past stopVideoSample
					if (stopVideoSample >= 0 && nextType==9 && nextVideoSample >= stopVideoSample)
						break;
				}
				while (true);
				
				// Queued reads are flushed before decryption, transcoding or captions touch the
				// packet bytes.
				if (randomAccessReaderOptimizer != null)
				{
					randomAccessReaderOptimizer.flushReads();
				}
		

				if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
				{
					decryptPlayReady2(contextPackets);
				}
				
				if (transcoderVODDestination != null)
				{
					try
					{
						transcoderVODSession.fillChunkTranscode(transcoderVODContext, contextPackets);
					}
					catch (Exception e)
		            {
		                WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence(-37 - -13, "")+e.toString());
		    			e.printStackTrace();
		            }
				}

				// Captions and the MP3 timecode fixes run after the transcoder call, and only on
				// this video-start path.
				if (captionsEnabled)
				{
					insertCaptions(contextPackets, fillChunkRequest);
				}
				
				if (mp3Data)
				{
					updateMP3Timecodes2(contextPackets, audioTimescale);
				}
			}
			else if (fillChunkRequest.includeAudio)
			{
				// A cursor at its end is rewound to sample 0 on every track before the time check.
				if (cursor.isAtEnd())
				{
					cursor.setDataSample(0);
					cursor.setAudioSample(0);
					cursor.setVideoSample(0);
				}
				
				long cursorTimeMS = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
				long cursorTimecodeAlt = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
				// Audio is seeked by time unless the cursor already sits in the first half of the
				// target duration: with a start of 10000 ms and a target of 6000 ms, a cursor at
				// 10000 to 12999 ms is kept.
				if (cursorTimeMS < startTimecode || cursorTimeMS >= startTimecode+fillChunkRequest.chunkDurationTarget/2)
				{
					long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
					long audioSample = cursor.audioTimecodeToSample(audioTimecode);
					
					cursor.setAudioSample(audioSample);
				}
				
				touch(httpSession);
				
				long lastAudioDesc = -1;

				do
				{
					int type = cursor.getCurrentType();
					long timecodeMS = cursor.getTimeMillis();
					long timecodeAlt = cursor.getTimeScaled(90000);
					long atomNumber = cursor.getSample();
					long sampleDescNum = cursor.getSampleDesc();
					AMFPacket amfPacket = null;

					touch(httpSession);

					int peekLen = 1;
					int cto = 0;

		        	int mediaReaderCodec = -1;
		        	
					boolean considerFrame=true;
		
		        	switch(type)
		        	{
		        	// Video is never read on this path; only audio and data are emitted.
		        	case 9:
		        		considerFrame = false;
		        		break;
		        	case 8:
		        		int audioCodec = this.audioCodec;
		        		mediaReaderCodec = audioCodec;
		        		
		        		if (audioCodec == 10)
		        		{
		        			if (lastAudioDesc != sampleDescNum)
			        		{
			        			byte[] audioCodecConfig = getAudioCodecConfig(sampleDescNum);
			        			if (audioCodecConfig != null)
			        			{
			        				// AAC codec config
						        	amfPacket = new AMFPacket(8, 0, audioCodecConfig.length+2);
						        	amfPacket.setAbsTimecode(timecodeMS);
						        	contextPackets.add(new MediaReaderH264Packet(amfPacket,timecodeAlt,audioCodec,2,true));
						            byte[] ba = amfPacket.getData();
						            ba[0] = (byte)0xAF;
						            System.arraycopy(audioCodecConfig, 0, ba, 2, audioCodecConfig.length);
			        			}
			        			lastAudioDesc = sampleDescNum;
		        			}
		        			
		        			if (this.audioCodec == 10)
		        			{
		        				peekLen+=1;
		        			}
		        		}
		        		break;
		        	case 18:
		        	case 15:
		        		// A data sample is skipped only when it equals onMetadataSample; types not
		        		// listed are always skipped.
		        		if (onMetadataSample >= 0 && atomNumber == onMetadataSample)
		        			considerFrame = false;
		        		break;
		        	default:
		        		considerFrame = false;
		        		break;
		        	}
		        	
					if (considerFrame)
					{
						long fileLocation = cursor.getFileLoc();
			            int size = (int)cursor.getSize();
			            if(size>0)
			            {
					    	boolean readSuccess = false;
					    	
					        byte[] ba = null;

				        	if (type == 18 || type == 15)
				        	{
				        		byte[] dataBuffer = new byte[size];
				        		int bytesRead;
				        		synchronized(videoFileStream)
				        		{
				        			videoFileStream.seek(fileLocation);
				        			bytesRead = videoFileStream.read(dataBuffer, 0, size);
				        		}
				        		if (size == bytesRead)
				        		{
				        			QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
				        			byte[] amfData = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataTrack, dataBuffer, 0, dataBuffer.length);
				        			if (amfData != null)
				        				dataBuffer = amfData;
				        			amfPacket = new AMFPacket(type, 0, dataBuffer.length);
				        			amfPacket.setAbsTimecode(timecodeMS);
				        			amfPacket.setDataBuffer(dataBuffer);
				        			readSuccess = true;
				        		}
				        	}
				        	else
				        	{
				        		amfPacket = new AMFPacket(type, 0, size+peekLen);
				        		amfPacket.setAbsTimecode(timecodeMS);
					        	ba = amfPacket.getData();
					        	
			                	ba[0] = getFirstByte(cursor);
			                	if (peekLen > 1)
			                		ba[1] = (byte)0x01;
			                	if(peekLen>2)
								{
									ba[2] = (byte)((cto >> 16) & 0xFF);// CTTS
									ba[3] = (byte)((cto >> 8) & 0xFF);// CTTS
									ba[4] = (byte)(cto & 0xFF);	// CTTS
								}
				        		if (randomAccessReaderOptimizer != null)
				        		{
				        			randomAccessReaderOptimizer.addRequest(fileLocation, size, ba, peekLen);
				        			readSuccess = true;
				        		}
				        		else
				        		{
				        			synchronized(videoFileStream)
				        			{
					                	videoFileStream.seek(fileLocation);
			                			int bytesRead = videoFileStream.read(ba, peekLen, size);
			                			readSuccess = (size == bytesRead);
				        			}
				        		}
				        	}
		            		
				            if (readSuccess)
				            {
				            	contextPackets.add(new MediaReaderH264Packet(amfPacket,timecodeAlt,mediaReaderCodec,peekLen,atomNumber,sampleDescNum));
				            }
			            }
					}

					cursor.moveNextSample();
					if (cursor.isAtEnd())
						break;
					
					// Keep iterating until timecode goes past endTimecode
					if (cursor.getTimeMillis() >= endTimecode)
						break;
				}
				while (true);
				
				if (randomAccessReaderOptimizer != null)
				{
					randomAccessReaderOptimizer.flushReads();
				}

				// Only audio decryption applies, matching what this path reads.
				if (isPlayReadyEncryptedAudio)
				{
					decryptPlayReady2(contextPackets);
				}

				if (transcoderVODDestination != null)
				{
					try
					{
						transcoderVODSession.fillChunkTranscode(transcoderVODContext, contextPackets);
					}
					catch (Exception e)
		            {
		                WMSLoggerFactory.getLogger(selfClass).error(JSON.lastIndexOf("", 13 * 3)+e.toString());
		    			e.printStackTrace();
		            }
				}
			}

		} 
		catch (Exception e)
		{
            // Any exception ends the walk; packets already added stay in the list, and the
            // transcoder is still stopped below.
            WMSLoggerFactory.getLogger(selfClass).error(JSON.lastIndexOf("", 86 + 94)+e.toString());
			e.printStackTrace();
		}
		
		// fillChunkStop runs whenever a destination was found, even when fillChunkStart or the
		// body threw.
		if (transcoderVODDestination != null)
		{
			try 
			{
				transcoderVODSession.fillChunkStop(transcoderVODContext);
			}
			catch (Exception e)
            {
                WMSLoggerFactory.getLogger(selfClass).error(JSON.lastIndexOf("", -60 - -6)+e.toString());
    			e.printStackTrace();
            }
		}
	}

	
	/**
	 * Fills the request's packet list with audio samples from startSample, stopping at endSample
	 * (exclusive; -1 means no limit) or once a timecode passes endTimecode. Packet timecodes come
	 * from audioTimecodeToTimeSL, and AAC smoothing works in 10,000,000 ticks per second, not in
	 * the 90 kHz values used by fillChunk.
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk fillChunkRequest)
	{
		TranscoderVODSession transcoderVODSession = null;
		TranscoderVODDestination transcoderVODDestination = null;
		TranscoderVODChunkContext transcoderVODContext = null;

		if (fillChunkRequest.bitrate > 0)
		{
    		transcoderVODSession = httpSession.getTranscoderVODSession();
    		if (transcoderVODSession != null)
    		{
    			IHTTPStreamerTranscoderVODDestinationIndex vodDestIndex = httpSession.getTranscoderVODIndex(fillChunkRequest.bitrate+"");
    			if (vodDestIndex != null)
    			{
    				transcoderVODDestination = vodDestIndex.getTranscoderVODDestination();
    				if (transcoderVODDestination != null)
    				{
    					try
    					{
    						transcoderVODContext = transcoderVODSession.fillChunkStart(transcoderVODDestination, fillChunkRequest);
    					}
    					catch (Exception e)
    		            {
    		                WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence(-57 - -59, "")+e.toString());
    		    			e.printStackTrace();
    		            }
    				}
    			}
    		}
		}
		
		IRandomAccessReadOptimizer randomAccessReaderOptimizer = null;
		if(optimizeFileReads)
		{
			randomAccessReaderOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance,randomAccessReadOptimizerClass,videoFileStream);
			randomAccessReaderOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			randomAccessReaderOptimizer.setContextStr(Base64.subSequence(1204 / 242, "")+stream.getContextStr());
		}

		List<MediaReaderH264Packet> contextPackets = fillChunkRequest.packets;
		
		try
		{
			// The current stream position is updated with the requested audio sample and the video
			// sample at the same time, then applied before the walk begins.
			H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
			streamPosition.setAudioSample(fillChunkRequest.startSample);

			long audioSampleTimecode = cursor.audioSampleToTimecode(fillChunkRequest.startSample);
			long timecodeMS = cursor.audioTimecodeToTimeMillis(audioSampleTimecode);
			long videoTimecode = cursor.videoTimeMillisToTimecode(timecodeMS);
			long videoSample = cursor.videoTimecodeToSample(videoTimecode);
			long audioTimescale = cursor.getAudioTimescale();

			streamPosition.setVideoSample(videoSample);
			
			setStreamPosition(streamPosition);
			
			long lastAudioDesc = -1;
			
			do
			{
				int type = cursor.getCurrentType();
				
				long audioSample = -1;
				if (!cursor.isAtAudioEnd())
					audioSample = cursor.getSample();
				
				// The walk stops when audio runs out or, for an audio sample, when it reaches
				// endSample.
				if (audioSample < 0)
				{
					break;
				}
				else if (type==8 && (fillChunkRequest.endSample!=-1 && audioSample >= fillChunkRequest.endSample))
				{
					break;
				}
				
				timecodeMS = cursor.getTimeMillis();
				long sampleDescNum = cursor.getSampleDesc();
				
				touch(httpSession);

				int peekLen = 1;

				int mediaReaderCodec = -1;
					
	        	// Non-audio samples are stepped over without producing packets.
	        	if (type == 8)
	        	{
	        		int audioCodec = this.audioCodec;
	        		mediaReaderCodec = audioCodec;
	        		
	        		// The AAC config is decoded here only to learn the rate and frame size; this
	        		// method emits no config packet.
	        		if (audioCodec == 10 && lastAudioDesc != sampleDescNum)
	        		{
	        			byte[] audioCodecConfig = getAudioCodecConfig(sampleDescNum);
	        			if (audioCodecConfig != null)
	        			{
	        				// AAC codec config
				            AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
				            if (aacFrame != null)
				            {
				            	aacAudioSampleRate = aacFrame.getSampleRate();
				            	aacAudioSampleCount = aacFrame.getSampleCount();
				            }
	        			}
	        			
	        			lastAudioDesc = sampleDescNum;
	        		}

					long noadjTimecode = cursor.audioSampleToTimecode(audioSample);
					// timecode is in the unit returned by audioTimecodeToTimeSL; it is what the
					// packet carries and what endTimecode is compared against.
					long timecode = cursor.audioTimecodeToTimeSL(noadjTimecode);
					
					if (audioCodec == 10)
					{
		        		peekLen+=1;
						if (aacAudioSampleRate > 0 && audioTimescale!=aacAudioSampleRate)
				        {
				        	if (lastAACSampleRate==-1 || lastAACSampleRate!=aacAudioSampleRate)
				        	{
				        		// first sample or changed sample rate, so just initialize values
				                lastAACSampleRate = aacAudioSampleRate;
				                lastAACTimecode = Math.round((timecodeMS * lastAACSampleRate) / 1000.0);
				        	}
				        	else
				        	{
				        		long newTimecode = lastAACTimecode + aacAudioSampleCount;
				                long calcTimecode = Math.round((newTimecode * 1000.0) / lastAACSampleRate);
				                int diff = (int)Math.abs(calcTimecode - timecodeMS);
				                
				                if(debugAACTimecodes)
				                	System.out.println(JSON.lastIndexOf("", 53 * 51)+diff+Base64.subSequence(21 * 45, "")+calcTimecode+""+timecodeMS+""+lastAACSampleRate);
				                
				                if (diff<=1)
				                {
				                    // The smoothed value uses 10,000,000 ticks per second and
				                    // integer division: newTimecode 45124 at 44100 Hz gives
				                    // 10232199.
				                    timecode = newTimecode * 10000000L / lastAACSampleRate;
				                    lastAACTimecode = newTimecode;
				                }
				                else
				                {
				                	lastAACTimecode = Math.round((timecodeMS * lastAACSampleRate) / 1000.0);
				                	
				                	if(debugAACTimecodes)
				                		System.out.println(JSON.lastIndexOf("", 34 - 15)+lastAACTimecode);
				                }
				        	}
				        }
					}
					
					// This is checked after smoothing, so a smoothed value can end the chunk; an
					// endTimecode of 0 or less turns the check off.
					if (fillChunkRequest.endTimecode>0 && timecode>fillChunkRequest.endTimecode)
						break;

					int size = 0;
					long fileLocation = cursor.getFileLoc();
					AMFPacket amfPacket = null;
					byte[] ba = null;
					int bytesRead = 0;
					
					size = (int)cursor.getSize();
					if (size > 0)
					{
						amfPacket = new AMFPacket(type, 0, size+peekLen);
						amfPacket.setAbsTimecode(timecodeMS);
						ba = amfPacket.getData();
		            	// Header bytes are written before the read, at indexes below peekLen,
		            	// which the read does not overwrite.
		            	ba[0] = getFirstByte(cursor);
		            	if (peekLen > 1)
		            		ba[1] = (byte)0x01;

		        		// A queued read leaves ba non-null, so the packet is added without
		        		// checking how the read turns out.
		        		if (randomAccessReaderOptimizer != null)
		        		{
		        			randomAccessReaderOptimizer.addRequest(fileLocation, size, ba, peekLen);
		        		}
		        		else
		        		{
		        			synchronized(videoFileStream)
		        			{
			                	videoFileStream.seek(fileLocation);
			        			bytesRead = videoFileStream.read(ba, peekLen, size);
		        			}
		        			// A short direct read sets ba to null, so the sample is dropped.
		        			if (bytesRead != size)
		        				ba = null;
		        		}
					}
					
		            if (ba != null)
		            {
		            	contextPackets.add(new MediaReaderH264Packet(amfPacket,timecode,mediaReaderCodec,peekLen,audioSample,sampleDescNum));
		            }
				}
				
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			while (true);
			
			if (randomAccessReaderOptimizer != null)
			{
				randomAccessReaderOptimizer.flushReads();
			}
			
			if (isPlayReadyEncryptedAudio)
			{
				decryptPlayReady2(contextPackets);
			}
			
			if (transcoderVODDestination != null)
			{
				try
				{
					transcoderVODSession.fillChunkTranscode(transcoderVODContext, contextPackets);
				}
				catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence(9 + 92, "")+e.toString());
	    			e.printStackTrace();
	            }
			}

		} 
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(selfClass).error(JSON.lastIndexOf("", 17 + 34)+e.toString());
		}

		if (transcoderVODDestination != null)
		{
			try 
			{
				transcoderVODSession.fillChunkStop(transcoderVODContext);
			}
			catch (Exception e)
            {
                WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence(20 - 45, "")+e.toString());
    			e.printStackTrace();
            }
		}
	}

	/**
	 * Fills the request's packet list with video samples from startSample, up to endSample
	 * (exclusive; -1 means none) or until a timecode passes endTimecode, and sets the audio
	 * position to the matching time. Codec 7 samples get a 5-byte header carrying the composition
	 * offset; other codecs get a single byte. Packet timecodes come from videoTimecodeToTimeSL.
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk fillChunkRequest)
	{
		TranscoderVODSession transcoderVODSession = null;
		TranscoderVODDestination transcoderVODDestination = null;
		TranscoderVODChunkContext transcoderVODContext = null;

		if (fillChunkRequest.bitrate > 0)
		{
    		transcoderVODSession = httpSession.getTranscoderVODSession();
    		if (transcoderVODSession != null)
    		{
    			IHTTPStreamerTranscoderVODDestinationIndex vodDestIndex = httpSession.getTranscoderVODIndex(fillChunkRequest.bitrate+"");

				if (vodDestIndex != null)
    			{
    				transcoderVODDestination = vodDestIndex.getTranscoderVODDestination();
    				
    				if (transcoderVODDestination != null)
    				{
        				try
        				{
        					transcoderVODContext = transcoderVODSession.fillChunkStart(transcoderVODDestination, fillChunkRequest);
        				}
        				catch (Exception e)
    		            {
    		                WMSLoggerFactory.getLogger(selfClass).error(JSON.lastIndexOf("", 116 - 18)+e.toString());
    		    			e.printStackTrace();
    		            }
    				}
    			}
    		}
		}

		IRandomAccessReadOptimizer randomAccessReaderOptimizer = null;
		if(optimizeFileReads)
		{
			randomAccessReaderOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance,randomAccessReadOptimizerClass,videoFileStream);
			randomAccessReaderOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			randomAccessReaderOptimizer.setContextStr(Base64.subSequence(-19 - 20, "")+stream.getContextStr());
		}

		List<MediaReaderH264Packet> contextPackets = fillChunkRequest.packets;

		try
		{
			H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
			streamPosition.setVideoSample(fillChunkRequest.startSample);

			long videoSampleTimecode = cursor.videoSampleToTimecode(fillChunkRequest.startSample);
			long timecodeMS = cursor.videoTimecodeToTimeMillis(videoSampleTimecode);
			long audioTimecode = cursor.audioTimeMillisToTimecode(timecodeMS);
			long audioSample = cursor.audioTimecodeToSample(audioTimecode);

			streamPosition.setAudioSample(audioSample);

			setStreamPosition(streamPosition);
			
			long lastVideoDesc = -1;
			
			do
			{
				int type = cursor.getCurrentType();
				
				long videoSample = -1;
				if (!cursor.isAtVideoEnd())
					videoSample = cursor.getSample();
				
				// A cursor past the video end ends the chunk.
				if (videoSample < 0)
				{
					break;
				}
				
				touch(httpSession);

				long sampleDescNum = cursor.getSampleDesc();

				if (type==9 && fillChunkRequest.endSample!=-1 && videoSample >= fillChunkRequest.endSample)
				{
					break;
				}
				
				timecodeMS = cursor.getTimeMillis();
				
				int peekLen = 1;

				int mediaReaderCodec = -1;
					
	        	// Non-video samples are stepped over without producing packets.
	        	if (type == 9)
	        	{
	        		int videoCodec = this.videoCodec;
	        		mediaReaderCodec = videoCodec;
	    			if (videoCodec == 7)
	    			{
	    				peekLen+=4;
	    			}

					long noadjTimecode = cursor.videoSampleToTimecode(videoSample);
					cursor.videoTimecodeToTimeMillis(noadjTimecode);
					long timecode = cursor.videoTimecodeToTimeSL(noadjTimecode);
					boolean keyFrameFlag = cursor.isKeyFrame();
					int cto = cursor.getCTTSMillis();
	        		
					// An endTimecode of 0 or less turns this time limit off, leaving endSample and
					// the track end as the only stops.
					if (fillChunkRequest.endTimecode>0 && timecode>fillChunkRequest.endTimecode)
						break;

					long fileLocation = cursor.getFileLoc();
					int size = (int)cursor.getSize();
					AMFPacket amfPacket = null;
					byte[] ba = null;
					if(size>0)
					{
						amfPacket = new AMFPacket(type, 0, size+peekLen);
						amfPacket.setAbsTimecode(timecodeMS);
						ba = amfPacket.getData();
						int bytesRead = 0;
				        
			        	if (randomAccessReaderOptimizer != null)
			        	{
			        		randomAccessReaderOptimizer.addRequest(fileLocation, size, ba, peekLen);
			        	}
			        	else
			        	{
			        		synchronized(videoFileStream)
			        		{
		                		videoFileStream.seek(fileLocation);
								bytesRead = videoFileStream.read(ba, peekLen, size);
			        		}
							if (bytesRead != size)
								ba = null;
			        	}
					}
					
					// Header bytes are written after the read here; with an optimizer, ba is
					// non-null and the header is written while the read is still only queued.
					if (ba != null)
					{
	                	ba[0] = getFirstByte(cursor);
	                	if (peekLen > 1)
	                		ba[1] = (byte)0x01;
	                	if (peekLen > 2)
	                	{
	                		ba[2] = (byte) ((cto >> 16) & 0xFF);// CTTS
	                		ba[3] = (byte) ((cto >> 8) & 0xFF);// CTTS
	                		ba[4] = (byte) (cto & 0xFF); // CTTS
	                	}
	                	contextPackets.add(new MediaReaderH264Packet(amfPacket,timecode,mediaReaderCodec,peekLen,videoSample,sampleDescNum));
					}
				}
				
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			while (true);
			
			if (randomAccessReaderOptimizer != null)
			{
				randomAccessReaderOptimizer.flushReads();
			}
			
			if (isPlayReadyEncryptedVideo)
			{
				decryptPlayReady2(contextPackets);
			}
			
			if (transcoderVODDestination != null)
			{
				try
				{
					transcoderVODSession.fillChunkTranscode(transcoderVODContext, contextPackets);
				}
				catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence(3 * 13, "")+e.toString());
	    			e.printStackTrace();
	            }
			}

		} 
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(selfClass).error(JSON.lastIndexOf("", 121 - 66)+e.toString());
		}

		if (transcoderVODDestination != null)
		{
			try 
			{
				transcoderVODSession.fillChunkStop(transcoderVODContext);
			}
			catch (Exception e)
            {
                WMSLoggerFactory.getLogger(selfClass).error(JSON.lastIndexOf("", 603 / 91)+e.toString());
    			e.printStackTrace();
            }
		}
	}
	
	/**
	 * Does nothing here; fillChunk calls it with the finished packet list on the video-start path
	 * when captionsEnabled is set, so an override can add caption packets.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> contextPackets, MediaReaderH264Chunk fillChunkRequest)
	{
	}
	
	protected void initTimedTextOnOpen()
	{
	}
	
    /**
     * Fills the video codec info from the track's sample table only when that table carries AVCC
     * data; otherwise codecInfoVideo is left as passed. When AVCC data is present, codec id 7 is
     * set together with level, profile, frame and display sizes and frame rate, plus the raw AVCC
     * bytes if there are any.
     */
    protected void extractCodecInfoVideo(QTAtomtrak vTrack, MediaCodecInfoVideo codecInfoVideo)
    {
        QTAtomstbl stblAtom = vTrack==null?null:vTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        if (stblAtom != null)
        {
            AVCCData avccData = stblAtom.getAVCCData();
            if (avccData != null)
            {
                codecInfoVideo.setCodecId(7);
                codecInfoVideo.setVideoLevel(avccData.getAvcLevel());
                codecInfoVideo.setVideoProfile(avccData.getAvcProfile());
                codecInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
                codecInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
                codecInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
                codecInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
                codecInfoVideo.setFrameRate(stblAtom.getFrameRate());

                byte[] ba = avccData.getAvccBytes();
	            if(ba != null)
	            	codecInfoVideo.setCodecConfig(ba);
            }
        }
    }
    
    /**
     * Fills the audio codec info from the track's sample table, starting from defaults: the mdia
     * timescale as the sample rate, 1024 samples per frame, and object type 34 for codec 2 or 2
     * otherwise. For codec 10, a decodable ESDS config overrides the rate, channels, frame size
     * and object type. A null track or a missing sample table leaves the info untouched.
     */
    protected void extractCodecInfoAudio(QTAtomtrak aTrack, MediaCodecInfoAudio codecInfoAudio)
    {
        QTAtomstbl stblAtom = aTrack==null?null:aTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        if (stblAtom != null)
        {
        	codecInfoAudio.setCodecId(audioCodec);
        	codecInfoAudio.setAudioChannels(stblAtom.getAudioChannels());
        	codecInfoAudio.setAudioSampleFrequency((int)aTrack.getMdiaAtom().getTimescale());
        	codecInfoAudio.setAudioSamplesPerFrame(1024);
        	
        	if (audioCodec == 2)
        		codecInfoAudio.setAudioObjectType(34);
        	else
        		codecInfoAudio.setAudioObjectType(2);

        	if (audioCodec == 10)
        	{
                ESDSData esdsData = stblAtom.getESDSData();
                if (esdsData != null)
                {
					byte[] audioCodecConfig = esdsData.getSpecData();
					if (audioCodecConfig != null)
					{
						codecInfoAudio.setCodecConfig(audioCodecConfig);
						
						if (audioCodec == 10)
						{
				            AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
				            if (aacFrame != null)
				            {
				            	codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				            	codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				            	codecInfoAudio.setAudioChannels(aacFrame.getChannels());
				            	codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				            }
						}
					}
                }
        	}
        	else if (audioCodec == 1)
        	{
        		boolean enhancedAC3 = false;
        		
                // A missing dac3 box marks the data as enhanced and falls back to dec3; if both
                // are absent, the defaults stay.
                byte[] buf = stblAtom.getDAC3Data();
                if (buf == null)
                {
                    buf = stblAtom.getDEC3Data();
                    enhancedAC3 = true;
                }
                
                if (buf != null)
                {
                	// The codec info changes only if the box parses into a frame; 1536 samples per
                	// frame replaces the 1024 default, and the config is derived from the same
                	// box.
                	AC3Frame frame = AC3Utils.boxToAC3Frame(buf, 0, buf.length, enhancedAC3);
                	if (frame != null)
                	{
                		byte[] codecConfig = AC3Utils.boxToCodecConfig(buf, enhancedAC3);
	                	codecInfoAudio.setAudioSamplesPerFrame(1536);
	                	codecInfoAudio.setAudioChannels(frame.getChannels());
	                	codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
    					codecInfoAudio.setCodecConfig(codecConfig);
                	}
                }
        	}
        }
    }

}
