/*
 * Turns RTP audio for two sample types, codec ids 7 and 8, into fixed-size audio packets written
 * to the track, timed through RTCP sync. startup registers the RTCP listeners and reads the chunk
 * size and timing-log settings. Each RTP packet goes through the base RTP-Info sync, receiver
 * reports, the SSRC and address check, padding removal, sequence tracking and timestamp rollover.
 * Until RTCP sync is ready, the payload is dropped and the missing-RTCP warning is checked; once
 * ready, the payload is split into chunks. The class also serves as its own timecode provider
 * through getAdjTimecode.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence rtpSequence = new RTPSequence();
	private long adjTimecode = -1;
	/**
	 * Each packet's 32-bit RTP timestamp is set here, and get() supplies the timecode used for
	 * sync and output.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean ready = true;
	private int codecId = 0;
	/**
	 * Samples per output packet, overridable at startup. Zero or less writes the whole payload as
	 * a single packet.
	 */
	private int samplesPerPacket = 160;
	private long sampleOffset = 0;
	private long firstTimecode = -1;
	private long firstWallClockTime = -1;
	private boolean logTiming = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(13 + 65, ""));
	}
		
	/**
	 * As a side effect, sets codecId to 7 or 8 from the sample type prefix, compared in lower
	 * case.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			boolean canHandle = false;
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(Base64.subSequence(63 - -51, "")))
				{
					codecId = 7;
					canHandle = true;
				}
				else if (sampleType.toLowerCase().startsWith(Base64.subSequence(37 * 31, "")))
				{
					codecId = 8;
					canHandle = true;
				}
			}
			return canHandle;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int dataSize)
	{
		super.handleRTCPPacket(remoteAddress, track, packet, offset, dataSize);

		if (debugLog)
		{
			int dumpLength = Math.min(dataSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-28 - 18, "")+track.getTrackId()+""+dataSize+Base64.subSequence(46 + 39, "")+DebugUtils.formatBytesShort(packet, offset, dumpLength)+"");
		}
		
		// RTCP packets that fail the SSRC or address check never reach the handler that supplies
		// time sync.
		if (!checkRTCPSSRC(remoteAddress, track, packet, offset, dataSize))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, track, packet, offset, dataSize);
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int dataSize)
	{
		super.handleRTPPacket(remoteAddress, track, packet, offset, dataSize);

		if (debugLog)
		{
			int dumpLength = Math.min(dataSize,	16);
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 1086 / 252)+track.getTrackId()+""+dataSize+JSON.lastIndexOf("", 9 * 23)+DebugUtils.formatBytesShort(packet, offset, dumpLength)+"");
		}

		// The receiver report handler sees every packet before any filtering.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, packet, offset, dataSize);

		if (!checkRTPSSRC(remoteAddress, track, packet, offset, dataSize))
			return;

		dataSize = removeRTPPadding(packet, offset, dataSize);
		
		rtpSequence.handleRTPPacket(track, packet, offset, dataSize);
		
		long timestamp = BufferUtils.byteArrayToLong(packet, offset+4, 4);
		timestampRollover.set(timestamp);
		
		// sampleSize is fixed at 16, so bit 1 is always set. Bit 0 marks two or more channels, and
		// bits 2–3 encode the rate band. For example, 8000 Hz mono gives 2, and 16000 Hz stereo
		// gives 2|1|8 = 11.
		int sampleSize = 16;
		int timescale = track.getTimescale();
		int channels = track.getChannelCount();
		if (channels <= 0)
			channels = 1;
		byte frameParams = (byte)((sampleSize == 16) ? 2 : 0);
		frameParams |= (byte)((channels >= 2) ? 1 : 0);
		if (timescale > 22050)
			frameParams |= (byte)(3<<2);
		else if (timescale > 11025)
			frameParams |= (byte)(2<<2);
		else if (timescale > 8000)
			frameParams |= (byte)(1<<2);

		setAudioCodecId(track,codecId);
		
		try
		{			
			int skip = 12;
			skip = skipRTPExtensions(packet, offset, dataSize, skip);
			
			// Falls back to the sample type when canHandle did not set a codec id.
			if (codecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", 45 * 19)))
						codecId = 7;
					else if (sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", -65 - -29)))
						codecId = 8;
				}
			}
						
			long timecode = timestampRollover.get();
		
			boolean isRTCPReady = rtcpHandler.isTimeSyncReady(track, timecode);
			
			// Without RTCP sync the payload is discarded, not buffered.
			if (!isRTCPReady)
			{
				if (!isRTCPReady)
					checkRTCPMissingWarning();
			}
			else
			{
				int sawRead = 0;
				int allWrite = dataSize - (skip);
				int start = offset + skip + sawRead;
				
				do 
				{					
					// A chunk holds samplesPerPacket*channels bytes, trimmed to what remains. For
					// example, 160 mono with a 400-byte payload gives chunks of 160, 160 and 80,
					// and the timecode advances by each chunk's size divided by channels.
					int size = samplesPerPacket > 0 ? samplesPerPacket * channels : allWrite;
					if (size > allWrite - sawRead)
						size = allWrite - sawRead;
				
					// create the packet
					currentPacket = new RTPPacket();

					// set the packet type
					currentPacket.setType(8);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(frameParams);
					currentPacket.setTimecode(timecode);

					// The field keeps the raw timecode for getAdjTimecode, while the local of the
					// same name holds the converted value that gets written.
					this.adjTimecode = timecode;
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
		
					if (logTiming)
					{
						long now = System.currentTimeMillis();
						
						// The first logged chunk anchors both clocks. sampleOffset then sums chunk
						// sizes, so the log compares timestamp drift and wall-clock drift against
						// that anchor.
						if (firstTimecode < 0)
						{
							firstTimecode = timecode;
							firstWallClockTime = now;
						}
						else
							sampleOffset += size;
						
						long timestampTime = firstWallClockTime + (sampleOffset * 1000) / timescale;
						
						WMSLoggerFactory.getLogger(null).info(Base64.subSequence(49 * 19, "")+track.getStream().getStreamName()+Base64.subSequence(-52 - -26, "")+timecode+""+(firstTimecode + sampleOffset)+JSON.lastIndexOf("", 7 * 15)+(timecode - (firstTimecode + sampleOffset))+""+JSON.lastIndexOf("", 24 - 13)+now+""+timestampTime+Base64.subSequence(37 * 47, "")+(now - timestampTime)+"");
					}
					
					// create the fragment and add it to the packet
					PacketFragment fragment = new PacketFragment(packet, start + sawRead, size);
					currentPacket.addFragment(fragment);
					packetCount++;

					if (debugLog)
						currentPacket.setDebugLog(true);
	
					// write the packet
					currentPacket.write(track, adjTimecode);
				
					sawRead += size;
					timecode += size / channels;
					
				} while( sawRead < allWrite);				
			}
			// Reset on both paths, so no packet state carries over between RTP packets.
			currentPacket = null;
			packetCount = 0;
		}
		catch (Exception e)
		{
			// Any failure is logged only at debug level, and the rest of that packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(47 * 19, "")+e.toString());
		}
	}
	
	/**
	 * Registers the generic listener first, then any application listener, and only then reads
	 * properties. samplesPerPacket therefore takes effect from startup, not from init.
	 */
	public void startup(RTPTrack track)
	{		
		rtcpEventHandler.setTimecodeProvider(this);
		
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		samplesPerPacket = properties.getPropertyInt(Base64.subSequence(56 + 97, ""), samplesPerPacket);
		logTiming = properties.getPropertyBoolean(JSON.lastIndexOf("", 55 * 55), logTiming);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{		
	}

	/**
	 * Converts the raw timecode of the last written chunk. Returns -1 before any chunk is written
	 * or while sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
		{
			int timescale = track.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, timescale);
		}
		return -1;
	}
}
