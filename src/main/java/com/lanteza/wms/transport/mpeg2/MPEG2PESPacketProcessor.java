/*
 * Turns the MPEG-2 transport packets of one PID into PES payload pieces and parsed PES headers,
 * and hands each piece to the subclass through handlePESData. processMpeg2Packet is the entry
 * point. It stores the packet in currentPacket and then consumes or forwards the adaptation field.
 * On a payload unit start it scans for the 00 00 01 start code, delivers the bytes before it as
 * the tail of the previous PES packet, and parses the new header with processPESHeader. Every
 * helper reads through currentPacket, so they are only valid while processMpeg2Packet runs.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor {
    public static final int INVALID = -1;
    /**
     * Starts as INVALID and is overwritten by checkContinuity with each processed packet's
     * counter.
     */
    public int continuityCounter = INVALID;
    public int PID = INVALID;
    public boolean continuityError = false;
    protected IMPEG2StreamListener listener = null;    
    /**
     * Holds the codec, and is the outer instance for every PESHeader that processPESHeader
     * creates.
     */
    protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();

	private boolean debugLogging = false;
	/**
	 * When true, the adaptation field is parsed and passed to the listener; otherwise it is
	 * skipped using its length byte.
	 */
	private boolean hasAdaptationHeaders = false;
		
	// packet being processed, only set while processMpeg2Packet() runs
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

	public MPEG2PESPacketProcessor() {
	}

	public void notifyAdaptationHeaders(boolean enabled)
	{
		hasAdaptationHeaders = enabled;
	}
	
	public void setCodec(int codec)
	{
		pesPacket.setCodec(codec);
	}

	public int getCodec()
	{
	    return pesPacket.getCodec();
	}

	/**
	 * The length counts bytes still unread in currentPacket's payload, and the subclass must
	 * consume exactly that many, because the header parse or the next delivery continues from the
	 * current read position. The header is null for bytes that continue a PES packet begun
	 * earlier.
	 */
	public abstract void handlePESData(int length, MPEG2PESPacket.PESHeader pesHeader);
	
	/**
	 * Reads currentPacket, so it may only be called while processMpeg2Packet is running.
	 */
	public void checkContinuity()
	{
		continuityCounter = currentPacket.continuityCounter;
	}
	
	/**
	 * Reads payload bytes one at a time, counting a run of zero bytes that any other byte resets,
	 * and stops at a 01 that follows two zeros. The result is the number of bytes before the start
	 * code: for payload AA 00 00 01, four bytes are read and 4 - 3 = 1. If a read throws, the
	 * exception is swallowed and the count so far is returned. The caller rewinds the payload
	 * afterwards, so this scan consumes nothing.
	 */
	public int findPESHeader()
	{
		int bytesRead = 0;
		int zeroCount = 0;
		int b = 0;
		
		try
		{
    		while(true)
    		{
    			b = currentPacket.payloadRead();
    			bytesRead++;
    			if (b == 0)
    				zeroCount++;
    			else if (b == 1)
    			{
    				if (zeroCount == 2)
    				{
    	    			bytesRead-=3;
    					if (listener.logThrottleDoLog())
    						listener.logDebug(String.format(JSON.lastIndexOf("", -58 - 61), currentPacket.PID, bytesRead));
    					return bytesRead;
    				}
    				zeroCount = 0;
    			}
    			else
    				zeroCount = 0;
    		}
		}
        catch(Exception e)
        {
        }	
    	
		return bytesRead;
	}

	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet p) throws IOException
	{		
		// Must be set first, because checkContinuity, findPESHeader and processPESHeader all read
		// through this field.
		currentPacket = p;
		int pesLength = 0;
		MPEG2PESPacket.PESHeader pesHeader = null;

		checkContinuity();				 
			 
    	// adaptation field present?
		if ((currentPacket.adaptationFieldControl & 0x2) == 0x2)
		{
			if (hasAdaptationHeaders)
			{
				AdaptationField afield = currentPacket.adaptationFieldRead();
				listener.adaptationFieldAvailable(afield);
			}
			else
			{
				// The first byte of an unparsed adaptation field is its length, so skipping that
				// many bytes leaves the payload positioned at PES data.
				int length = currentPacket.payloadRead();	
				if (length > 0)
					currentPacket.payloadSkip(length);
			}
		}

        // Marks the payload start so the bytes read by findPESHeader can be undone by the
        // payloadReset below.
        currentPacket.payloadMark();
		if (currentPacket.PUSI) // PUSI indicates start of a PES packet - Payload Unit Start Indicator
		{
			int delimOffset = findPESHeader();     	

	    	currentPacket.payloadReset();

			// A positive offset means the bytes before the start code finish the previous PES
			// packet; they go out with a null header before the new header is parsed. Zero means
			// the start code opens the payload.
			if (delimOffset > 0)
	    		handlePESData(delimOffset, null); // deliver the previous PES payload portion
	    	
	    	// After the reset the whole payload is available again, minus whatever handlePESData
	    	// just consumed.
	    	if (currentPacket.payloadAvailable() > 0)
	    		pesHeader = processPESHeader(); // now parse the start of a new PES packet
		}
		
    	// Whatever is left after any header is the PES data. For a packet without PUSI this is the
    	// entire payload after the adaptation field, delivered with a null header.
    	pesLength = currentPacket.payloadAvailable();
    	if (pesLength > 0)
    		handlePESData(pesLength, pesHeader); // deliver the new PES payload
    	
		// Cleared so that no helper can act on a stale packet between calls.
		currentPacket = null;
	}

	/**
	 * Reads the PES header fields in stream order from the current payload position and leaves the
	 * position at the first byte of PES data.
	 */
	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		MPEG2PESPacket.PESHeader pesHeader = pesPacket.new PESHeader();		
		
        // A prefix other than 1 only logs a throttled warning; parsing goes on regardless.
        pesHeader.startCodePrefix = currentPacket.payloadReadInt(3, 0xffffff);
        if (pesHeader.startCodePrefix != 1 && listener.logThrottleDoLog())
        	listener.logWarn(JSON.lastIndexOf("", 955 / 138)+currentPacket.PID+Base64.subSequence(1221 / 242, "")+pesHeader.startCodePrefix);

        pesHeader.streamId = currentPacket.payloadRead();

        // read PES length
       	pesHeader.length = currentPacket.payloadReadInt(2, 0xffff);
       	
        // does this stream id have an extended header?
        if (pesHeader.streamId != 0xbc && // program_stream_map
        	pesHeader.streamId != 0xbe && // padding_stream
        	pesHeader.streamId != 0xbf && // private_stream_2
        	pesHeader.streamId != 0xf0 && // ECM_stream
        	pesHeader.streamId != 0xf1 && // EMM_stream
          	pesHeader.streamId != 0xff && // program_stream_directory
          	pesHeader.streamId != 0xf2 && // DSMCC
          	pesHeader.streamId != 0xf8)	  // H.222.1 type E
        {

            // read first header byte: 2 bit marker, 2 bit scrambling control, priority, data alignment indicator, copyright, original or copy
            int headerByte1 = currentPacket.payloadRead();
            // Example: 0x84 gives scrambling (8 & 3) = 0, priority false and dataAlignment true,
            // with the other flags false.
            pesHeader.scramblingControl = (headerByte1>>4) & 3;
            pesHeader.priority = (headerByte1 & 0x8) == 0x8;
            pesHeader.dataAlignment = (headerByte1 & 0x4) == 0x4;
            pesHeader.copyright = (headerByte1 & 0x2) == 0x2;        
            pesHeader.originalOrCopy = (headerByte1 & 0x1) == 0x1;
        
            // read second header byte: PTS/DTS flags, ESCR/ES Rate, DSMTrickMode, Additional Copy Info Flag, previous PES packet CRC flag, PES Ext flag
            int headerByte2 = currentPacket.payloadRead();        
            // Example: 0xC0 gives PTSDTSFlags 3, meaning both PTS and DTS follow, with every other
            // flag false.
            pesHeader.PTSDTSFlags = (headerByte2>>6) & 3;
            pesHeader.ESCRFlag = ((headerByte2 & 0x20) == 0x20);
            pesHeader.ESRateFlag = ((headerByte2 & 0x10) == 0x10);
            pesHeader.DSMTrickMode = ((headerByte2 & 0x8) == 0x8);
            pesHeader.additionalCopyInfoFlag = ((headerByte2 & 0x4) == 0x4);
            pesHeader.CRCFlag = ((headerByte2 & 0x2) == 0x2);
            pesHeader.extFlag = ((headerByte2 & 0x1) == 0x1);
                      
            // read PES header sub-fields length and track the number of bytes here
            int pesHeaderBytes = currentPacket.payloadRead();
            // The 3 accounts for the two flag bytes and this length byte, so length becomes the
            // payload size. For example, a length of 1000 with 10 header bytes gives 987. Each
            // optional field read below is then subtracted from pesHeaderBytes.
            pesHeader.length -= (pesHeaderBytes + 3); // subtract this value from total length of PES data portion
            if (pesHeader.length < 0)
            	pesHeader.length = 0;
        
            if (debugLogging)
            {
	            listener.logInfo(JSON.lastIndexOf("", 320 / 80)+ Integer.toHexString(headerByte2));                                
	            listener.logInfo(Base64.subSequence(49 + 61, "")+pesHeader.startCodePrefix);
	            listener.logInfo(JSON.lastIndexOf("", 11 * 53)+Integer.toHexString(pesHeader.streamId));
	            listener.logInfo(Base64.subSequence(17 * 61, "")+pesHeader.length);
	            listener.logInfo(Base64.subSequence(1179 / 252, "")+pesHeader.scramblingControl);
	            listener.logInfo(Base64.subSequence(551 / 149, "")+pesHeader.priority);
	            listener.logInfo(JSON.lastIndexOf("", 21 * 51)+pesHeader.dataAlignment);
	            listener.logInfo(Base64.subSequence(3 * 29, "")+pesHeader.copyright);
	            listener.logInfo(Base64.subSequence(-55 - 40, "")+pesHeader.originalOrCopy);	            
	            listener.logInfo(Base64.subSequence(2 - 41, "")+pesHeader.PTSDTSFlags);
            	listener.logInfo(Base64.subSequence(1113 / 232, "")+pesHeader.ESCRFlag);
	            listener.logInfo(Base64.subSequence(27 - -46, "")+pesHeader.ESRateFlag);
            	listener.logInfo(Base64.subSequence(1061 / 223, "")+pesHeader.DSMTrickMode);
	            listener.logInfo(JSON.lastIndexOf("", 63 - 17)+pesHeader.additionalCopyInfoFlag);
            	listener.logInfo(Base64.subSequence(-18 - 58, "")+pesHeader.CRCFlag);
	            listener.logInfo(Base64.subSequence(550 / 91, "")+pesHeader.extFlag);
	            listener.logInfo(JSON.lastIndexOf("", 546 / 134)+pesHeaderBytes);
	        }
        
            // read the PTS/DTS values
            if ((pesHeader.PTSDTSFlags & 0x2) == 0x2)
            {
	            // The 33-bit PTS is spread over 5 bytes of 3, 8, 7, 8 and 7 value bits; the shifts
	            // drop the marker bits and the left shifts make room for the next group.
	            pesHeader.PTS = 0;
	            pesHeader.PTS += (currentPacket.payloadRead()>>1) & 0x7;
	            pesHeaderBytes--;
	            pesHeader.PTS <<= 8;
	            pesHeader.PTS += currentPacket.payloadRead() & 0xff;
	            pesHeaderBytes--;
	            pesHeader.PTS <<= 7;
	            pesHeader.PTS += (currentPacket.payloadRead()>>1) & 0x7f;
	            pesHeaderBytes--;
	            pesHeader.PTS <<= 8;
	            pesHeader.PTS += currentPacket.payloadRead() & 0xff;
	            pesHeaderBytes--;
	            pesHeader.PTS <<= 7;
	            pesHeader.PTS += (currentPacket.payloadRead()>>1) & 0x7f;
	            pesHeaderBytes--;
        
	            // The DTS is read only when the PTS bit is also set, so a flag value of 1 on its
	            // own reads nothing.
	            if ((pesHeader.PTSDTSFlags & 0x1) == 0x1)
	            {
		            pesHeader.DTS = 0;
		            pesHeader.DTS += (currentPacket.payloadRead()>>1) & 0x7;
		            pesHeaderBytes--;
		            pesHeader.DTS <<= 8;
		            pesHeader.DTS += currentPacket.payloadRead() & 0xff;
		            pesHeaderBytes--;
		            pesHeader.DTS <<= 7;
		            pesHeader.DTS += (currentPacket.payloadRead()>>1) & 0x7f;
		            pesHeaderBytes--;
		            pesHeader.DTS <<= 8;
		            pesHeader.DTS += currentPacket.payloadRead() & 0xff;
		            pesHeaderBytes--;
		            pesHeader.DTS <<= 7;
		            pesHeader.DTS += (currentPacket.payloadRead()>>1) & 0x7f;
		            pesHeaderBytes--;
	            }
            }
            
            if (debugLogging)
				listener.logInfo(JSON.lastIndexOf("", 19 * 15)+Integer.toHexString(currentPacket.PID)+Base64.subSequence(67 + 69, "")+pesHeader.PTSDTSFlags+Base64.subSequence(-3 - 10, "")+pesHeader.PTS+Base64.subSequence(898 / 142, "")+pesHeader.DTS);
            
			if (pesHeader.ESCRFlag)
			{
				// The six ESCR bytes hold 2 skipped bits, then 3, 15 and 15 base bits each
				// followed by a marker bit, then a 9-bit extension.
				currentPacket.payloadRead(pesHeader.escrBuf, 0, 6);
				pesHeaderBytes-=6;
				
				BitReader br = new BitReader(pesHeader.escrBuf);
				br.skip(2);
				pesHeader.ESCRBase += br.getInt(3);
				pesHeader.ESCRBase <<= 15;
				br.skip(1);
				pesHeader.ESCRBase += br.getInt(15);
				pesHeader.ESCRBase <<= 15;
				br.skip(1);
				pesHeader.ESCRBase += br.getInt(15);
				br.skip(1);
				pesHeader.ESCRExt += br.getInt(9);
			}
            
            if (debugLogging)
				listener.logInfo(Base64.subSequence(47 * 9, "")+pesHeader.ESCRBase);
            
            if (pesHeader.ESRateFlag)
            {
	            // Of the 24 bits read, the shift drops the trailing marker bit and the mask keeps
	            // the 22-bit rate below the leading marker bit.
	            pesHeader.ESRate = currentPacket.payloadReadInt(3, 0xffffff);
	            pesHeaderBytes-=3;
	            pesHeader.ESRate>>=1;
	            pesHeader.ESRate&=0x3fffff;
	        }
            
            if (debugLogging)
				listener.logInfo(Base64.subSequence(6 + 61, "")+pesHeader.ESRate);
            
            // The trick-mode byte and the additional-copy-info byte are each skipped, and only
            // counted against the header bytes.
            if (pesHeader.DSMTrickMode)
            {
            	currentPacket.payloadSkip(1);
            	pesHeaderBytes--;
            }
            
            if (pesHeader.additionalCopyInfoFlag)
            {
            	currentPacket.payloadSkip(1);
            	pesHeaderBytes--;
            }
            
            if (pesHeader.CRCFlag)
            {
            	pesHeader.previousPacketCRC = currentPacket.payloadReadInt(2, 0xffff);
            	pesHeaderBytes-=2;
            }
            
            if (debugLogging)
				listener.logInfo(JSON.lastIndexOf("", 34 - -54)+pesHeader.previousPacketCRC);
            
            if (pesHeader.extFlag)
            {
            	int extFlag = currentPacket.payloadRead();
            	pesHeaderBytes--;
            	
            	// Bits 0x0E of the extension flags byte are not interpreted.
            	pesHeader.privateDataFlag = (extFlag & 0x80) == 0x80;
            	pesHeader.packHeaderFieldFlag = (extFlag & 0x40) == 0x40;
            	pesHeader.programPacketSeqCounterFlag = (extFlag & 0x20) == 0x20;
            	pesHeader.PSTDBufferFlag = (extFlag & 0x10) == 0x10;
            	pesHeader.PES2ExtFlag = (extFlag & 0x1) == 0x1;
            	
            	if (pesHeader.privateDataFlag)
            	{
            		// Private data is always a fixed 16 bytes.
            		pesHeader.privateData = new byte[16];
            		currentPacket.payloadRead(pesHeader.privateData, 0, 16);            	
            		pesHeaderBytes-=16;
            	}
            	
            	if (pesHeader.packHeaderFieldFlag)
            	{
	            	// The declared length is clamped to the bytes left in the payload, so the read
	            	// cannot run past this packet.
	            	int packHeaderFieldLength = Math.min(currentPacket.payloadRead(), currentPacket.payloadAvailable());
	            	pesHeaderBytes--;
	            	
	            	pesHeader.packetHeaderBytes = new byte[packHeaderFieldLength];
	            	if (packHeaderFieldLength > 0)
	            	{
	            		currentPacket.payloadRead(pesHeader.packetHeaderBytes, 0, packHeaderFieldLength);
	            		pesHeaderBytes-=packHeaderFieldLength;
	            	}
            	}
            	

            	if (pesHeader.programPacketSeqCounterFlag)
            	{
	            	pesHeader.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7f;
	            	pesHeaderBytes--;
	            	pesHeader.orginalStuffLen = currentPacket.payloadRead() & 0x3f;
	            	pesHeaderBytes--;
            	}
            	
            	if (pesHeader.PSTDBufferFlag)
            	{
            		// The two bytes hold '01', a scale bit and a 13-bit size; scale 1 multiplies
            		// by 1024, otherwise by 128. Example: 0x60 0x10 gives size 16 with scale set,
            		// so 16 << 10 = 16384.
            		int stdBufferFloor = (currentPacket.payloadRead() << 8) | currentPacket.payloadRead();	// '01', scale, 13 bits size
            		pesHeaderBytes-=2;
            		pesHeader.PSTDBufferSize = stdBufferFloor & 0x1fff;
            		if ((stdBufferFloor & 0x2000) == 0x2000)
            			pesHeader.PSTDBufferSize <<= 10;
            		else
            			pesHeader.PSTDBufferSize <<= 7;
            	}
            	
            	if (pesHeader.PES2ExtFlag)
            	{
            		// Only the low 7 bits form the length, which is clamped to the available
            		// payload as with the pack header.
            		int pesExtLen = Math.min(currentPacket.payloadRead() & 0x7f, currentPacket.payloadAvailable());
            		pesHeaderBytes--;
					pesHeader.PESExt2Data = new byte[pesExtLen];
					if (pesExtLen > 0)
					{
						currentPacket.payloadRead(pesHeader.PESExt2Data, 0, pesExtLen);
						pesHeaderBytes-=pesExtLen;
					}
				}
            }
            
            // Header bytes left unread are stuffing and are skipped. A count of zero or below,
            // which happens when the fields read exceed the declared length, skips nothing.
            if (pesHeaderBytes > 0)
            	currentPacket.payloadSkip(pesHeaderBytes);
            
            if (debugLogging)
            {
				listener.logInfo(JSON.lastIndexOf("", 127 - 44)+pesHeader.privateDataFlag);
				listener.logInfo(Base64.subSequence(49 * 31, "")+(pesHeader.privateData==null?JSON.lastIndexOf("", 5 * 17):""+pesHeader.privateData.length+JSON.lastIndexOf("", 123 - 100)+DebugUtils.formatBytesShort(pesHeader.privateData)));
				listener.logInfo(JSON.lastIndexOf("", 82 + 13)+pesHeader.packHeaderFieldFlag);
				listener.logInfo(Base64.subSequence(54 + 44, "")+(pesHeader.packetHeaderBytes==null?JSON.lastIndexOf("", 14 - 5):""+pesHeader.packetHeaderBytes.length+JSON.lastIndexOf("", 43 - 10)+DebugUtils.formatBytesShort(pesHeader.packetHeaderBytes)));
				listener.logInfo(JSON.lastIndexOf("", 799 / 144)+pesHeader.programPacketSeqCounterFlag);
				listener.logInfo(JSON.lastIndexOf("", 31 - 8)+pesHeader.programPacketSequenceCounter);
				listener.logInfo(Base64.subSequence(95 + 84, "")+pesHeader.orginalStuffLen);
				listener.logInfo(Base64.subSequence(23 + 6, "")+pesHeader.PSTDBufferFlag);
				listener.logInfo(Base64.subSequence(55 + 88, "")+pesHeader.PSTDBufferSize);
				listener.logInfo(Base64.subSequence(1410 / 243, "")+pesHeader.PES2ExtFlag);
				listener.logInfo(JSON.lastIndexOf("", 7 * 45)+(pesHeader.PESExt2Data==null?Base64.subSequence(43 * 49, ""):""+pesHeader.PESExt2Data.length+JSON.lastIndexOf("", 23 * 23)+DebugUtils.formatBytesShort(pesHeader.PESExt2Data)));
            }
        }
        else
        {
        	// These stream ids have no optional header, so the data follows directly. It is
        	// limited to the declared length and to what this packet holds. Padding is discarded;
        	// other data is copied into packetDataBytes, leaving only the bytes after it for
        	// handlePESData.
        	int dataLength = Math.min(pesHeader.length, currentPacket.payloadAvailable());
        	if (dataLength < 0)
        		dataLength = 0;
        	if (pesHeader.streamId == 0xbe) // padding_stream
        		currentPacket.payloadSkip(dataLength);
        	else
        	{
        		pesHeader.packetDataBytes = new byte[dataLength];
        		if (dataLength > 0)
        			currentPacket.payloadRead(pesHeader.packetDataBytes, 0, dataLength);        
        	}
        }
        
        return pesHeader;
	}
}
