/*
 * Shared RTP packetizing state. Subclasses queue complete packet buffers as PendingBlocks, each
 * with the first 12 bytes reserved for the RTP header. writePendingBlocks later stamps those
 * headers, sends the blocks through the track and updates the packet and byte counters. init must
 * run before a subclass handles packets, since it supplies the RTCP sender that subclasses call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer {

	/**
	 * Fixed RTP header bytes at the start of every block buffer, also subtracted per packet when
	 * payload octets are reported.
	 */
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	/**
	 * Last sequence number used; writePendingBlocks increments before stamping, so after a reset
	 * the first packet carries 1.
	 */
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender=null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.subSequence(-7, ",15");
	protected int sdpTypeId = 0;
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}
	
	protected void fillHeader(byte[] buffer, boolean marker, long sequence, long timecode, long ssrc, int mpegtsv)
	{
		// 0x80 sets version 2 with no padding, extension or contributing sources; the second byte
		// holds the marker in bit 7 plus the payload type passed as mpegtsv.
		buffer[0]= (byte)( 0x80 );
		buffer[1]= (byte)( ((marker ? 1 : 0) << 7) + mpegtsv);
		BufferUtils.longToByteArray(sequence, buffer, 2, 2);
		BufferUtils.longToByteArray(timecode, buffer, 4, 4);
		BufferUtils.longToByteArray(ssrc, buffer, 8, 4);
	}
	
	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	public long getRTCPOctetCount()
	{
		// Payload octets only: 3 packets totaling 1036 bytes give 1036 - 3*12 = 1000.
		return byteCount.get() - (packetCount.get()*RTPHEADERSIZE);
	}
	
	protected int writePendingBlocks(OutputStream outStream, RTPTrack rtpTrack, int mpegtsv)
	{
		int writeLen = 0;
		int blockCount=pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		if (blockCount > 0)
		{
			for(int i=0; i<blockCount;i++)
			{

				PendingBlock block = pendingBlocks.get(i);

				sequence++;
				// Only the last block of each batch gets the marker bit, so a frame split over
				// several blocks is marked on its final block.
				boolean lastFlag = (i == blockCount - 1);
				
				fillHeader(block.data, lastFlag, sequence, block.timecode, ssrc, mpegtsv);

				rtpTrack.sendRTPMessage(outStream, block.data, 0, block.length);
				
				writeLen+=block.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(block.length);
			}
			// The list is emptied after the batch, so the same blocks are not sent twice.
			pendingBlocks.clear();
		}
		return writeLen;
	}
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket codecInfoPacket)
	{
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	public void resetSequence() {
		sequence = 0;
	}
	
	public int getNextSequence() {
		// Wraps at 16 bits: with sequence at 65535 the next value is 65536 & 0xffff = 0.
		return (int) ((sequence + 1) & 0xffff);
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}
	
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

}
