/*
 * Runs the encode stage for one transcoder video destination. init reads the destination and
 * session settings, setupEncoder creates and configures a native encoder, and decoded frames or
 * pass-through packets are queued and then drained by run on the worker thread. For each decoded
 * frame, run applies the key-frame-only and frame-skip rules, feeds the frame's buffer slot to the
 * native encoder and collects the encoded packets. It sends codec configuration before any frame,
 * then each frame in a codec-specific form, either to the session's packet sorter or straight to
 * the destination publisher. The queue and the skip state are guarded by a lock taken from the
 * session video object, and init must run before every other method.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encoder worker for a single named destination, built on TranscoderWorkerBase, which supplies
 * lock, active, isRunning, maxCycleCount, nativeSession, nativeObj and runIfNeeded.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{

	private String name = null;
	/**
	 * Per-destination settings read in init and again during setup, such as codec, bitrate, crop
	 * and GPU id.
	 */
	private TranscoderStreamDestinationVideo destinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;

	/**
	 * Requested output frame size, registered with the session video in init. It stays null for
	 * pass-through or disabled destinations, and setupEncoder returns before using it in that
	 * case.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Index of the shared frame size entry the encoder reads from. It stays -1 until setupEncoder
	 * finds a matching size holder.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle. It stays -1 until videoEncoderAdd succeeds, and every later native
	 * encoder call passes it back.
	 */
	private long encoderHandle = -1;
	private long encoderDefaults = 0;
	private long videoProfileId = 0;
	/**
	 * Queue of work waiting for run. Each holder carries either a decoded frame or a pass-through
	 * packet, and it is read and changed only under lock.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	/**
	 * Output codec id. Both switches in run route 7 to the H.264 path, 8 to the VP8 path and 9 to
	 * the H.263 path, and no other value sends anything.
	 */
	private int codec = -1;
	/**
	 * Configured number of frames to drop after each sent frame. It lowers the reported frame
	 * rate, and any value above zero turns off caption copying.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;

	@SuppressWarnings("unused")
	private long pendingTimecode = -1;

	/**
	 * When true, frameType 0 is passed to the native encoder. When false, run forces key frames
	 * every keyFrameInterval frames.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sortAdderWorker = null;
	/**
	 * Length-prefix size used when parsing and rewriting SEI messages in encoded H.264 frames. It
	 * holds 4 until sendH264CodecConfig reads the real value from the AVCC config.
	 */
	private int nalUnitLength = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * One-shot flag: the warning that captions cannot be copied while frames are skipped is logged
	 * once, then this is cleared.
	 */
	private boolean captionWarningPending = true;
	/**
	 * True while the next videoEncoderAddFrame failure should be logged. A failure clears it and a
	 * success sets it again, so a run of failures logs one warning.
	 */
	private boolean addFrameFailed = true;
	/**
	 * Same one-warning-per-run-of-failures rule as addFrameFailed, applied to
	 * videoEncoderGetEncodedFrames.
	 */
	private boolean getEncodedFailed = true;

	/**
	 * Binds this worker to one destination. It sets contextStr before super.init, then picks up
	 * the session objects keyed by the destination name and copies the settings run and setup use.
	 * It also borrows the session video lock, so this worker's queue is guarded by that shared
	 * object's lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		contextStr = Base64.subSequence(43 - -45, "") + destinationVideo.getDestination().getName() + "";
		super.init(liveStreamTranscoder);

		name = destinationVideo.getDestination().getName();
		TranscoderStreamSource source = liveStreamTranscoder.getTranscodingStream().getSource();

		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = source.getVideo();

		sessionDestination = transcodingSession.getSessionDestination(name);
		sortAdderWorker = transcodingSession.getSortAdderWorker(name);
		
		lock = sessionVideo.getLock();

		passThrough = destinationVideo.isPassThrough();
		disabled = destinationVideo.isDisable();

		// Only a destination that really encodes registers a frame size. Pass-through and disabled
		// destinations never reach the native encoder, so they take no frame size slot.
		if (!passThrough && !disabled)
		{
			// The rounding step depends on the codec and is passed into the frame size, so sizes
			// are aligned to what that codec accepts.
			int frameSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(destinationVideo.getCodec());
			frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(),
					destinationVideo.getFrameSizeFitMode(), destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc(), frameSizeRound);
			sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.destinationVideo = destinationVideo;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		videoProfileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		codec = destinationVideo.getCodec();
		skipFrameCount = destinationVideo.getSkipFrameCount();

		// This field is cached here and used by run, logCodecInfo and the config senders. It is
		// also the object whose setup flag the finally block in setupEncoder sets, so init must
		// have found it.
		sessionVideoEncode = sessionVideo.getEncode(name);

		keyFrameIntervalFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Stores the decoder output size and rate on the shared session video under the shared lock.
	 * setupEncoder and sendVP8CodecConfig later read this frame rate, so it should be set before
	 * those run.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Configures the native encoder in a fixed order: crop or source rect, add encoder, defaults,
	 * frame rate, bitrate, frame size, key-frame follow, GPU id, optional parameters, apply,
	 * optional parameter dump, initialize. A non-zero result at most steps logs a warning and
	 * stops setup, leaving the encoder partly configured. The finally block still marks setup
	 * done, including for the early return taken by pass-through and disabled destinations.
	 */
	public void setupEncoder()
	{
		long result = 0;

		try
		{
			if (destinationVideo.isPassThrough() || destinationVideo.isDisable())
				return;

			// Looks up the shared size entry that matches the frame size registered in init. If
			// none is found, there is no buffer index to encode from, so setup stops.
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			if (frameSizeHolder == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(45 * 21, "") + name + Base64.subSequence(-64 - -44, "") + frameSize.toString());
				return;
			}

			frameSizeIndex = frameSizeHolder.getFrameIndex();
			destinationVideo.setFrameSizeIndex(frameSizeIndex);
			int[] crop = destinationVideo.getCrop();
			int[] srcRect = destinationVideo.getSrcRect();
			double frameRate = sessionVideo.getDecoderFrameRate();

			// The encoder rate reflects the frames actually sent. For example, a 30 fps decoder
			// with skipFrameCount 2 keeps one frame in three, so the rate becomes 10 fps.
			if (skipFrameCount > 0)
				frameRate = frameRate / (skipFrameCount + 1);

			// Crop takes precedence over a source rectangle; only one of the two is applied. The
			// int arrays are widened element by element into the long arrays the native calls
			// take, and four elements are expected.
			if (crop != null)
			{
				long longCrop[] = new long[4];
				for (int i = 0; i < 4; i++)
					longCrop[i] = crop[i];
				nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, longCrop);
			}
			else if (srcRect != null)
			{
				long longSrcRect[] = new long[4];
				for (int i = 0; i < 4; i++)
					longSrcRect[i] = srcRect[i];
				nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, longSrcRect);
			}

			TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();

			// The native call returns the new handle through encoderHandleRef rather than as its
			// return value, because the return value is the status code.
			result = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encoderHandleRef);
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.subSequence(740 / 123, "") + name + JSON.lastIndexOf("", 621 / 89) + FLVUtils.videoCodecToString(destinationVideo.getCodec()));
				return;
			}
			encoderHandle = encoderHandleRef.value;

			// Maps this handle to the destination name in the session's log context, so native log
			// output can be tied to this destination.
			transcodingSession.addLogContextMap(JSON.lastIndexOf("", 772 / 152) + encoderHandle, name);
			doNativeLogging();

			result = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, videoProfileId, encoderDefaults);
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.subSequence(-22 - -48, "") + name + Base64.subSequence(51 * 5, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec())
								+ Base64.subSequence(43 + 115, "") + result);
				return;
			}

			result = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, frameRate);
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						JSON.lastIndexOf("", 83 + 26) + name + JSON.lastIndexOf("", 1 + 117) + FLVUtils.videoCodecToString(destinationVideo.getCodec())
								+ JSON.lastIndexOf("", 47 * 63) + result);
				return;
			}

			result = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, destinationVideo.getBitrate());
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						JSON.lastIndexOf("", 43 * 57) + name + Base64.subSequence(111 - 14, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec())
								+ JSON.lastIndexOf("", 529 / 168) + result);
				return;
			}

			result = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						JSON.lastIndexOf("", 81 + 60) + name + JSON.lastIndexOf("", 49 * 3) + FLVUtils.videoCodecToString(destinationVideo.getCodec())
								+ JSON.lastIndexOf("", 60 + 6) + result);
				return;
			}

			result = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, destinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0);
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						JSON.lastIndexOf("", 778 / 199) + name + JSON.lastIndexOf("", 4 + 72) + FLVUtils.videoCodecToString(destinationVideo.getCodec())
								+ Base64.subSequence(801 / 149, "") + result);
				return;
			}


			result = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, destinationVideo.getGPUID());
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.subSequence(-4 - -29, "") + name + Base64.subSequence(110 - 59, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec())
								+ Base64.subSequence(63 * 33, "") + result);
				return;
			}
			
			// Custom encoding parameters are resolved against the codec and implementation first,
			// and only the recognised ones are sent. A failure here is logged, but setup goes on
			// to apply and initialize anyway.
			Map<String, String> parameters = destinationVideo.getEncodingParameters();
			if (parameters != null && parameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> list = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(parameters, destinationVideo.getCodec(), destinationVideo.getImplementation());
				if (list != null && list.size() > 0)
				{
					TranscoderNativeParameterValue parameterValues[] = list.toArray(new TranscoderNativeParameterValue[list.size()]);
					result = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, parameterValues);
					doNativeLogging();

					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								JSON.lastIndexOf("", 13 * 33) + name + JSON.lastIndexOf("", 9 * 59) + FLVUtils.videoCodecToString(destinationVideo.getCodec())
										+ JSON.lastIndexOf("", 44 + 94) + result);
					}
				}	
			}

			result = nativeSession.videoEncoderApplyParameters(nativeObj, encoderHandle);
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.subSequence(55 + 24, "") + name + Base64.subSequence(47 * 39, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec())
								+ Base64.subSequence(1089 / 244, "") + result);
				return;
			}

			// Optional diagnostic dump: reads back the current value of every parameter the
			// implementation exposes and logs them ordered by settingIndex. The TreeMap gives that
			// ordering whatever order the native call used.
			if (destinationVideo.isLogEncodingParameters())
			{
				List<? extends TranscoderNativeParameterValue> parameterValueList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getCodec(), destinationVideo.getImplementation(), true);
				if (parameterValueList != null && parameterValueList.size() > 0)
				{
					TranscoderNativeParameterValue parameterValues[] = parameterValueList.toArray(new TranscoderNativeParameterValue[parameterValueList.size()]);
					result = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, parameterValues);
					doNativeLogging();

					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								JSON.lastIndexOf("", 108 - 34) + name + Base64.subSequence(41 + 64, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec())
										+ Base64.subSequence(52 + 47, "") + result);
					}
					else
					{
						Map<Integer, TranscoderNativeParameterValue> map = new TreeMap<Integer, TranscoderNativeParameterValue>();

						for (int i = 0; i < parameterValues.length; i++)
						{
							TranscoderNativeParameterHolder parameterValue = (TranscoderNativeParameterHolder) parameterValues[i];
							map.put(new Integer(parameterValue.settingIndex), parameterValue);
						}

						WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
						log.info(Base64.subSequence(33 * 41, "") + name + JSON.lastIndexOf("", 54 - -49));
						for (Integer settingIndex : map.keySet())
						{
							TranscoderNativeParameterHolder parameterValue = (TranscoderNativeParameterHolder) map.get(settingIndex);
							log.info(JSON.lastIndexOf("", 101 + 25) + parameterValue.dataTypeToString() + Base64.subSequence(43 - -16, "") + parameterValue.getDescription());
							log.info(parameterValue.getGroupName() + "" + parameterValue.getVariableName() + JSON.lastIndexOf("", 45 - -45) + parameterValue.valueToString());
						}
					}
				}
			}

			// Initialize comes last, after all settings are applied. Only if it succeeds are the
			// actual encoder dimensions and frame rate published below.
			result = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.subSequence(3 * 37, "") + name + JSON.lastIndexOf("", 851 / 175) + FLVUtils.videoCodecToString(destinationVideo.getCodec())
								+ Base64.subSequence(108 + 87, "") + result);
				return;
			}

			synchronized (lock)
			{
				// Fetched again under the session video lock, then its own lock is taken, so
				// readers of the encode object see the width, height and rate together.
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(name);
				if (sessionVideoEncode != null)
				{
					synchronized (sessionVideoEncode.getLock())
					{
						sessionVideoEncode.setEncoderWidth((int) frameSizeHolder.getActualWidth());
						sessionVideoEncode.setEncoderHeight((int) frameSizeHolder.getActualHeight());
						sessionVideoEncode.setEncoderFrameRate(frameRate);
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any exception during setup is logged with the last native status, and setup is still
			// marked done by the finally block.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", 31 * 29) + name + JSON.lastIndexOf("", 12 + 104) + result);
		}
		finally
		{
			// setup is reported as done even when the encoder could not be set up
			sessionVideoEncode.setSetup(true);
			liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
		}
	}

	/**
	 * Builds a one-line description of the destination: its name, bitrate and, when known, codec,
	 * profile, level, coded size, display size and frame rate. For codec 7 the profile and level
	 * go through H264Utils string conversion; for other codecs they are printed as raw numbers.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = sessionVideoEncode.getCodecInfo();
		StringBuffer codecInfoBuffer = new StringBuffer();
		codecInfoBuffer.append(JSON.lastIndexOf("", -25 - -47) + name + JSON.lastIndexOf("", 838 / 133));
		codecInfoBuffer.append(JSON.lastIndexOf("", 30 - -26) + destinationVideo.getBitrate() + Base64.subSequence(38 - -51, ""));
		if (mediaCodecInfoVideo != null)
		{
			codecInfoBuffer.append(Base64.subSequence(117 - 71, "") + FLVUtils.videoCodecToString(mediaCodecInfoVideo.getCodecId()) + JSON.lastIndexOf("", 797 / 146));
			codecInfoBuffer.append(JSON.lastIndexOf("", -61 - 28) + (mediaCodecInfoVideo.getCodecId() == 7 ? H264Utils.profileIDCToString(mediaCodecInfoVideo.getVideoProfile())
					: mediaCodecInfoVideo.getVideoProfile() + "") + JSON.lastIndexOf("", 32 - -55));
			codecInfoBuffer.append(JSON.lastIndexOf("", 113 + 17) + (mediaCodecInfoVideo.getCodecId() == 7 ? H264Utils.levelIDCToString(mediaCodecInfoVideo.getVideoLevel())
					: mediaCodecInfoVideo.getVideoLevel() + "") + JSON.lastIndexOf("", -23 + 47));
			codecInfoBuffer.append(Base64.subSequence(1037 / 241, "") + mediaCodecInfoVideo.getVideoWidth() + "" + mediaCodecInfoVideo.getVideoHeight() + Base64.subSequence(926 / 187, ""));
			codecInfoBuffer.append(JSON.lastIndexOf("", 880 / 175) + mediaCodecInfoVideo.getDisplayWidth() + "" + mediaCodecInfoVideo.getDisplayHeight() + Base64.subSequence(59 * 25, ""));
			codecInfoBuffer.append(JSON.lastIndexOf("", -22 - 27) + mediaCodecInfoVideo.getFrameRate());
		}
		// The line is logged only when getAndSetLogStop returns false. Each config sender calls
		// this method, so that check decides how often it is written.
		if (!destinationVideo.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + codecInfoBuffer.toString() + "", null, Base64.subSequence(33 * 39, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * Queues an untouched source packet behind any frames already waiting, so it keeps its order
	 * relative to encoded output, then asks the base class to start work if needed.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			encodeFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame for encoding under the shared lock, then asks the base class to start
	 * work if needed.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			encodeFrames.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}
	}

	/**
	 * Asks the native encoder to preprocess the buffer slot of one decoded frame. Failures and
	 * exceptions are only logged; nothing is queued or sent.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		long result = 0;

		try
		{
			// The running frame number is wrapped onto the buffer slots. For example, frame 13
			// with 8 total encoder frames uses slot 5.
			long nextFrame = decodedFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();
			result = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderHandle, nextFrame, frameSizeIndex);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.lastIndexOf("", 600 / 142) + name + Base64.subSequence(21 - -60, "") + result);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 9 * 61) + name + Base64.subSequence(3 * 17, "") + e.toString());
		}
	}

	/**
	 * Reports work only while the worker is active and the queue is not empty; both are checked
	 * under the shared lock.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			if (encodeFrames.size() > 0)
				return true;
		}
		return false;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Sends one encoded H.264 packet, first copying the source frame's caption SEI message into it
	 * when that option is on. Returns false only for an empty packet or an exception outside the
	 * inner send block. A failed send is logged but still returns true, and a missing publisher is
	 * also treated as sent.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder encodeFrame, TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				long timecodeOffset = packet.timecodeOffset;

				// copy the caption SEI message (payload type 4) of the source frame into the encoded frame
				if (destinationVideo.isCopyCEA608CaptionsFromSourceStream())
				{
					// Caption copying is turned off when frames are skipped, with a single
					// warning. Only the configured skipFrameCount is checked here, not the
					// session's extra skip count.
					if (skipFrameCount > 0)
					{
						if (captionWarningPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
									Base64.subSequence(877 / 146, "") + name + Base64.subSequence(-37 - 25, ""));
							captionWarningPending = false;
						}
					}
					else
					{
						// The source frame is looked up by timecode plus offset, which is the
						// encoded frame's presentation time.
						TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(packet.timecode + packet.timecodeOffset);
						if (frameInfo != null)
						{
							@SuppressWarnings("unchecked")
							List<IPacketFragment> seiNALUnits = frameInfo.getSEINALUnits();
							if (seiNALUnits != null)
							{
								H264SEIMessage captionMessage = null;

								// Scans the source SEI units in order and keeps the first payload
								// type 4 message found. The scan stops at the first unit that
								// yields no messages.
								for (IPacketFragment packetFragment : seiNALUnits)
								{
									int nextOffset = 0;
									H264SEIMessages seiMessages = new H264SEIMessages();
									H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, nextOffset, packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
									if (seiMessages.isEmpty())
										break;

									int messageCount = seiMessages.getMessageCount();
									for (int messageIndex = 0; messageIndex < messageCount; messageIndex++)
									{
										H264SEIMessage seiMessage = seiMessages.getMessage(messageIndex);
										if (seiMessage.getPayloadType() == 4)
										{
											captionMessage = seiMessage;
											break;
										}
									}

									if (captionMessage != null)
										break;
								}

								if (captionMessage != null)
								{
									// Parses the SEI messages already in the encoded frame, using
									// nalUnitLength from the H.264 config. The first payload type
									// 4 message is removed so the source caption replaces it
									// rather than being added next to it.
									H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int) packet.len, nalUnitLength);
									if (seiMessages != null)
									{
										int messageCount = seiMessages.getMessageCount();
										for (int messageIndex = 0; messageIndex < messageCount; messageIndex++)
										{
											H264SEIMessage seiMessage = seiMessages.getMessage(messageIndex);
											if (seiMessage.getPayloadType() == 4)
											{
												seiMessages.removeMessage(messageIndex);
												break;
											}
										}
									}
									else
										seiMessages = new H264SEIMessages();

									captionMessage.setSEIUnitID(-1);
									seiMessages.addMessage(captionMessage);
									seiMessages.setModified(true);

									// Rebuilds the frame with the changed SEI set. packet.len is
									// reset to the new array length because the buffer may change
									// size.
									packet.buffer = seiMessages.injectSEIMessages(packet.buffer, 0, (int) packet.len, nalUnitLength).toByteArray(true);
									packet.len = packet.buffer.length;
								}
							}
						}
					}
				}

				// Five-byte header placed before the frame: the codec in the low four bits and the
				// frame type above them, a one-byte flag of 1, then the 24-bit timecode offset,
				// high byte first. For example, codec 7, frame type 1 and offset 70000 (0x11170)
				// give 0x17, 1, 0x01, 0x11, 0x70.
				byte data[] = new byte[5];
				data[0] = (byte) (codec | (packet.frameType << 4));
				data[1] = 1;
				data[2] = (byte) ((timecodeOffset >> 16) & 0xff);
				data[3] = (byte) ((timecodeOffset >> 8) & 0xff);
				data[4] = (byte) (timecodeOffset & 0xff);

				try
				{
					// With a packet sorter, header and payload go in as two fragments of one
					// holder. Without one, they are written to the publisher as one video item of
					// the combined length while the destination lock is held.
					TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
					if (sorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.timecode);
						sorterHolder.addFragment(data, 0, data.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						sorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{	
						synchronized(sessionDestination.getLock())
						{
					
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int) (data.length + packet.len), packet.timecode);
								publisher.addVideoDataInc(data, 0, data.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}	
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(78 - 48, "") + name + JSON.lastIndexOf("", 52 - 3) + e.toString());
				}

				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 1264 / 207) + name + JSON.lastIndexOf("", 1265 / 237) + e.toString());
		}

		return result;
	}

	/**
	 * Sends one encoded VP8 packet with the same five-byte header layout as H.264, but with the
	 * timecode offset bytes fixed at zero. Return rules match sendH264Frame.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte data[] = new byte[5];
				data[0] = (byte) (codec | (packet.frameType << 4));
				data[1] = 1;
				data[2] = 0;
				data[3] = 0;
				data[4] = 0;

				try
				{
					TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
					if (sorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.timecode);
						sorterHolder.addFragment(data, 0, data.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						sorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{	
						synchronized(sessionDestination.getLock())
						{
				
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int) (packet.len + data.length), packet.timecode);
								publisher.addVideoDataInc(data, 0, data.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}	
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 105 + 33) + name + JSON.lastIndexOf("", 49 + 38) + e.toString());
				}

				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(27 + 112, "") + name + JSON.lastIndexOf("", 424 / 82) + e.toString());
		}

		return result;
	}

	/**
	 * Sends one encoded H.263 packet behind a single header byte that holds the codec and the
	 * frame type. Return rules match sendH264Frame.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte data[] = new byte[1];
				data[0] = (byte) (codec | (packet.frameType << 4));

				try
				{
					TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
					if (sorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.timecode);
						sorterHolder.addFragment(data, 0, data.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						sorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{	
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int) (packet.len + data.length), packet.timecode);
								publisher.addVideoDataInc(data, 0, data.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", -39 - -21) + name + JSON.lastIndexOf("", -11 - -47) + e.toString());
				}
				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(41 + 120, "") + name + Base64.subSequence(1301 / 249, "") + e.toString());
		}

		return result;
	}

	/**
	 * Forwards a source packet's bytes unchanged at its absolute timecode, through the sorter if
	 * there is one or else as one addVideoData call on the publisher. Returns false only if an
	 * exception is thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;

		try
		{
			TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
			if (sorterSession != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				sorterSession.addVideoPacket(name, sorterHolder);
			}
			else
			{	
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(32 - -23, "") + name + Base64.subSequence(300 / 74, "") + e.toString());
		}

		return result;
	}

	/**
	 * Nothing is sent for H.263 before frames. Returning true lets run clear the pending-config
	 * flag and go straight to sending frames.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		return true;
	}

	/**
	 * Builds VP8 codec info from the actual encoder size and the skip-adjusted frame rate, then
	 * records it on the session, the destination and the transcoder and logs it. It then sends a
	 * WebM track config whose first five bytes are overwritten with a fixed header. Returns false
	 * if an exception escapes; run then keeps the config pending and drops the frame.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			videoCodecInfo.setCodecId(8);
			videoCodecInfo.setVideoWidth((int) frameSizeHolder.getActualWidth());
			videoCodecInfo.setVideoHeight((int) frameSizeHolder.getActualHeight());
			videoCodecInfo.setDisplayWidth((int) frameSizeHolder.getActualWidth());
			videoCodecInfo.setDisplayHeight((int) frameSizeHolder.getActualHeight());

			double frameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0)
				frameRate = frameRate / (skipFrameCount + 1);

			// A rate of zero or less is left unset rather than stored, for example when the
			// decoder rate is not known yet.
			if (frameRate > 0.0)
				videoCodecInfo.setFrameRate(frameRate);

			sessionVideoEncode.setCodecInfo(videoCodecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);

			logCodecInfo();

			byte config[] = WebMUtils.videoCodecConfigToWebMTrack(videoCodecInfo, 0, 5);
			config[0] = 24;
			config[1] = 0;
			config[2] = 0;
			config[3] = 0;
			config[4] = 0;

			try
			{
				TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.timecode);
					sorterHolder.addFragment(config, 0, config.length);
					sorterSession.addVideoPacket(name, sorterHolder);
				}
				else
				{	
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(config.length, packet.timecode);
							publisher.addVideoDataInc(config, 0, config.length);
						}	
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 41 * 29) + name + JSON.lastIndexOf("", 8 - 19) + e.toString());
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(-34 - -60, "") + name + JSON.lastIndexOf("", 21 * 49) + e.toString());
		}

		return result;
	}

	/**
	 * Derives H.264 codec config from an encoded frame: extract the config, convert it to AVCC,
	 * then decode it again to get profile, level, sizes and rate. If any step gives null, it
	 * returns false, so run keeps the config pending and tries again with the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);
				if (codecConfigInfo != null)
				{
					byte rawConfig[] = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
					if (rawConfig != null)
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(rawConfig, 0);
						if (h264CodecConfigInfo != null)
						{
							MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
							videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
							videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
							videoCodecInfo.setCodecConfig(rawConfig);

							// Later caption SEI parsing and rewriting in sendH264Frame uses this
							// NAL length prefix size.
							nalUnitLength = h264CodecConfigInfo.nalUnitLen;

							sessionVideoEncode.setCodecInfo(videoCodecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);

							logCodecInfo();

							int timecodeOffset = 0;

							byte data[] = new byte[5];
							// Config header: the codec with frame type 1 above it, a flag byte of
							// 0 in place of the 1 used for frames, and a zero timecode offset.
							data[0] = (byte) (codec | (1 << 4));
							data[1] = 0;
							data[2] = (byte) ((timecodeOffset >> 16) & 0xff);
							data[3] = (byte) ((timecodeOffset >> 8) & 0xff);
							data[4] = (byte) (timecodeOffset & 0xff);

							try
							{
								TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
								if (sorterSession != null)
								{
									TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.timecode);
									sorterHolder.addFragment(data, 0, data.length);
									sorterHolder.addFragment(rawConfig, 0, rawConfig.length);
									sorterSession.addVideoPacket(name, sorterHolder);
								}
								else
								{	
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(data.length + rawConfig.length, packet.timecode);
											publisher.addVideoDataInc(data, 0, data.length);
											publisher.addVideoDataInc(rawConfig, 0, rawConfig.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(39 * 57, "") + name + Base64.subSequence(37 * 15, "") + e.toString());
							}
							result = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(24 + 98, "") + name + JSON.lastIndexOf("", 47 * 51) + e.toString());
		}

		return result;
	}

	/**
	 * Sets the video codec id on the publisher's stream, under the destination lock. run calls it
	 * before each config send attempt, and it does nothing when there is no publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codec);		
		}
	}



	/**
	 * Worker loop: removes one queued item under the lock, then does the encode and send work
	 * outside the lock. It exits when the worker is inactive, the queue is empty, or more than
	 * maxCycleCount items have been taken in this call. On exit it clears isRunning and calls
	 * runIfNeeded while still holding the lock. Exceptions in one pass are logged and the loop
	 * continues.
	 */
	public void run()
	{
		int totalCycleCount = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrame = null;
				synchronized (lock)
				{
					boolean kill = false;

					if (!active || (totalCycleCount > maxCycleCount))
						kill = true;
					else
					{
						if (encodeFrames.size() > 0)
						{
							encodeFrame = encodeFrames.remove(0);
							totalCycleCount++;
						}
						else
							kill = true;
					}

					if (kill)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// Only decoded-frame holders have encoderNextFrame; a pass-through holder skips
				// straight to the packet send below.
				if (encodeFrame.encoderNextFrame != null)
				{
					boolean sendFrame = true;
					int totalSkipFrameCount = 0;
					synchronized (lock)
					{
						// The session's extra skip count adds to the configured one.
						// Key-frame-only mode sends key frames alone and resets the counter.
						totalSkipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int framesSkipped = sessionVideoEncode.getFramesSkipped();

						if (keyFramesOnly)
						{
							sendFrame = (encodeFrame.encoderNextFrame.frameType == 1);
							framesSkipped = 0;
						}
						else if (totalSkipFrameCount > 0)
						{
							// A key frame is always sent and resets the counter. For example, with
							// a total skip of 2 and no key frames, the pattern is send, skip,
							// skip, send, so one frame in three goes out.
							if (encodeFrame.encoderNextFrame.frameType == 1 || framesSkipped >= totalSkipFrameCount)
								framesSkipped = 0;
							else
							{
								sendFrame = false;
								framesSkipped++;
							}
						}
						else
							framesSkipped = 0;

						// A disabled destination still runs the skip bookkeeping, but never sends,
						// so its buffer slot is still released below.
						if (disabled)
							sendFrame = false;
						
						sessionVideoEncode.setFramesSkipped(framesSkipped);
					}

					if (sendFrame)
					{
						try
						{
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							long frameType = 0;

							// The frame count is read before encoding. For example, with
							// keyFrameInterval 60, frames 0, 60 and 120 are forced to type 1 and
							// all others to type 2.
							long curFrameCount = incFrameCount();
							if (!keyFrameIntervalFollowSource)
							{
								// force a key frame at each interval boundary, otherwise a non-key frame
								long frameMod = curFrameCount % keyFrameInterval;
								frameType = frameMod == 0 ? 1 : 2;
							}							
							
							sessionVideoEncode.notifyOnBeforeEncodeFrame(destinationVideo, curFrameCount);
							
							long result = 0;
							long nextFrame = encodeFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();
							// Submits the frame's buffer slot to the encoder, then drains whatever
							// encoded packets are ready into packetList. The number of packets
							// returned can differ from the number of frames submitted.
							result = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, nextFrame, frameSizeIndex, frameType);
							doNativeLogging();
							
							if (result != 0)
							{
								if (addFrameFailed)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.lastIndexOf("", 50 - 36) + name + Base64.subSequence(35 + 29, "") + result);
								addFrameFailed = false;
							}
							else
								addFrameFailed = true;

							result = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, packetList);
							doNativeLogging();

							if (result != 0)
							{
								if (getEncodedFailed)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.lastIndexOf("", -16 + 121) + name + JSON.lastIndexOf("", 49 * 23) + result);
								getEncodedFailed = false;
							}
							else
								getEncodedFailed = true;

							
							// Frame grabs copy the frame from the same buffer slot at each grab's
							// requested size. The work is handed to the vhost handler pool so it
							// runs off this worker's thread, and a grab whose copy has no bytes is
							// dropped.
							if (destinationVideo.isFrameGrabAvailable())
							{
								for (TranscoderFrameGrabHolder frameGrab : destinationVideo.getAndClearPendingFrameGrabs())
								{
									TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
									videoFrame.setWidth(frameGrab.width);
									videoFrame.setHeight(frameGrab.height);
									
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encodeFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, videoFrame);
									if (videoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, videoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							

							sessionVideoEncode.notifyOnAfterEncodeFrame(destinationVideo, curFrameCount);

							for (TranscoderPacket packet : packetList)
							{
								// While the destination still wants codec config, each packet
								// first tries to send it. On success the flag is cleared, so the
								// same packet is then sent as a frame. On failure the flag stays
								// set and this packet is not sent. For codecs with no case, the
								// flag is cleared and nothing is sent.
								boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();

								if (sendCodecConfig)
								{
									setPublishCodec(codec);
									switch (codec)
									{
										case 9:
											if (sendH263CodecConfig(packet))
												sendCodecConfig = false;
											break;
										case 8:
											if (sendVP8CodecConfig(packet))
												sendCodecConfig = false;
											break;
										case 7:
											if (sendH264CodecConfig(packet))
												sendCodecConfig = false;
											break;
										default:
											sendCodecConfig = false;
											break;
									}
									sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
								}

								if (!sendCodecConfig)
								{
									switch (codec)
									{
										case 9:
											sendH263Frame(packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
										case 7:
											sendH264Frame(encodeFrame, packet);
											break;
									}
								}
							}

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.lastIndexOf("", -43 - 8) + name + JSON.lastIndexOf("", -7 - 54) + e.toString());
						}
					}
					// Releases the buffer slot for skipped frames as well as sent ones. The slot
					// is released even when encoding threw, because the inner catch handles that.
					videoScalerWorker.markEncoderFrameDone(encodeFrame.encoderNextFrame.encoderNextFrame);
				}

				// Pass-through packets go out in queue order, between the encoded frames.
				if (encodeFrame.packet != null)
					sendPassThroughPacket(encodeFrame.packet);
				
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(48 + 62, "") + e.toString());
				e.printStackTrace();
			}
		}

	}
}
