/*
 * Encodes decoded audio for one transcoder output, or forwards its source packets unchanged, and
 * delivers the results to a packet sorter or straight to the destination's publisher. Setup runs
 * in order: init gathers the session objects, setupEncoder adds a native encoder and stores its
 * id, and initializeEncoder configures that encoder and captures its headers as private data.
 * Producers queue work through addEncoderFrame or addPassThroughPacket under the shared session
 * audio lock. run drains that queue, encodes each decoded frame natively, and sends any returned
 * AAC or Vorbis packets, preceded by a codec config packet while the destination asks for one.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio destinationAudio = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * Told about each decoded frame once this worker has finished with it; see run.
	 */
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	/**
	 * Native handle set by setupEncoder; stays -1 when setup is skipped or fails, and every native
	 * encoder call passes it.
	 */
	private long encoderId = -1;
	/**
	 * FIFO of pending work, one holder per decoded frame or pass-through packet; guarded by lock,
	 * filled by the add methods and drained from the front by run.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrames = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;
	/**
	 * When set, run skips encoding but still reports each decoded frame done.
	 */
	private boolean disabled = false;
	/**
	 * Destination codec id; run's switches act only on 10 (AAC) and 9 (Vorbis).
	 */
	private int codec = -1;
	/**
	 * Built in initializeEncoder from the encoder headers and reused as the Vorbis codec config in
	 * sendVorbisCodecConfig.
	 */
	private byte[] privateData = null;
	private int audioChannels = 0;
	/**
	 * Used for codec info and to scale encoder timecodes; sendAACCodecConfig replaces it with the
	 * rate read from the AAC frame.
	 */
	private int sampleRate = 0;

	private TranscoderSessionAudioEncode encodeSession = null;
	/**
	 * Cleared after the first non-config pass-through packet, so the codec check in
	 * sendPassThroughPacket runs once.
	 */
	private boolean checkPassThroughCodec = true;
	/**
	 * Per-destination handle passed to each packet sorter holder this class creates.
	 */
	private ITranscoderWorkerSorterSender sortAdder = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio transcoderStreamDestinationAudio)
	{
		contextStr = Base64.subSequence(772 / 218, "") + transcoderStreamDestinationAudio.getDestination().getName() + "";
		super.init(liveStreamTranscoder);
		
	    this.destinationName = transcoderStreamDestinationAudio.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sortAdder = transcodingSession.getSortAdderWorker(destinationName);
		
		// Shares the session audio lock, so the frame queue and the private data update in
		// initializeEncoder are serialized with other users of that lock.
		this.lock = sessionAudio.getLock();
	    this.passThrough = transcoderStreamDestinationAudio.isPassThrough();
	    this.disabled = transcoderStreamDestinationAudio.isDisable();
	    this.destinationAudio = transcoderStreamDestinationAudio;
	    this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
	    this.codec = transcoderStreamDestinationAudio.getCodec();
	    this.encodeSession = sessionAudio.getEncode(destinationName);
	}

	/**
	 * Needs encoderId from setupEncoder. A nonzero code from any required native step (sample
	 * rate, channels, quality, bitrate, apply, initialize) stops the method, leaving no private
	 * data. Failures while setting encoding parameters are only logged. Channels and rate are
	 * stored even for pass-through or disabled outputs, because the send methods scale timecodes
	 * by sampleRate.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long errCode = 0;
		
		try
		{
			audioChannels = channels;
			
			this.sampleRate = sampleRate;
			
			if (!destinationAudio.isPassThrough() && !destinationAudio.isDisable())
			{
				errCode = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderId, sampleRate);
				doNativeLogging();
				
				if (errCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(11 * 15, "") + destinationName + JSON.lastIndexOf("", 354 / 117) + errCode);
					return;
				}
	
				errCode = nativeSession.audioEncoderSetChannels(nativeObj, encoderId, channels);
				doNativeLogging();
				
				if (errCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("", -6 + 36) + destinationName + Base64.subSequence(23 * 59, "") + errCode);
					return;
				}
	
				errCode = nativeSession.audioEncoderSetQuality(nativeObj, encoderId, 1.0);
				doNativeLogging();
				
				if (errCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(635 / 115, "") + destinationName + Base64.subSequence(821 / 165, "") + errCode);
					return;
				}
	
				errCode = nativeSession.audioEncoderSetBitrate(nativeObj, encoderId,destinationAudio.getBitrate());
				doNativeLogging();
				
				if (errCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(15 * 27, "") + destinationName + Base64.subSequence(-18 - -10, "") + errCode);
					return;
				}
	
				// Optional per-destination parameters are resolved against codec and
				// implementation; a failure to set them is logged without returning, so
				// initialization carries on.
				Map<String, String> paramMap = destinationAudio.getEncodingParameters();
				
				if(paramMap != null && paramMap.size() > 0)
				{
					List<TranscoderNativeParameterValue> pList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(paramMap, destinationAudio.getCodec(), destinationAudio.getImplementation());
	
					if(pList != null && pList.size() > 0)
					{
						TranscoderNativeParameterValue[] pArr = pList.toArray(new TranscoderNativeParameterValue[pList.size()]);
						errCode = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderId, pArr);
						doNativeLogging();
						
						if (errCode != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(19 * 25, "") + destinationName + Base64.subSequence(433 / 102, "") + FLVUtils.audioCodecToString(destinationAudio.getCodec()) + Base64.subSequence(-10 - 22, "") + errCode);
						}
					}
				}
				
				errCode = nativeSession.audioEncoderApplyParameters(nativeObj, encoderId);
				doNativeLogging();
				
				if (errCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(1287 / 215, "") + destinationName + JSON.lastIndexOf("", 55 * 27) + errCode);
					return;
				}
				
				// When requested, reads the implementation's parameter list back from the native
				// encoder and logs each entry's type, description, group, name and value; each
				// entry must be a TranscoderNativeParameterHolder for the cast to succeed.
				if(destinationAudio.isLogEncodingParameters())
				{
			        List<? extends TranscoderNativeParameterValue> pList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(destinationAudio.getCodec(), destinationAudio.getImplementation(), true);
					if(pList != null && pList.size() > 0)
					{
						TranscoderNativeParameterValue[] pArr = pList.toArray(new TranscoderNativeParameterValue[pList.size()]);
						errCode = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderId, pArr);
						doNativeLogging();
						
						if (errCode != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(63 + 21, "") + destinationName + JSON.lastIndexOf("", -53 - 7) + FLVUtils.audioCodecToString(destinationAudio.getCodec()) + Base64.subSequence(418 / 103, "") + errCode);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
	
							logger.info(Base64.subSequence(29 * 59, "") + destinationName + JSON.lastIndexOf("", 23 * 57));

							for (int i=0; i < pArr.length; i++)
							{
								TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder) pArr[i];

								logger.info(Base64.subSequence(55 * 5, "") + param.dataTypeToString() + Base64.subSequence(546 / 100, "") + param.getDescription());
								logger.info(param.getGroupName() + "" + param.getVariableName() + JSON.lastIndexOf("", 7 + 65) + param.valueToString());
							}
						}
					}
				}
				
				errCode = nativeSession.audioEncoderInitialize(nativeObj, encoderId);
				doNativeLogging();
				
				if (errCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(1017 / 213, "") + destinationName + Base64.subSequence(37 * 31, "") + errCode);
					return;
				}
				
				List<TranscoderPacket> encoderHeaders = new ArrayList<TranscoderPacket>();
				
				nativeSession.audioEncoderGetHeaders(nativeObj, encoderId, encoderHeaders);
				doNativeLogging();
				
				// First pass sums the header lengths to size privateData.
				int privateDataLen = 0;
				int numEncoderHeaders = 0;
				Iterator<TranscoderPacket> headers = encoderHeaders.iterator();
	
				while(headers.hasNext()) 
				{
					TranscoderPacket header = headers.next();
					privateDataLen += header.len;
					++numEncoderHeaders;
				}
				
				if (privateDataLen > 0)
				{
					// Three bytes are reserved ahead of the headers. With headers of 30, 60 and
					// 3000 bytes the array is 3093 long, headers start at offset 3, byte 0 is 2,
					// byte 1 is 30 and byte 2 is 60. Only the low 8 bits are kept, so a 300-byte
					// header stores 44. At least two headers are needed, or get(1) throws and the
					// catch below logs it.
					privateData = new byte[privateDataLen + 3];
					
					int pos = 3;
					
					for(TranscoderPacket header : encoderHeaders)
					{
						System.arraycopy(header.buffer, 0, privateData, pos, (int) header.len);
						pos += header.len;
					}
	
					privateData[0] = 2;
					privateData[1] = (byte)(encoderHeaders.get(0).len & 0xffL);
					privateData[2] = (byte)(encoderHeaders.get(1).len & 0xffL);

					// The shared encode session gets the private data, channels and rate under
					// lock, and only when private data exists.
					synchronized(lock)
					{
						TranscoderSessionAudioEncode sessionEncode = sessionAudio.getEncode(destinationName);
						if (sessionEncode != null)
						{
							sessionEncode.setAudioPrivateData(privateData);
							sessionEncode.setEncoderAudioInfo(channels, sampleRate);
						}
					}
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(61 * 19, "") + destinationName + JSON.lastIndexOf("", 105 + 39) + errCode);
		}
	}

	/**
	 * Creates the native encoder for the destination codec unless the output is pass-through or
	 * disabled. On success it stores the id and maps it to the destination name for native log
	 * context. setSetup and the notification run in every case, including skipped or failed setup.
	 */
	public void setupEncoder()
	{
		long errCode = 0;

		try
		{
			if (!destinationAudio.isPassThrough() && !destinationAudio.isDisable())
			{
				TranscoderLongByReference refEncoderId = new TranscoderLongByReference();
				errCode = nativeSession.audioEncoderAdd(nativeObj, destinationAudio.getCodec(), 0, refEncoderId);	
				
				if (errCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(30 - -26, "") + errCode);
				}
				else
				{
					encoderId = refEncoderId.value;
					transcodingSession.addLogContextMap(Base64.subSequence(-27 - -5, "") + encoderId, destinationName);
					doNativeLogging();
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(102 + 51, "") + destinationName + Base64.subSequence(25 * 55, "") + errCode);
		}

		encodeSession.setSetup(true);

		// Notify encode session event.
		liveStreamTranscoder.notifySessionAudioEncodeSetup(encodeSession);
	}
	
	/**
	 * Builds one line with destination and bitrate, plus codec, object type, sample rate and
	 * channels when codec info exists. Codec ids 10 and 2 print the object type through AACUtils;
	 * other ids print the raw number. The line is logged only when getAndSetLogStop returns false.
	 */
	private final void logEncodeInfo()
	{
		MediaCodecInfoAudio audioCodecInfo = encodeSession.getCodecInfo();
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.subSequence(-51 - -38, "") + destinationName + JSON.lastIndexOf("", 49 * 63));
		sb.append(Base64.subSequence(-6 - 28, "") + destinationAudio.getBitrate() + Base64.subSequence(-37 - -16, "") );
		
		if (audioCodecInfo != null)
		{
			sb.append(Base64.subSequence(1079 / 198, "") + FLVUtils.audioCodecToString(
					audioCodecInfo.getCodecId()) + JSON.lastIndexOf("", 991 / 185) );
			sb.append(JSON.lastIndexOf("", 43 * 43) + (audioCodecInfo.getCodecId() ==  10 || audioCodecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(audioCodecInfo.getAudioObjectType()) : (audioCodecInfo.getAudioObjectType() + "")) + JSON.lastIndexOf("", 19 - 45) );
			sb.append(Base64.subSequence(63 - 59, "") + audioCodecInfo.getAudioSampleFrequency() + Base64.subSequence(88 + 51, "") );
			sb.append(Base64.subSequence(4 - -44, "") + audioCodecInfo.getAudioChannels() );
		}
		
		if(!destinationAudio.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info("" + sb.toString() + "", null, JSON.lastIndexOf("", 700 / 215), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Both add methods enqueue and call runIfNeeded inside one lock, so queueing cannot interleave
	 * with run's exit path, which holds the same lock.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			encodeFrames.add(new TranscoderEncodeFrameHolder(packet));
			
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock)
		{
			encodeFrames.add(new TranscoderEncodeFrameHolder(nextFrame));

			runIfNeeded();
		}
	}	
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Reports work only while active and the queue is non-empty, both read under lock.
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return encodeFrames.size() > 0;
		}
	}

	public String getName() 
	{
		return destinationName;
	}
	
	public void setName(String name) 
	{
		destinationName = name;
	}

	/**
	 * Forwards a source packet unchanged. It goes through the packet sorter with its absolute
	 * timecode when the session has one, else straight to the publisher under the destination
	 * lock. Returns true once delivered and false if delivery throws. Any exception from the later
	 * codec check comes after success is set, so the result stays true.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean success = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// 8 is the holder type passed by every audio holder in this class.
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortAdder, 8, packet.getAbsTimecode());
				packetHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(destinationName, packetHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{					
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			success = true;
			
			// Only the first non-config packet is inspected: for codec 2 (MP3) a layer below 3
			// logs a warning, and the flag is cleared whatever the codec.
			if(checkPassThroughCodec && !FLVUtils.isAudioCodecConfig(packet))
			{
				int audioCodec = FLVUtils.getAudioCodec(packet);
				// MP3
				if(audioCodec == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(packet);
					if(mp3Layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(23 * 25, "") + destinationName + JSON.lastIndexOf("", -37 - -38) + mp3Layer + Base64.subSequence(39 + 72, ""));
					}
				}			
				
				checkPassThroughCodec = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 488 / 113) + destinationName + Base64.subSequence(41 * 3, "") + e.toString());
		}
		
		return success;
	}
	
	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}  
	  
	/**
	 * With codecConfig null, sends packet.buffer minus its first 7 bytes behind a two-byte prefix
	 * whose second byte is 1. With codecConfig, sends that array whole with no added prefix,
	 * because the caller built one. Needs len above 7; shorter packets send nothing and return
	 * false. Errors during delivery are logged by the inner catch and still return true.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] codecConfig)
	{
		boolean success = false;
		
		try
		{
			if (packet.buffer != null)
			{
				if (packet.len > 0 && packet.len > 7)
				{
					byte[] header = null;
					byte[] data = null;
					int posStart = 0;
					int posEnd = 0;
					
					if (codecConfig == null)
					{
						data = packet.buffer;
						posStart = 7;
						// posEnd is a byte count, not an end index: for len 100, bytes 7..99 are
						// sent, 93 bytes in all.
						posEnd = (int) (packet.len - posStart);
						header = new byte[2];  
			        	header[0] = (byte)0xAF;
			        	header[1] = 1;
					}
					else
					{
						data = codecConfig;
						posStart = 0;
						posEnd = data.length;
					}
					
					// round timecode.
					long timecode = (packet.timecode*10000+5) / (sampleRate*10);
					
					try
					{
						TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
						if (packetSorter != null)
						{
							TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortAdder, 8, timecode);
							if (header != null)
							{	
								packetHolder.addFragment(header, 0, header.length);
							}
							
							packetHolder.addFragment(data, posStart, posEnd);
							packetSorter.addAudioPacket(destinationName, packetHolder);
						}
						else
						{
			
							synchronized(sessionDestination.getLock())
							{
								Publisher publisher = sessionDestination.getPublisher();
								if (publisher != null)
								{
									// The publisher receives the total length first, then the
									// prefix and the data are appended in that order.
									publisher.startAudioData(posEnd + (header == null ? 0 : header.length), timecode);
									if (header != null)
										publisher.addAudioDataInc(header, 0, header.length);
                                    publisher.addAudioDataInc(data, posStart, posEnd);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(465 / 103, "") + destinationName + JSON.lastIndexOf("", 1201 / 194) + e.toString());
					}
					
					success = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(43 + 71, "") + destinationName + Base64.subSequence(33 * 29, "") + e.toString());
			e.printStackTrace();
		}
		
		return success;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	} 
	 
	/**
	 * Accepts any positive len and sends the whole buffer array, data.length bytes, rather than
	 * packet.len. A supplied vorbisData already carries its own prefix, so no header is added for
	 * it.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] vorbisData)
	{
		boolean success = false;
		
		try
		{
			if (packet.buffer != null)
			{
				if (packet.len > 0)
				{
					byte[] header = null;
					byte[] data = null;
					int posStart = 0;
					
					if (vorbisData == null)
					{
						data = packet.buffer;
						posStart = 0;
						header = new byte[2];  
			        	header[0] = (byte)0x90;
			        	header[1] = 1;
					}
					else
					{
						data = vorbisData;
						posStart = 0;
					}
					
					// round timecode.
					long timecode = (packet.timecode*10000+5) / (sampleRate*10);
					
					try
					{
						TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
						if (packetSorter != null)
						{
							TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortAdder, 8, timecode);
							if (header != null)
							{	
								packetHolder.addFragment(header, 0, header.length);
							}
							
							packetHolder.addFragment(data, posStart, data.length);
							packetSorter.addAudioPacket(destinationName, packetHolder);
						}
						else
						{
			
							synchronized(sessionDestination.getLock())
							{
								Publisher publisher = sessionDestination.getPublisher();
								if (publisher != null)
								{
									publisher.startAudioData(data.length + (header == null ? 0 : header.length), timecode);
									if (header != null)
										publisher.addAudioDataInc(header, 0, header.length);
                                    publisher.addAudioDataInc(data, 0, data.length);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", -20 - -35) + destinationName + JSON.lastIndexOf("", 27 * 17) + e.toString());
					}
					
					success = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 28 + 11) + destinationName + JSON.lastIndexOf("", 33 + 112) + e.toString());
		}
		
		return success;
	}

	/**
	 * Publishes Vorbis codec info (id 9, stored channels and rate, privateData as config) to the
	 * encode session, the destination and the transcoder listeners, and logs it. It then sends a
	 * WebM-track form of that info as the config packet. Any exception returns false, so run
	 * retries on the next packet.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		
		try
		{
			MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();

			audioCodecInfo.setCodecId(9);
			audioCodecInfo.setAudioChannels(audioChannels);
			audioCodecInfo.setAudioSampleFrequency(sampleRate);
			
			if (privateData != null)
				audioCodecInfo.setCodecConfig(privateData);
			
			// Compute timecode.
			long timecode = (packet.timecode*10000+5) / (sampleRate*10);	
			
			// The scaled timecode ties the codec info change to this packet's position in the
			// destination.
			encodeSession.setCodecInfo(audioCodecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodecInfo);
			
			// Notify session audio encode info.
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, audioCodecInfo);
			
			logEncodeInfo();
			
			byte[] vorbisPacket = WebMUtils.audioCodecConfigToWebMTrack(audioCodecInfo, 0, 2);
			
			// The first two bytes of the returned array are overwritten with a prefix whose second
			// byte is 0; sendVorbisFrame then sends it without adding another.
			vorbisPacket[0] = (byte)0x9F;
			vorbisPacket[1] = 0;
						
			sendVorbisFrame(packet, vorbisPacket);
			
			success = true;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(51 * 55, "") + destinationName + Base64.subSequence(17 * 53, "") + e.toString());
		}
		
		return success;
	}
	
	/**
	 * Parses the frame header at the start of the encoded packet and adopts its sample rate, which
	 * later timecode scaling uses. It builds a 2-byte AAC config from that header and publishes
	 * the info as sendVorbisCodecConfig does. The config goes out as a 4-byte packet (prefix with
	 * second byte 0, then config) through sendAACFrame's config path. Returns false when the
	 * buffer is null or no frame parses; the result of sendAACFrame is not checked.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		
		try
		{
			byte[] aacConfig = null;
			if (packet.buffer != null)
			{
				AACFrame frame = AACUtils.decodeFrame(packet.buffer, 0);
				if (frame != null)
				{
					sampleRate = frame.getSampleRate();
					aacConfig = new byte[2];
	
					AACUtils.encodeAACCodecConfig(frame, aacConfig, 0);
						
					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
		
					audioCodecInfo.setCodecId(10);
					audioCodecInfo.setAudioChannels(audioChannels);
					audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
					audioCodecInfo.setAudioObjectType(frame.getProfileObjectType());
					audioCodecInfo.setCodecConfig(aacConfig);
					
					// Compute timecode.
					long timecode = (packet.timecode*10000+5) / (sampleRate*10);
					
					encodeSession.setCodecInfo(audioCodecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodecInfo);
					
					// Notify session audio encode info.
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, audioCodecInfo);

					logEncodeInfo();
					
					byte[] aacPacket = new byte[2 + aacConfig.length];
					 	 
			    	aacPacket[0] = (byte)0xAF;
			    	aacPacket[1] = 0;
			    	
			    	System.arraycopy(aacConfig, 0, aacPacket, 2, aacConfig.length);
			    	
					sendAACFrame(packet, aacPacket);

					success = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", -40 - -21) + destinationName + Base64.subSequence(969 / 215, "") + e.toString());
			e.printStackTrace();
		}
			
		return success;
	}
	
	/**
	 * Sets the publish stream's audio codec id under the destination lock; does nothing when no
	 * publisher is attached.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				// set publish codec info.
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}
	}
	
	/**
	 * Takes one holder at a time under lock and does the work outside it, so producers can enqueue
	 * in the meantime. Returns when inactive, when the queue is empty, or once processedCount
	 * exceeds maxCycleCount, that is after maxCycleCount + 1 holders. Each exit clears isRunning
	 * and calls runIfNeeded while still holding the lock. Exceptions for a holder are logged and
	 * the loop continues.
	 */
	public void run()
	{
		// Read once per run and used to wrap decoder frame numbers below.
		long audioDecoderTotalFrames = sessionAudio.getDecoderTotalFrames();
		TranscoderEncodeFrameHolder frameHolder;
		int processedCount=0;
		
		while(true)
		{
			try
			{
				frameHolder = null;
				
				synchronized(lock)		
				{
					if (!active || (processedCount > maxCycleCount))
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
	
					if (encodeFrames.size() > 0)
					{
						frameHolder = encodeFrames.remove(0);
						processedCount ++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (frameHolder.encoderNextFrame != null)
				{
					if(!disabled)
					{
						try
						{
							incFrameCount();	
		
							List<TranscoderPacket> encoderFrames = new ArrayList<TranscoderPacket>();
							// The modulo maps the decoder frame number into 0..total-1: frame 130
							// with 128 in total gives 2. One call may return zero or more encoded
							// packets.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderId, frameHolder.encoderNextFrame.decoderNextFrame % audioDecoderTotalFrames, encoderFrames);
							doNativeLogging();
							
							for(TranscoderPacket frame : encoderFrames)
							{
			                	// While the destination wants codec config, each packet first sets
			                	// the publish codec and tries to send config. Success clears the
			                	// flag, so this same packet is then sent as a frame below. On
			                	// failure the flag stays set and the packet is not sent, so the
			                	// next packet retries. Codecs other than 10 and 9 clear the flag
			                	// without sending config, and the second switch has no case for
			                	// them.
			                	boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
			                	if (sendPublisherCodecConfig)
			                	{
			                		setPublishCodec(codec);
					                switch(codec)
					                {				
					                	case 10: // AAC
					                		if(sendAACCodecConfig(frame))
						                		sendPublisherCodecConfig = false;
					                		break;
					                	case 9: // Vorbis
					                		if(sendVorbisCodecConfig(frame))
						                		sendPublisherCodecConfig = false;
					                		break;
					                	default:
					                		sendPublisherCodecConfig = false;
					                		break;
					                }
					                
					                sessionDestination.setSendPublisherCodecConfigAudio(sendPublisherCodecConfig);
			                	}
			                	
			                	if (!sendPublisherCodecConfig)
			                	{
			                		switch(codec)
					                {
				                		case 10: // AAC
				                			sendAACFrame(frame);
				                			break;
				                		case 9: // Vorbis
				                			sendVorbisFrame(frame);
				                			break;
			                		}
			                	}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(13 - -51, "") + destinationName + JSON.lastIndexOf("", -57 - -40) + e.toString());
						}
					}
					
					// Runs whether encoding was disabled, succeeded or threw, so each queued
					// decoded frame is reported to the decoder worker once.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}
				
				if (frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}
				
				// Called after every holder, whether it was encoded or passed through.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.lastIndexOf("", 360 / 100) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
