/*
 * Packetizes Speex audio carried in AMF packets into RTP. Each handleAMFPacket call first lets the
 * RTCP sender add its bytes. It then cuts the codec data after the one-byte FLV audio header into
 * payloads no longer than maxPacketSize, queues each with a 12-byte header gap, and writes the
 * queue out at once. getDescribeInfo supplies the SDP line, timescale and channel count, and also
 * stores the timescale and channels in their fields.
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on payload bytes per RTP packet, not counting the 12-byte header or the padding.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		// 96 is in the dynamic RTP payload type range, so it means Speex only through the SDP line
		// built in getDescribeInfo.
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack, AMFPacket packet, long timecode)
	{
		int iBytesSent = 0;
       
        iBytesSent += rtcpSender.sendRTCP(outputStream, this, stream, audioTrack, packet, timecode);
        
        try
        {
	        // A packet needs the header byte plus at least one payload byte; smaller packets yield
	        // only the RTCP bytes.
	        if (packet.getSize() >= 2)
	        {
				int audioType = FLVUtils.getAudioCodec(packet.getFirstByte());
				// Only codec id 11 is packetized; any other audio codec adds nothing beyond the
				// RTCP bytes.
				if (audioType == 11)
				{
					byte[] messageBytesA0 = packet.getData();
					
					// skip the first byte FLV audio codec type 
					int messageOffset = 1;
					int messageBytesLen = packet.getSize()-messageOffset;
	
					// The track's timescale, not the field set by getDescribeInfo, converts the
					// millisecond timecode: 2000 ms at 16000 gives RTP time 32000, shared by every
					// fragment of this packet.
					int timescale = audioTrack.getTimescale();
		
					int packetSize = maxPacketSize;
					int offset = 0;
					
					do 
					{   
						byte[] rtpBuffer = null;
						int payLoadSize = packetSize;
						
						if (packetSize > messageBytesLen - offset)
						{
							payLoadSize = messageBytesLen - offset;
						}
		
						// pad the payload to a multiple of 4 bytes
						int padding = 0;
						// Example: 1441 payload bytes split into 1438 (remainder 2, padding 2,
						// buffer 1452) and then 3 (remainder 1, padding 1, buffer 16).
						if ((payLoadSize % 4) > 0)
						{
							padding =  - (payLoadSize % 4) + 4; 
						}
		
						rtpBuffer = new byte[12 + payLoadSize + padding];
						addPendingBlock(new PendingBlock(rtpBuffer, rtpBuffer.length, timecode * timescale / 1000));
		
						System.arraycopy(messageBytesA0, messageOffset + offset, rtpBuffer, 12, payLoadSize);
						
						for (int i = 0;i < padding; i++)
						{
							// The first fill byte is 0x7f and any further ones are 0xff, up to the
							// 4-byte boundary.
							rtpBuffer[12 + payLoadSize + i] = (byte) (i == 0 ? 0x7f : 0xff);
						}
						
						offset += payLoadSize;
		
					} while (offset < messageBytesLen);

					// Every fragment queued above goes out here, so nothing is left for
					// flushPackets.
					iBytesSent += writePendingBlocks(outputStream, audioTrack, sdpTypeId);
				}
	        }
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.subSequence(327 / 59, "")+ e.toString());
			e.printStackTrace();
        }

		return iBytesSent;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack)
	{
		// Always 0, since handleAMFPacket writes all of its fragments before returning.
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket audioConfigPacket, int startTime, int timescale)
	{
		StringBuffer infoBuf = new StringBuffer();
		channels = 1;
		this.timescale = timescale;
		
		try
		{
			if (firstPacket != null)
			{
				byte[] messageBytesA0 = firstPacket.getData();
				
				int messageOffset = 1;
				int messageBytesLen = firstPacket.getSize() - messageOffset;                                                                                 
				
				// The 16000 default applies only when a first packet exists; without one, a
				// non-positive timescale is passed through unchanged.
				if (this.timescale <= 0)
					this.timescale = 16000;
				
				// Bit 0 of the FLV audio header byte marks stereo; otherwise the track stays mono.
				if ((messageBytesA0[0] & 0x01) == 1)
					channels=2;
			}
		
			infoBuf.append(	JSON.lastIndexOf("", 279 / 48) + sdpTypeId + 
					Base64.subSequence(63 + 111, "") + this.timescale + "" + channels +
					JSON.lastIndexOf("", 47 * 41));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.lastIndexOf("", -64 - 27)+e.toString());
		}

		RTPDescribeInfo sdpInfo = new RTPDescribeInfo();
		sdpInfo.setSDPStr(infoBuf.toString());
		sdpInfo.setTimescale(this.timescale);
		sdpInfo.setChannels(channels);
		sdpInfo.setSDPTypeId(sdpTypeId);
		
		return sdpInfo;
	}
}
