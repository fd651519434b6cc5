/*
 * Decodes one transcoding session's incoming audio packets through a native decoder and hands each
 * decoded frame to the session's audio encoder workers. Packets enter the shared session queue
 * through handlePacket, and run drains that queue under the session lock, then calls decodePacket
 * outside the lock for each packet it keeps. decodePacket first forwards packets to pass-through
 * encoders. It then uses config packets, or the first media packet, to build codec info, create
 * the native decoder and set up the encoders. After that it decodes a first frame to learn the
 * real sample rate and channels, allocates buffers and decodes ordinary frames. Each decoded frame
 * fills a slot numbered by the session's decoder frame counter, and that slot is counted against
 * every encoder that must consume it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Stays true until a packet that yields codec info is handled. It is cleared whether or not
	 * createDecoder actually ran, so this worker creates its decoder at most once.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared once setupEncoder has been called on every encoder worker.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Turned off only by createDecoder, when MP3 layer 3 arrives at an unsupported sample rate.
	 * Once false, no frame is decoded again.
	 */
	private boolean decodeEnabled = true;
	/**
	 * Updated from the parsed MP3 header. For MP3, createDecoder uses it as the implementation
	 * selector.
	 */
	private int mp3Layer = 3;
	/**
	 * Stays -1 until an MP3 header is parsed, and -1 fails isSupportedSampleRate.
	 */
	private int sampleFrequency = -1;
	/**
	 * Counts packets rejected by isValidPacket. It drives the throttled warning in decodePacket.
	 */
	private long skippedFrameCount = 0;
		
	/**
	 * Must run before the worker is scheduled. The worker adopts the session's audio lock, so the
	 * worker and the session state synchronize on one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		contextStr = Base64.subSequence(13 - -11, "");
		
		super.init(liveStreamTranscoder);
		// This depends on transcodingSession having been set by super.init, so the order of these
		// two lines matters.
		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}
	
    /**
     * Runs in two native steps: it creates as many frame buffers as the session's decoder total
     * frames, then sizes each of them. A failing step logs its native code and returns. Exceptions
     * are logged rather than propagated.
     */
    private final void allocateDecoderBuffers(int inputCodecID, int numChannels, int sampleRate)
    {
		try
		{
	    	// Create buffers
	    	long nativeError = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
	    	doNativeLogging();
	        if(nativeError != 0)
	        {
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 63 * 11)+nativeError);
	    		return;
	        }
	
	        // Codec IDs that are not listed keep 1024. For example, codec 2 (MP3) gets 2048, while
	        // codec 10 (AAC) stays at 1024.
	        long bufSize = 1024L;
	        switch(inputCodecID)
	        {
	        	case 1: // AC3
	        		bufSize = 2048L;
	        		break;
	        	case 2: // MP3
	        		bufSize = 2048L;
	        		break;
	        	case 7:
	        	case 8:
	        		bufSize = 2048L;
	        		break;
	        	case 10: // AAC
	        		bufSize = 1024L;
	        		break;
	        	case 11: // Speex
	        		bufSize = 2048L;
	        		break;
	        }
	        
	        // Allocate buffers
	    	nativeError = nativeSession.audioDecoderBuffersAllocate(nativeObj, bufSize, numChannels, sampleRate);
	    	doNativeLogging();
	        if(nativeError != 0)
	        {
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", -38 - -5)+nativeError);
	    		return;
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.subSequence(265 / 66, "") + e.toString());
		}
    }

    /**
     * Accepts exactly 32000, 44100 or 48000. For example, 22050 or the default -1 returns false.
     */
    final boolean isSupportedSampleRate(int sampleRate)
    {
    	return (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000 );
    }

    /**
     * The native steps must run in order: create, then apply parameters, then initialize. Any
     * failure logs the native code and returns before the stream source is marked. Exceptions are
     * caught and logged.
     */
    private final void createDecoder(int inputCodecID)
    {
		try
		{
	    	long nativeError = 0;
	    	
	    	// The transcoder chooses the implementation per codec, and MP3 overrides that choice
	    	// just below.
	    	int audioImpl = liveStreamTranscoder.getDecoderAudioImplementation(inputCodecID);
	    	
	    	// For MP3 the implementation follows the layer; layer 3 needs a supported sample rate or decoding is disabled
	    	if(inputCodecID == 2)
	    	{
	    		audioImpl = mp3Layer;
	    		if(mp3Layer == 3)
	    		{
	    			// layer 3
	    			boolean ret = isSupportedSampleRate(sampleFrequency);
	    			if(ret == false)
	    			{
	    	    		// Logs the rejected rate and disables decoding for good. For example, MP3
	    	    		// layer 3 at 24000 Hz leaves decodeEnabled false, so later packets still
	    	    		// pass through but are never decoded.
	    	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(87 - 34, "")+liveStreamTranscoder.getContextStr()+Base64.subSequence(59 * 61, "")+sampleFrequency+JSON.lastIndexOf("", 8 - -55));
	    	    		decodeEnabled = false;
		    			return;
	    			}
	    		}
	    	}
	    	
	    	nativeError = nativeSession.audioDecoderCreate(nativeObj, inputCodecID, audioImpl);
	    	doNativeLogging();
	        if(nativeError != 0)
	        {
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(37 * 5, "")+nativeError);
	    		return;
	        }
	
	    	nativeError = nativeSession.audioDecoderApplyParameters(nativeObj);
	    	doNativeLogging();
	        if(nativeError != 0)
	        {
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(57 * 57, "")+nativeError);
	    		return;
	        }
	
	    	nativeError = nativeSession.audioDecoderInitialize(nativeObj);
	    	doNativeLogging();
	        if(nativeError != 0)
	        {
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-56 - -43, "")+nativeError);
	    		return;
	        }
	    	   	        
	        // Builds a readable summary of the codec info. For codec IDs 10 and 2, the object type
	        // is shown as a profile name through AACUtils; for any other codec it is shown as a
	        // number.
	        MediaCodecInfoAudio mediaCodecInfo = sessionAudio.getCodecInfo();
	    	StringBuffer codecStringBuf = new StringBuffer();
	    	if(mediaCodecInfo != null)
	    	{
	    		codecStringBuf.append(JSON.lastIndexOf("", 1245 / 242));
	    		codecStringBuf.append(FLVUtils.audioCodecToString(mediaCodecInfo.getCodecId()));
	    		codecStringBuf.append(Base64.subSequence(650 / 97, ""));
	    		codecStringBuf.append(JSON.lastIndexOf("", 1145 / 194));
	    		codecStringBuf.append((mediaCodecInfo.getCodecId() == 10 || mediaCodecInfo.getCodecId() == 2) ?  AACUtils.profileObjectTypeToString(mediaCodecInfo.getAudioObjectType()) : mediaCodecInfo.getAudioObjectType() + "");
	    		codecStringBuf.append(JSON.lastIndexOf("", 105 - 82));
	    		codecStringBuf.append(Base64.subSequence(51 + 122, ""));
	    		codecStringBuf.append(mediaCodecInfo.getAudioSampleFrequency());
	    		codecStringBuf.append(JSON.lastIndexOf("", 59 * 49));
	    		codecStringBuf.append(JSON.lastIndexOf("", 30 - -11));
	    		codecStringBuf.append(mediaCodecInfo.getAudioChannels());
	    	}

	    	// Reached only after all three native steps succeeded. The summary is logged at info
	    	// level together with the stream name.
	    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+codecStringBuf.toString()+"", null, Base64.subSequence(57 * 43, ""), "", 200, liveStreamTranscoder.getStreamName());
	    	streamSource.setLogStop(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.lastIndexOf("", 60 - 38) + e.toString());
		}
    }
    
	/**
	 * Checked under the lock. An inactive worker never reports waiting work.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();
			return false;
		}
	}
	
	/**
	 * Wraps the packet, queues it under the lock and asks for a run in the same critical section.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
	    	runIfNeeded();
		}
	}

	/**
	 * Completing an encoder frame can free a decoder slot, which would make getDecoderNextFrame
	 * non-negative again, so the worker is re-triggered.
	 */
	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(frame);
	    	runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();			
		}
	}

	/**
	 * Each iteration decides under the lock whether to continue and which packet to take, then
	 * decodes outside the lock. The loop ends only through the exit path.
	 */
	public void run()
	{
		// Counts the packets decoded during this call to run. Popped packets that are skipped are
		// not counted.
		int cycleCounter = 0;
		long decoderNextFrame = -1;
		
		while(true)
		{
			try
			{
			    boolean isDecoderSetupNeeded = true;
				AMFPacket audioAmfPacket = null;
	
			    synchronized(lock)
			    {
			    	boolean exit = false;
			    	
			    	if (!active)
			    		exit = true;

			    	// Yield after maxCycleCount packets so the other workers get a chance to run
			    	if (cycleCounter > maxCycleCount)
			    		exit = true;

			    	if (!exit)
			    	{
			    		// A negative value means no frame slot is free. The check happens before
			    		// popPacket, so the queued packet stays in the queue until a slot opens.
			    		decoderNextFrame = sessionAudio.getDecoderNextFrame();
				    	if (decoderNextFrame < 0)
				    		exit = true;
			    	}
			    	
			    	if (!exit)
			    	{
			    		TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
			    		if (packetHolder != null)
			    		{
			    			audioAmfPacket = packetHolder.packet;

			    			// Non-config packets are skipped when the decoder filter is 255
					    	if (audioAmfPacket != null && !FLVUtils.isAudioCodecConfig(audioAmfPacket) && sessionAudio.getDecoderFilter() == 255)
					    		isDecoderSetupNeeded = false;

			    			if (isDecoderSetupNeeded)
			    				cycleCounter++;
			    		}
			    		else
			    			exit = true;
			    	}
			    	
			    	// isRunning is cleared before runIfNeeded is called, all inside the lock, so
			    	// the recheck sees this worker as stopped.
			    	if(exit == true)
			    	{
				       isRunning = false;
				       runIfNeeded();
					   return;
			    	}
			    }
		
			    // Decoding outside the lock lets handlePacket and the encoder callbacks proceed
			    // during the native calls.
			    if (isDecoderSetupNeeded)
			    	decodePacket(audioAmfPacket, decoderNextFrame);
			}
			catch(Exception e)
			{
				// A failing packet is logged and the loop moves on to the next one, so one error
				// does not end the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.subSequence(-57 - -48, "") + e.toString());
			}
		}
	}

	/**
	 * Only Speex (codec 11) is checked. Every other codec is treated as valid. The offset points
	 * past the FLV tag header bytes.
	 */
	private final boolean isValidPacket(int inputCodecID, byte[] audioData, int audioDataOffset, int audioDataLen, long timecode)
	{
		boolean ret = true;
		
		// Validate packet
		switch(inputCodecID)
		{
		  	case 11: // Speex
	    	    ret = SpeexUtils.validatePacket(audioData, audioDataOffset, audioDataLen);
	    	    break;
		}

		return ret;
	}
	
	/**
	 * Steps in order: pass-through forwarding, codec info discovery, one-time decoder and encoder
	 * setup, first-frame decoding, then frame decoding into the slot for decoderNextFrame. Any
	 * native failure returns early. Exceptions are logged here and never reach run.
	 */
	private final void decodePacket(AMFPacket audioAmfPacket, long decoderNextFrame)
	{
		try
		{
	    	long nativeError = 0;
	
	    	long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
	    	
	    	// Every one of these workers is used below, pass-through ones included.
	    	List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = transcodingSession.getAudioEncoderWorkers();
	    	
	    	// Becomes false only when every encoder is pass-through.
	    	boolean decodeFrame = true;
	    	
	    	// 8 is the FLV audio packet type
	    	if (audioAmfPacket != null && audioAmfPacket.getType() == 8)
	    	{
	    		// Pass-through encoders receive every audio packet, config packets included,
	    		// before any decoding happens.
	    		if (sessionAudio.getPassThroughCount() > 0)
	    		{
	    			int nonPassThroughEncoderWorkerCount = 0;
	    			for(TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
	    			{
	    				if (encoderWorker.isPassThrough())
	    				{
	    					encoderWorker.addPassThroughPacket(audioAmfPacket);
	    				}
	    				else
	    					nonPassThroughEncoderWorkerCount++;
	    			}
	    			
					// When no encoder needs decoded audio, the frame is counted as sent and all
					// encoder frames are marked done, so the slot is released without decoding.
					// For example, with two encoders that are both pass-through, the count is 0.
					if (nonPassThroughEncoderWorkerCount == 0)
					{
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
							decodeFrame = false;
						}
					}
	    		}
	    		
				boolean isConfig = FLVUtils.isAudioCodecConfig(audioAmfPacket);

				byte[] data = audioAmfPacket.getData();
				int size = audioAmfPacket.getSize();

				// Packets of two bytes or fewer carry no usable payload and are dropped after
				// pass-through.
				if(size > 2)
				{
					long timecode = audioAmfPacket.getAbsTimecode();
					int inputCodecID = FLVUtils.getAudioCodec(data[0]);
					
		        	// Offset of the codec payload: one FLV tag header byte, or two for AAC, whose
		        	// tag also carries a packet type byte.
		        	int inputCodecHandle = 1;
		        	if(inputCodecID == 10)
		        		inputCodecHandle = 2;
		
		        	boolean encoderWorkersNeeded = false;
		        	
					// Config packets always trigger setup. Only AAC config is parsed into codec
					// info here.
					if(isConfig)
					{
						nativeError = 0;
		        		encoderWorkersNeeded = true;
		        		
						if(inputCodecID == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, inputCodecHandle);
							if (aacFrame != null)
							{
								// The codec config is everything after the two header bytes. For
								// example, a 4-byte packet yields a 2-byte config.
								byte[] codecConfig = new byte[audioAmfPacket.getSize() - inputCodecHandle];
								System.arraycopy(data, inputCodecHandle, codecConfig, 0, codecConfig.length);
								
								MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
								mediaCodecInfo.setCodecId(inputCodecID);
								mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								mediaCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								mediaCodecInfo.setAudioChannels(aacFrame.getChannels());
								mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								mediaCodecInfo.setCodecConfig(codecConfig);
								
								sessionAudio.setCodecInfo(mediaCodecInfo);
								
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
							}
						}
					}
					else if ((decoderInitPending || encoderSetupPending))
					{
						switch(inputCodecID)
						{
				    	    case 2: // MP3
				    	    {
	    					    // Needs the flag byte plus a full 4-byte MP3 header.
	    					    if (audioAmfPacket.getSize() < 5)
	    					    	break;
	    					    
	    					    // Header starts after the 1 byte flag
	    					    byte[] headerData = new byte[4];
	    					    int headerFirst = 0;

	        					MP3HeaderData hd = new MP3HeaderData();
	
	        					System.arraycopy(audioAmfPacket.getData(), 1, headerData, 0, 4);
	        					// A result of 0 means no frame sync was found.
	        					// encoderWorkersNeeded then stays false, so setup waits for a
	        					// later packet.
	        					headerFirst = MP3BufferedDecoder.syncHeader((byte)headerFirst, headerData, hd);
	        					
	        					if (headerFirst == 0)
	        						break;
	        					
	        					MP3BufferedDecoder.decodeHeader(headerFirst, 0, hd);
	        					int channels = 2;
	        					
	        					// Mode 3 is single channel. Every other mode is treated as stereo.
	        					switch(hd.h_mode)
	        					{
	        						case 0: channels = 2; break;
	        						case 1: channels = 2; break;
	        						case 2: channels = 2; break;
	        						case 3: channels = 1; break;
	        					}
	        					
								MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
								mediaCodecInfo.setCodecId(inputCodecID);
								mediaCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
								mediaCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
								mediaCodecInfo.setAudioChannels(channels);
								mediaCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));

								// Stored for createDecoder, which selects the implementation by
								// layer and checks the rate.
								mp3Layer = hd.h_layer;
								sampleFrequency = MP3BufferedDecoder.frequency(hd);
								
								sessionAudio.setCodecInfo(mediaCodecInfo);
								
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
				    	    	encoderWorkersNeeded = true;
	    						break;
				    	    }
							case 7:
							case 8:
							{
								// Defaults to 8000 Hz mono. The rate is replaced by the RTP audio
								// track's timescale when the stream and track can be found.
								int numChannels = 1;
								int sampleRate = 8000;

								String streamName = liveStreamTranscoder.getStreamName();
								if (streamName != null)
								{
									IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
									if (stream != null)
									{
										RTPStream rtpStream = stream.getRTPStream();
										if (rtpStream != null)
										{
											RTPTrack audioTrack = rtpStream.getAudioTrack();
											if (audioTrack != null)
												sampleRate = audioTrack.getTimescale();
										}
									}
								}
								
								MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
								mediaCodecInfo.setCodecId(inputCodecID);
								mediaCodecInfo.setAudioObjectType(0);
								mediaCodecInfo.setAudioSamplesPerFrame(1024);
								mediaCodecInfo.setAudioChannels(numChannels);
								mediaCodecInfo.setAudioSampleFrequency(sampleRate);
								
								sessionAudio.setCodecInfo(mediaCodecInfo);
								
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
								encoderWorkersNeeded = true;
								break;
							}
							case 11: // Speex
							{
								// Speex codec info is fixed: 16000 Hz, mono, 320 samples per
								// frame, whatever the packet contains.
								MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
								mediaCodecInfo.setCodecId(inputCodecID);
								mediaCodecInfo.setAudioObjectType(1);
								mediaCodecInfo.setAudioSamplesPerFrame(320);
								mediaCodecInfo.setAudioChannels(1);
								mediaCodecInfo.setAudioSampleFrequency(16000);
								
								sessionAudio.setCodecInfo(mediaCodecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
								
								encoderWorkersNeeded = true;
								break;
							}
    				    	case 1: // AC3
    				    	{
    	    					// Needs the flag byte plus at least 8 bytes of AC3 frame data.
    	    					if (audioAmfPacket.getSize() < 9)
    	    						break;
    	    					
    	    					int bufferOffset = 1;
    	    					AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioAmfPacket.getData(), bufferOffset, audioAmfPacket.getSize() - bufferOffset);
    	    					if (ac3Frame == null)
    	    						break;
    	    					
    	    					MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
    	    					mediaCodecInfo.setCodecId(inputCodecID);
    	    					mediaCodecInfo.setAudioObjectType(0);
    	    					mediaCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
    	    					mediaCodecInfo.setAudioChannels(ac3Frame.getChannels());
    	    					mediaCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
    	    					
    	    					byte[] codecConfig = AC3Utils.getCodecConfig(ac3Frame);
    	    					mediaCodecInfo.setCodecConfig(codecConfig);

    							sessionAudio.setCodecInfo(mediaCodecInfo);
    							
    							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
    	    					encoderWorkersNeeded = true;
    	    					break;
    				    	}
						}
					}
		
					if (decodeFrame)
					{
						if(encoderWorkersNeeded)
						{
							nativeError = 0;
							
							if(decoderInitPending)
							{
					    		// The decoder is created only if at least one encoder exists.
					    		// decoderInitPending is cleared regardless of that.
					    		if (sessionAudio.getEncoderCount() > 0)
					    		{
					    			createDecoder(inputCodecID);
					
					            	// After setting up the decoder, we must call audioDecoderDecodeCodecConfig
					            	if(isConfig)
					            	{
					                	nativeError = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, inputCodecHandle, (size - inputCodecHandle));
					                	doNativeLogging();
					                    if(nativeError != 0)
					                    {
							        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 51 * 61)+nativeError);
					                    	// Returning here skips clearing both pending flags, so
					                    	// the next packet that yields codec info repeats
					                    	// setup.
					                    	return;
					                    }
					            	}
					    		}
					
								decoderInitPending = false;
							}
			
							if(encoderSetupPending)
							{
					        	// setupEncoder is called on every encoder, pass-through ones
					        	// included.
					        	for(TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
					        		encoderWorker.setupEncoder();
								
								encoderSetupPending = false;
							}
						}
						
						// Only media packets are decoded, and only once both setup steps are done.
						// For a codec whose setup is triggered by a media packet, that same packet
						// is decoded in this call, because the flags were cleared just above.
						if (!isConfig && !decoderInitPending && !encoderSetupPending)
						{
							if (decodeEnabled && sessionAudio.getEncoderCount() > 0)
							{
						        // A non-zero result means the decoder already knows the stream's
						        // output format.
						        long mFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
						        doNativeLogging();
						        
							    if (mFirstFrameDecoded == 0)
							    {
									nativeError = 0;
									
									// For codecs 7 and 8, the first frame is a synthesized
									// descriptor rather than packet data. For example, at 8000 Hz
									// mono it holds 0x01, then 8000, then 1.
									if(inputCodecID == 7 || inputCodecID == 8)
									{
										int numChannels = 1;
										int sampleRate = 8000;
	
										String streamName = liveStreamTranscoder.getStreamName();
										if (streamName != null)
										{
											IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (stream != null)
											{
												RTPStream rtpStream = stream.getRTPStream();
												if (rtpStream != null)
												{
													RTPTrack audioTrack = rtpStream.getAudioTrack();
													if (audioTrack != null)
														sampleRate = audioTrack.getTimescale();
												}
											}
										}
										
										// 1 byte flag, 4 byte sample rate, 4 byte channel count
										byte[] encodedData = new byte[9];

										int encodedDataOffset = 0;
										encodedData[encodedDataOffset++] = 0x01;
										BufferUtils.intToByteArray(sampleRate, encodedData, encodedDataOffset, 4);
										encodedDataOffset += 4;
										BufferUtils.intToByteArray(numChannels, encodedData, encodedDataOffset, 4);

									    nativeError = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, encodedData, 0L, encodedData.length);
									}
									else
									{
							        	nativeError = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, inputCodecHandle, (size - inputCodecHandle));
									}

							    	doNativeLogging();
							    	if(nativeError != 0)
							    	{
							    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(943 / 168, "")+nativeError);
							    		return;
							    	}

							        // If the decoder still reports no first frame, this packet
							        // goes no further, and the next packet retries the first-frame
							        // step.
							        mFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
							        if (mFirstFrameDecoded == 0)
							        	return;
	
									// Reads the decoder's actual output rate and channels. These
									// values initialize the encoders, size the buffers and update
									// the session, in that order.
									int sampleRate = 0;
									TranscoderLongByReference longByRef = new TranscoderLongByReference();
									nativeSession.audioDecoderGetSampleRate(nativeObj, longByRef);
									doNativeLogging();
							    	sampleRate = (int)longByRef.value;
				
									int numChannels = 0;
									longByRef = new TranscoderLongByReference();
									nativeSession.audioDecoderGetChannels(nativeObj, longByRef);
									doNativeLogging();
							    	numChannels = (int)longByRef.value;
						    	
						        	for(TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
						        		encoderWorker.initializeEncoder(numChannels, sampleRate);
				
						        	allocateDecoderBuffers(inputCodecID, numChannels, sampleRate);
			
							    	sessionAudio.setDecoderAudioInfo(numChannels, sampleRate);
							    }
							    
						        // The packet that completed first-frame decoding also passes
						        // through here and is decoded as a normal frame.
						        if(mFirstFrameDecoded != 0)
						        {
							    	nativeError = 0;
							    	
									if (isValidPacket(inputCodecID, data, inputCodecHandle, (size - inputCodecHandle), timecode))
									{
								    	// Slot index within the ring of frames. For example, next
								    	// frame 13 with 8 total frames gives slot 5.
								    	long spaceNeeded = decoderNextFrame % decoderTotalFrames;
								    	
								    	nativeError = nativeSession.audioDecoderDecodeFrame(nativeObj, data, inputCodecHandle, (size - inputCodecHandle), timecode, spaceNeeded);
									}
									else
									{
										// The warning is logged for the 1st, 251st, 501st and so
										// on skipped packet. A skipped packet leaves nativeError
										// at 0, so it is still counted as sent below.
										if ((skippedFrameCount % 250) == 0)
										{
								    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 794 / 176)+liveStreamTranscoder.getContextStr()+""+FLVUtils.audioCodecToString(inputCodecID)+Base64.subSequence(-40 - 60, "")+(skippedFrameCount+1));
										}
										skippedFrameCount++;
									}
							    	
							    	doNativeLogging();
							    	// On a native error, the frame is neither counted as sent nor
							    	// queued to any encoder.
							    	if(nativeError != 0)
							    	{
							    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(59 - 49, "")+nativeError);
							    	}
							    	else
							    	{
							    		synchronized(lock)
							    		{
									    	sessionAudio.incDecoderSentFrames();
									    	
									    	// Queue the decoded frame for each non-pass-through encoder
									    	
									    	int numberOfNotifications = 0;
											for(TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
											{
												if (encoderWorker.isPassThrough())
													continue;
												
												numberOfNotifications++;
												TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
												decodedFrame.decoderNextFrame = decoderNextFrame;
												encoderWorker.addEncoderFrame(decodedFrame);
											}
											
											// Records how many encoders must mark this frame done.
											// For example, three encoders with one pass-through
											// give 2. Nothing is recorded when the count is 0.
											if (numberOfNotifications > 0)
												sessionAudio.addEncoderFrameCounter(decoderNextFrame, numberOfNotifications);
							    		}
							    	}					
						        }
							}
						}
					}
				}
	    	}
		}
		catch(Exception e)
		{
			// The error is logged with its stack trace, and run continues with the next packet.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 28 - 25) + e.toString());
			e.printStackTrace();
		}
	}
}
