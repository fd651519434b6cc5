/*
 * Rebuilds chunked output on a local Cupertino packetizer from repeated live data for a stream.
 * Video payloads arrive in pieces and are joined into one buffer of the announced size. Each
 * complete buffer is deserialized into a CupertinoRepeaterHolder and dispatched by its repeater
 * type: start, append to or end a video or audio chunk, set codec info, reset, or rebuild the
 * packetizer. Audio and data pieces are only counted, never stored. close and resetTimecodes set a
 * flag under lock, and the next video piece clears assembly state and reattaches the packetizer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	/**
	 * Holds the video message being assembled; it is allocated at dataSize on the first piece and
	 * handed off then nulled once videoLevel reaches that size.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	private int audioChunkCount = 0;
	/**
	 * Starts true, so the first video piece also triggers a reattach.
	 */
	private boolean resetPending = true;
	/**
	 * Guards resetPending, videoBuffer, videoLevel and the chunk counters between reset callers
	 * and the video data path.
	 */
	private Object lock = new Object();

	public CupertinoStreamerLiveRepeaterReceiver()
	{
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		streamName = mediaStream.getName();

		// If the parsed name contains the marker string it is URL-decoded, and the raw parsed name
		// is kept when decoding returns null; otherwise the parsed name is used as is.
		String mediaCasterStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (mediaCasterStreamName.indexOf(JSON.lastIndexOf("", 101 - 77)) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(mediaCasterStreamName);
			if (decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
			streamName = mediaCasterStreamName;

		// streamName and packetizerId together key every packetizer lookup and removal below.
		packetizerId = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr() {
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Only sets a flag; the actual reset is deferred to the next addVideoData call, which clears
	 * assembly state and reattaches.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(-59 - 22, "")+ getContextStr()+""+packetizerId+"");
		synchronized(lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 16 - 4)+getContextStr()+""+packetizerId+"");
		// The packetizer is removed first, and the reset flag makes a later video piece recreate
		// it.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void reattachPacketizer()
	{
		MediaStreamMap mediaStreamMap = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 672 / 100)+getContextStr()+""+packetizerId+"");
		try
		{
			ILiveStreamPacketizer liveStreamPacketizer = null;
			// Removal and re-creation happen under the map's packetizer lock so other threads
			// never see the gap; failures are logged, not thrown.
			synchronized (mediaStreamMap.getLiveStreamPacketizerLock())
			{
				mediaStreamMap.removeLiveStreamPacketizer(streamName,packetizerId);
				liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
				liveStreamPacketizer.setRepeaterEdge(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 105 + 20) + e.toString());
		}
	}
	
	/**
	 * Returns the bytes still needed to complete a message; for example, size 1000 with 400
	 * received returns 600.
	 */
	public int getAudioMissing(int size)
	{
		return size - super.audioLevel;
	}

	public int getDataMissing(int size)
	{
		return size - super.dataLevel;
	}

	public int getVideoMissing(int size)
	{
		synchronized(lock)
		{
			return size - super.videoLevel;
		}
	}

	public void addAudioData(byte[] inBuffer, int inBufferOffset, int inBufferLen, int dataSize, long timecode)
	{
		// The piece is discarded and only the level advances, wrapping to 0 once the message is
		// complete: for example, dataSize 500 with pieces of 300 then 200 gives 300, then 500,
		// which resets to 0.
		super.audioLevel += inBufferLen;
		if (super.audioLevel >= dataSize)
			super.audioLevel = 0;
	}
	
	public void addDataData(byte[] inBuffer, int inBufferOffset, int inBufferLen, int dataSize, long timecode)
	{
		super.dataLevel += inBufferLen;
		if (super.dataLevel >= dataSize)
			super.dataLevel = 0;		
	}

	public void addVideoData(byte[] inBuffer, int inBufferOffset, int inBufferLen, int dataSize, long timecode)
	{
		boolean needReattach = false;
		byte[] fullVideoBuffer = null;
		synchronized(lock)
		{
			// A pending reset drops any partly assembled message, so stale bytes never reach the
			// new packetizer.
			if (resetPending)
			{
				needReattach = true;
				videoBuffer = null;
				chunkCount = 0;
				audioChunkCount = 0;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				videoBuffer = new byte[dataSize];
				super.videoLevel = 0;
			}

			try
			{
				// If the copy fails, it is logged and videoLevel still advances, so message
				// boundaries stay aligned with the announced sizes.
				System.arraycopy(inBuffer, inBufferOffset, videoBuffer, super.videoLevel, inBufferLen);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 70 - 8) + getContextStr()+""+packetizerId+JSON.lastIndexOf("", 12 - -11)+ e.toString());
			}
			super.videoLevel += inBufferLen;

			// The completed buffer is taken out under lock and processed after the lock is
			// released.
			if (super.videoLevel >= dataSize)
			{
				fullVideoBuffer = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}

		// The reattach runs outside the receiver lock, so that lock is never held while the map's
		// packetizer lock is taken.
		if (needReattach)
			reattachPacketizer();
		
		int repeaterType = -1;
		try
		{
			if (fullVideoBuffer != null)
			{
				MediaStreamMap mediaStreamMap = mediaStream.getStreams();
				// The packetizer is created if absent; a packetizer that is not a Cupertino
				// packetizer leaves the message unprocessed.
				ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino lspc = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
					lspc.touch(System.currentTimeMillis());
					// If deserialization returns null, the message is skipped.
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(fullVideoBuffer, 0, fullVideoBuffer.length);
					if (holder != null)
					{
						repeaterType = holder.getRepeaterType();
						// Types 1 and 11 start video and audio chunks, 3 and 13 append to them, 2
						// and 12 end them and clear their counters, 5 and 6 set codec info, 4
						// resets, and 100 carries a text control message.
						switch(repeaterType)
						{
						case 1:
							lspc.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
							break;
						case 11:
							lspc.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
							break;
						case 3:
							chunkCount++;
							lspc.addToChunkTS(holder.getHolder());
							break;
						case 13:
							audioChunkCount++;
							lspc.addToChunkAudioTS(holder.getHolder());
							break;
						case 2:
							chunkCount = 0;
							lspc.endChunkTS(holder.getTimecode());
							break;
						case 12:
							audioChunkCount = 0;
							lspc.endChunkAudioTS(holder.getTimecode());
							break;
						case 5:
							lspc.setCodecInfoVideo(holder.getCodecInfoVideo());
							break;
						case 6:
							lspc.setCodecInfoAudio(holder.getCodecInfoAudio());
							break;
						case 4:
							lspc.resetStream();
							break;
						case 100:
							// A matching control message rebuilds the packetizer in the same way
							// as reattachPacketizer.
							if (holder.getRepeaterMessage().equals(Base64.subSequence(113 + 97, "")))
							{
								synchronized (mediaStreamMap.getLiveStreamPacketizerLock())
								{
									mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerId);
									ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(streamName,packetizerId,true);
									liveStreamPacketizer2.setRepeaterEdge(true);
									LiveStreamPacketizerCupertino lspc2 = (LiveStreamPacketizerCupertino)liveStreamPacketizer2;
								}
							}
							break;
						default:
							WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(9 - 22, "") + repeaterType + "" + getContextStr()+""+packetizerId+"");
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeaterType stays -1 if the failure happened before a holder was decoded.
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 27 * 5) + repeaterType + "" + getContextStr()+""+packetizerId+JSON.lastIndexOf("", 46 - 22), e);
		}

	}
}
