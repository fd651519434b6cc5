/*
 * Packetizes FLV audio packets with codec id 2 (MP3) into RTP payloads with a 4-byte MPEG audio
 * header, using static payload type 14. handleAMFPacket sends RTCP, skips the FLV header byte and
 * splits the frame into fragments. Each fragment records its byte offset in the header, and all
 * are queued and then sent by writePendingBlocks. getDescribeInfo decodes the first packet's MP3
 * frame header to fill timescale and channels for the SDP line.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Includes the 4-byte MPEG audio header, so each fragment holds up to 1356 data bytes and a
	 * packet is at most 1372 bytes.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	
	
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		super();
		sdpTypeId = 14;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int totalBytesSent = 0;

		int bytesSent = rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		totalBytesSent += bytesSent;

		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				if (FLVUtils.getAudioCodec(firstByte) == 2)
				{
					byte[] data = amfPacket.getData();
	            	
					int mp3Offset = 1;
					int mp3PacketLen = amfPacket.getSize() - mp3Offset;
					int fragLen = this.maxPacketSize - 4;
					int fragOffset = 0;
					
					// This local copy from the track shadows the timescale field, so timestamps
					// here ignore what getDescribeInfo stored.
					int timescale = rtpTrack.getTimescale();
					// A 3000-byte frame gives fragments of 1356, 1356 and 288 bytes at offsets 0,
					// 1356 and 2712; all share one timestamp.
					while (true)
					{
						fragLen = this.maxPacketSize - 4;
						if (fragLen > mp3PacketLen - fragOffset)
						{
							fragLen = mp3PacketLen - fragOffset;
						}
						
						byte[] aacpkt = new byte[4 + 12 + fragLen];
						
					      PendingBlock tb = new PendingBlock(aacpkt, aacpkt.length, timecode * timescale / 1000);
					      addPendingBlock(tb);
					      
					      // Bytes 12 and 13 of the header stay zero; the fragment's byte offset
					      // goes into bytes 14 and 15.
					      BufferUtils.intToByteArray(fragOffset, aacpkt, 12+2, 2);
					      
	        				System.arraycopy(data, mp3Offset + fragOffset, aacpkt, 12+4, fragLen);

	        				fragOffset += fragLen;
	        				
	        				if (fragOffset >= mp3PacketLen)
	        					break;
					}
					
					bytesSent = writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);
					totalBytesSent += bytesSent;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence(63*15,"")+ex.toString());
			ex.printStackTrace();
		}

		return totalBytesSent;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket codecConfigPacket, int startTime, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		
		channels = 0;
		// A positive caller timescale is kept; otherwise it comes from the MP3 header's sampling
		// frequency.
		this.timescale = timescale;
		
		try
		{
			if (firstPacket != null)
			{
				// decode the MP3 frame header; the first byte is the FLV audio tag header
				byte data[] = firstPacket.getData();
				int mp3offset = 1;
				int mp3sz = firstPacket.getSize() - mp3offset;

				// copy over header
				byte b[] = new byte[4];
				// A first packet shorter than five bytes makes this copy throw; the catch logs it,
				// and the SDP text stays empty.
				System.arraycopy(data, mp3offset, b, 0, b.length);

				MP3HeaderData hdata = new MP3HeaderData();

				int header = MP3BufferedDecoder.syncHeader((byte)0, b, hdata);

				// A zero result means no valid frame header was found, so the timescale is left as
				// given and channels stays 0.
				if(header!=0)
				{
					MP3BufferedDecoder.decodeHeader(header,0,hdata);

					if (this.timescale <= 0)
					{
						// decoder frequency
						this.timescale = MP3BufferedDecoder.frequency(hdata); 
					}
					
					// decode channel mode.
					channels = 0;
					switch (hdata.h_mode)
					{
						case 0: // stereo
							channels = 2;
							break;
						case 1: // joint stereo
							channels = 2;
							break;
						case 2: // dual channel
							channels = 2;
							break;
	
						case 3: // mono
							channels = 1;
							break;
						default:
							break;
					}
					
				}
			}
			
			// The SDP line carries the payload type, the timescale and the channel count; channels
			// is 0 when no header could be decoded.
			sb.append(JSON.lastIndexOf("",57*3)+sdpTypeId+JSON.lastIndexOf("",23*39)+this.timescale+""+channels+Base64.subSequence(370/113,""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.lastIndexOf("",7-32)+ex.toString());
		}
		
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;    	
	}

	
}
