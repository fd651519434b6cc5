/*
 * Reassembles MP3 audio frames from RTP packets whose payload starts with a four-byte header (two
 * zero bytes, then a fragment offset) and passes each complete frame on with an RTCP-synchronized
 * timecode. handleRTPPacket reads the RTP timestamp. A fragment offset of zero starts a new
 * pending packet, and the MP3 header decides how many bytes the frame needs. Later fragments are
 * appended only while sequence numbers stay consecutive. RTCP packets feed rtcpHandler, whose
 * time-sync state decides whether a finished frame is written or the pending data is dropped;
 * startup registers this object as the timecode provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * RTCP listener that asks this depacketizer for its timecode; it is connected to rtcpHandler
	 * in startup.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * RTP timestamp of the most recently created packet, -1 until one exists; read by
	 * getAdjTimecode.
	 */
	private long timecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Frame being assembled from fragments; null when no frame is pending.
	 */
	private RTPPacket packet = null;
	/**
	 * Sequence value of the previous packet, compared with the current one so that a gap stops
	 * continuation fragments from being appended.
	 */
	private long prevSequence = -1;
	/**
	 * Set until a packet with fragment offset zero arrives, and set again after a sequence gap;
	 * continuation fragments are ignored while it is set.
	 */
	private boolean waitingForStart = true;
	/**
	 * Total byte count the pending frame must reach before it is written (decoded frame size plus
	 * the 4 header bytes), or -1 when unknown.
	 */
	private int expectedSize = -1;
	
    @Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerContext)
	{
		super.init(rtpContext, depacketizerContext);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 36 + 113));
	}
	
	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix and whose
	 * RTP map type is 14.
	 */
	public boolean canHandle(RTPTrack track)
	{
        if (track.isAudio())
        {
        	String sampleType = track.getSampleType();
        	if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.subSequence(-29 - 15, "")) && track.getRTPMapType() == 14)
        		return true;
        }
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) 
	{	
    	super.handleRTCPPacket(addr, rtpTrack, bytes, offset, len);

		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 3 + 25) + rtpTrack.getTrackId() + "" + len + JSON.lastIndexOf("", 27 + 31) + DebugUtils.formatBytesShort(bytes, offset, logLen) + "");
		}
		
		// RTCP from an unexpected source is dropped before it can affect time sync.
		if (!checkRTCPSSRC(addr, rtpTrack, bytes, offset, len))
			return;

    	// packet used for timecode sync
    	rtcpHandler.handleRTCPPacket(addr, rtpTrack, bytes, offset, len);
	}

	/**
	 * Returns the pending packet unchanged when one exists, so the timecode passed for later
	 * fragments is ignored and the frame keeps its first fragment's timestamp.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
    		packet = new RTPPacket();
    		packet.setType(8);
    		packet.setCodec(2);
    		packet.setFrameType(15);
    		packet.setTimecode(timecode);
    		this.timecode = timecode;
		}
		
		return packet;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		super.handleRTPPacket(addr, rtpTrack, bytes, offset, len);

		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(78 + 24, "") + rtpTrack.getTrackId() + "" + len + JSON.lastIndexOf("", 5 * 47) + DebugUtils.formatBytesShort(bytes, offset, logLen) + "");
		}
    	
		// Receiver-report statistics are updated before the SSRC check, so they see every packet,
		// including rejected ones.
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, bytes, offset, len);

		if (!checkRTPSSRC(addr, rtpTrack, bytes, offset, len))
			return;

		// len is reduced by any RTP padding, so the fragment lengths computed below exclude it.
		len = removeRTPPadding(bytes, offset, len);
    	
    	sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
    	
    	// The RTP timestamp is bytes 4 to 7 of the fixed header, read big-endian.
    	long timestamp = BufferUtils.byteArrayToLong(bytes, offset+4, 4);
    	rtpTimestamp.set(timestamp);
    	
    	int timescale = rtpTrack.getTimescale();
    	setAudioCodecId(rtpTrack, 2);
    	
    	try
    	{
			// Multiple bytes are stored in big-endian(network) order, with the highest order (leftmost) byte stored in the lowest memory location.
			/*
			0                   1                   2                   3
			0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 
			+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			|                          RTP Header                           |
			+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			|             MBZ              |          Frag_Offset           |
			+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			|     Audio Frame (Fragment)                                    |
			+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			
			MBZ:  two bytes, all bits set to zero. This field is left
			for future use.  It is ignored by the receiver.

			Frag_Offset:  A fragmentation offset, in number of octets, indicates
			where in the current audio frame this packet's payload
			should be placed.  In the first packet of a frame, this
			value will be zero.
			*/
    		
			int extOffset = skipRTPExtensions(bytes, offset, len, 12);

			// pos counts bytes past the RTP header and its extensions (extOffset); audio data
			// begins at pos 4.
			int pos = 0;
			
			pos += 2;	// skip 2 bytes of MBZ
			
			// Only whether the offset is zero is used; continuation data is appended in arrival
			// order, not placed at this offset.
			int frag_offset = BufferUtils.byteArrayToInt(bytes, offset+extOffset+pos, 2);
			pos += 2;
		
			RTPPacket lastPacket = null;
			
			if (frag_offset > 0)
			{
				if (!waitingForStart)
				{
		    		// Example: previous sequence 100 and current 102 means a packet was lost, so
		    		// assembly stops until the next frame start.
		    		if (sequence.longValue() != (prevSequence+1))
		    			waitingForStart = true;
		    		else
		    		{
		    			// append to the current packet
		    			lastPacket = createPacket(rtpTimestamp.get());
		        		
		    			lastPacket.addFragment(new PacketFragment(bytes, offset+extOffset+pos, len-(extOffset+pos)));
		    		}
				}
			}
			else
			{
				waitingForStart = false;
				
				// Starting a new frame discards any unfinished one.
				expectedSize = -1;
	    		packet = null;			// clear previous packet
    			
    			// copy 4 byte header
    			byte mp3Header[] = new byte[4];
    			System.arraycopy(bytes, offset+extOffset+pos, mp3Header, 0, mp3Header.length);

    		    MP3HeaderData headerData = new MP3HeaderData();
    		    // A result of 0 means the four bytes are not a valid frame header; no packet is
    		    // started and expectedSize stays -1, so nothing is written until the next frame
    		    // start.
    		    int header = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, headerData);
    		    if (header != 0)
    		    {
    		        MP3BufferedDecoder.decodeHeader(header, 0, headerData);
        			// Example: a computed frame size of 413 gives expectedSize 417.
        			expectedSize = MP3BufferedDecoder.calculateFrameSize(headerData) + mp3Header.length;

        			// create new packet
        			lastPacket = createPacket(rtpTimestamp.get());
        			lastPacket.addFragment(new PacketFragment(bytes, offset+extOffset+pos, len-(extOffset+pos)));
    		    }
			}
			
			if (lastPacket != null && expectedSize != -1)
			{
        		boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
        		// Without time sync the partial frame is discarded rather than buffered.
        		if (!isTimeSyncReady)
        		{
                	// clear out pending audio while waiting for the sync packet
        			packet = null;
        			expectedSize = -1;
        			
                	if (!isTimeSyncReady)
                		checkRTCPMissingWarning();
        		}
        		else
        		{
        			// A frame spread over several packets waits here until its accumulated size
        			// reaches expectedSize.
        			if (lastPacket.getSize() >= expectedSize)
        			{
        				// Converts the timestamp of the packet that completed the frame.
        				long newTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
       					if (debugLog)
       						lastPacket.setDebugLog(true);
       					lastPacket.write(rtpTrack, newTimecode);
        				packet = null;
	        			expectedSize = -1;
        			}
        		}
			}
        	
			// Recorded even for ignored packets, so the gap check always compares consecutive
			// arrivals.
			prevSequence = sequence.longValue();

    	}
    	catch(Exception e)
    	{
    		// A failure such as a payload too short for the header is logged and the packet
    		// dropped; state changed before the failure stays changed.
    		WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 10 - 40) + e.toString());
    	}
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns the last created packet's timecode converted through RTCP time sync, or -1 when no
	 * packet exists yet or sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{	
		if (this.timecode != -1 && rtcpHandler.isTimeSyncReady(track, this.timecode))
			return rtcpHandler.convertTimeSyncTimecode(this.timecode, track.getTimescale());
		return -1;
	}

}
