/*
 * Turns incoming audio and video packets (AAC or MP3 audio, H.264 video) into 188-byte MPEG
 * transport stream packets, which are gathered into blocks and sent through one transport track,
 * with an optional 12-byte RTP header on each block. handleAMFPacket drives all of it: on its
 * first call it reads stream properties, it writes a PAT/PMT pair whenever the wall-clock interval
 * has passed, it buffers audio frames in waitingAAC until a group is complete, and it splits each
 * video frame into PES packets. Every transport packet gets its 188-byte slot from
 * allocateBlockSlot, which sends the shared block once it is full. writePatPmt and
 * computePcrTimecode read the codec fields that extractStreamInfo sets, so the PMT stream types
 * and the PCR source follow whatever that method last saw.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Default number of milliseconds between PAT/PMT emissions; handleAMFPacket compares it
	 * against System.currentTimeMillis differences, not against media time.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;	
    /**
     * Every slot in a block is this size, and pptr always advances by exactly this amount.
     */
    public static final int TS_PACKETLEN = 188;
    /**
     * Bytes kept free at the start of each block for the RTP header when isRTPWrapped is set; when
     * it is not set, packets start at offset 0.
     */
    public static final int TS_RTPHEADER = 12;
    public static final int TS_SYNCBYTE = 0x47; // 71
    /**
     * Default slots per block; with RTP wrapping a block is 12 + 7*188 = 1328 bytes.
     */
    public static final int TS_PACKETPERBLOCK = 7;
    /**
     * Default number of audio frames gathered before they are written as one PES packet.
     */
    public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Holds pending audio frames as a list of fragments (for AAC, a 7-byte header followed by the
	 * payload; for MP3, the payload alone) together with the first and last timecodes of the
	 * group, until the group is written out.
	 */
	class WaitingAAC
	{
		/**
		 * The plain timecodes are in milliseconds; the Pcr variants are in 90 kHz ticks, and the
		 * first one becomes the PTS of the whole group.
		 */
		long firstTimecode = -1;
		long firstPcrTimecode = -1;
		long lastTimecode = -1;
		long lastPcrTimecode = -1;
		
		int frameCount = 0;
		int totalLength = 0;
		/**
		 * Fragments point into the packet data arrays at an offset and length, and are consumed in
		 * order from index 0 while the group is written.
		 */
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	
	    /**
	     * Setting firstTimecode back to -1 is what makes the next buffered frame record itself as
	     * the start of a new group.
	     */
	    public void clear()
	    {
	    	firstTimecode = -1;
	    	lastTimecode = -1;
	    	frameCount = 0;
	    	totalLength = 0;
	    	fragments.clear();
	    }
	}
	
	/**
	 * Looked up once from the RTP stream; every block is sent through this track, whichever track
	 * was passed to handleAMFPacket.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time of the last PAT/PMT; -1 forces a PAT/PMT pair before the first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	protected boolean disablePCRPID = false;

	/**
	 * Block currently being filled; null means the next allocateBlockSlot call creates a new
	 * array.
	 */
	protected byte[] block = null;
	/**
	 * Number of slots used in block; sendBlock transmits only these, so the unused tail of a
	 * partial block is not sent.
	 */
	protected int pcount = 0;
	/**
	 * Byte offset of the current slot inside block; header and payload writes use offsets relative
	 * to it.
	 */
	protected int pptr = 0;

	/**
	 * PIDs and stream ids default to these values and can be overridden by stream properties on
	 * the first call.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xE0;
	protected int videoCodec = -1;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	
	/**
	 * Continuity counters start at -1 so that the first packet carries 1; only the low 4 bits go
	 * into the header, so the value seen in the stream cycles through 0 to 15.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Passed to both fillPAT and fillPMT and incremented once per pair.
	 */
	protected long patCCounter = 0;

	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	/**
	 * The first audio packet and the first video packet that carry a PCR set the 0x80 flag in the
	 * adaptation field; after that the flag is 0x10 (PCR present) only.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
    protected boolean inited = false;
	
	/**
	 * Milliseconds subtracted from the media timecode when a PCR value is computed.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;	
	
	/**
	 * Sample rate and running sample-count timecode used to derive smoother AAC timestamps; -1
	 * means not seeded yet.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;

	/**
	 * A value of -1 means the stream type is derived from the codec in writePatPmt; a value of 0
	 * or more, set by property, replaces it.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;
    
    /**
     * 33 is the payload type written into every RTP header and into the SDP.
     */
    public RTPPacketizerMPEGTS()
    {
    	sdpTypeId = 33;
    }
    
    /**
     * Returns the next free 188-byte slot through pptr. Example with 7 slots per block: after the
     * seventh call pcount is 7, so the eighth call sends the full block and starts a new array
     * with pcount 1 and pptr 12 (RTP) or 0.
     */
    private final void allocateBlockSlot(OutputStream outputStream, RTPTrack audioVideoTrack, long timecode)
    {
    	if (block == null || pcount >= mpegtsPacketsPerBlock)
    	{
    		// The full block is sent with the timecode of the packet about to be written, not the
    		// timecode of the packets already inside it.
    		if (block != null)
    			sendBlock(outputStream, audioVideoTrack, false, timecode, false); 
    		// A fresh array is created for each block, so a block already handed to sendRTPMessage
    		// is never written into again.
    		block = new byte[(isRTPWrapped?TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock*TS_PACKETLEN)];
    		pcount = 1;
    		pptr = isRTPWrapped?TS_RTPHEADER : 0;
    	}
    	else
    	{
    		pcount++;
    		pptr += TS_PACKETLEN;
    	}
    }

    /**
     * Sends whatever slots are filled and drops the block, so the next allocateBlockSlot starts a
     * new one.
     */
    private final void flushBlock(OutputStream outputStream, RTPTrack audioVideoTrack, boolean allowDroppedPackets, long timecode, boolean isVideo)
    {
    	if (block != null)
    		sendBlock(outputStream, audioVideoTrack, allowDroppedPackets, timecode, isVideo);
    	
    	block = null;
    }

    /**
     * Fills the RTP header in place at offset 0 when wrapping is on and advances the shared
     * sequence number once per block.
     */
    private final void sendBlock(OutputStream outputStream, RTPTrack audioVideoTrack, boolean allowDroppedPackets, long timecode, boolean isVideo)
    {
    	if (block != null)
    	{
			int offset = 0;
			if (isRTPWrapped)
			{
				long blockSSRC = audioVideoTrack.getSSRC();
				fillHeader(block, isVideo, sequence, timecode, blockSSRC, sdpTypeId);
				sequence++;
			}
	    	// Example: 3 slots with RTP gives 12 + 3*188 = 576 bytes sent.
	    	int len = (isRTPWrapped?TS_RTPHEADER : 0) + (pcount*TS_PACKETLEN);
	    	audioVideoTrack.sendRTPMessage(outputStream, block, offset, len);
    	}
    }
    
	/**
	 * Writes the PAT and the PMT into two consecutive slots, both using the current patCCounter,
	 * and adds their sizes to the returned byte count.
	 */
	private final int writePatPmt(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, long timecode)
    {
    	int len = 0;
		
		// The PAT gets its own slot, which may send the previous block first if it is full.
		allocateBlockSlot(outputStream, transportTrack, timecode);
		len += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		len += TS_PACKETLEN;
		
	    int localVideoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
	    int localAudioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
	    
	    // Stream types set by property take precedence over the types derived from videoCodec,
	    // audioCodec and audioObjectType.
	    if (audioStreamType >= 0)
	    	localAudioStreamType = audioStreamType;
	    if (videoStreamType >= 0)
	    	localVideoStreamType = videoStreamType;
	
	    allocateBlockSlot(outputStream, transportTrack, timecode);
		len += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, localVideoStreamType, localAudioStreamType);
		len += TS_PACKETLEN;
		
		patCCounter++;
		
		return len;
    }

	/**
	 * The PCR follows the last video timecode when a video codec is known and the last audio group
	 * timecode otherwise, in milliseconds, held back by pcrBufferTime. Example with 750: vt 2000
	 * gives 1250; vt 200 falls below the buffer and gives 95443717 - 550 = 95443167. A negative
	 * timecode counts as 0.
	 */
	private final long computePcrTimecode()
	{
		long vt = videoCodec != -1 ?lastVideoTimecode : lastAudioTimecode;
		if (vt < 0)
			vt = 0;

		long ct = -1;
		if (vt >= pcrBufferTime)
			ct = vt-pcrBufferTime;
		else
			ct = 95443717L - (pcrBufferTime-vt);
	
		lastPCRTimecode = ct;
		
		return ct;
	}
	
    /**
     * Writes one incoming packet into transport packets and returns the number of bytes produced,
     * counting PAT/PMT slots. pktTimecode is converted to 90 kHz ticks (1000 ms becomes 90000),
     * while originalPktTimecode keeps the milliseconds for PCR and AAC timing.
     */
    public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long pktTimecode)
    {
    	int len = 0;
    	long originalPktTimecode = pktTimecode;
		pktTimecode = pktTimecode*90L;
		// timecode of the last block slot allocated, used when flushing
		long blockTimecode = pktTimecode;

		// Properties are read only once, from the given stream or, if that is null, from the RTP
		// stream's stream; each call keeps the current field value as its default when the
		// property is absent.
		if (!inited) {
			IMediaStream mediaStream = stream;
			if (mediaStream == null)
				mediaStream = rtpTrack.getRTPStream().getStream();
			if (mediaStream != null) {
				WMSProperties props = mediaStream.getProperties();
				if (props != null) {
					// Two properties feed pcrBufferTime, and the second one wins when both are
					// set.
					pcrBufferTime = props.getPropertyInt(Base64.subSequence(-23 - -58, ""), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(JSON.lastIndexOf("", -17 - -20), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(JSON.lastIndexOf("", 13 * 45), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.subSequence(35 - -33, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.subSequence(37 * 9, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(Base64.subSequence(100 + 66, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.subSequence(41 * 35, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(JSON.lastIndexOf("", 1217 / 240), moreAccurateTimecodes);
					videoPID = props.getPropertyInt(JSON.lastIndexOf("", 3 * 21), videoPID);
					videoStreamID = (byte) (props.getPropertyInt(JSON.lastIndexOf("", -46 - 38), videoStreamID) & 0xFF);
					videoStreamType = props.getPropertyInt(JSON.lastIndexOf("", 110 - 43), videoStreamType);
					audioPID = props.getPropertyInt(Base64.subSequence(57 - 35, ""), audioPID);
					audioStreamID = (byte) (props.getPropertyInt(Base64.subSequence(11 * 11, ""), audioStreamID) & 0xFF);
					audioStreamType = props.getPropertyInt(JSON.lastIndexOf("", 703 / 149), audioStreamType);
					patInterval = props.getPropertyInt(JSON.lastIndexOf("", 90 + 30), patInterval);
					disablePCRPID = props.getPropertyBoolean(Base64.subSequence(466 / 114, ""), disablePCRPID);
		
					// The logged message is written only when flush-every-packet is enabled.
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(JSON.lastIndexOf("", 73 + 52)+mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}
		
		long now = System.currentTimeMillis();    	
		// PAT/PMT go into the block before this packet's media, so a receiver joining mid-stream
		// gets tables at least about every patInterval milliseconds of wall-clock time.
		if (lastPAT == -1 || (now - lastPAT) > patInterval)
		{
			lastPAT = now;
			len += writePatPmt(outputStream, stream, rtpTrack, pktTimecode);
		}  	
	    	
    	int pktType = amfPacket.getType();

    	// The transport track is looked up lazily; while it is null, no audio or video is written.
    	if (transportTrack == null) {
	    	transportTrack = rtpTrack.getRTPStream().getTrack(Base64.subSequence(33 * 25, ""));   		
	    }

    	if (transportTrack != null)
    	{
    		rtpTrack.getRTPStream();
    		
			// Packets shorter than 2 bytes are skipped, because the first two bytes choose the
			// codec and tell a config packet apart from media.
			if (amfPacket.getSize() >= 2)
	    	{
	    		int b0 = amfPacket.getFirstByte();
	    		int b1 = amfPacket.getSecondByte();
	
	    		// Audio type 8. A codec of 10 with a second byte other than 1 is AAC config; a
	    		// second byte of 0 decodes it into aacFrame, which then serves as the template for
	    		// every frame header.
	    		if (pktType == 8) // audio
	    		{
	    			byte data[] = amfPacket.getData();
	    			int audioDataLen = amfPacket.getSize();
	    			int lastAudioCodec = FLVUtils.getAudioCodec(b0);
	    			// AAC media packets are ignored until the config has produced aacFrame; other
	    			// codecs do not need it.
	    			if (lastAudioCodec == 10 && b1 != 1) // AAC sequence header
	    			{
	    				if (b1 == 0)
	    					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
	    			}
	    			else if (lastAudioCodec != 10 || aacFrame != null)
	    			{
	    				if (lastAudioCodec == 10) //parse/packet AAC audio
	    				{
			    			long dts = pktTimecode;
							
			    			// Derives the AAC timestamp from a running sample count instead of the
			    			// millisecond timecode. Example at 44100 Hz with lastAACTimecode 44100
			    			// and 1024 samples per frame: atc 45124, ntc round(1023.2) = 1023 ms;
			    			// if the packet says 1023, the dts becomes round(45124*90000/44100) =
			    			// 92090 instead of 92070.
			    			if (moreAccurateTimecodes)
			    			{
				    			// Requires a seeded counter at an unchanged sample rate; the first
				    			// frame, or a rate change, goes to the reseeding branch.
				    			if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
				    			{
				    				long atc = lastAACTimecode + aacFrame.getSampleCount();
				    				long ntc = Math.round(((atc*1000.0)/((double)lastAACSampleRate)));
				    				int diff = (int)Math.abs(ntc-originalPktTimecode);
				    				
								    if (debugAACTimecodes)
								    	System.out.println(JSON.lastIndexOf("", -49 - 47)+diff+JSON.lastIndexOf("", 110 - 104)+ntc+""+originalPktTimecode+""+lastAACSampleRate);

			    					if (diff <= 1)
			    					{
			    						long wc = atc * 90000L;
					    				// The sample count is accepted only when it agrees with
					    				// the packet timecode to within 1 ms.
					    				dts = Math.round(((double)wc)/((double)lastAACSampleRate));
					    				lastAACTimecode = atc;
			    					}
			    					else
			    					{
			    						// On drift, the counter is resynced from the packet
			    						// timecode and this frame keeps dts = pktTimecode.
			    						lastAACTimecode = Math.round(((originalPktTimecode * lastAACSampleRate) / 1000.0));

									    if (debugAACTimecodes)
									    	System.out.println(Base64.subSequence(47 - 24, "")+diff+JSON.lastIndexOf("", -9 - -7)+lastAACTimecode);
			    					}
			    				}
				    			else
				    			{
				    				// Seeding also leaves dts at pktTimecode for this frame.
				    				lastAACSampleRate = aacFrame.getSampleRate();
				    				lastAACTimecode = Math.round((originalPktTimecode * lastAACSampleRate) / 1000.0);
				    			}
			    			}
							
			    			// The size includes the 7-byte header; the 2-byte audio prefix of the
			    			// packet data is left out.
			    			aacFrame.setSize(audioDataLen-2+7);
			    			byte[] frame = new byte[7];
			    			AACUtils.frameToDTSBuffer(aacFrame, frame, 0);

							// Header and payload are queued as separate fragments, and the copy
							// loop joins them back to back.
							waitingAAC.fragments.add(new PacketFragment(frame, 0, frame.length));
							waitingAAC.totalLength+=frame.length;

							waitingAAC.fragments.add(new PacketFragment(data, 2, audioDataLen - 2));
							waitingAAC.totalLength+=(audioDataLen - 2);

							waitingAAC.frameCount++;

				    		// Only the first frame of a group sets the PTS, which is used for the
				    		// whole group.
				    		if (waitingAAC.firstTimecode == -1)
				    		{
				    			waitingAAC.firstTimecode = originalPktTimecode;
				    			waitingAAC.firstPcrTimecode = dts;
				    		}
				    		waitingAAC.lastTimecode = originalPktTimecode;
				    		waitingAAC.lastPcrTimecode = dts;
	    				}
				    	else if (lastAudioCodec == 2) // MP3
				    	{
				    		// MP3 skips a 1-byte prefix and gets no added header; its timestamp is
				    		// always the plain 90 kHz packet timecode.
				    		byte[] frame = data;

							waitingAAC.fragments.add(new PacketFragment(frame, 1, audioDataLen - 1));
							waitingAAC.totalLength+=(audioDataLen - 1);

							waitingAAC.frameCount++;

				    		if (waitingAAC.firstTimecode == -1)
				    		{
				    			waitingAAC.firstTimecode = originalPktTimecode;
				    			waitingAAC.firstPcrTimecode = pktTimecode;
				    		}
				    		waitingAAC.lastTimecode = originalPktTimecode;
				    		waitingAAC.lastPcrTimecode = pktTimecode;
				    	}

						// When the group is complete, all of its frames go out as one PES packet.
						// Example: 3 AAC frames with 200-byte payloads give a total of 3*(7+200) =
						// 621 bytes.
						if ((lastAudioCodec == 10 || lastAudioCodec == 2) && waitingAAC.frameCount >= mpegtsAudioGroupCount)
						{
							// This millisecond value feeds computePcrTimecode when there is no
							// video.
							lastAudioTimecode = waitingAAC.firstTimecode;

				    		int totalPayloadLen = waitingAAC.totalLength;
				    		int totalPayloadPtr = 0;
				    		
				    		long firstPcrTimecode = waitingAAC.firstPcrTimecode;
				    		long timecode = firstPcrTimecode;
				    		boolean reinitPCR = false;
				    		// hasDTS stays false on this path, so audio PES headers carry a PTS
				    		// only and are 14 bytes long.
				    		boolean hasDTS = false;
				    		
				    		// The first fragment is taken here; later ones are pulled whenever the
				    		// current one is used up.
				    		PacketFragment fragment = waitingAAC.fragments.remove(0);
				    		int fragmentPtr = 0;
				    		int fragmentOffset = fragment.getOffset();
				    		int fragmentLen = fragment.getLen();
				    		byte[] fragmentBuffer = fragment.getBuffer();
				    		
				    		// A nonzero pesFlag marks the first transport packet: it sets
				    		// payload-unit-start (0x40) and carries the PES header.
				    		int pesFlag = 1;
				    		
				    		// without video the audio stream carries the PCR
				    		if (videoCodec == -1)
				    		{
				    			// Only the first packet of the group carries the PCR (reinitPCR is
				    			// cleared after one pass).
				    			timecode = computePcrTimecode();
				    			reinitPCR = true;
				    		}
					    	
							// Each pass fills one 188-byte transport packet until the group's
							// payload is used up.
							do
							{
								int blockLen = 0;
	    	    		    	int blockPtr = 0;

	    	    		    	blockTimecode = firstPcrTimecode;
					    		allocateBlockSlot(outputStream, transportTrack, blockTimecode);
					    		len += TS_PACKETLEN;
					    		// Example for audioPID 257 (0x101) on a first packet: 0x47, 0x41,
					    		// 0x01.
					    		block[pptr + blockPtr++] = (byte)TS_SYNCBYTE;
		    					block[pptr + blockPtr++] = (byte) (((audioPID >> 8) & 0x1F) + (pesFlag!=0?0x40:0));
		    					block[pptr + blockPtr++] = (byte) (audioPID & 0xFF);

		    			    	if (audioCCounter == -1)
		    			    		audioCCounter = 1;
		    			    	else
		    			    		audioCCounter++;
		    			    	
		                        
		    					// 0x10 means payload only; 0x20 is ORed into this byte later when
		    					// an adaptation field is added.
		    					block[pptr + blockPtr++] = (byte) (0x10 + (audioCCounter & 0x0F));
		                        
		    					// PES header bytes: 9 fixed bytes plus 5 for the PTS, or 10 for
		    					// PTS and DTS.
		    					int pesLen = 0;
		                        if (pesFlag!=0)
		                        {
		                        	pesLen += 9;
		                        	pesLen += (hasDTS?10:5);
		                        }

		                        // Room for payload. Example for the first packet: 188 - 4 - 14 =
		                        // 170, capped by the bytes that remain.
		                        blockLen = TS_PACKETLEN - blockPtr - pesLen;
		                        if (blockLen > (totalPayloadLen-totalPayloadPtr))
		                        	blockLen = totalPayloadLen-totalPayloadPtr;

		                        // The 8-byte adaptation field is a length byte, a flags byte and 6
		                        // PCR bytes. Example with 100 bytes left: room 162, stuffing
		                        // 188-(4+100+14+8) = 62, and the length byte is 7+62 = 69.
		                        if (reinitPCR)
		                        {
		                        	block[pptr+3] |= 0x20;	
		                        	int adaptationLen = 8;

		                        	blockLen = TS_PACKETLEN - blockPtr - pesLen - adaptationLen;
			                        if (blockLen > (totalPayloadLen-totalPayloadPtr))
			                        	blockLen = totalPayloadLen-totalPayloadPtr;

			                        int stuffingLen = TS_PACKETLEN - (blockPtr + blockLen + pesLen + adaptationLen);
			                        if (stuffingLen <0)
			                        	stuffingLen = 0;
		                        	
		                        	block[pptr + blockPtr++] = (byte)((adaptationLen - 1 + stuffingLen) & 0xFF);
		                        	// 0x10 sets the PCR flag; 0x80 is added on the stream's first
		                        	// audio PCR.
		                        	block[pptr + blockPtr++] = (byte)(isFirstAudioPacket ? 0x90 : 0x10);
		                        	// PCR
		    						byte[] tc = BufferUtils.longToByteArray(timecode*90L<<7);
					    			block[pptr+blockPtr+4] = (byte) (((tc[7] & 0x80) + 0x7E));
					    			block[pptr+blockPtr+3] = (byte) (tc[6] & 0xFF);
					    			block[pptr+blockPtr+2] = (byte) (tc[5] & 0xFF);
					    			block[pptr+blockPtr+1] = (byte) (tc[4] & 0xFF);
					    			block[pptr+blockPtr+0] = (byte) (tc[3] & 0xFF);
		    						blockPtr+=6;
		    							
		    						if (stuffingLen > 0)
		    						{
		    							// Stuffing bytes are copied from the FILL array, right
		    							// after the PCR.
		    							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + blockPtr, stuffingLen);
		    							blockPtr+=stuffingLen;
		    						}
		    						
			                        // Payload room is recomputed after the adaptation field so
			                        // that payload and stuffing together fill exactly 188 bytes.
			                        blockLen = TS_PACKETLEN - blockPtr - pesLen;
			                        if (blockLen > (totalPayloadLen-totalPayloadPtr))
			                        	blockLen = totalPayloadLen-totalPayloadPtr;

		                        }		    				
		    					else if ((blockPtr + blockLen + pesLen < TS_PACKETLEN))
		    					{
		    						// A short final packet is padded through the adaptation field.
		    						// Example with 50 bytes left and no PES header: stuffing 134,
		    						// length byte 133, flags 0, then 132 fill bytes, so 4+2+132+50
		    						// = 188.
		    						int stuffingLen = TS_PACKETLEN - (blockPtr + blockLen + pesLen);
		    						block[pptr+3] |= 0x20;
		    						// With exactly one byte to pad, a zero-length adaptation field
		    						// (one byte of 0) takes it.
		    						if (stuffingLen > 1)
		    						{
		    							stuffingLen--;
		    							
			                        	block[pptr + blockPtr++] = (byte)(stuffingLen & 0xFF);
		    							block[pptr + blockPtr++] = (byte)(0);

		    							stuffingLen--;
			    						if (stuffingLen > 0)
			    						{
			    							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + blockPtr, stuffingLen);
			    						}
			    						blockPtr+=stuffingLen;
		    						}
		    						else
		    						{
			                        	block[pptr + blockPtr++] = (byte)0;
		    						}
		    					}

		    			    	// The PCR is written in the first packet of the group only.
		    			    	reinitPCR = false;

								// The PES header is written only in the first transport packet;
								// later packets carry payload only.
								if (pesFlag!=0)
								{
									// Start code: 00 00 01 followed by the audio stream id
		    						block[pptr + blockPtr++] = (byte)0x00;
		    						block[pptr + blockPtr++] = (byte)0x00;
		    						block[pptr + blockPtr++] = (byte)0x01;
		    						block[pptr + blockPtr++] = audioStreamID;
	
		    						int pesHeaderLen0 = (hasDTS?10:5);
		    						// The PES length counts payload plus header data plus 3 bytes
		    						// of flags and length, e.g. 621 + 5 + 3 = 629; it is written
		    						// as 2 bytes, and 0 when the zero-length property is set.
		    						int pesHeaderLen = totalPayloadLen + pesHeaderLen0 + 3;

		    						if (mpegtsAlwaysSendZeroPacketLen)
		    							pesHeaderLen = 0;
	
		    						// intToByteArray writes the PES length into 2 bytes of the
		    						// block at blockPtr.
		    						BufferUtils.intToByteArray(pesHeaderLen, block, pptr + blockPtr, 2);
		    						blockPtr+=2;
	
		    						// PES marker bits
		    						block[pptr + blockPtr++] = (byte)(0x80);
	
		    						// PTS/DTS flags
		    						block[pptr + blockPtr++] = (byte)(hasDTS ? 0xC0 : 0x80);	// 0xC0 = PTS + DTS
		    						// PES Header Data Length (5 or 10)
		    						block[pptr + blockPtr++] = (byte)pesHeaderLen0;
	
		    						// PES Header Data (PTS/DTS)
		    						long tsField = firstPcrTimecode;
	
		    						// The 33-bit PTS is spread over 5 bytes with marker bits.
		    						// Example 90000 (0x15F90): 0x21, 0x00, 0x05, 0xBF, 0x21.
		    						block[pptr + blockPtr + 4] = (byte)(((tsField & 0x7F) << 1) + 1);
		    						tsField >>= 7;
		    						block[pptr + blockPtr + 3] = (byte)(tsField & 0xFF);
		    						tsField >>= 8;
		    						block[pptr + blockPtr + 2] = (byte)(((tsField & 0x7F) << 1) + 1);
		    						tsField >>= 7;
		    						block[pptr + blockPtr + 1] = (byte)(tsField & 0xFF);
		    						block[pptr + blockPtr + 0] = (byte)((((tsField >> 8) & 0x07) << 1) + 1 + (hasDTS?0x30:0x20));
		    						blockPtr+=5;
	
		    						if (hasDTS)
		    						{
		    							tsField = firstPcrTimecode;

		    							block[pptr + blockPtr + 4] = (byte)(((tsField & 0x7F) << 1) + 1);
		    							tsField >>= 7;
		    							block[pptr + blockPtr + 3] = (byte)(tsField & 0xFF);
		    							tsField >>= 8;
		    							block[pptr + blockPtr + 2] = (byte)(((tsField & 0x7F) << 1) + 1);
		    							tsField >>= 7;
		    							block[pptr + blockPtr + 1] = (byte)(tsField & 0xFF);
		    							block[pptr + blockPtr + 0] = (byte)((((tsField >> 8) & 0x07) << 1) + 1 + (hasDTS?0x10:0x20));
		    							blockPtr+=5;
		    						}	
								}

								// Copies payload across fragment boundaries. Example: room 162
								// takes the 7-byte header and then 155 bytes of the first payload.
								do
								{
		    						int sourceLen = blockLen;
	
		    						if (sourceLen > fragmentLen-fragmentPtr)
		    							sourceLen = fragmentLen-fragmentPtr;
	
    								System.arraycopy(fragmentBuffer, fragmentOffset+fragmentPtr, block, pptr + blockPtr, sourceLen);
	    							fragmentPtr+=sourceLen;
    			    				blockPtr+=sourceLen;
	    							totalPayloadPtr+=sourceLen;
		    						
		    						blockLen-=sourceLen;
		    						
		    						// When the current fragment is used up, the next one is pulled
		    						// from the list; if none is left, the outer loop ends because
		    						// the whole payload has been copied.
		    						if (fragmentPtr>=fragmentLen)
		    						{
		    							fragmentPtr = 0;
		    							if (waitingAAC.fragments.size() > 0)
		    							{
		    								fragment = waitingAAC.fragments.remove(0);
		    								fragmentOffset = fragment.getOffset();
		    								fragmentLen = fragment.getLen();
		    								fragmentBuffer = fragment.getBuffer();
		    							}
		    						}
								} while (blockPtr < TS_PACKETLEN && totalPayloadPtr < totalPayloadLen);
								
								// Packets after the first carry neither payload-unit-start nor a
								// PES header.
								pesFlag = 0;
								
	    						// The group is finished once every buffered byte has been copied.
	    						if (totalPayloadPtr >= totalPayloadLen)
	    							break;
							} while (true);
							
							// The discontinuity flag is set only on the first audio group of the
							// stream.
							isFirstAudioPacket = false;
							
				    		// Clearing the group resets frameCount, so the next audio packet
				    		// starts a new group.
				    		waitingAAC.clear();
						}

	    			}
	    		}
	
	    		// Video type 9. The millisecond timecode is recorded first, even for config
	    		// packets, because computePcrTimecode reads it.
	    		if (pktType == 9) // video
	    		{
                    
	    			lastVideoTimecode = originalPktTimecode;
	
	    			int lastVideoCodec = FLVUtils.getVideoCodec(b0);
	    			byte data[] = amfPacket.getData();
	    			int videoDataLen = amfPacket.getSize();
	
	    			// For codec 7, a second byte other than 1 means config. Parsing starts at
	    			// offset 5 to skip the 5-byte video prefix, and it keeps the SPS/PPS parts and
	    			// the NAL length size.
	    			if (lastVideoCodec == 7 && b1 != 1) // AVC sequence header
	    			{
	    				if (b1 == 0)
	    				{
		    				h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, videoDataLen - 5);
		    		    	h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
	    				}
	    			}
	    			else {
	    				
    			    	// The composition offset moves the PTS ahead of the DTS. Example: timecode
    			    	// 1000 and offset 80 give a PTS of 97200 and a DTS of 90000; an offset of
    			    	// 0 writes a PTS only.
    			    	int compositionTime = FLVUtils.getVideoTimecodeOffset(data);
			    		long pts = 0;
			    		if (compositionTime == 0)
			    			pts = originalPktTimecode * 90L; // to 90khz conversion
			    		else
			    			pts = (originalPktTimecode+compositionTime) * 90L; // to 90khz conversion			    		

				    	boolean hasDTS = false;
				    	if (compositionTime != 0)
				    		hasDTS = true;
			    					    	
			    		List<PacketFragment> videoFragments = new ArrayList<PacketFragment>();
			    		
			    		// A single 00 00 00 01 start code array is shared by every NAL fragment of
			    		// this frame.
			    		byte[] frameMarker = new byte[4];
			    		frameMarker[3] = 0x01;

			    		// A NAL length size of 4 is assumed until a config packet sets it.
			    		int nalLen = 4;
			    		if (h264CodecConfigInfo != null)
			    			nalLen = h264CodecConfigInfo.nalUnitLen;
			    		
			    		int videoDataLen2 = 0;
			    		int videoDataCount = 0;

			    		int videoDataOffset = 5;
			    		
			    		boolean sps = false;
			    		boolean pps = false;
			    		boolean rai = false;
			    		// Converts length-prefixed NAL units into start-code form. Example with
			    		// nalLen 4 and 29 bytes: reads length 20 at offset 5, takes bytes 9 to 28,
			    		// reaches offset 29 and stops. A zero length or a length that runs past
			    		// the end stops parsing.
			    		while (videoDataOffset+nalLen <= videoDataLen)
			    		{
			    			int nalu_len = BufferUtils.byteArrayToInt(data, videoDataOffset, nalLen);
			       			videoDataOffset+=nalLen;
			       			if (nalu_len > 0 && (videoDataOffset+nalu_len)<=videoDataLen)
			       			{
			    				// The NAL type is the low 5 bits: 7 SPS, 8 PPS, 9 access unit
			    				// delimiter (recorded in rai).
			    				int nalu_type = (data[videoDataOffset] & 0x1F);
			    				if (nalu_type == 0x07)
			    					sps = true;
			    				else if (nalu_type == 0x08)
			    					pps = true;
			    				else if (nalu_type == 0x09)
			    					rai = true;

			    				// Each NAL unit contributes 4 bytes of start code plus its own
			    				// length to the total.
			    				videoFragments.add(new PacketFragment(frameMarker, 0, frameMarker.length));
			    				videoFragments.add(new PacketFragment(data, videoDataOffset, nalu_len));
			    				videoDataLen2 += (nalu_len+frameMarker.length);
			    				videoDataCount++;
			    			}
			    			else
			    				break;
			    			videoDataOffset+=nalu_len;
			    			if (videoDataOffset >= videoDataLen)
			    				break;
			    		}

			    		// When no delimiter is present, a 6-byte one is inserted at the front,
			    		// with its last byte chosen by frame type, and ofs moves past it so that
			    		// SPS/PPS are inserted after it.
			    		int videoFrameType = FLVUtils.getFrameType(b0);
			    		int ofs = 0;
			    		
			    		if (!rai)
			    		{
		    				if (!rai)
		    				{
		    					// prepend an access unit delimiter
		    					byte[] irai = new byte[6];
		    					irai[3] = 0x01;
		    					irai[4] = 0x09;
		    					if (videoFrameType == FLVUtils.FLV_KFRAME) // key frame
		    					{
		    						irai[5] = 0x10;
		    					}
		    					else if (videoFrameType == FLVUtils.FLV_DFRAME) // disposable inter frame
		    					{
		    						irai[5] = 0x50;
		    					}
		    					else
		    					{
		    						irai[5] = 0x30;
		    					}
			    				videoFragments.add(ofs++, new PacketFragment(irai, 0, irai.length));
			    				videoDataLen2 += irai.length;
			    				videoDataCount++;
			    				rai = true;
		    				}
			    		}
			    		else
			    		{
			    			// With a delimiter already present, ofs skips its start-code and NAL
			    			// fragment pair.
			    			ofs+=2;
			    		}

			    		// Key frames that lack an SPS or PPS get them from the last config, placed
			    		// after the delimiter; if the frame has its own SPS, ofs steps over that
			    		// pair.
			    		if (videoFrameType == FLVUtils.FLV_KFRAME)
			    		{
				    		if (!sps || !pps) 
				    		{
					    		if (videoFrameType == FLVUtils.FLV_KFRAME)
					    		{
				    				if (!sps)
				    				{
				    					if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
				    					{
				    						byte[] nalUnitBuff = new byte[4];
				    						nalUnitBuff[3] = 0x01;
						    				videoFragments.add(ofs++, new PacketFragment(nalUnitBuff, 0, nalUnitBuff.length));
						    				videoFragments.add(ofs++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
						    				videoDataLen2 += (nalUnitBuff.length+h264CodecConfigPart.sps.length);
						    				videoDataCount++;
				    						sps = true;
				    					}
				    				}
				    				else
				    					ofs+=2;
				    			
					    		}
					    		
					    		if (videoFrameType == FLVUtils.FLV_KFRAME)
					    		{
				    				// Every PPS from the config is inserted, each with its own
				    				// start code.
				    				if (!pps && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
				    				{
				    					for (byte[] ppsBytes : h264CodecConfigPart.ppss)
				    					{
				    						byte[] nalUnitBuff = new byte[4];
				    						nalUnitBuff[3] = 0x01;
						    				videoFragments.add(ofs++, new PacketFragment(nalUnitBuff, 0, nalUnitBuff.length));
				    						videoFragments.add(ofs++, new PacketFragment(ppsBytes, 0, ppsBytes.length));
						    				videoDataLen2 += (nalUnitBuff.length+ppsBytes.length);
						    				videoDataCount++;
				    						pps = true;
				    					}
				    				}
					    		}
			    			}
		    			}
	    	
			    		// Nothing is written for a frame that yielded no NAL units.
			    		if (videoDataCount > 0)
						{
							int totalPayloadLen = videoDataLen2;
							int totalPayloadPtr = 0;
							
							PacketFragment fragment = videoFragments.remove(0);
				    		int fragmentPtr = 0;
				    		int fragmentOffset = fragment.getOffset();
				    		int fragmentLen = fragment.getLen();
				    		byte[] fragmentBuffer = fragment.getBuffer();
	
				    		// One PCR value, held back by pcrBufferTime from this frame's
				    		// timecode, is reused in every PES of this frame.
				    		long timecode = computePcrTimecode();
				    		
				    		boolean firstPayload = true;				    		
				    		boolean reinitPCR = true;
				    		int videoPesCount = 0;
				    		int pesHeaderLen0 = 0;
				    		// 65522 + 10 + 3 = 65535 keeps the PES length within 16 bits; in
				    		// zero-length mode a single PES takes the whole frame.
				    		int hlsVideoBlocksize = 65522;
				    		
				    		if (mpegtsAlwaysSendZeroPacketLen)
				    			hlsVideoBlocksize = 0x7FFFFFFF;
				    		
				    		// Each pass writes one PES. Example: a 100000-byte frame gives PES
				    		// packets of 65522 and 34478 bytes, each starting with a PCR.
				    		do
				    		{
					    		// Each PES gets payload-unit-start, a PCR and its own PES header,
					    		// and videoPesCount counts them for the alignment flag.
					    		int pesHeaderLen = 0;
	    	    		    	int blockLen = (totalPayloadLen-totalPayloadPtr);
	    	    		    	if (blockLen > hlsVideoBlocksize)
	    	    		    		blockLen = hlsVideoBlocksize;
	    	    		    	int pesPayloadPtr = 0;

				    			videoPesCount++;

				    			firstPayload = true;
				    			reinitPCR = true;
				    			
					    		// Each pass writes one transport packet of the current PES.
					    		do {
									int blockPtr = 0;
									// Blocks are tagged with the frame DTS in 90 kHz ticks, which
									// also becomes the RTP timestamp when a full block is sent.
									blockTimecode = pktTimecode;
									allocateBlockSlot(outputStream, transportTrack, blockTimecode);
		    			    		len += TS_PACKETLEN;
									block[pptr + blockPtr++] = (byte)TS_SYNCBYTE;
									block[pptr + blockPtr++] = (byte) (((videoPID >> 8) & 0x1F) + (firstPayload?0x40:0));
									block[pptr + blockPtr++] = (byte) (videoPID & 0xFF);
									
									if (videoCCounter == -1)
										videoCCounter = 1;
									else
										videoCCounter++;

									// Same continuity handling as audio: the counter starts at 1
									// and only its low 4 bits are written.
									block[pptr + blockPtr++] = (byte) (0x10 + (videoCCounter & 0x0F));

									pesHeaderLen = 0;
									if (firstPayload)
									{
										pesHeaderLen+=9;
										pesHeaderLen+=(hasDTS?10:5);
									}

									// Room for payload, capped by what is left of this PES rather
									// than the whole frame.
									int blockLen1 = TS_PACKETLEN - blockPtr - pesHeaderLen;
			    		    		if (blockLen1 > blockLen-pesPayloadPtr)
			    		    			blockLen1 = blockLen-pesPayloadPtr;
	
									// Adaptation field with PCR, laid out as on the audio path,
									// plus random-access 0x40 for frame type 1 and 0x80 on the
									// first video packet of the stream.
									if (reinitPCR)
									{
										int adaptationLen = 8;
										blockLen1 = TS_PACKETLEN - blockPtr - pesHeaderLen - adaptationLen;
										if (blockLen1 > blockLen-pesPayloadPtr)
											blockLen1 = blockLen-pesPayloadPtr;
										
										int stuffingLen = 0;
										if (blockPtr + blockLen1 + pesHeaderLen + adaptationLen < TS_PACKETLEN)
											stuffingLen = TS_PACKETLEN - (blockPtr + blockLen1 + pesHeaderLen + adaptationLen);
										
										block[pptr + 3] |= 0x20;
										block[pptr + blockPtr++] = (byte) ((adaptationLen - 1 + stuffingLen) & 0xFF);
										// random access indicator on key frames
										block[pptr + blockPtr++] = (byte)((isFirstVideoPacket ? 0x90 : 0x10) | (videoFrameType == 1 ? 0x40 : 0x00));
										// PCR
										byte[] tc = BufferUtils.longToByteArray(timecode*90L<<7);
										// Same PCR byte layout as on the audio path: base in bytes
										// 3 to 6 and the top bit of byte 7, 0x7E, and a sixth byte
										// that is skipped.
										block[pptr + blockPtr+4] = (byte) (((tc[7] & 0x80) + 0x7E));
										block[pptr + blockPtr+3] = (byte) (tc[6] & 0xFF);
										block[pptr + blockPtr+2] = (byte) (tc[5] & 0xFF);
										block[pptr + blockPtr+1] = (byte) (tc[4] & 0xFF);
										block[pptr + blockPtr+0] = (byte) (tc[3] & 0xFF);
										blockPtr+=6;
										
										if (stuffingLen > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + blockPtr, stuffingLen);
											blockPtr+=stuffingLen;
										}
										blockLen1 = TS_PACKETLEN - blockPtr - pesHeaderLen;
										if (blockLen1 > blockLen-pesPayloadPtr)
											blockLen1 = blockLen-pesPayloadPtr;
									}
									else if ((blockPtr + blockLen1 + pesHeaderLen < TS_PACKETLEN))
									{
										// Pads the last packet of a PES through the adaptation
										// field, the same way as on the audio path.
										int stuffingLen = TS_PACKETLEN - (blockPtr + blockLen1 + pesHeaderLen);
										block[pptr+3] |= 0x20;
										if (stuffingLen > 1)
										{
											stuffingLen--;
											
											block[pptr + blockPtr++] = (byte)(stuffingLen & 0xFF);
											block[pptr + blockPtr++] = (byte)(0);

											stuffingLen--;
											if (stuffingLen > 0)
												System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + blockPtr, stuffingLen);

											blockPtr+=stuffingLen;
										}
										else
										{
											block[pptr + blockPtr++] = (byte)0;
										}
									}
									
									// The PCR is written in the first packet of each PES only.
									reinitPCR = false;

									if (firstPayload)
									{
	
										// Start code: 00 00 01 followed by the video stream id
										block[pptr + blockPtr++] = (byte)0x00;
										block[pptr + blockPtr++] = (byte)0x00;
										block[pptr + blockPtr++] = (byte)0x01;
										block[pptr + blockPtr++] = videoStreamID;
	
										pesHeaderLen0 = (hasDTS?10:5);
										// The length covers this PES only (blockLen), not the
										// whole frame.
										pesHeaderLen = blockLen + pesHeaderLen0 + 3;
										
										if (mpegtsAlwaysSendZeroPacketLen)
											pesHeaderLen = 0;
										
										// A length that cannot fit in 2 bytes is printed to
										// standard output but still written truncated.
										if (pesHeaderLen >= 65536)
											System.out.println(Base64.subSequence(5 * 35, "")+pesHeaderLen);
										
										BufferUtils.intToByteArray(pesHeaderLen, block, pptr + blockPtr, 2);
										blockPtr+=2;

										// PES marker bits, data alignment indicator on the first PES
										block[pptr + blockPtr++] = (byte)(videoPesCount > 1 ? 0x80 : 0x84);

										// PTS/DTS flags
										block[pptr + blockPtr++] = (byte)(hasDTS ? 0xC0 : 0x80);	// 0xC0 = PTS + DTS

										// PES Header Data Length (5 || 10)
										block[pptr + blockPtr++] = (byte)pesHeaderLen0;

										// PES Header Data (PTS/DTS)
										long tsField = pts;

										// The PTS includes the composition offset, with prefix
										// 0x30 when a DTS follows and 0x20 otherwise.
										block[pptr + blockPtr+4] = (byte)(((tsField & 0x7F) << 1) + 1);
										tsField >>= 7;
										block[pptr + blockPtr+3] = (byte)(tsField & 0xFF);
										tsField >>= 8;
										block[pptr + blockPtr+2] = (byte)(((tsField & 0x7F) << 1) + 1);
										tsField >>= 7;
										block[pptr + blockPtr+1] = (byte)(tsField & 0xFF);
										block[pptr + blockPtr+0] = (byte)((((tsField >> 8) & 0x07) << 1) + 1 + (hasDTS?0x30:0x20));
										blockPtr+=5;
										
										if (hasDTS)
										{
											// The DTS is the packet timecode in 90 kHz, with
											// prefix 0x10.
											tsField = pktTimecode;

											block[pptr + blockPtr+4] = (byte)(((tsField & 0x7F) << 1) + 1);
											tsField >>= 7;
											block[pptr + blockPtr+3] = (byte)(tsField & 0xFF);
											tsField >>= 8;
											block[pptr + blockPtr+2] = (byte)(((tsField & 0x7F) << 1) + 1);
											tsField >>= 7;
											block[pptr + blockPtr+1] = (byte)(tsField & 0xFF);
											block[pptr + blockPtr+0] = (byte)((((tsField >> 8) & 0x07) << 1) + 1 + (hasDTS?0x10:0x20));
											blockPtr+=5;
										}
									}
									
									// Copying stops when the packet is full, the PES payload is
									// done or the frame is done.
									do
									{
			    						int sourceLen = blockLen1;
		
			    						if (sourceLen > fragmentLen-fragmentPtr)
			    							sourceLen = fragmentLen-fragmentPtr;
		
			    						System.arraycopy(fragmentBuffer, fragmentOffset+fragmentPtr, block, pptr + blockPtr, sourceLen);
				    					
			    						fragmentPtr+=sourceLen;
			    						
				    					blockPtr+=sourceLen;
				    					totalPayloadPtr+=sourceLen;
				    					
			    						blockLen1-=sourceLen;
			    						pesPayloadPtr+=sourceLen;
				    					
				    					if (fragmentPtr>=fragmentLen)
				    					{
				    						fragmentPtr = 0;
		    								if (videoFragments.size() > 0)
		    								{
		    									fragment = videoFragments.remove(0);
		    									fragmentOffset = fragment.getOffset();
		    									fragmentLen = fragment.getLen();
		    									fragmentBuffer = fragment.getBuffer();
		    								}
				    					}
									} while (blockPtr < TS_PACKETLEN && pesPayloadPtr < blockLen && totalPayloadPtr < totalPayloadLen);
									
									// After the first packet, the PCR flags byte no longer gets
									// 0x80.
									isFirstVideoPacket = false;
									firstPayload = false;
	    							
	    							// Ending the inner loop when the frame is done keeps the outer
	    							// loop from starting an empty PES.
	    							if (totalPayloadPtr >= totalPayloadLen)
	    								break;

					    		} while (pesPayloadPtr<blockLen && totalPayloadPtr < totalPayloadLen);

			    				if (totalPayloadPtr >= totalPayloadLen)
			    					break;
				    		}
							while (true);
						}
	    			}
	    		}
	    	}	    	
    	}

		// In this class, without flush-every-packet, a block is sent only when allocateBlockSlot
		// finds it full; here the partial block goes out right after the packet, marked as video
		// for type 9.
		if ((transportTrack != null) && (len>0) && mpegtsFlushEveryPacket)
			flushBlock(outputStream, transportTrack, false, blockTimecode, pktType == 9);
    	
    	return len;
    }
    
    /**
     * Sends nothing and returns 0; a partially filled block stays in block until a later
     * allocateBlockSlot call sends it.
     */
    public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
    {
    	return 0;
    }

	/**
	 * Records the audio and video codecs, and for AAC the object type decoded from the config
	 * packet at offset 2, so that writePatPmt can choose the PMT stream types.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket codecInfoPacket)
	{
		if (amfPacket != null)
		{
			int pktType = amfPacket.getType();
			if (pktType == 8) // audio
	    	{
	    		audioCodec =  FLVUtils.getAudioCodec(amfPacket);
	            
	    		if (audioCodec == 10) // AAC
	    		{
	    			if (codecInfoPacket != null && codecInfoPacket.getSize() > 2)
	    			{
	    				byte data[] = codecInfoPacket.getData();
	    				if (data != null)
	    				{
	    					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
	    					if (aacFrame != null)
	    	    				audioObjectType = aacFrame.getProfileObjectType();
	    				}
	    			}
	    		}
	    		
	    	}
	    	else if (pktType == 9) // video
	    	{
	    		videoCodec =  FLVUtils.getVideoCodec(amfPacket);
	    	}
		}
	}

	/**
	 * Builds the SDP line from sdpTypeId and a fixed 90000 clock; the timescale argument is not
	 * used, and a failure while building is logged, leaving the SDP string empty.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket codecConfigPacket, int startTime, int timescale)
	{
    	StringBuffer sdpBuffer = new StringBuffer();

    	// Transport stream timestamps always run at 90 kHz, so the describe info reports 90000.
    	int timeScale = 90000;
    	
		try
		{
	    	sdpBuffer.append(Base64.subSequence(7 + 82, "") + sdpTypeId + 
						   Base64.subSequence(-53 - -60, "") + timeScale + JSON.lastIndexOf("", 12 - 48));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence(124 + 77, "")+e.toString());
		}
		
		RTPDescribeInfo describeInfo= new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timeScale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
