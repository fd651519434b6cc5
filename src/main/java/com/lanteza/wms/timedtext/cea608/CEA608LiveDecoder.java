/*
 * Decodes CEA-608 captions carried in H.264 SEI user data of a live stream. Each H.264 video
 * packet's caption SEI messages are buffered by presentation time (decode time plus composition
 * offset). Each packet then releases the buffered messages whose time is not past its own decode
 * time. Released messages are unpacked into byte pairs, wrapped as timed entries and fed to the
 * converter. After each packet the converter is flushed if captions have gone idle, and any
 * finished captions or XDS data are handed to the registered listeners.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveDecoder implements IMediaStreamH264SEINotify
{	
	private final static Class<CEA608LiveDecoder> loggerClass = CEA608LiveDecoder.class;
	private boolean logRaw608AsSCC = false;
	private boolean logRaw608 = false;
	/**
	 * Cap on warning messages logged by this decoder; warnMessageCount counts those already
	 * logged.
	 */
	private int maximumWarnMessages = 20;
	private int warnMessageCount = 0;
	/**
	 * Milliseconds without a caption-bearing packet after which the converter is flushed.
	 */
	private int idleTimeToFlushDecoder = 250;
	/**
	 * Decode time of the last packet that held a caption SEI message; -1 until one arrives, so the
	 * idle check passes from timecode 249 on.
	 */
	private long lastCaptionTimecode = -1;
	private Set<ICEA608CaptionListener> captionListeners = new HashSet<ICEA608CaptionListener>();
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	private IMediaStream stream = null;
	/**
	 * Sorted by timecode so flushMessagesUpTo can stop at the first key newer than the range.
	 */
	private SortedMap<Long, H264SEIMessages> messagesByTimecode = new TreeMap<Long, H264SEIMessages>();
	
	public CEA608LiveDecoder(IMediaStream stream)
	{ 
		this.stream = stream;
		// Registers itself at construction, so SEI callbacks may start before any caption listener
		// is added.
		stream.addVideoH264SEIListener(this);
	}

	public void addCaptionListener(ICEA608CaptionListener listener) 
	{
		synchronized(captionListeners)
		{
			captionListeners.add(listener);
		}
	}
	
	public void removeCaptionListener(ICEA608CaptionListener listener) 
	{
		synchronized(captionListeners)
		{
			captionListeners.remove(listener);
		}
	}
	
	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions) 
	{
		ArrayList<ICEA608CaptionListener> listeners = null;
		synchronized(captionListeners)
		{
			// The set is copied under the lock and listeners are called outside it, so a listener
			// may add or remove listeners during a callback without blocking or breaking the
			// iteration.
			listeners = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener listener:listeners)
			listener.onCaptionsAdded(this, captions);
	}
	
	public void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands) 
	{
		ArrayList<ICEA608CaptionListener> listeners = null;
		synchronized(captionListeners)
		{
			listeners = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener listener:listeners)
			listener.onXDSAdded(this, xdsCommands);
	}
		
	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages)
	{
		// Only packets with FLV video codec id 7 (H.264) are decoded.
		if(FLVUtils.getVideoCodec(packet) != 7)
			return;
		
		try
		{
			// add the composition time offset from the video packet
			long ts = packet.getAbsTimecode();
			byte[] data = packet.getData();
			// Bytes 2 to 4 of the FLV video data hold the 24-bit composition time offset, so a
			// packet decoded at 1000 with offset 66 files its captions under 1066.
			if(data.length >= 5)
				ts += BufferUtils.byteArrayToLong(data, 2, 3);
			
			if(seiMessages.getMessageCount() > 0)
			{
				for(int i=0;i<seiMessages.getMessageCount();i++)
				{
					H264SEIMessage seiMessage = seiMessages.getMessage(i);
					if(CEA608SEIMessageUtils.isCEA608Caption(seiMessage))
					{
						lastCaptionTimecode = packet.getAbsTimecode();
						storeMessage(ts, seiMessage);
					}
				}
			}
			
			// Releasing by decode time while storing by presentation time holds back captions of
			// reordered frames: the 1066 entry waits until a packet with decode time 1066 or later
			// arrives, putting captions in display order.
			flushMessagesUpTo(packet.getAbsTimecode());
			
			// flush the decoder once no caption has arrived for idleTimeToFlushDecoder ms
			long currentTimecode = packet.getAbsTimecode();
			// With the default 250 ms and a last caption at 5000, every packet from decode time
			// 5250 on flushes the converter.
			if( (lastCaptionTimecode+idleTimeToFlushDecoder) <= currentTimecode )
			{
				parser.flush();
			}

			// Checked after the flush so text the flush completes is delivered in the same call.
			if( parser.hasPendingCaption() )
			{
				notifyCaptionsAdded(parser.getPendingCaptions());
			}
			
			if( parser.hasPendingXDSData() )
			{
				notifyXDSAdded(parser.getPendingXDSData());
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.lastIndexOf("", 32 + 93)+e.toString(), e);
			e.printStackTrace();
		}		
	}

	/**
	 * Messages sharing a presentation time are kept together in arrival order.
	 */
	private final void storeMessage(long ts, H264SEIMessage seiMessage)
	{
		H264SEIMessages messages = messagesByTimecode.get(ts);
		if(messages == null)
		{
			messages = new H264SEIMessages();
			messagesByTimecode.put(ts, messages);
		}		
		
		messages.addMessage(seiMessage);
	}
	
	/**
	 * iterate through the timecodes that are not newer than rangeTimecode, extract
	 * all the caption related sei messages and pass them to the decoder for 
	 * processing.
	 */
	private final void flushMessagesUpTo(long rangeTimecode)
	{
		if(messagesByTimecode.isEmpty())
			return;
		
		// get all the times that are in the range that we wish to 
		// pass to the decoder. 
		Set<Long> keys = messagesByTimecode.keySet();
		// Keys are collected first and removed in a second pass, because removing from the map
		// while iterating its key set would throw ConcurrentModificationException.
		ArrayList<Long> eraseTimecodes = new ArrayList<Long>();
		for(Long ts:keys)
		{
			if(ts <= rangeTimecode)
				eraseTimecodes.add(ts);
			else
				break;
		}
		
		for(Long ts:eraseTimecodes)
		{
			if(ts <= rangeTimecode)
			{
				// Removing the entry as it is processed means no timecode is decoded twice.
				H264SEIMessages messages = messagesByTimecode.remove(ts);
				if(messages.isEmpty())
					continue;
				
				int messageCount = messages.getMessageCount();
				for(int i=0;i<messageCount;i++)
				{
					H264SEIMessage seiMessage = messages.getMessage(i);
					processSEIMessage(ts, seiMessage);
				}						
			}
			else
				break;
		}	
	}
	
	private final WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(loggerClass);
	}
	
	/**
	 * Parses one caption SEI payload as ITU-T T.35 user data followed by a cc_data block of
	 * byte-pair triples. Each valid triple becomes a CEA608Command, and the batch is passed to the
	 * converter as one TimedTextCEA608 with equal start and end times.
	 */
	private final void processSEIMessage(long timecode, H264SEIMessage seiMessage) 
	{
		try {
			
				boolean isOk = true;
			
				byte[] sei = seiMessage.getPayloadBuffer();
				int psize = sei.length;
				int seiOffset = seiMessage.getPayloadOffset();
				
				if( logRaw608 ) {
					getLogger().info(String.format(JSON.lastIndexOf("", 370 / 117),this.stream.getContextStr(),DebugUtils.formatBytesInSingleRow(sei, seiOffset, psize)));
				}
				
				// The single-pass do/while lets each failed check break out to the end without
				// nesting.
				do
				{
					int msgStart = seiOffset;
					
					// At least 10 bytes past the offset are needed before the header fields are
					// read.
					if((msgStart + 10) > psize)
					{
						isOk = false;
						break;					
					}
					
					// skip the country code (1 byte), provider code (2 bytes) and user identifier (4 bytes)
					seiOffset += 7;
					// The user type code byte is read only to step past it.
					int itu_t_35_p1_userTypeCode = sei[seiOffset++];
					
					boolean processAdditionalData = (sei[seiOffset] & 0x40) > 0 ? true : false;
					boolean emFlag = (sei[seiOffset] & 0x20) > 0 ? true : false;
					// The low five bits give the number of three-byte triples, 0 to 31.
					int ccCount = sei[seiOffset++] & 0x1f;
			
					// nothing is decoded unless this flag is set
					if(!processAdditionalData)
						break;
					
					// skip the byte following the cc count
					seiOffset++;
										
					// Every triple must fit in the buffer, so a count of 4 needs 12 bytes after
					// the offset.
					if((seiOffset + (ccCount * 3)) > psize)
					{
						isOk = false;
						break;					
					}

					ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();
					
					for (int i = 0; i < ccCount; i++) 
					{
						byte marker = sei[seiOffset++];
						boolean validCommand = (marker & 0x4) > 0 ? true : false;
						// Bit 0x04 of the marker flags a valid pair and its low two bits are kept
						// as the field; 0 and 1 are the fields switched by setEnableField1 and
						// setEnableField2.
						short field = (short) (marker & 0x3);

						if (validCommand)
						{
							// Both bytes are masked so Java's sign extension of bytes cannot spill
							// into the other half: 0x94 then 0x2C gives 0x942C.
							short cmd = (short) ((sei[seiOffset++] << 8) & 0xFF00);
							cmd |= sei[seiOffset++] & 0xFF;
							
							CEA608Command ccCommand = new CEA608Command(field, cmd);
							
							commands.add(ccCommand);
						}						
						else
							seiOffset += 2;
					}	
	
					if( isOk )
					{						
						// A payload whose triples are all invalid produces nothing for the
						// converter.
						if(!commands.isEmpty())
						{
							// create the timed text
							TimedTextCEA608 captionEntry = new TimedTextCEA608(timecode, timecode, commands.toArray(new CEA608Command[commands.size()]));
							
							// output the timed text in SCC format
							if( logRaw608AsSCC && captionEntry.hasParseableCommands() )
							{
								getLogger().info(String.format(Base64.subSequence(127 - 13, ""),this.stream.getContextStr(),captionEntry.getSCCRepresentation()));
							}
							
							// The converter accumulates state across calls; finished captions are
							// collected in onVideoH264Packet through hasPendingCaption.
							parser.processNext(captionEntry);
						}
					}
					else
					{
						if( maximumWarnMessages <= 0 || (warnMessageCount < maximumWarnMessages))
						{
							getLogger().warn(String.format(Base64.subSequence(-39 - -11, ""),Base64.subSequence(-10 - -37, ""),this.stream.getContextStr(),DebugUtils.formatBytes(sei, seiMessage.getPayloadOffset(), seiMessage.getPayloadLen(), false)));
							warnMessageCount++;
						}
					}

				} while (false);
		} catch (Exception e) {
			getLogger().error(Base64.subSequence(100 + 16, "")+e.toString(), e);
			e.printStackTrace();
		}
		
	}
	
	public int getIdleTimeToFlushDecoder() {
		return idleTimeToFlushDecoder;
	}

	public void setIdleTimeToFlushDecoder(int timeMS) {
		// No range check is made; a zero or negative value makes every packet flush the converter.
		this.idleTimeToFlushDecoder = timeMS;
	}
	
	public boolean isLogRaw608AsSCC() {
		return logRaw608AsSCC;
	}

	public void setLogRaw608AsSCC(boolean log608As608) {
		this.logRaw608AsSCC = log608As608;
	}
	
	public void setMaximumWarnMessages(int count) {
		maximumWarnMessages = count;
	}
	
	public int getMaximumWarnMessages() {
		return maximumWarnMessages;
	}
	
	public boolean isLogRaw608() {
		return logRaw608;
	}
	
	public void setLogRaw608AsRaw(boolean logRaw608_as_raw) {
		this.logRaw608 = logRaw608_as_raw;
	}
	
	/**
	 * Field 1 is field value 0 in the converter and field 2 is value 1, matching the low bits of
	 * each triple's marker byte.
	 */
	public void setEnableField1(boolean enable) {
		if( parser == null ) 
			return;
		parser.setFieldEnabled((short)0,enable);
	}
	
	public boolean isField1Enabled() {
		if( parser == null ) 
			return false;
		return parser.isFieldEnabled((short)0);
	}

	public void setEnableField2(boolean enable) {
		if( parser == null ) 
			return;
		parser.setFieldEnabled((short)1,enable);
	}
	
	public boolean isField2Enabled() {
		if( parser == null )
			return false; 
		return parser.isFieldEnabled((short)1);
	}
	
	public void setVerboseLogging(boolean verbose) {
		if( parser == null ) 
			return;
		parser.setDebugVerboseParsing(verbose);
	}
	
	public boolean isVerboseLogging() {
		if( parser == null )
			return false;
		return parser.isDebugVerboseParsing();
	}
	
	public void setXDSParsingEnabled(boolean enable) {
		if( parser == null ) 
			return;
		parser.setXDSParsingEnabled(enable);
	}
	
	public boolean isXDSParsingEnabled() {
		if( parser == null )
			return false;
		return parser.isXDSParsingEnabled();
	}

	public IMediaStream getStream() {
		return stream;
	}
}
