/*
 * Packetizes FLV video packets with codec id 9 into RTP payloads no larger than maxPacketSize, and
 * builds a one-line SDP description. handleAMFPacket sends RTCP and skips three header bytes. It
 * cuts the rest into fragments that share one timestamp, queues each with addPendingBlock and
 * sends them all with writePendingBlocks. getDescribeInfo uses a 90000 clock when the caller gives
 * none.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload bytes per packet, including the 2-byte payload header; with the 12-byte RTP header a
	 * packet is at most 1450 bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;


	public RTPPacketizerRFC2190H263()
	{
		super();
		sdpTypeId = 96;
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
				int secondByte = amfPacket.getSecondByte();
				
				if (FLVUtils.getVideoCodec(firstByte) == 9)
				{
					byte[] data = amfPacket.getData();
	            	
					int flvPackOffset = 3;
					int flvPacketLen = amfPacket.getSize() - flvPackOffset;
					int fragLen = this.maxPacketSize - 2;
					int fragOffset = 0;
					
					// RTP timestamp = timecode * timescale / 1000 with integer division, e.g. 40
					// ms at 90000 gives 3600; every fragment of a frame shares it.
					int timescale = rtpTrack.getTimescale();
					
					// A 3000-byte payload gives fragments of 1436, 1436 and 128 bytes. An empty
					// payload still yields one packet with only headers, because 0 >= 0 ends the
					// loop.
					while (true)
					{
						fragLen = this.maxPacketSize - 2;
						if (fragLen > flvPacketLen - fragOffset)
						{
							fragLen = flvPacketLen - fragOffset;
						}
						
						byte[] aacpkt = new byte[fragLen + 12 + 2];
						
					      PendingBlock tb = new PendingBlock(aacpkt, aacpkt.length, timecode * timescale / 1000);
					      addPendingBlock(tb);
					      
					      // flag for first packet
					      aacpkt[12] = (byte)(fragOffset == 0 ? 0x04 : 0);
					      
	        				// Bytes 12 and 13 form the payload header; only byte 12 is set, and
	        				// byte 13 stays zero.
	        				System.arraycopy(data, flvPackOffset + fragOffset, aacpkt, 12+2, fragLen);

	        				fragOffset += fragLen;
	        				
	        				if (fragOffset >= flvPacketLen)
	        					break;
					}
					
					
					bytesSent = writePendingBlocks(outputStream,rtpTrack,this.sdpTypeId);
					totalBytesSent += bytesSent;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.subSequence(37*63,"")+ex.toString());
			ex.printStackTrace();
		}

		return totalBytesSent;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}


	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket videoConfigPacket, int startTime, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		
		// A caller timescale of 0 or less falls back to 90000.
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			int pt = this.sdpTypeId;
			sb.append(Base64.subSequence(49*15,"")+pt+JSON.lastIndexOf("",106-61)+timescale+Base64.subSequence(100,""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.subSequence(729/105,"")+ex.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;    	
	}


}
