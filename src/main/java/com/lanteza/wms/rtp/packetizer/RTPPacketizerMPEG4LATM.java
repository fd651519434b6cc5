/*
 * Turns FLV AAC audio packets into RTP payloads in LATM form and builds the SDP description for
 * the track. handleAMFPacket sends RTCP first. It then derives an RTP timestamp, puts a LATM
 * length prefix in front of the raw AAC frame, queues it with addPendingBlock and sends it with
 * writePendingBlocks. The fields timescale, channels and sampleCount are shared by both methods.
 * Once getDescribeInfo has stored a positive timescale, handleAMFPacket no longer decodes the
 * codec config itself. getDescribeInfo can also double sampleCount when the track's rate is higher
 * than the config's rate.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * A value of -1 means the sample rate is not known yet; handleAMFPacket decodes the stream's
	 * codec config only while this is negative.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, in RTP clock ticks; it is added to the previous RTP timestamp to
	 * predict the next one.
	 */
	protected int sampleCount = 1024;
	
	
	/**
	 * Rate and RTP timestamp of the previous frame, both -1 until the first frame; a change of
	 * rate restarts the timestamp chain.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int totalBytesSent = 0;

		// RTCP goes out before the media, and its byte count is part of the returned total.
		int bytesSent = this.rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		totalBytesSent += bytesSent;

		try
		{
			if (amfPacket.getSize() >= 4)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				int audioCodec = FLVUtils.getAudioCodec(firstByte);
				// Passes packets whose codec is not 10, or whose second byte is 1; for AAC this
				// lets raw frames through and skips the sequence-header packets (second byte 0).
				if (audioCodec != 10
						|| secondByte == 1)
				{
        	            		if (timescale < 0)
        	            		{
                        				AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(timecode);
                        				if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
                        				{
                        					// Offset 2 skips the two FLV audio header bytes before
                        					// the AudioSpecificConfig.
                        					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigPacket.getData(), 2);
                        					if (aacFrame != null)
                        					{
                        						timescale = aacFrame.getSampleRate(); 
                        						channels = aacFrame.getChannels();  
                        						sampleCount = aacFrame.getSampleCount(); 
                        					}
                        				}
                        			}
                        			
                        			if (timescale > 0)
                        			{
	        					// Converts milliseconds to RTP ticks, e.g. 44100 Hz at 1000 ms
	        					// gives 44100.
	        					long rtpTimecode = Math.round((timescale * timecode)/1000.0);
	        					
	        					if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
	        					{
	        					    lastAACSampleRate = timescale;
	        					    lastAACTimecode = Math.round((timescale * timecode)/1000.0);
	        					}
	        					else
	        					{
	        					    
	        					    // Predicts the next timestamp from the last one, e.g. 44100 +
	        					    // 1024 = 45124, and converts it back to ms: 45124 * 1000 /
	        					    // 44100 rounds to 1023. A packet stamped 1022 to 1024 ms keeps
	        					    // 45124, so per-frame millisecond rounding adds no jitter.
	        					    long rtpTimecode2 = lastAACTimecode + sampleCount;
	        					    long calcdControlTimecode = Math.round((rtpTimecode2 * 1000.0) / lastAACSampleRate);
	        					    
	        					    int delta = (int)Math.abs(calcdControlTimecode - timecode);
	        					    
	        					    // if the delta is less than 2, continue from the previous timecode
	        					    if (delta <= 1)
	        					    {
	        					        rtpTimecode = rtpTimecode2;
	        					        lastAACTimecode = rtpTimecode;
	        					    }
	        					    // our new timecode based on previous values is different by our threshold so redo
	        					    else
	        					    {
	        					        // Resync: the chain restarts from this packet, and
	        					        // rtpTimecode stays at the direct conversion.
	        					        lastAACTimecode = Math.round((timescale * timecode)/1000.0);
	        					    }
	        					}
        					
		        				byte[] data = amfPacket.getData();
		        	            	
		        				int aacPacketOffset = 2;
		        				int aacLen = amfPacket.getSize() - aacPacketOffset;
		        				
		        				// Builds the LATM PayloadLengthInfo: one 255 byte for each full
		        				// 255, then the remainder. An exact 255 remainder is closed with a
		        				// 0, e.g. 300 gives 255,45 and 510 gives 255,255,0. Six bytes
		        				// cover lengths up to 1529.
		        				byte[] aacfSize = new byte[6];
		        				int aacfSizeLen = 0;
		        				int X = aacLen;
		        				while (X > 255)
		        				{
		        					aacfSize[aacfSizeLen] = (byte)255;
		        					aacfSizeLen++;
		        					X -= 255;
		        				}
		        				
		        				if(X == 255)
		        				{
		        					aacfSize[aacfSizeLen] = (byte)255;
		        					aacfSizeLen++;
		        					aacfSize[aacfSizeLen] = (byte)0;
		        					aacfSizeLen++;
		        				}
		        				else
		        				{
		        					aacfSize[aacfSizeLen] = (byte)X;
		        					aacfSizeLen++;
		        				}
		        				
		        				// The first 12 bytes are left for the RTP header, followed by the
		        				// length prefix and the AAC data.
		        				int aacfLen = 12+aacfSizeLen+aacLen;
		        				byte[] aacpkt = new byte[aacfLen];
		        				
		        			      PendingBlock tb = new PendingBlock(aacpkt, aacfLen, rtpTimecode);
		        			      addPendingBlock(tb);
		        				
		        				System.arraycopy(aacfSize, 0, aacpkt, 12, aacfSizeLen);
		        				System.arraycopy(data, aacPacketOffset, aacpkt, 12+aacfSizeLen, aacLen);
		
		        				// Sends everything queued so far with this packetizer's payload
		        				// type.
		        				bytesSent = writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);
		        				totalBytesSent += bytesSent;
        				}
				}
			}
		}
		catch (Exception ex)
		{
			// On any failure the method still returns the bytes counted so far, at least the RTCP
			// count.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.lastIndexOf("",215/59)+ex.toString());
			ex.printStackTrace();
		}

		return totalBytesSent;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket audioConfigPacket, int startTime, int timescale)
	{
		StringBuffer sb = new StringBuffer();

		// Adopts the caller's timescale, which may be 0 or less and then comes from the codec
		// config; channels restarts at 0.
		channels = 0;
		this.timescale = timescale;
		
		
		try
		{
			long firstTimecode = firstPacket == null ? 0 : firstPacket.getAbsTimecode();

			// Any fmtp value left at -1 or null is omitted from the SDP below.
			int dla = 0;
			String configHex = null;
			int profileLevelId = 15;
			int bitrate = -1;
			int indexLength = 2;
			int aacChannels = -1;
			int aacTimescale = -1;
			
			// Values come from the stream's own RTP audio track only when its encoding matches. A
			// missing value becomes -1 and is dropped, and an unparsable one keeps its default.
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String encoding = audioTrack.getTrackInfo(Base64.subSequence(3,""));
						if (encoding != null && encoding.equalsIgnoreCase(Base64.subSequence(68,"")))
						{
							String dla_str = audioTrack.getTrackInfo(Base64.subSequence(59,""));
							if (dla_str != null)
							{
								try{dla = Integer.parseInt(dla_str);}catch(Exception e){}
							}
							else
							{
								dla = -1;
							}
							
							String configHex_str = audioTrack.getTrackInfo(JSON.lastIndexOf("",25*59));
							if (configHex_str != null)
							{
								configHex = configHex_str;
							}
							
							String bitrateSt = audioTrack.getTrackInfo(JSON.lastIndexOf("",23*7));
							if (bitrateSt != null)
							{
								try{bitrate = Integer.parseInt(bitrateSt);}catch(Exception e){}
							}
							else
							{
								bitrate = -1;
							}
							
							String profileLevelId_str = audioTrack.getTrackInfo(Base64.subSequence(12-46,""));
							if (profileLevelId_str != null)
							{
								try{profileLevelId = Integer.parseInt(profileLevelId_str);}catch(Exception e){}
							}
							else
							{
								profileLevelId = -1;
							}
							
							String indexLenSt = audioTrack.getTrackInfo(Base64.subSequence(3,""));
							if (indexLenSt != null)
							{
								try{indexLength = Integer.parseInt(indexLenSt);}catch(Exception e){}
							}
							else
							{
								indexLength = -1;
							}
							
							aacTimescale = audioTrack.getTimescale();
							aacChannels = audioTrack.getChannelCount();
						}
					}
				}
			}
			
			
			// 'frameLengthFlag' of 1 means 960 samples, i.e. "smaller frames" mode
			// 'frameLengthFlag' of 0 means 1024 samples, i.e. "larger frames" mode
			final int frameLengthFlag = 0;


			// Fallback AudioSpecificConfig fields, used when no codec config packet can be
			// decoded.
			int profile = 2;
			int rateIndex = 4;
			int chanIndex = 2;
			int bufferIndex = 255;
			
			byte[] audioCodecConfig = new byte[1];
			if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
			{
				audioCodecConfig = new byte[audioConfigPacket.getSize()-2];
				System.arraycopy(audioConfigPacket.getData(), 2, audioCodecConfig, 0, audioCodecConfig.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
				if (aacFrame != null)
				{
					// A positive timescale from the caller takes precedence over the config's
					// sample rate.
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate(); 
					channels = aacFrame.getChannels();                

				    profile = aacFrame.getProfileObjectType();
				    rateIndex = aacFrame.getRateIndex();
				    chanIndex = aacFrame.getChannelIndex();
				}
   			}

			 // With no config from the track, packs the config fields into bit fields whose widths
			 // total 48, exactly filling the six bytes, and hex-encodes them.
			 if (configHex == null)
			 {
			     byte[] lataEnc = new byte[6];
			     BitWriter bw = new BitWriter(lataEnc);
			     bw.putInt(1, 0);
			     bw.putInt(1, 1);
			     bw.putInt(6, 0);
			     bw.putInt(4, 0);
			     bw.putInt(3, 0);
			     bw.putInt(5, profile);
			     bw.putInt(4, rateIndex);
			     bw.putInt(4, chanIndex);
			     bw.putInt(3, frameLengthFlag);
			     bw.putInt(1, 0);
			     bw.putInt(1, 0);
			     bw.putInt(1, 0);
			     bw.putInt(8, bufferIndex);
			     bw.putInt(6, 0);
			     configHex = BufferUtils.encodeHexString(lataEnc);
			 }

			// The track's rate and channels override the decoded ones; a higher track rate doubles
			// sampleCount, e.g. 24000 config under a 48000 track turns 1024 into 2048.
			if (aacTimescale > 0)
			{
				if (aacTimescale > this.timescale)
					sampleCount *= 2;
				this.timescale = aacTimescale;
				channels = aacChannels;				
			}
			
			// The first SDP line carries the payload type, timescale and channel count.
			sb.append(JSON.lastIndexOf("",26-9)+this.sdpTypeId+JSON.lastIndexOf("",55*5)+this.timescale+""+channels+JSON.lastIndexOf("",119+75));

			String fmtp = "";
			
			// Each parameter is appended with a leading separator, and substring(1) strips the
			// first one; the config hex is uppercased.
			if (profileLevelId >= 0)
				fmtp+=JSON.lastIndexOf("",5-23)+profileLevelId;
			if (indexLength >= 0)
				fmtp+=Base64.subSequence(13-62,"")+indexLength;
			if (dla >= 0)
				fmtp+=JSON.lastIndexOf("",59-5)+dla;
			if (configHex != null)
				fmtp+=JSON.lastIndexOf("",-3-13)+configHex.toUpperCase();			
			if (bitrate >= 0)
				fmtp+=JSON.lastIndexOf("",55*3)+bitrate;
			if (fmtp.length() > 0)
				fmtp = fmtp.substring(1);
			
			sb.append(Base64.subSequence(19*57,"")+this.sdpTypeId+" "+fmtp+JSON.lastIndexOf("",95+1));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.lastIndexOf("",-62-10)+ex.toString());
		}
		
		
		// The result is built even after an exception, with whatever SDP text was appended before
		// it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;    	
	}
}
