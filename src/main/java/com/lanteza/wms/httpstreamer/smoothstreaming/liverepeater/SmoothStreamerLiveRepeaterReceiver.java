/*
 * Rebuilds Smooth Streaming repeater messages from video-channel chunks and replays them into the
 * local live packetizer for this stream. init resolves the stream name and packetizer id.
 * addVideoData fills a buffer of packetSize bytes under lock; when the buffer is full it
 * deserializes it as a SmoothStreamingRepeaterHolder and dispatches on its repeater type. Audio
 * and data chunks only advance their level counters and are discarded. close and resetTimecodes
 * set a pending flag, so the next video chunk drops any partial packet and recreates the
 * packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the packet being assembled; it is null between packets and is allocated at packetSize
	 * when the next chunk arrives.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int bufferStart = 0;
	/**
	 * Starts true, so the first video chunk after init always recreates the packetizer before any
	 * data is applied.
	 */
	private boolean resetPending = true;
	/**
	 * Guards videoBuffer, videoLevel and resetPending, since resets can come from close or
	 * resetTimecodes while chunks are arriving.
	 */
	private Object lock = new Object();
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = mediaStream.getName();

		String baseStreamName = MediaCasterItem.parseIdString(streamName).getName();
		// If the parsed name contains the looked-up marker, it is decoded as a URL stream name;
		// when decoding returns null, streamName keeps the full undecoded name rather than
		// baseStreamName.
		if (baseStreamName.indexOf(JSON.lastIndexOf("", 19 - 8)) >= 0)
		{
			String contextUrl = LiveMediaStreamURL.decodeURLToStreamName(baseStreamName);
			if (contextUrl != null)
				streamName = contextUrl;
		}
		else
			streamName = baseStreamName;
		
		packetizerId = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Joins the application name, instance name and stream name with empty separators; the log
		// lines in this class use the result as context.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(37 - -12, "") + getContextStr() + "" + packetizerId + "");

		synchronized(lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(84 + 111, "") + getContextStr() + "" + packetizerId + "");
		// The packetizer is removed here, and the pending reset makes the next video chunk create
		// a fresh one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(25 * 3, "") + getContextStr() + "" + packetizerId + "");
		// Removal and re-creation happen inside the map's packetizer lock, so other threads never
		// look up the pair in between.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer wptp = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			wptp.setRepeaterEdge(true);
		}
	}

	public int getAudioMissing(int packetSize)
	{
		// Bytes still needed to finish the current audio packet, using the inherited level
		// counter; for example, packetSize 1000 and audioLevel 300 give 700.
		return packetSize - audioLevel;
	}

	public int getDataMissing(int packetSize)
	{
		return packetSize - dataLevel;
	}

	public int getVideoMissing(int packetSize)
	{
		return packetSize - videoLevel;
	}
	
	public void addAudioData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		// The audio payload is ignored; the level wraps to 0 once a full packet has been counted.
		audioLevel += length;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		byte[] tmpVideoBuffer = null;
		
		boolean doReset = false;
		synchronized(lock)
		{
			// A pending reset discards any partial packet, so a chunk that arrives after the reset
			// starts a new packet.
			if (resetPending != false)
			{
				videoBuffer = null;
				bufferStart = 0;
				resetPending = false;
				doReset = true;
			}
			
			if (videoBuffer == null)
			{
				videoBuffer = new byte[packetSize];
				videoLevel = 0;
			}

			try
			{
				// If the chunk does not fit in the buffer, the copy failure is logged and
				// videoLevel still advances by length.
				System.arraycopy(data, offset, videoBuffer, videoLevel, length);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 49 - -18) + getContextStr() + "" + packetizerId + Base64.subSequence(584 / 193, "") + e.toString());
			}
			videoLevel += length;
			// Example: with packetSize 1000, chunks of 400, 400 and 200 give levels 400, 800 and
			// 1000; the third chunk hands the buffer off and resets the level to 0.
			if (videoLevel >= packetSize)
			{
				tmpVideoBuffer = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}

		// The packetizer is rebuilt after the receiver lock is released, so that lock is never
		// held while the map's packetizer lock is taken.
		if (doReset)
			resetRepeaterEdge();

		// Stays -1 in the error log when the failure happens before the holder's type is read.
		int repeaterType = -1;
		try
		{
			if (tmpVideoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				// The true argument lets the lookup create the packetizer if it is missing, for
				// example after close or a reset removed it.
				ILiveStreamPacketizer wptp = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (wptp != null && wptp instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming sspTp = (LiveStreamPacketizerSmoothStreaming)wptp;
					// Touched on every complete packet, before the holder is decoded.
					sspTp.touch(System.currentTimeMillis());
					SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(tmpVideoBuffer, 0, tmpVideoBuffer.length);
					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
						// 100: control message, 6: PlayReady key info, otherwise a fragment event for audio (8) or video (9)
						if (repeaterType == 100)
						{
							String packet = repeaterHolder.getRepeaterMessage();
							// Only a message equal to this one value rebuilds the packetizer;
							// other control messages are ignored.
							if (packet.equals(JSON.lastIndexOf("", -48 - 4)))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerId);
									wptp = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
									wptp.setRepeaterEdge(true);
									sspTp = (LiveStreamPacketizerSmoothStreaming)wptp;
								}								
							}
						}
						else if (repeaterType == 6)
						{
							sspTp.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
						}
						else
						{
							if (repeaterHolder.getType() == 9)
							{
								switch(repeaterType)
								{
									// The same sub-types 1 to 5 (start, add media packet, set
									// header, end, clear fragment) are used for both the video and
									// the audio track.
									case 1:
										sspTp.startFragmentVideo(repeaterHolder.getStartTime());
										break;
									case 2:
										sspTp.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(),repeaterHolder.getMediaPacket());
										break;
									case 3:
										sspTp.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
										break;
									case 4:
										sspTp.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
										break;
									case 5:
										sspTp.clearFragmentVideo();
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", -1 - -13) + repeaterType + "" + getContextStr() + "" + packetizerId + "");
										break;
								}				
							}
							else if (repeaterHolder.getType() == 8)
							{
								switch(repeaterType)
								{
									case 1:
										sspTp.startFragmentAudio(repeaterHolder.getStartTime());
										break;
									case 2:
										sspTp.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());				
										break;
									case 3:
										sspTp.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
										break;
									case 4:
										sspTp.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
										break;
									case 5:
										sspTp.clearFragmentAudio();
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-90 + 104, "") + repeaterType + "" + getContextStr() + "" + packetizerId + "");
										break;
								}	
							}
						}
					}
					
				}
			}
		}
		catch(Exception e)
		{
			// Any exception during decoding or dispatch is logged here, so one bad packet does not
			// stop later chunks.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(906 / 189, "") + repeaterType + "" + getContextStr() + "" + packetizerId + Base64.subSequence(47 - 63, ""), e);
		}
		
	}
	
}
