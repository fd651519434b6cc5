/*
 * Packs AAC frames from FLV-style audio packets into RTP, grouping several small frames into one
 * packet or splitting one large frame over several. handleAMFPacket converts each frame's
 * millisecond timecode to the sample clock. It then either queues the frame in pendingFragments
 * or, when the frame is too big, flushes the queue and emits fragments at once.
 * writePendingFragments turns the queue into a single pending block that the base class sends, and
 * flushPackets sends a partly filled group. getDescribeInfo builds the SDP text from the codec
 * config and sets timescale, which lets handleAMFPacket skip its own config lookup.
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
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer {

	/**
	 * Limit for the AU header section plus frame data in one packet; the 12-byte RTP header is not
	 * counted.
	 */
	protected int maxPacketSize = 1360;

	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Sample-clock timecode of the first queued frame, or -1 while no group is open.
	 */
	protected long pendingTimecode = -1;
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame, used to project the next frame's timecode; replaced by the value decoded
	 * from the codec config.
	 */
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;

	protected int lastAACSampleRate = -1;
	/**
	 * Sample-clock position of the previous frame, kept only while the sample rate stays equal to
	 * lastAACSampleRate.
	 */
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;		
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int outCount=0;
		
		// Stream properties are read once, on the first packet, to override the group size.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(JSON.lastIndexOf("",4), maxAudioGroupSize);
				}
			}
			inited=true;
		}
		
		// RTCP is handled on every call before the size and config checks, so it runs even for
		// packets that are then skipped.
		outCount+=rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize()>=4)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				int packetType = FLVUtils.getAudioCodec(firstByte);
				boolean isAudioConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				if (!isAudioConfig)
				{
					boolean sendAudio = true;
					long absTimecode = timecode;
    				// With no timescale yet, rate, channels and frame size come from the stream's
    				// codec config, and frames are dropped until that config decodes.
    				if (timescale < 0)
    				{
    					sendAudio = false;
    					AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(absTimecode);
    					if (codecConfigPacket!=null && codecConfigPacket.getSize() >= 4)
    					{
    						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
    						if (aacFrame != null)
    						{
    							timescale = aacFrame.getSampleRate();
    							channels = aacFrame.getChannels();
    							sampleCount = aacFrame.getSampleCount();
    							sendAudio = true;
    						}
    					}
    				}
    				
    				if (timescale > 0)
    				{
						// Milliseconds to sample clock: 1000 ms at 44100 Hz gives 44100.
						absTimecode=Math.round(timecode * timescale / 1000.0);

						//align the timecode with the projected sample position of the previous frame
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							long projTimecode = lastAACTimecode + sampleCount; // projected timecode in sampleRate
							long testTimecode = projTimecode * 1000;
							testTimecode = Math.round(testTimecode / (double)lastAACSampleRate);

							// At 44100 Hz with the previous frame at 44100, the projection 45124
							// maps to round(45124000/44100) = 1023 ms, so an incoming 1023 or 1024
							// ms uses exactly 45124 and rounding jitter in millisecond timecodes
							// stays off the RTP clock.
							if ((int)Math.abs(testTimecode - timecode) <= 1)
							{
								absTimecode = projTimecode;				// projected timecode is within 1 ms
								lastAACTimecode = projTimecode;
							}
							else
							{
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
							}
						}
						else
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
    				}
    				else
    					sendAudio = false;

					if (sendAudio)
					{
						byte audioData[] = amfPacket.getData();
						
						// The first 2 bytes of the packet are the FLV audio header and are not
						// sent.
						int headerOffset = 2;
						int len=(amfPacket.getSize()-headerOffset);
						int lenInBits = len << 3;

						// The 4 extra bytes are the AU-headers-length field and one AU header for
						// a single frame.
						if (4+len > maxPacketSize)
						{
							writePendingFragments(outStream, pendingCount, pendingSize, pendingTimecode);

							outCount+=writePendingBlocks(outStream, rtpTrack, this.sdpTypeId);
							pendingCount=0;
							pendingSize=0;
							pendingTimecode=-1;

							int fragSize = maxPacketSize - 2 - 2;

							// Splits evenly: len 3000 with fragSize 1356 gives fragCount 3, then
							// fragSize becomes ceil(3000/3) = 1000 for every fragment.
							int fragCount = (len / fragSize) + ((len % fragSize > 0) ? 1 : 0);

							fragSize = (len / fragCount) + ((len % fragCount > 0) ? 1 : 0);

							int j=0;
							for(int r=0; r<fragCount; r++)
							{
								int curFragSize = fragSize;
								if (j + curFragSize > len)
									curFragSize = len - j;

								int blockSize = RTPHEADERSIZE + 4 + curFragSize;
								
								byte[] buffer = new byte[blockSize];

								// All fragments share the frame's sample timecode, truncated by
								// integer division instead of using the aligned absTimecode.
								addPendingBlock(new PendingBlock(buffer, blockSize, ((timecode * timescale) / 1000)));
								
								// Each fragment holds one 16-bit AU header whose value is the
								// whole frame's length shifted left 3, the same in every fragment.
								BufferUtils.intToByteArray(16, buffer, RTPHEADERSIZE, 2);
								BufferUtils.intToByteArray(lenInBits, buffer, RTPHEADERSIZE+2, 2);
								System.arraycopy(audioData, headerOffset+j, buffer, RTPHEADERSIZE + 4, curFragSize);
								
								j+=curFragSize;

							}

							// The fragments go out as one batch, so only the last one carries the
							// marker bit.
							outCount+=writePendingBlocks(outStream, rtpTrack, this.sdpTypeId);
						}
						else
						{
							// Projected size is a 2-byte length field, one 2-byte AU header per
							// frame including the new one, and the queued data; with 3 frames
							// totaling 1200 bytes queued, 2 + 8 + 1200 + 200 = 1410 exceeds 1360,
							// so a 200-byte frame starts a new group.
							int curPacketSize = 2 + 2*(pendingCount+1) + pendingSize;

							if (pendingCount >= maxAudioGroupSize || curPacketSize + len > maxPacketSize)
							{
								writePendingFragments(outStream, pendingCount, pendingSize, pendingTimecode);
								outCount+=writePendingBlocks(outStream, rtpTrack, this.sdpTypeId);
								
								pendingCount=0;
								pendingSize=0;
								pendingTimecode=-1;
							}

							// The frame is recorded by buffer, offset and length, and its bytes
							// are copied into a block when the group is flushed.
							pendingFragments.add(new PacketFragment(audioData, headerOffset, len));
							pendingCount++;
							pendingSize+=len;
							if (pendingTimecode<0)
								pendingTimecode=absTimecode;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.lastIndexOf("", 6)+e.toString());			
			e.printStackTrace();
		}

		return outCount;
	}
	
	private final void writePendingFragments(OutputStream outStream, int frags, int size, long timecode)
	{
		int fragCount=pendingFragments.size();
		if (fragCount > 0)
		{
			// Block layout: RTP header, 2-byte AU-headers-length, one 2-byte AU header per frame,
			// then all frame data back to back.
			int blockSize = RTPHEADERSIZE + 2 + 2 * frags + size;
			
			byte[] buffer = new byte[blockSize];
			
			addPendingBlock(new PendingBlock(buffer, blockSize, timecode));
			
			int j=0;
			// Header-section length in bits, 16 per frame: 3 frames give (3*2)<<3 = 48.
			BufferUtils.intToByteArray(frags*2<<3, buffer, RTPHEADERSIZE+j, 2);
			j+=2;
			
			for (int r=0;r<fragCount;r++)
			{
				PacketFragment frag = pendingFragments.get(r);
				// Each AU header is the frame's byte length shifted left 3, which leaves the low 3
				// bits zero.
				BufferUtils.intToByteArray(frag.getLen() << 3, buffer, RTPHEADERSIZE+j, 2);
				j+=2;
			}
			for (int r=0;r<fragCount;r++)
			{
				PacketFragment frag = pendingFragments.get(r);
				
				System.arraycopy(frag.getBuffer(), frag.getOffset(), buffer, RTPHEADERSIZE+j, frag.getLen());
				j+=frag.getLen();
			}
			pendingFragments.clear();
		}		
	}
	
	/**
	 * Sends a partly filled group, such as the last frames of a stream, that no later frame would
	 * push out.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int outCount = 0;
		
		if (pendingCount > 0)
		{
			writePendingFragments(outStream, pendingCount, pendingSize, pendingTimecode);
			outCount+=writePendingBlocks(outStream, rtpTrack, this.sdpTypeId);
			pendingCount=0;
			pendingSize=0;
			pendingTimecode=-1;
		}
		return outCount;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket audioConfigPacket, int startTime, int timescale)
	{
		StringBuffer sdpStrBuff = new StringBuffer();
		
		// Channels are reset and timescale is taken from the argument; the codec config supplies
		// the rate only when the argument is not positive.
		channels = 0;
		this.timescale = timescale;

		try
		{
			long timecode = firstPacket == null ? 0 : firstPacket.getAbsTimecode();
			
			// Without a usable config packet, this single zero byte is what gets hex-encoded into
			// the text.
			byte[] configByte = new byte[1];
			if (audioConfigPacket != null && audioConfigPacket.getSize()>=4)
			{
				int audioLen = audioConfigPacket.getSize()-2;
				configByte = new byte[audioLen];
				System.arraycopy(audioConfigPacket.getData(), 2, configByte, 0, configByte.length);

				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configByte, 0);
				if (aacFrame != null)
				{
					if (timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
				}				
			}
			
			// Two SDP lines are built from the payload type, clock rate, channel count and the
			// config bytes in hex.
			sdpStrBuff.append(JSON.lastIndexOf("", 19)+this.sdpTypeId+JSON.lastIndexOf("",3)+this.timescale+""+this.channels+JSON.lastIndexOf("", -43));
			sdpStrBuff.append(Base64.subSequence(171, "")+this.sdpTypeId+JSON.lastIndexOf("", 4)+BufferUtils.encodeHexString(configByte)+JSON.lastIndexOf("", 837));
		}
		catch(Exception e)
		{
			// On error the partly built text is still returned, together with the current
			// timescale and channels.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence(3, "")+e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStrBuff.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;		
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
