/*
 * Serves transcoded VOD renditions to one HTTP streaming session. index loads the template into
 * the session's transcoder and turns its enabled destinations into renditions. The source codec
 * info, once set, drives each rendition's frame size and encoder settings. For each chunk the
 * caller runs fillChunkStart to borrow a pooled encoder, fillChunkTranscode on the chunk's packets
 * to swap source video for encoded video, and fillChunkStop to give the encoder back. A chunk
 * without an encoder passes through unchanged. Renditions and source info are updated under the
 * session lock.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Transcoding of a VOD file for one HTTP streaming session: the renditions are the destinations of the
 * application's transcoder template; the video of each media chunk is re-encoded with a pooled VOD encoder
 * while the chunk is read (fillChunkStart / fillChunkTranscode / fillChunkStop).
 */
public class TranscoderVODSession
{
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private String templatePath = null;
	private boolean indexed = false;
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;

	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, LiveStreamTranscoder liveStreamTranscoder, String templatePath)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.templatePath = templatePath;
	}

	public Object getLock()
	{
		return lock;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	/**
	 * loads the transcoder template once and creates a rendition for each enabled destination, plus an audio only
	 * rendition for destinations that carry both audio and video
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String queryStr)
	{
		synchronized(lock)
		{
			if (indexed)
				return;
			// Set before the template is loaded, so a failed load is not retried by later calls.
			indexed = true;

			TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
			if (!TranscoderStreamUtils.loadTemplate(liveStreamTranscoder, transcoderStream, templatePath))
			{
				WMSLoggerFactory.getLogger(TranscoderVODSession.class).warn("TranscoderVODSession.index: cannot load template: " + templatePath);
				return;
			}

			// Video and audio are checked independently: a destination with both yields two
			// renditions, the second carrying the _audio suffix. Null and disabled destinations
			// are skipped.
			for(TranscoderStreamDestination destination : transcoderStream.getDestinations())
			{
				if (destination == null || !destination.isEnable())
					continue;

				TranscoderStreamDestinationVideo video = destination.getVideo();
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				boolean hasVideo = video != null && !video.isDisable();
				boolean hasAudio = audio != null && !audio.isDisable();

				if (hasVideo)
				{
					TranscoderVODDestination vodDestination = new TranscoderVODDestination(destination, false);
					// If source video info arrived before indexing, the frame size is set here;
					// otherwise setSourceVideoInfo sets it later, so both call orders give the
					// same sizes.
					if (codecInfoVideo != null)
						vodDestination.setSourceVideoSize(codecInfoVideo.getVideoWidth(), codecInfoVideo.getVideoHeight());
					vodDestinations.add(vodDestination);
				}
				if (hasAudio)
					vodDestinations.add(new TranscoderVODDestination(destination, true));
			}
		}
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
			// Applies the new source size to every rendition; audio only and pass-through
			// renditions ignore it because they have no frame size holder.
			if (codecInfoVideo != null)
			{
				for(TranscoderVODDestination vodDestination : vodDestinations)
					vodDestination.setSourceVideoSize(codecInfoVideo.getVideoWidth(), codecInfoVideo.getVideoHeight());
			}
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	private TranscoderVODContext getVODContext()
	{
		// Only a concrete VHost carries the encoder pool. Any other host type, or a null
		// application, gives null, and chunks then pass through untouched.
		if (appInstance == null || !(appInstance.getVHost() instanceof VHost))
			return null;
		return ((VHost)appInstance.getVHost()).getTranscoderVODContext();
	}

	/**
	 * Reads getVideo without a null check; in this class it is called only for renditions where
	 * isVideoTranscode is true, which requires video to be present.
	 */
	private TranscoderNativeVODTranscoderSettings createSettings(TranscoderVODDestination vodDestination)
	{
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		TranscoderStreamDestinationVideo video = vodDestination.getStreamDestination().getVideo();
		settings.codec = video.getCodec();
		settings.implementation = video.getImplementation();
		settings.bitrate = video.getBitrate();
		settings.fitMode = video.getFrameSizeFitMode();
		settings.fourcc = video.getFourcc();
		settings.profile = TranscoderStreamUtils.videoProfileToId(video.getProfile());
		// Following the source's key frames is expressed as a key frame interval of 0.
		settings.keyFrameInterval = video.isKeyFrameIntervalFollowSource() ? 0 : video.getKeyFrameIntervalInterval();

		TranscoderVideoFrameSizeHolder frameSizeHolder = vodDestination.getVideoFrameSizeHolder();
		if (frameSizeHolder != null)
		{
			settings.width = (int)frameSizeHolder.getActualWidth();
			settings.height = (int)frameSizeHolder.getActualHeight();
		}

		MediaCodecInfoVideo sourceInfo = codecInfoVideo;
		if (sourceInfo != null)
		{
			settings.sourceCodec = sourceInfo.getCodecId();
			settings.frameRate = sourceInfo.getFrameRate();
		}
		// Source info with no usable frame rate falls back to the transcoder's source stream frame
		// rate.
		if (settings.frameRate <= 0 && liveStreamTranscoder != null)
			settings.frameRate = liveStreamTranscoder.getSourceStreamFrameRate();

		int skipFrames = video.getSkipFrameCount();
		// Skipping frames lowers the output rate. For example, a 30 fps source with a skip count
		// of 2 keeps one frame in 3, so the rate becomes 30 / 3 = 10.
		if (skipFrames > 0)
			settings.frameRate /= (skipFrames + 1);

		return settings;
	}

	/**
	 * returns the AVCC codec config of the video the destination is encoded to
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination vodDestination)
	{
		if (vodDestination == null || !vodDestination.isVideoTranscode())
			return null;

		TranscoderVODContext context = getVODContext();
		if (context == null)
			return null;

		// Borrows a pooled encoder only to query the codec config; a null from the pool means no
		// bytes are returned.
		TranscoderVODEncoder encoder = context.getEncoder();
		if (encoder == null)
			return null;

		byte[] ret = null;
		try
		{
			TranscoderPacket packet = new TranscoderPacket();
			long result = encoder.getVideoCodecConfig(createSettings(vodDestination), packet);
			// Only a non-negative result with a non-empty buffer counts, and just the first len
			// bytes of the buffer are copied out.
			if (result >= 0 && packet.buffer != null && packet.len > 0)
			{
				ret = new byte[(int)packet.len];
				System.arraycopy(packet.buffer, 0, ret, 0, ret.length);
			}
		}
		finally
		{
			// Placed in finally so the borrowed encoder is released even when the query throws.
			encoder.release();
		}
		return ret;
	}

	public TranscoderVODChunkContext fillChunkStart(TranscoderVODDestination vodDestination, MediaReaderH264Chunk chunkRequest)
	{
		TranscoderVODChunkContext chunkContext = new TranscoderVODChunkContext(vodDestination, chunkRequest);

		// Audio only renditions drop video from the chunk. Pass-through renditions get no encoder,
		// so fillChunkTranscode leaves them as read.
		if (vodDestination.isAudioOnly())
			chunkRequest.includeVideo = false;
		else if (vodDestination.isVideoTranscode())
		{
			TranscoderVODContext context = getVODContext();
			if (context != null)
			{
				// getEncoder can return null if the pool is shut down or the native library is
				// missing, and the chunk then passes through untouched. A non-null encoder must be
				// given back through fillChunkStop.
				chunkContext.encoder = context.getEncoder();
				chunkContext.settings = createSettings(vodDestination);
			}
		}
		return chunkContext;
	}

	/**
	 * re-encodes the video packets of the chunk and puts the encoded packets in their place
	 */
	public void fillChunkTranscode(TranscoderVODChunkContext chunkContext, List<MediaReaderH264Packet> packets)
	{
		if (chunkContext == null || chunkContext.encoder == null || packets == null)
			return;

		List<TranscoderPacket> videoPackets = new ArrayList<TranscoderPacket>();
		List<MediaReaderH264Packet> otherPackets = new ArrayList<MediaReaderH264Packet>();
		int firstVideoIndex = -1;
		// Splits the chunk. Packets of type 9 that have a payload become encoder input. Everything
		// else keeps its order in otherPackets, and firstVideoIndex records how many other packets
		// came before the first video packet.
		for(int i = 0; i < packets.size(); i++)
		{
			MediaReaderH264Packet mrPacket = packets.get(i);
			AMFPacket amfPacket = mrPacket.getPacket();
			if (amfPacket == null || mrPacket.getPacketType() != 9)
			{
				otherPackets.add(mrPacket);
				continue;
			}

			if (firstVideoIndex < 0)
				firstVideoIndex = otherPackets.size();

			byte[] data = amfPacket.getData();
			int size = amfPacket.getSize();
			// Codec config packets update the decoder config held in the settings instead of being
			// encoded. Like every video packet, their first 5 bytes are a header that is stripped.
			if (mrPacket.isCodecConfig() || FLVUtils.isVideoCodecConfig(amfPacket))
			{
				if (size > 5)
				{
					chunkContext.settings.sourceCodecConfig = new byte[size - 5];
					System.arraycopy(data, 5, chunkContext.settings.sourceCodecConfig, 0, size - 5);
				}
				continue;
			}
			// Packets with no bytes beyond the 5 byte header have nothing to encode and are
			// dropped.
			if (size <= 5)
				continue;

			TranscoderPacket packet = new TranscoderPacket();
			packet.buffer = new byte[size - 5];
			System.arraycopy(data, 5, packet.buffer, 0, packet.buffer.length);
			packet.len = packet.buffer.length;
			packet.timecode = mrPacket.getTimecode();
			packet.timecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
			packet.frameType = FLVUtils.getFrameType(data[0]);
			videoPackets.add(packet);
		}

		// If the chunk held no encodable video, the packet list is left exactly as it was.
		if (videoPackets.size() <= 0)
			return;

		List<TranscoderPacket> encodedPackets = new ArrayList<TranscoderPacket>();
		long frames = chunkContext.encoder.encodeVideo(chunkContext.settings, videoPackets, encodedPackets);
		// framesIn counts every submitted packet even if encoding fails. On a negative result the
		// method returns early and the chunk keeps its source video.
		chunkContext.framesIn += videoPackets.size();
		if (frames < 0)
			return;
		chunkContext.framesOut += encodedPackets.size();

		List<MediaReaderH264Packet> encoded = new ArrayList<MediaReaderH264Packet>();
		int codec = chunkContext.settings.codec;
		for(TranscoderPacket packet : encodedPackets)
		{
			if (packet.buffer == null || packet.len <= 0)
				continue;

			long timecodeOffset = packet.timecodeOffset;
			byte[] data = new byte[(int)packet.len + 5];
			// Rebuilds the 5 byte header: the codec id in the low bits of byte 0 with the frame
			// type shifted up by 4, the value 1 in byte 1, then the timecode offset as 24 bits,
			// high byte first. For example, offset 0x012345 gives bytes 0x01, 0x23, 0x45.
			data[0] = (byte)(codec | (packet.frameType << 4));
			data[1] = 1;
			data[2] = (byte)((timecodeOffset >> 16) & 0xff);
			data[3] = (byte)((timecodeOffset >> 8) & 0xff);
			data[4] = (byte)(timecodeOffset & 0xff);
			System.arraycopy(packet.buffer, 0, data, 5, (int)packet.len);

			AMFPacket amfPacket = new AMFPacket(9, 0, 0);
			amfPacket.setDataBuffer(data);
			amfPacket.setTimecodes(packet.timecode, packet.timecode);
			encoded.add(new MediaReaderH264Packet(amfPacket, -1, codec, 5, false));
		}

		// The encoded packets take the place of the first video packet. For example, [A, V1, V2,
		// B], where A and B are not video, becomes [A, E..., B]; non-video packets keep their
		// relative order.
		packets.clear();
		packets.addAll(otherPackets.subList(0, firstVideoIndex));
		packets.addAll(encoded);
		packets.addAll(otherPackets.subList(firstVideoIndex, otherPackets.size()));
	}

	public void fillChunkStop(TranscoderVODChunkContext chunkContext)
	{
		if (chunkContext == null || chunkContext.encoder == null)
			return;

		chunkContext.encoder.release();
		// Clearing the field makes a second fillChunkStop, or a later fillChunkTranscode, return
		// without doing anything.
		chunkContext.encoder = null;
	}

	public void shutdown(IMediaStream stream)
	{
		synchronized(lock)
		{
			// Drops the renditions and the session reference under the lock; the stream argument
			// is not read.
			vodDestinations.clear();
			httpSession = null;
		}
	}
}
