/*
 * Rebuilds a San Jose live stream packetizer on this server from serialized repeater items that
 * arrive as video data. addVideoData collects bytes until videoCapacity is reached, then
 * deserializes them as one repeater holder. It applies the holder to the packetizer by repeater
 * type: chunk start, add or end, stream reset, codec info, metadata, or a repeater message.
 * resetPending, set at start and again by resetTimecodes and close, makes the next video data drop
 * any partial buffer and recreate the packetizer as a repeater edge. Audio and data input only
 * move level counters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{

	private final static Class<SanJoseStreamerLiveRepeaterReceiver> CLASS = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Starts true, so the first video data after init recreates the packetizer as a repeater edge.
	 */
	private boolean resetPending = true;
	/**
	 * Guards videoBuffer, videoLevel, chunkCount and resetPending between addVideoData and the
	 * reset methods.
	 */
	private Object bufferLock = new Object();


	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName();
		// If the parsed id name contains the searched tag, it is decoded with LiveMediaStreamURL.
		// When decoding gives null, streamName keeps the full stream name rather than the id name.
		String idStreamName = MediaCasterItem.parseIdString(streamName).getName();
		int urlTagPos = idStreamName.indexOf(JSON.lastIndexOf("", 583 / 85));
		if (urlTagPos >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(idStreamName);
			if (decodedName != null)
				streamName = decodedName;
		} 
		else
			streamName = idStreamName;

		packetizerName = mediaStream.getLiveStreamPacketizer();
		
	}
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Only marks the reset; the next addVideoData call clears the buffer and recreates the
	 * packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 577 / 109)+getContextStr()+""+packetizerName+"");
		synchronized(bufferLock)
		{
			resetPending = true;
		}		
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 30 + 114)+getContextStr()+""+packetizerName+"");
		// Removes this stream's packetizer, then marks a reset, so any data arriving afterwards
		// starts from an empty buffer and a new edge packetizer.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	/**
	 * While holding the map's packetizer lock, removes the packetizer, gets a new one with create
	 * set to true, and marks it as a repeater edge.
	 */
	private final void resetRepeaterEdge()
	{
    	MediaStreamMap mediaStreamMap = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(46 - -10, "")+getContextStr()+""+packetizerName+"");
		synchronized(mediaStreamMap.getLiveStreamPacketizerLock())
        {
			mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
        }
	}
	
	/**
	 * Bytes still needed to fill the buffer; for example, a capacity of 1000 and a level of 600
	 * give 400.
	 */
	public int getAudioMissing(int audioCapacity)
	{
		return (audioCapacity - audioLevel);
	}

	public int getDataMissing(int dataCapacity)
	{
		return (dataCapacity - dataLevel);
	}

	public int getVideoMissing(int videoCapacity)
	{
		return (videoCapacity - videoLevel);
	}

	/**
	 * The audio bytes are not kept; only audioLevel advances, and it wraps to 0 once it reaches
	 * audioCapacity.
	 */
	public void addAudioData(byte[] audioBuffer, int audioOffset, int audioLen, int audioCapacity, long timecode)
	{
		audioLevel += audioLen;

		if (audioLevel >= audioCapacity)
		{
			audioLevel = 0;
		}
	}

	/**
	 * As with audio, the bytes are dropped and only dataLevel advances, wrapping to 0 at
	 * dataCapacity.
	 */
	public void addDataData(byte[] dataBuffer, int dataOffset, int dataLen, int dataCapacity, long timecode)
	{
		dataLevel += dataLen;

		if (dataLevel >= dataCapacity)
		{
			dataLevel = 0;
		}
	}

	public void addVideoData(byte[] videoBufferData, int videoOffset, int videoLen, int videoCapacity, long timecode)
	{
		boolean resetRepeater = false;
		byte[] sendVideoBuffer = null;

		// Example with videoCapacity 500: calls of 200, 200 and 100 bytes leave videoLevel at 200,
		// 400 and then 500. At 500 the full buffer is handed off, and the next item starts in a
		// new buffer.
		synchronized(bufferLock)
		{
			if(resetPending)
			{
				resetRepeater = true;

				videoBuffer = null;
				chunkCount = 0;
				resetPending = false;				
			}

			if(videoBuffer == null)
			{
				videoBuffer = new byte[videoCapacity];
				videoLevel = 0;
			}

			try
			{
				System.arraycopy(videoBufferData, videoOffset, videoBuffer, videoLevel, videoLen);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(40 - 61, "")+getContextStr()+""+packetizerName+JSON.lastIndexOf("", -17 - 50)+e.toString());
			}
			videoLevel += videoLen;
			
			if (videoLevel >= videoCapacity)
			{
				sendVideoBuffer = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}

		// The edge reset runs after bufferLock is released, so bufferLock is not held while the
		// packetizer lock is taken.
		if(resetRepeater)
			resetRepeaterEdge();

		int repeaterType = -1;
		try
		{
			if(sendVideoBuffer != null)
			{
		    	MediaStreamMap mediaStreamMap = mediaStream.getStreams();
		        // The packetizer is fetched with create set to true and touched for every complete
		        // item before the item is deserialized.
		        ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
				if(liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose lspSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					lspSanJose.touch(System.currentTimeMillis());
					SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.deserialize(sendVideoBuffer, 0, sendVideoBuffer.length);
					if(repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
						// Type 1 starts a chunk, 3 adds to it and 2 ends it; 2 clears chunkCount,
						// while 3 and 7 increment it. Type 4 resets the stream, 5 and 6 set video
						// and audio codec info, 7 sets metadata, and 100 carries a text message;
						// unknown types are logged.
						switch(repeaterType)
						{
							case 1:
								lspSanJose.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							case 2:
								chunkCount = 0;
								lspSanJose.endChunkTS(repeaterHolder.getTimecode());
								break;
							case 3:
								chunkCount++;
								lspSanJose.addToChunkTS(repeaterHolder.getHolder());
								break;
							case 4:
								lspSanJose.resetStream();
								break;
							case 5:
								lspSanJose.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							case 6:	
								lspSanJose.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							case 7:
								chunkCount++;
								lspSanJose.setMetaData(repeaterHolder.getHolder());
								break;
							case 100:
								String msg = repeaterHolder.getRepeaterMessage();
								// One particular repeater message removes the packetizer and
								// recreates it as a repeater edge under the map's packetizer lock,
								// the same steps as resetRepeaterEdge.
								if(msg.equals(JSON.lastIndexOf("", 19 * 31)))
								{
				                	synchronized(mediaStreamMap.getLiveStreamPacketizerLock())
									{
				                		mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerName);
			        					ILiveStreamPacketizer liveStreamPacketizerEdge = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
			        					liveStreamPacketizerEdge.setRepeaterEdge(true);
			        					LiveStreamPacketizerSanJose lspSanJoseEdge = (LiveStreamPacketizerSanJose)liveStreamPacketizerEdge;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(51 - -49, "")+repeaterType+""+getContextStr()+""+packetizerName+"");
								break;
						}					
					}
				}
			}
		}
		catch(Exception e)
		{
			// Failures are logged with the repeater type reached, which stays -1 if no holder had
			// been read yet.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(63 * 51, "")+repeaterType+""+getContextStr()+""+packetizerName+JSON.lastIndexOf("", 1054 / 221),e);
		}
	}

}
