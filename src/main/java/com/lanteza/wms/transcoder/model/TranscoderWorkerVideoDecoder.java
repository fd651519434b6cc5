/*
 * Decodes the video of a live transcoding session. handlePacket queues packets on the shared
 * session video state. run() takes them one at a time under the session lock, applies the decoder
 * filter and the key-frame wait, and then calls decodePacket outside the lock. Codec config
 * packets parse the stream parameters and create the native decoder, its buffers and the encoder
 * buffers on first use, then set up every encoder worker once. Other frames are recorded in a
 * timecode-ordered pending map and fed to the native decoder. Frames that the decoder reports
 * ready are matched back by timecode and handed to the scaler worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Source of the fourcc, GPU id, custom decoder parameters and the SEI frame-info store used
	 * below.
	 */
	private TranscoderStreamSourceVideo streamSource = null;
	/**
	 * Shared session video state; init also adopts its lock, so this worker, handlePacket and the
	 * scaler hand-off all synchronize on one monitor.
	 */
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	
	/**
	 * Stays true until a config packet arrives while at least one encoder exists; until then
	 * decodePacket drops every ordinary frame.
	 */
	private boolean decoderNeedsCreate = true;
	/**
	 * Cleared after the first config packet has set up every encoder worker; while it is true,
	 * ordinary frames return before reaching the native decoder.
	 */
	private boolean encodersNeedSetup = true;
	
	/**
	 * Frames given to the native decoder, keyed by composition timecode. Sorting lets the output
	 * step discard every entry older than the timecode the decoder returns. A repeated timecode
	 * replaces the earlier entry.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Replaced in init from the session. When positive, reaching this many pending frames on a key
	 * frame resets the decoder; zero or less disables the reset.
	 */
	private int maxPendingFrames = 150;
	
	/**
	 * Full copy of the last config packet, including its 5-byte header, replayed into a recreated
	 * decoder.
	 */
	private byte[] codecConfigData = null;
	/**
	 * Length-prefix size used to split H.264 payloads when extracting SEI units; refreshed from
	 * each parsed H.264 config.
	 */
	private int nalUnitLength = 4;
	
	/**
	 * Counts native decode calls; getContextStr appends it to log contexts.
	 */
	private long decodeCallCount = 0;
	
	/**
	 * Makes the missing-frame-rate warning appear once per worker.
	 */
	private boolean frameRateFallbackLogPending = true;
	/**
	 * Makes the over-max-frame-rate warning appear once per worker.
	 */
	private boolean maxFrameRateLogPending = true;

	/**
	 * Must run before packets arrive, since it binds the lock, the session video state and the
	 * scaler worker. The session reads come after super.init.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		contextStr = Base64.subSequence(75 - 24, "");
		super.init(liveStreamTranscoder);
		
		// This limit comes from the session, so the field's initial value only matters if init is
		// skipped.
		maxPendingFrames = transcodingSession.getDecoderVideoPendingFrameMax();
		
		sessionVideo = transcodingSession.getSessionVideo(); 
		lock = sessionVideo.getLock();
		
		this.streamSource = streamSource;
		videoScaler = transcodingSession.getVideoScalerWorker();
	}
	
	public String getContextStr()
	{
		// Base context, then a separator, then the current decode call count, so each log line
		// shows how far decoding had progressed.
		return contextStr+JSON.lastIndexOf("", 107 - 58)+decodeCallCount;
	}
		
	/**
	 * Creates native encoder buffer sets sized by the encoder total frame count, then registers
	 * one buffer per target frame size scaled from the decoded dimensions. The native index is
	 * stored back on each holder, and the scaler and encoders presumably use it.
	 */
	public void allocateEncoderBuffers(long videoWidth, long videoHeight)
	{
		// If the create call throws, result stays 0 and the per-size loop below still runs.
		long result = 0L;
		try
		{
			result = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			
			doNativeLogging();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(548 / 152, "")+ex.toString());
		}
		
		// A non-zero create result stops allocation before any per-size buffer is added.
		if (result != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 53 * 15)+sessionVideo.getEncoderTotalFrames());
			return;
		}
	
		try
		{
			for(TranscoderVideoFrameSizeHolder frameSizeHolder:sessionVideo.getEncoderFrameSizes())
			{
				// The actual size is derived from the decoded width and height, so this must run
				// after a config packet has supplied them.
				frameSizeHolder.calculateActualSize(videoWidth, videoHeight);
				
				TranscoderLongByReference indexRef = new TranscoderLongByReference();
				// The -1 sentinel means a call that throws or never sets the index is treated as
				// failed by the check below.
				indexRef.value = -1L;
	
				TranscoderVideoFrameSize tcfs = frameSizeHolder.getVideoFrameSize();
				
				try
				{
					result = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), tcfs.getFitMode(), tcfs.getFourcc(), indexRef);
					
					doNativeLogging();
				}
				catch(Exception ex)
				{
		  			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 53 * 39)+frameSizeHolder.toString()+Base64.subSequence(118 - 9, "")+ex.toString());
				}
				
				// A failed size is logged and skipped, keeping its previous index, and the loop
				// moves on to the remaining sizes.
				if (result != 0 || indexRef.value < 0)
				{
		  			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", -43 - -45)+frameSizeHolder.toString()+Base64.subSequence(52 - 42, ""));
					continue;
				}
				
				frameSizeHolder.setFrameIndex(indexRef.value);
			}
		}
		catch(Exception ex)
		{
  			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 736 / 119) + ex.toString());
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final void createDecoder(int codecId, boolean firstTime)
	{
		try
		{
			long result = nativeSession.videoDecoderCreate(nativeObj, codecId, liveStreamTranscoder.getDecoderVideoImplementation(codecId), streamSource.getFourcc());

			doNativeLogging();
			
			if (result != 0L)
	 			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(51 * 5, "")+result);
			
			// set gpuid
			result = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			
  	   		doNativeLogging();
   	   		
			if (result != 0L)
	 			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 111 + 96)+result);

			// set custom params
	   		Map<String, String> params = streamSource.getEncodingParameters();
	   		if (params != null && params.size() > 0)
	   		{
	   			// Parameters are resolved for implementation index 0; an empty resolution skips
	   			// the native call entirely.
	   			List<TranscoderNativeParameterValue> values = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(params, 0);   			
	   			if (values != null && values.size() > 0)
	   			{
		   			TranscoderNativeParameterValue[] parameters = values.toArray(new TranscoderNativeParameterValue[values.size()]);	   			
		   			
		   			result = nativeSession.videoDecoderSetParameterValues(nativeObj, parameters);
		   			
		   			doNativeLogging();
		   			
		   			if (result != 0L)
		   				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(870 / 185, "")+result);
	   			}
	   		}
	   					
			// apply parameters
			result = nativeSession.videoDecoderApplyParameters(nativeObj);
			
			doNativeLogging();
			
			if (result != 0L)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", -71 + 94)+result);
			
			// Read-back is done only on first creation and only when the source asks for parameter
			// logging.
			if (firstTime && streamSource.isLogDecodingParameters())
			{
				List<? extends TranscoderNativeParameterValue> values = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (values != null && values.size() > 0)
				{
					TranscoderNativeParameterValue[] parameters = values.toArray(new TranscoderNativeParameterValue[values.size()]);	   			

			   		result = nativeSession.videoDecoderGetParameterValues(nativeObj, parameters);
			   		
			   		doNativeLogging();

		   			if (result != 0L)
		   				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 57 * 23)+result);
		   			else
		   			{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						
						logger.info(JSON.lastIndexOf("", 411 / 106));
						
			   			for(int i=0;i<parameters.length;i++)
			   			{
			   				// Each returned entry is cast to a holder to get its type, group, name
			   				// and value text.
			   				TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder)parameters[i];
			   				
			   				logger.info(JSON.lastIndexOf("", 61 * 15)+parameter.dataTypeToString()+JSON.lastIndexOf("", 21 * 21)+parameter.getDescription());
			   				logger.info(parameter.getGroupName()+""+parameter.getVariableName()+Base64.subSequence(61 + 91, "")+parameter.valueToString());
			   			}
		   			}
				}
			}
			
			// Initialization comes after apply so the decoder starts with the parameters set
			// above.
			result = nativeSession.videoDecoderInitialize(nativeObj);
		
			doNativeLogging();
			
			if (result != 0L)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(314 / 100, "")+result);
			
			if (firstTime)
			{
				MediaCodecInfoVideo videoCodecInfo = sessionVideo.getCodecInfo();
				
				StringBuffer sb = new StringBuffer();
				if (videoCodecInfo != null)
				{
					sb.append(JSON.lastIndexOf("", 27 - 4)+FLVUtils.videoCodecToString(videoCodecInfo.getCodecId())+Base64.subSequence(-38 - 42, ""));
					// Codec id 7 is H.264 (see decodePacket), so its profile and level are printed
					// by name; other codecs print the raw numbers.
					sb.append(JSON.lastIndexOf("", 53 * 15)+(videoCodecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : videoCodecInfo.getVideoProfile()+"")+Base64.subSequence(189 / 34, ""));
					sb.append(Base64.subSequence(1000 / 176, "")+(videoCodecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : videoCodecInfo.getVideoLevel()+"")+JSON.lastIndexOf("", -53 - -48));
					sb.append(Base64.subSequence(47 * 43, "")+videoCodecInfo.getVideoWidth()+""+videoCodecInfo.getVideoHeight()+Base64.subSequence(25 - 5, ""));
					sb.append(Base64.subSequence(110 + 101, "")+videoCodecInfo.getDisplayWidth()+""+videoCodecInfo.getDisplayHeight()+JSON.lastIndexOf("", 9 * 47));
					sb.append(JSON.lastIndexOf("", 35 * 47)+videoCodecInfo.getFrameRate());
				}
				
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(
						sb.toString(),
						null,
						Base64.subSequence(53 * 3, ""),
						"",
						200,
						liveStreamTranscoder.getStreamName());
				
				// Set after the summary log, and only on first creation.
				streamSource.setLogStop(true);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(-24 - 53, "")+ex.toString());
		}
	}
	
	/**
	 * Allocates the native decoder frame buffers, sized by the decoder total frame count. Must
	 * follow createDecoder; a failure is only logged.
	 */
	private final void createDecoderBuffers()
	{
		long result = 0L;
		try
		{
			result = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());

			doNativeLogging();
			
			if (result != 0L)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 7 * 35)+result);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.lastIndexOf("", 13 * 3)+ex.toString());
		}
	}
	
	protected boolean isWorkWaiting()
	{
		// Checked under the shared lock so the active flag and queue state are read together; an
		// inactive worker never reports work.
		synchronized(lock) 
		{ 
	   		if (!active)
				return false;
	   		
	   		return sessionVideo.isDecoderWorkWaiting();
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock) 
		{
			// Queued and scheduled inside one synchronized block, so run cannot see the queue
			// between the add and runIfNeeded.
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			
			runIfNeeded();
		}
	}
			
	public void incDecoderCurrentFrame()
	{
		synchronized(lock) 
		{
			// Advances the session's decoder frame counter and calls runIfNeeded under the lock,
			// so the worker can resume.
			sessionVideo.incDecoderCurrentFrame();
   	   		runIfNeeded();
		}
	}
	
	/**
	 * Worker loop. Under the lock it takes a frame slot and, unless a packet is still in process,
	 * the next queued packet. It stops when the worker is inactive, the cycle budget is spent, no
	 * slot is free, or the queue is empty. The native decode call happens outside the lock.
	 */
	public void run()
	{
   		int cycleCount = 0;
		
   		while (true)
   		{
	   		try
	   		{
	   			while (true)
	   			{
	   				AMFPacket packet = null;
	   				long decoderNextFrame = -1;
	   				boolean doDecode = true;
	   				
			   		synchronized(lock)
			   		{
			   			boolean bExit = false;
			   			
				   		// cycleCount counts only passes that decode, so filtered frames do not use
				   		// up the maxCycleCount budget.
				   		if (!active || cycleCount > maxCycleCount)
				   		{
				   			bExit = true;
				   		}
				   		else
				   		{
		   		   			decoderNextFrame = sessionVideo.getDecoderNextFrame();
		   		   			if (decoderNextFrame < 0)
		   		   			{
		   		   				bExit = true; // out of empty frames
		   		   			}
		   		   			else
		   		   			{
						   		// While a packet is in process, packet stays null. decodePacket
						   		// then skips input and only drains decoder output into the new
						   		// slot.
						   		if (!sessionVideo.isPacketInProcess())
						   		{
						   			TranscoderAMFPacketHolder tcPacket = sessionVideo.popPacket();
						   			if (tcPacket == null)
						   			{
						   	   			bExit = true; // out of video packets
						   			}
						   			else
						   			{
						   				packet = tcPacket.packet;
						   			
							   			if (packet != null)
							   			{
							   				// Config packets bypass the filter and the key-frame
							   				// wait, so decoder setup is never skipped.
							   				if (!FLVUtils.isVideoCodecConfig(packet))
							   				{
								   				boolean currentIsKeyFrame = FLVUtils.isVideoKeyFrame(packet);
								   				boolean lastIsKeyFrame = sessionVideo.isLastDecodeKeyFrame();
									   			
									   			// filter 255 skips every frame, filter 1 only decodes key frames and the frame after one
									   			int decoderFilter = sessionVideo.getDecoderFilter();
												// With filter 1 and frames K D D D, K is decoded
												// because it is a key frame, and the first D because
												// the last decoded frame was a key. The last-key
												// flag is only updated in decodePacket, so the later
												// Ds are skipped.
												if (decoderFilter == 255 || (decoderFilter == 1 && (!currentIsKeyFrame && !lastIsKeyFrame)))
												{
													doDecode = false;
												}
												else if (sessionVideo.isWaitForKeyFrame())
												{
													if (currentIsKeyFrame) // always decode key frames
														sessionVideo.setWaitForKeyFrame(false);
													else
														doDecode = false;
												}
							   				}
							   			}
						   			}
						   		}
						   		
						   		if (!bExit && doDecode)
						   		{
						   			cycleCount++;
						   		}
		   		   			}
				   		}
				   		
				   		if (bExit)
				   		{
				   			// isRunning is cleared and runIfNeeded is called while the lock is
				   			// still held, so handlePacket cannot slip in between the two.
				   			isRunning = false;
				   			runIfNeeded();
				   			return;
				   		}
			   		}
			   		
			   		// Runs outside the lock so native decoding does not block handlePacket or the
			   		// scaler.
			   		if (doDecode)
			   			decodePacket(packet, decoderNextFrame);
	   			}
	   		}
	   		catch(Exception ex)
	   		{
	  			// The exception is logged and the outer loop re-enters the inner loop; cycleCount
	  			// keeps its value.
	  			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(619 / 103, "")+ex.toString());
	   		}
   		}
	}
	
	private final double getTrackFrameRate()
	{
		// Returns 0.0 when the stream, RTP stream or video track is missing, or the track value is
		// absent or not a number; callers treat 0 as unknown.
		double frameRate = 0.0;

		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
		{
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream != null)
			{
				RTPTrack videoTrack = rtpStream.getVideoTrack();
				if (videoTrack != null)
				{					
					String frameRateStr = videoTrack.getTrackInfo(JSON.lastIndexOf("", -13 - 8));
					if (frameRateStr != null)
					{
						try
						{
							frameRate = Double.parseDouble(frameRateStr);
						}
						catch(Exception ex)
						{

						}
					}
				}
			}
		}
		
		return frameRate;
	}

	/**
	 * Feeds one packet to the native decoder (a null packet only drains output), then polls the
	 * decoder for the slot decoderNextFrame until it reports the input done or a frame ready.
	 * Config packets configure the decoder and encoders instead.
	 */
	private final void decodePacket(AMFPacket tcPacket, long decoderNextFrame)
	{
		int actualWidth = 0;
		int actualHeight = 0;
		double frameRate = 0;
		
		try
		{
	   		long result = 0;
	   		// Slots wrap by modulo: frame 37 with 16 decoder frames uses slot 5.
	   		long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
	   		
			AMFPacket packet = tcPacket;
			if (packet != null)
			{	
				// only video packets are handled
				if (packet.getType() != 9)
					return;
				
				boolean doDecode = true;

				// don't decode if there's one or more pass through encoders and no non-pass through encoders
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int encoderCount = 0;
					for(TranscoderWorkerVideoEncoder encoderWorker:transcodingSession.getVideoEncoderWorkers())
					{
						if (encoderWorker.isPassThrough())
						{
							encoderWorker.addPassThroughPacket(packet);
						}
						else
							encoderCount++;
					}
					
					if (encoderCount == 0) 
					{
						doDecode = false;
						
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}		
				
		        boolean isVideoConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

   		        // Updated before the size check, so the filter in run sees this frame's key state
   		        // even if its payload is empty.
   		        if (!isVideoConfig)
   		        	sessionVideo.setLastDecodeKeyFrame(isKeyFrame);

				byte[] videoData = packet.getData();
				int videoDataLen = packet.getSize();
		    	// All parsing and native calls below start at offset 5, past the video tag header;
		    	// a packet of 5 bytes or fewer has no payload.
		    	if (videoDataLen <= 5)
		    	{
		    		return;
		    	}
				
				long packetTimecode = packet.getAbsTimecode();
		    	long offsetTimecode = FLVUtils.getVideoTimecodeOffset(packet);
		    	long frameType = FLVUtils.getFrameType(videoData[0]);
		    	int codecId = FLVUtils.getVideoCodec(videoData[0]);
		    	
		    	// Composition timecode: an absolute timecode of 1000 with an offset of 66 gives
		    	// 1066. This is the pending-map key and the timecode passed to the decoder.
		    	long currentTimecode = packetTimecode + offsetTimecode; 

		    	if (isVideoConfig)
		    	{
		    		MediaCodecInfoVideo videoCodecInfo = null;
		    		
		    		// Each codec branch parses the config after the header and copies the payload
		    		// into the codec info. It records the display size and frame rate later used
		    		// for encoder setup. A failed parse leaves width, height and frame rate at 0.
		    		switch (codecId)
		    		{
			    		case 7: // H.264
			    			
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoData, 5);
							if (h264CodecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(h264CodecConfigInfo);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								
								byte[] codecConfig = new byte[videoData.length-5];
								System.arraycopy(videoData, 5, codecConfig, 0, codecConfig.length);
								
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
								videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
								videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
								videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
								videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfig);
								
								nalUnitLength = h264CodecConfigInfo.nalUnitLen;

								actualWidth = h264CodecConfigInfo.displayWidth;
								actualHeight = h264CodecConfigInfo.displayHeight;
								frameRate = h264CodecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);
								
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
			    			
			    			break;
			    		case 10: // MPEG-4
							MPEG4CodecConfigInfo m4vCodecConfigInfo = MPEG4Utils.decodeConfigBytes(videoData, 5, videoData.length-5);
							if (m4vCodecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(m4vCodecConfigInfo);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								
								byte[] codecConfig = new byte[videoData.length-5];
								System.arraycopy(videoData, 5, codecConfig, 0, codecConfig.length);
								
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(m4vCodecConfigInfo.level);
								videoCodecInfo.setVideoProfile(m4vCodecConfigInfo.profile);
								videoCodecInfo.setVideoWidth(m4vCodecConfigInfo.frameWidth);
								videoCodecInfo.setVideoHeight(m4vCodecConfigInfo.frameHeight);
								videoCodecInfo.setDisplayWidth(m4vCodecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(m4vCodecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(m4vCodecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfig);

								actualWidth = m4vCodecConfigInfo.displayWidth;
								actualHeight = m4vCodecConfigInfo.displayHeight;
								frameRate = m4vCodecConfigInfo.frameRate;

								sessionVideo.setCodecInfo(videoCodecInfo);
								
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							
							break;
						case 11: // MPEG-2
							MPEG2CodecConfigInfo m2vCodecConfigInfo = MPEG2Utils.decodeConfigBytes(videoData, 5, videoData.length-5);
							if (m2vCodecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(m2vCodecConfigInfo);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								
								byte[] codecConfig = new byte[videoData.length-5];
								System.arraycopy(videoData, 5, codecConfig, 0, codecConfig.length);
								
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(m2vCodecConfigInfo.level);
								videoCodecInfo.setVideoProfile(m2vCodecConfigInfo.profile);
								videoCodecInfo.setVideoWidth(m2vCodecConfigInfo.frameWidth);
								videoCodecInfo.setVideoHeight(m2vCodecConfigInfo.frameHeight);
								videoCodecInfo.setDisplayWidth(m2vCodecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(m2vCodecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(m2vCodecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfig);

								actualWidth = m2vCodecConfigInfo.displayWidth;
								actualHeight = m2vCodecConfigInfo.displayHeight;
								frameRate = m2vCodecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);
								
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}

							break;
						default:
							break;
		    		}
		    		
		    		// Frame rate is chosen in order: parsed config, then the RTP track value, then
		    		// the source stream rate. For example, a config rate of 0 with a track value
		    		// of 29.97 gives 29.97.
		    		if (frameRate <= 0.0)
		    		{
		    			double trackFrameRate = getTrackFrameRate();
		    			if (trackFrameRate > 0)
		    				frameRate = trackFrameRate;
		    		}
		    		if (frameRate <= 0.0)
		    		{
		    			// fallback to stream frame rate
		    			frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
		    			if (frameRateFallbackLogPending)
		    			{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 25 - 12)+liveStreamTranscoder.getContextStr()+JSON.lastIndexOf("", 450 / 77)+frameRate);
							frameRateFallbackLogPending = false;
		    			}
		    		}
		    		
		    		double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
		    		// Above the maximum, the rate is replaced by the source stream rate, not
		    		// clamped. With a maximum of 30 and a parsed 60, the source stream rate is
		    		// used.
		    		if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
		    		{
		    			// fallback to stream frame rate
		    			frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
		    			if (maxFrameRateLogPending)
		    			{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(361 / 55, "")+liveStreamTranscoder.getContextStr()+JSON.lastIndexOf("", 331 / 51)+maxFrameRate+JSON.lastIndexOf("", 15 * 61)+frameRate);
							maxFrameRateLogPending = false;
		    			}
		    		}

		    		if (videoData != null && videoData.length > 5)
		    		{
	    				// The header is kept in the copy because the replay call below skips 5
	    				// bytes.
	    				codecConfigData = new byte[videoData.length];
	    				System.arraycopy(videoData, 0, codecConfigData, 0, codecConfigData.length);
		    		}

		    		if (sessionVideo.getEncoderCount() > 0)
		    		{
						// Creation happens once. The flag is cleared even if native steps failed,
						// since those failures are only logged. Encoder buffers need a known
						// display size.
						if (decoderNeedsCreate)
						{
							createDecoder(codecId, true);
							createDecoderBuffers();
							
				    		if (actualWidth > 0 && actualHeight > 0)
				    			allocateEncoderBuffers(actualWidth, actualHeight);
							
							decoderNeedsCreate = false;
						}

						// Every config packet is fed to the decoder. A failure returns before
						// encoder setup, so ordinary frames keep being dropped until a later
						// config succeeds.
						result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, videoData, 5, videoDataLen-5);
						
						doNativeLogging();
						
						if (result != 0L)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 103 + 14)+liveStreamTranscoder.getContextStr()+JSON.lastIndexOf("", 48 - 16)+result);
							return;
						}
		    		}

		    		// Runs once, even with no encoders; an unparsed config passes zero dimensions
		    		// and the fallback frame rate.
		    		if (encodersNeedSetup)
		    		{			
			    		for(TranscoderWorkerVideoEncoder encoderWorker:transcodingSession.getVideoEncoderWorkers())
			    		{
			    			encoderWorker.setSourceVideoParams(actualWidth, actualHeight, frameRate);
			    			encoderWorker.setupEncoder();
			    		}
						encodersNeedSetup = false;
		    		}
		    	}

		    	if (!doDecode || isVideoConfig)
		    		return;
		    		
		    	// Frames that arrive before setup is complete are dropped without draining decoder
		    	// output.
		    	if (decoderNeedsCreate || encodersNeedSetup)
		    		return;
		    	
				// The reset waits for a key frame so the new decoder starts on one; delta frames
				// can push the count past the limit. With a limit of 150 and 150 pending, the next
				// key frame clears the map, recreates the decoder and replays the saved config.
				if (maxPendingFrames > 0 && (isKeyFrame && pendingFrames.size() >= maxPendingFrames))
				{
		    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 13 * 31)+liveStreamTranscoder.getContextStr()+JSON.lastIndexOf("", 36 + 35)+pendingFrames.size()+Base64.subSequence(47 * 55, "")+maxPendingFrames+JSON.lastIndexOf("", 9 * 15));
					pendingFrames.clear();
					
					createDecoder(codecId, false);
							
					if (codecConfigData != null)
					{
						result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigData, 5, codecConfigData.length-5);
						
						doNativeLogging();
						
						if (result != 0L)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 17 - -15)+liveStreamTranscoder.getContextStr()+JSON.lastIndexOf("", 829 / 182)+result);
						}
					}
				}

	   	   		sessionVideo.notifyOnBeforeDecodeFrame(streamSource, frameCount);
				
				TranscoderDecodedFrame pendingFrame = new TranscoderDecodedFrame();
				pendingFrame.timecode = currentTimecode;
				pendingFrame.frameType = frameType;

				TranscoderVideoFrameInfo frameInfo = null;
				
		        // SEI units are extracted only for H.264 with extraction enabled. They are stored
		        // by timecode on the source, which then trims its store.
		        if (codecId == 7 && liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
		        {
		        	List seiNALUnits = new ArrayList();
		        	
		        	H264Utils.getSEINALUnits(videoData, 5, videoDataLen-5, seiNALUnits, nalUnitLength);
		        	
		        	if (seiNALUnits.size() > 0)
		        	{
		        		if (frameInfo == null)
		        			frameInfo = new TranscoderVideoFrameInfo(pendingFrame);
						frameInfo.setSEINALUnits(seiNALUnits);
					}
		        }
		        
		        if (frameInfo != null)
		        {
					streamSource.putFrameInfo(currentTimecode, frameInfo);
		        	streamSource.trimFrameInfo();
		        }
		        
				// Registered before the native add so the output lookup can always find it.
				pendingFrames.put(new Long(currentTimecode), pendingFrame);

				nativeSession.videoDecoderAddFrame(nativeObj, videoData, 5, videoDataLen-5, currentTimecode, frameType);
				
				doNativeLogging();

				// Keeps run from popping another packet; later passes call back with a null packet
				// until the decoder sets a done flag.
				sessionVideo.setPacketInProcess(true);

	   	   		sessionVideo.notifyOnAfterDecodeFrame(streamSource, frameCount);
	   	   		frameCount++;
			}

			TranscoderLongByReference decodeResult = new TranscoderLongByReference();
			TranscoderLongByReference timecodeResult = new TranscoderLongByReference();
			
			// At most 100 decode calls per packet. The loop also ends when the worker goes
			// inactive or a call fails, and each of those exits clears the in-process flag.
			int loopCount = 0;
			while(true)
			{
				if (!isActive())
				{
	   				sessionVideo.setPacketInProcess(false);
					break;
				}
				
				loopCount++;
				if (loopCount > 100)
				{
			  		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 29 * 5)+liveStreamTranscoder.getContextStr()+Base64.subSequence(5 * 49, ""));
	   				sessionVideo.setPacketInProcess(false);
					break;
				}

				decodeResult.value= 0L;
				// -1 marks that no output timecode was returned.
				timecodeResult.value = -1;
				
				result = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame%decoderTotalFrames, decodeResult, timecodeResult);

				doNativeLogging();
				
				decodeCallCount++;
				
				if (result != 0L)
				{
	   				sessionVideo.setPacketInProcess(false);
					break;
				}
										
				TranscoderDecodedFrame decodedFrame = null;
				
				boolean notDone = true;
			
				// Bit 0x1 or 0x40 means the input packet is finished and the loop ends; a value of
				// 0 loops again.
				boolean result1 = (decodeResult.value & 0x1L) == 0x1L;
				boolean result2 = (decodeResult.value & 0x40L) == 0x40L;
				if (result1 || result2)
				{
					sessionVideo.setPacketInProcess(false);
					notDone = false;
				}
				
				boolean result4 = (decodeResult.value & 0x2L) == 0x2L;
				boolean result5 = (decodeResult.value & 0x4L) == 0x4L;
				// Output is ready only when bits 0x2 and 0x4 are both set. A value of 0x6 sends a
				// frame but leaves the packet in process.
				boolean doSend = result4 && result5;

		   		if (doSend)
		   		{
		   			if (timecodeResult.value != -1)
		   			{
					    Long timecode = new Long(timecodeResult.value);
						// Older entries are frames the decoder will not output. With 1000, 1033
						// and 1066 pending and 1033 returned, 1000 is dropped, 1033 is sent, and
						// 1066 stays.
						SortedMap<Long, TranscoderDecodedFrame> emptyMap = pendingFrames.headMap(timecode);
						int size = emptyMap.size();
						if (!emptyMap.isEmpty())
							emptyMap.clear();
						
						decodedFrame = pendingFrames.remove(timecode);
		   			}
		   			
		   			boolean result6 = (decodeResult.value & 0x8L) == 0x8L;

		   			// The scaler hand-off is done under the shared lock and tags the frame with
		   			// its slot number. If no pending entry matched, nothing is sent but the loop
		   			// still ends.
		   			synchronized(lock) 
		   			{
					   	// send and remove
				   		if (decodedFrame != null)
				   		{
				   			sessionVideo.incDecoderSentFrames();
				   			
							if (videoScaler != null)
							{
								decodedFrame.decoderNextFrame = decoderNextFrame;
								videoScaler.addDecodedFrame(decodedFrame);
							}
				   		}
			   			notDone = false;
		   			}
		   		}

		   		if (!notDone)
		   			break;
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(877 / 237, "")+liveStreamTranscoder.getContextStr()+Base64.subSequence(29 - 39, "")+ex.toString());
		}
	}

}
