/*
 * Turns FLV-wrapped H.264 video packets into RTP payloads in the RFC 3984 packetization modes
 * (single NAL unit, STAP-A aggregation, FU-A fragmentation) and builds the SDP description for the
 * track. handleAMFPacket picks, once per instance, between a per-packet strategy
 * (handleAMFPacketSingleOptimization) and a strategy that packs small NAL units into STAP-A
 * buffers through pendingFragments and flushPendingFragments. Codec config packets only update the
 * stored AVCC parts and info, whose NAL length-prefix size is used when parsing later frames.
 * Every payload is queued with addPendingBlock and then sent by writePendingBlocks, and RTCP is
 * sent first on every call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
    /**
     * Largest NAL unit sent whole; larger units are split into FU-A fragments of at most
     * maxPacketSize-2 payload bytes, and STAP-A aggregates are kept at or below this size.
     */
    protected int maxPacketSize = 1360;

    /**
     * NAL units waiting to be aggregated in the multi strategy; pendingCount and pendingSize must
     * match this list because flushPendingFragments sizes its buffer from them.
     */
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    /**
     * Selects even-sized FU-A fragments rather than full-sized ones followed by a short remainder.
     */
    protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;

	/**
	 * Read from the stream properties on the first packet; true sends each frame by
	 * handleAMFPacketSingleOptimization.
	 */
	protected boolean singleOptimization = true;
    protected boolean inited = false;

	/**
	 * Filled from the last FLV codec config packet; h264CodecConfigInfo supplies the NAL
	 * length-prefix size for later frames.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
    protected H264CodecConfigInfo h264CodecConfigInfo = null;
     
	public RTPPacketizerRFC3984H264()
    {
    	super();
    	// 97 is in the dynamic RTP payload type range, so the SDP description must map it to
    	// H.264.
    	sdpTypeId = 97;
    }
    
    public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
    {
        // The choice of strategy is made once, from the first packet's stream, and is not
        // revisited.
        if (!inited)
        {
            if (stream != null) {
                WMSProperties mediaProperties = stream.getProperties();
                if (mediaProperties != null) {
                    singleOptimization = mediaProperties.getPropertyBoolean(JSON.lastIndexOf("", -20 - 9), singleOptimization);
                }
            }
            inited = true;
        }

        if (singleOptimization)
        	return handleAMFPacketSingleOptimization(outputStream, stream, track, amfPacket, timecode);
        
        return handleAMFPacketMultiOptimization(outputStream, stream, track, amfPacket, timecode);
    }
    
    /**
     * Parses each length-prefixed NAL unit in the frame, fragments units above maxPacketSize as
     * FU-A, and buffers smaller ones into pendingFragments, flushing them as a STAP-A or single
     * packet whenever the next unit would overflow; anything still pending is flushed at the end
     * of the frame, so nothing carries over to the next call.
     */
    public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
    {
    	int totalSize = 0;
    	totalSize += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timecode);

    	try
        {
            // Frames under 9 bytes cannot hold the 5-byte FLV video header plus a 4-byte length
            // prefix.
            if (amfPacket.getSize()<9)
                return totalSize;
            
            byte data[] = amfPacket.getData();
            int dataSize = amfPacket.getSize();
            int firstByte = amfPacket.getFirstByte();
            int packetType = amfPacket.getSecondByte();
            
            // 7 is the FLV AVC codec id; packet type 1 is NAL data, 0 is the codec config
            if (FLVUtils.getVideoCodec(firstByte)!=7 || packetType==1)
            {
            	if (FLVUtils.isVideoCodecConfig(amfPacket))
            		return totalSize;
            }
            else
            { 
            	// The AVCC record starts after the 5-byte FLV video tag header; other AVC packet
            	// types fall through to the return and send nothing.
            	if (packetType == 0)
                {
                    h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, dataSize-5);
                    h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
                }

                return totalSize;
            }
            
            int timeScale = track.getTimescale();
			// Adds the FLV composition offset and converts milliseconds to track clock units, for
			// example (1000 + 40) * 90000 / 1000 = 93600.
			timecode = ((timecode+FLVUtils.getVideoTimecodeOffset(data))*timeScale)/1000;

            lastTimecode = timecode;
            
            int offset = 5;
        	// Defaults to 4-byte length prefixes until a codec config packet has been seen.
        	int lenOfNalUnitLen = 4;
        	if (h264CodecConfigInfo != null)
        		lenOfNalUnitLen = h264CodecConfigInfo.nalUnitLen;
        	
        	while(true)
            {
            	if (offset+lenOfNalUnitLen>dataSize)
            		break;
            	
            	int nalUnitSize = BufferUtils.byteArrayToInt(data, offset, lenOfNalUnitLen);
            	offset += lenOfNalUnitLen;
            	// A zero, negative or overrunning length ends parsing of this frame; units already
            	// parsed are still sent.
            	if (nalUnitSize<=0 || offset+nalUnitSize>dataSize)
            		break;
            	
            	if (nalUnitSize > maxPacketSize)
            	{
					// Pending small units are flushed first so that packets stay in NAL order.
					if (pendingCount>0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					byte[] chunkBuf = null;
            		
	            	if (isBalanced)
	            	{
	            		// Fragments needed for the nalUnitSize-1 bytes after the NAL header,
	            		// rounded up; for 3000 bytes, 2999 over 1358 gives 3 fragments, and
	            		// chunkLen rounds 2999/3 up to 1000, producing fragments of 1000, 1000 and
	            		// 999.
	            		int totalFragments = ((nalUnitSize-1)/(maxPacketSize-2)+(((nalUnitSize-1)%(maxPacketSize-2))>0?1:0));
	    				int chunkLen = (nalUnitSize-1)/totalFragments+(((nalUnitSize-1)%totalFragments)>0?1:0);
	    				
	    				int sizeWritten = 1;
	    				int writeCount = 0;
	    				// The original NAL header byte is not copied; its bits are carried in the
	    				// FU indicator and FU header instead, which is why sizeWritten starts at
	    				// 1.
	    				byte header = data[offset];
	    				while(sizeWritten<nalUnitSize)
	    				{
	    					if (sizeWritten+chunkLen>nalUnitSize)
	    						chunkLen = nalUnitSize-sizeWritten;

	    					// The payload begins at byte 12, leaving room for the 12-byte fixed
	    					// RTP header, then the 2 FU bytes.
	    					chunkBuf = new byte[12+2+chunkLen];
	    					addPendingBlock(new PendingBlock(chunkBuf, chunkBuf.length, timecode));
	    					
	    					// FU indicator: keeps the forbidden and NRI bits of the NAL header and
	    					// sets type 28 (FU-A).
	    					chunkBuf[12] = (byte)((header&0xE0)+28);
	    					// FU header: start bit 0x80 on the first fragment, end bit 0x40 on the
	    					// one that reaches nalUnitSize, plus the original NAL type.
	    					chunkBuf[13] = (byte)((writeCount==0?0x80:0x00)+(sizeWritten+chunkLen==nalUnitSize?0x40:0x00)+(header&0x1F));	
	    					
	    					System.arraycopy(data, offset+sizeWritten, chunkBuf, 14, chunkLen);
	    		    		writeCount++;
	    	                sizeWritten+=chunkLen;
	    				}
	            	}
	            	else
	            	{
	            		int sizeWritten = 1;
	    				int writeCount = 0;
	    				byte header = data[offset];
	    				while(sizeWritten < nalUnitSize)
	    				{
	    					// Full-sized fragments; for 3000 bytes this gives 1358, 1358 and 283.
	    					int chunkLen = maxPacketSize-2;
	    					if (sizeWritten+chunkLen>nalUnitSize)
	    						chunkLen = nalUnitSize-sizeWritten;

	    					chunkBuf = new byte[12+2+chunkLen];
	    					addPendingBlock(new PendingBlock(chunkBuf, chunkBuf.length, timecode));
	    					
	    					chunkBuf[12] = (byte)((header&0xE0)+28);
	    					chunkBuf[13] = (byte)((writeCount==0?0x80:0x00)+(sizeWritten+chunkLen==nalUnitSize?0x40:0x00)+(header&0x1F));	
	    					
	    					System.arraycopy(data, offset+sizeWritten, chunkBuf, 14, chunkLen);
	    		    		writeCount++;
	    	                sizeWritten+=chunkLen;	    					
	    				}
	            	}
            	}
				else
				{
					// flush pending packets for this stream
					if ((1+2*(pendingCount+1)+(pendingSize+nalUnitSize)) > maxPacketSize)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}
					
					// Only a reference into the packet data is kept, so the fragments must be
					// flushed before this call returns.
					pendingFragments.add(new PacketFragment(data, offset, nalUnitSize));
					pendingCount++;
					pendingSize += nalUnitSize;
				}

				offset += nalUnitSize;
				if (offset>=dataSize)
					break;
            }
      	
			// flush any remaining fragments
			if (pendingCount>0)
			{
				flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
				pendingCount = 0;
				pendingSize = 0;
			}
			
			totalSize += writePendingBlocks(outputStream, track, sdpTypeId);
        }
    	catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.subSequence(96 + 90, "") + e.toString());
            e.printStackTrace();
        }
        return totalSize;
    }
    
    /**
     * Sends one pending unit as a single NAL unit packet and two or more as one STAP-A; it empties
     * pendingFragments, but the caller must reset the pendingCount and pendingSize fields it
     * passes in.
     */
    private final void flushPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long timecode) {
    	
		int count = pendingFragments.size();
		if (count>0)
		{
			if (count == 1)
			{
				PacketFragment frag = pendingFragments.remove(0);

				byte[] buf = new byte[12+frag.getLen()];
				addPendingBlock(new PendingBlock(buf, buf.length, timecode));
				System.arraycopy(frag.getBuffer(), frag.getOffset(), buf, 12, frag.getLen());
			}
			else
			{
				// STAP-A: one header byte, then a 2 byte size before each NAL unit
				int chunkLen = 1+2*pendingCount+pendingSize;
				byte[] buf = new byte[12+chunkLen];
				addPendingBlock(new PendingBlock(buf, buf.length, timecode));

				// STAP-A NAL header byte: type 24 with the forbidden and NRI bits left at zero.
				buf[12] = 24;
				
				int writeOffset = 1;
				while(count>0)
				{
					PacketFragment frag = pendingFragments.remove(0);

					// Each aggregated unit is preceded by its length as a 2-byte big-endian field.
					BufferUtils.intToByteArray(frag.getLen(), buf, 12+writeOffset, 2);
					writeOffset += 2;
					System.arraycopy(frag.getBuffer(), frag.getOffset(), buf, 12+writeOffset, frag.getLen());
					writeOffset += frag.getLen();
					
					count--;
				}
			}
		}
	}

	/**
	 * Returns 0 because each handleAMFPacket call writes out all its payloads before returning.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	/**
	 * Builds the SDP attribute lines for the H.264 track from the payload type, timescale, format
	 * parameters taken from the AVC config, and, when known, a config string, frame size and frame
	 * rate. Size and config come from the config packet if it decodes, otherwise from the stream's
	 * video track. An exception is logged and the partly built text is still returned.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstVideoPacket, AMFPacket videoConfigPacket, int startTime, int timescale)
	{
		StringBuffer sb = new StringBuffer();

		// 90000 is the RTP clock rate used for H.264 video.
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			String profileLevelIdStr = JSON.lastIndexOf("", 70 + 84);
			
			String sizeStr = null;
			String configStr = null;
			double frameRate = 0;
			
			boolean isCheckDisplaySize = false;
			if (rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						// Reads a boolean from the RTP properties that chooses the display size
						// over the coded frame size.
						isCheckDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.subSequence(-5 + 34, ""), isCheckDisplaySize);						
					}
				}
			}
			
			long timecode = 0;
			if (firstVideoPacket != null)
				timecode = firstVideoPacket.getAbsTimecode();

			// Needs at least the 5-byte FLV header and 2 bytes of the AVCC record.
			if (videoConfigPacket != null && videoConfigPacket.getSize()>=5+2)
			{
				// AVC Decoder Record
				int offset = 5;
				
				H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(videoConfigPacket.getData(), offset, videoConfigPacket.getSize()-offset);
				if (h264CodecConfigParts != null)
				{
					try
					{
						// A decoding failure here is ignored, leaving size, config and frame rate
						// unset so the stream-based fallback below can supply them.
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoConfigPacket.getData(), offset);
						if (h264CodecConfigInfo != null)
						{
							frameRate = h264CodecConfigInfo.frameRate;
							
				        	if (isCheckDisplaySize)
				        	{
				        		sizeStr = h264CodecConfigInfo.displayWidth+""+h264CodecConfigInfo.displayHeight;
				        		configStr = Base64.subSequence(776 / 135, "")+h264CodecConfigInfo.displayHeight+""+h264CodecConfigInfo.displayWidth;
				        	}
				        	else
				        	{
				        		sizeStr = h264CodecConfigInfo.width+""+h264CodecConfigInfo.height;				        		
				        		configStr = JSON.lastIndexOf("", 83 - 11)+h264CodecConfigInfo.height+""+h264CodecConfigInfo.width;
				        	}
						}
					}
					catch (Exception e)
					{
						
					}

					// Profile level id and sprop parameter sets are appended to the format
					// parameters only when non-empty.
					String profileLevelId = h264CodecConfigParts.getProfileLevelIdStr();
					if (profileLevelId.length()>0)
						profileLevelIdStr += JSON.lastIndexOf("", 35 * 37)+profileLevelId.toUpperCase();

					String spropParmeterSet = h264CodecConfigParts.getSpropParameterSetsStr();	
					if (spropParmeterSet.length()>0)
						profileLevelIdStr += JSON.lastIndexOf("", 63 + 42)+spropParmeterSet;
				}
			}

			// try getting the video size from stream
			if (configStr == null || sizeStr == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack videoTrack = rtpStream.getVideoTrack();
						if (videoTrack != null)
						{
							if (configStr == null)
							{
								String t = videoTrack.getTrackInfo(JSON.lastIndexOf("", 661 / 210));
								if (t != null)
									configStr = t;
							}
							
							if (sizeStr == null)
							{
								int width = videoTrack.getFrameWidth();
								int height = videoTrack.getFrameHeight();
								
								if (isCheckDisplaySize)
								{
									width = videoTrack.getDisplayWidth();
									height = videoTrack.getDisplayHeight();
								}

								// The size line is left out when the track reports no positive
								// width and height.
								if (width>0 && height>0)						
									sizeStr = width+""+height;
							}
						}
					}
				}
			}

			sb.append(JSON.lastIndexOf("", -7 - 26)+sdpTypeId+Base64.subSequence(29 - 62, "")+timescale+JSON.lastIndexOf("", 9 - 4));
			sb.append(JSON.lastIndexOf("", 71 - 4)+sdpTypeId+" "+profileLevelIdStr+JSON.lastIndexOf("", 313 / 74));
			if (configStr != null)
				sb.append(Base64.subSequence(10 - -46, "")+configStr+JSON.lastIndexOf("", 1019 / 253));
			
			if (sizeStr != null)
				sb.append(Base64.subSequence(423 / 100, "")+sdpTypeId+" "+sizeStr+JSON.lastIndexOf("", 82 - 23));
			
			// The frame-rate line is emitted only for a positive rate from the AVC config.
			if (frameRate>0)
				sb.append(Base64.subSequence(16 - 42, "")+frameRate+JSON.lastIndexOf("", 111 + 27));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.lastIndexOf("", 26 + 108) + e.toString());
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sb.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

	/**
	 * Makes two passes over the frame: the first measures the NAL units, and the second chooses a
	 * layout. If any unit exceeds maxPacketSize, the frame has at most one unit, or the total
	 * would overflow, each unit is sent alone or as FU-A fragments. Otherwise the whole frame goes
	 * out as a single STAP-A.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
    {
    	int totalSize = 0;
    	totalSize += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timecode);

    	try
        {
            if (amfPacket.getSize()<9)
                return totalSize;
            
            byte data[] = amfPacket.getData();
            int dataSize = amfPacket.getSize();
            int firstByte = amfPacket.getFirstByte();
            int packetType = amfPacket.getSecondByte();
            
            // 7 is the FLV AVC codec id; packet type 1 is NAL data, 0 is the codec config
            if (FLVUtils.getVideoCodec(firstByte)!=7 || packetType==1)
            {
            	if (FLVUtils.isVideoCodecConfig(amfPacket))
            		return totalSize;
            }
            else
            {
            	if (packetType == 0)
                {
                    h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, dataSize-5);
                    h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
                }

                return totalSize;
            }

            int timeScale = track.getTimescale();
			timecode = ((timecode+FLVUtils.getVideoTimecodeOffset(data))*timeScale)/1000;

            lastTimecode = timecode;
            
            int offset = 5;
        	int lenOfNalUnitLen = 4;
        	if (h264CodecConfigInfo != null)
        		lenOfNalUnitLen = h264CodecConfigInfo.nalUnitLen;
        	
        	int totalNalCount = 0;
        	int totalNalSize = 0;
        	boolean isSeperateMbfToPackets = false;
        	
        	// measure packet
        	while(true)
            {
            	if (offset+lenOfNalUnitLen>dataSize)
            		break;
            	
            	int nalUnitSize = BufferUtils.byteArrayToInt(data, offset, lenOfNalUnitLen);
            	offset += lenOfNalUnitLen;
            	
            	if (nalUnitSize>0 && offset+nalUnitSize<=dataSize)
            	{
            		totalNalCount++;
            		// Each unit costs its data plus the 2-byte STAP-A length field.
            		totalNalSize+=(2+nalUnitSize);

            		if (nalUnitSize > maxPacketSize)
            			isSeperateMbfToPackets = true;
            	}
            	else
            	{
            		break;
            	}
            	
				// Stops when this unit reaches the end of the data, so offset is not advanced past
				// it.
				if (offset+nalUnitSize>=dataSize)
					break;
				
				offset += nalUnitSize;
            }
            
        	// Adds the 1-byte STAP-A header; for units of 20, 8 and 600 bytes the total is 22 + 10
        	// + 602 + 1 = 635, which fits in one STAP-A.
        	totalNalSize+=1;
        	if (isSeperateMbfToPackets || totalNalCount <= 1 || totalNalSize>maxPacketSize)
        	{
        		offset = 5;
            	while(true)
                {
                	if (offset+lenOfNalUnitLen>dataSize)
                		break;
                	
                	int nalUnitSize = BufferUtils.byteArrayToInt(data, offset, lenOfNalUnitLen);
                	offset += lenOfNalUnitLen;
                	if (nalUnitSize<=0 || offset+nalUnitSize>dataSize)
                		break;
                	
                	if (nalUnitSize > maxPacketSize)
                	{
                		byte[] chunkBuf = null;
                		int sizeWritten = 1;
        				int writeCount = 0;
        				byte header = data[offset];
        				while(sizeWritten < nalUnitSize)
        				{
        					int chunkLen = maxPacketSize-2;
        					if (sizeWritten+chunkLen>nalUnitSize)
        						chunkLen = nalUnitSize-sizeWritten;

        					chunkBuf = new byte[12+2+chunkLen];
        					addPendingBlock(new PendingBlock(chunkBuf, chunkBuf.length, timecode));
        					

        					chunkBuf[12] = (byte)((header&0xE0)+28);
        					chunkBuf[13] = (byte)((writeCount==0?0x80:0x00)+(sizeWritten+chunkLen==nalUnitSize?0x40:0x00)+(header&0x1F));	
        					
        					System.arraycopy(data, offset+sizeWritten, chunkBuf, 14, chunkLen);
        		    		writeCount++;
        	                sizeWritten+=chunkLen;	    					
        				}
                	}else
					{
						// A unit that fits is sent as a single NAL unit packet with its header
						// byte kept.
						byte[] buf = new byte[12+nalUnitSize];
						addPendingBlock(new PendingBlock(buf, buf.length, timecode));
						System.arraycopy(data, offset, buf, 12, nalUnitSize);
					}

					offset += nalUnitSize;
					if (offset>=dataSize)
						break;
                }
        	}             
        	else
        	{
        		// The buffer size comes from the measuring pass, so this loop must accept the same
        		// units it counted.
        		int chunkLen = totalNalSize;
				byte[] chunkBuf = new byte[12+chunkLen];
				addPendingBlock(new PendingBlock(chunkBuf, chunkBuf.length, timecode));

				int nalOffset = 5;
				int writeOffset = 0;

				chunkBuf[12+writeOffset] = 24;
				writeOffset += 1;
				
            	while(true)
                {
                	if (nalOffset+lenOfNalUnitLen>dataSize)
                		break;
                	
                	int nalUnitSize = BufferUtils.byteArrayToInt(data, nalOffset, lenOfNalUnitLen);
                	nalOffset += lenOfNalUnitLen;
                	
                	if (nalUnitSize<=0 || nalOffset+nalUnitSize>dataSize)
                		break;
                	
                	BufferUtils.intToByteArray(nalUnitSize, chunkBuf, 12+writeOffset, 2);
					writeOffset+= 2;
					System.arraycopy(data, nalOffset, chunkBuf, 12+writeOffset, nalUnitSize);
					writeOffset += nalUnitSize;
					
					nalOffset += nalUnitSize;
					if (nalOffset>=dataSize)
						break;
                }
        	}
            
			// Sends all payloads queued during this call.
			totalSize += writePendingBlocks(outputStream, track, sdpTypeId);
        }
    	catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.subSequence(57 + 89, "") + e.toString());
            e.printStackTrace();
        }
        return totalSize;
    }
}
