/*
 * Reassembles MPEG-2 PES data from RTP fragments and decodes PES packet headers. The outer packet
 * gathers fragments through addFragment, which also counts their bytes in bufferPos and sets
 * packetStarted; clear resets that state along with the fragments. findPESHeaders joins the
 * fragments with toArray and splits the bytes at each 00 00 01 start code found by findStartCode,
 * keyed by the stream id byte after the code. PESHeader decodes one packet from a ByteBuffer in
 * stream order: the start code, id and length, then the optional header fields selected by its
 * flag bits, then the payload.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{
	public static final int INVALID = -1;
	
	/**
	 * Non-static inner class, so each instance needs an enclosing MPEG2PESPacket; it keeps every
	 * decoded field public for callers to read.
	 */
	public class PESHeader {
		
		/**
		 * Gates the diagnostic prints below; it is private and nothing in the class sets it true.
		 */
		private boolean debugEnabled = false;
		
		public static final int PES_PICTURE_START		=0x00;
		public static final int PES_USER_DATA			=0xB2;
		public static final int PES_SEQUENCE_HEADER		=0xB3;
		public static final int PES_SEQUENCE_ERROR		=0xB4;
		public static final int PES_EXTENSION			=0xB5;
		public static final int PES_SEQUENCE_END		=0xB7;
		public static final int PES_GROUP				=0xB8;
		public static final int PES_PROGRAM_MAP			=0xBC;
		public static final int PES_PRIVATE_STREAM_1	=0xBD;
		public static final int PES_PADDING_STREAM		=0xBE;
		public static final int PES_PRIVATE_STREAM_2	=0xBF;
		public static final int PES_ECM_STREAM			=0xF0;
		public static final int PES_EMM_STREAM			=0xF1;
		public static final int PES_DSMCC_STREAM		=0xF2;
		public static final int PES_H222_TYPE_A			=0xF4;
		public static final int PES_H222_TYPE_B			=0xF5;
		public static final int PES_H222_TYPE_C			=0xF6;
		public static final int PES_H222_TYPE_D			=0xF7;
		public static final int PES_H222_TYPE_E			=0xF8;
		public static final int PES_PROGRAM_STREAM_DIRECTORY=0xFF;
		
		public int startCodePrefix;
		public int streamId;
		
		public int length = INVALID;
		public int scramblingControl;
		public boolean priority;
		public boolean dataAlignment;
		public boolean copyright;
		public boolean originalOrCopy;
		public int PTSDTSFlags;
		public boolean ESCRFlag;
		public boolean ESRateFlag;
		public boolean DSMTrickMode;
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag;
		public boolean extFlag;
		/**
		 * Holds -1 (the int literal widened to long) until a PTS is decoded; DTS below starts the
		 * same way.
		 */
		public long PTS = 0xFFFFFFFF;
		public long DTS = 0xFFFFFFFF;
		public int ESCRBase = 0;
		public int ESCRExt = 0;
		public byte[] escrBuf = new byte[6];
		public int ESRate = 0;
		public int previousPacketCRC = 0;
		
		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;
		
		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;
		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte[] PESExt2Data = null;
	
		public byte[] packetDataBytes = null;
		
		public PESHeader()
		{
			
		}
		
		/**
		 * Reads from the buffer's current position and leaves it just past the packet's data
		 * bytes. It calls array(), so the buffer must be array-backed.
		 */
		public PESHeader(ByteBuffer buffer)
		{
			// Builds the 24-bit prefix from a 16-bit read plus one byte; a mismatch is only
			// printed, and decoding still goes on.
			startCodePrefix=buffer.getShort() & 0xFFFF;	// 2 bytes
			startCodePrefix <<= 8;
			startCodePrefix |= buffer.get()&0xFF;	// 3 bytes
			if (startCodePrefix != 0x000001)
				System.out.println(JSON.lastIndexOf("", 823 / 165) + startCodePrefix);
			
			streamId = buffer.get()&0xFF;	// 4 bytes
			// The length counts the bytes after this field, including the optional header.
			length = buffer.getShort()&0xFFFF;
			if (length == 0) // unbounded: the packet data runs to the end of the buffer
				length = buffer.remaining();
			// These stream ids carry no optional header, so their bytes after the length field are
			// treated as packet data.
			if (streamId != PESHeader.PES_PROGRAM_MAP &&
					streamId != PESHeader.PES_PADDING_STREAM &&
					streamId != PESHeader.PES_PRIVATE_STREAM_2 &&
					streamId != PESHeader.PES_ECM_STREAM &&
					streamId != PESHeader.PES_EMM_STREAM &&
					streamId != PESHeader.PES_PROGRAM_STREAM_DIRECTORY &&
					streamId != PESHeader.PES_DSMCC_STREAM &&
					streamId != PESHeader.PES_H222_TYPE_E
			) {
				// Optional PES Header
				int flags = buffer.get()&0xFF;		// 6
				scramblingControl=(flags >> 4)&3;
				priority=(flags&0x08)==0x08;
				dataAlignment=(flags&0x04)==0x04;
				copyright=(flags&0x02)==0x02;
				originalOrCopy=(flags&0x01)==0x01;
				flags = buffer.get()&0xFF;			// marker bits 7
				PTSDTSFlags=(flags>>6)&3;
				ESCRFlag=(flags&0x20)==0x20;
				ESRateFlag=(flags&0x10)==0x10;
				DSMTrickMode=(flags&0x08)==0x08;
				additionalCopyInfoFlag=(flags&0x04)==0x04;
				CRCFlag=(flags&0x02)==0x02;
				extFlag=(flags&0x01)==0x01;
				int headerDataLength=buffer.get()&0xFF;	// 8
				
				// Leaves only the payload size: the two flag bytes, the header length byte and the
				// header data are removed, e.g. length 2048 with headerDataLength 5 gives 2040. It
				// is clamped so a short packet reads no data.
				length -= headerDataLength+3;
				if (length < 0)
					length = 0;

				
				if (debugEnabled) {
					System.out.println(Base64.subSequence(-19 - 51, "")+Integer.toHexString(flags));
					System.out.println(Base64.subSequence(8 + 102, "")+startCodePrefix);
					System.out.println(Base64.subSequence(27 - 60, "")+Integer.toHexString(streamId));
					System.out.println(Base64.subSequence(673 / 190, "")+length);

					System.out.println(Base64.subSequence(302 / 47, "")+scramblingControl);
					System.out.println(JSON.lastIndexOf("", 14 - 32)+priority);
					System.out.println(Base64.subSequence(86 - 36, "")+dataAlignment);
					System.out.println(Base64.subSequence(45 * 55, "")+copyright);
					System.out.println(JSON.lastIndexOf("", 923 / 244)+originalOrCopy);
					System.out.println(Base64.subSequence(152 / 33, "")+PTSDTSFlags);
					System.out.println(Base64.subSequence(49 - 14, "")+ESCRFlag);
					System.out.println(JSON.lastIndexOf("", 3 - -25)+ESRateFlag);
					System.out.println(JSON.lastIndexOf("", 19 - -28)+DSMTrickMode);
					System.out.println(Base64.subSequence(49 * 29, "")+additionalCopyInfoFlag);
					System.out.println(JSON.lastIndexOf("", 880 / 176)+CRCFlag);
					System.out.println(JSON.lastIndexOf("", 99 - 38)+extFlag);
					System.out.println(JSON.lastIndexOf("", 35 - 28)+headerDataLength);
				}

				if (headerDataLength > 0) {
					// A view limited to the header data, so field reads cannot run into the
					// payload; the outer buffer skips past those bytes in the next step.
					ByteBuffer optionalBuffer = ByteBuffer.wrap(buffer.array(), buffer.position(), headerDataLength); 
					buffer.position(buffer.position() + headerDataLength);
					// The top flag bit means a PTS is present; the DTS is read only when both bits
					// are set (value 3).
					if ((PTSDTSFlags&2)==2)
					{
						// The 33-bit timestamp is 3+8+7+8+7 bits with the marker bits shifted out.
						// Example: bytes 21 00 07 D8 61 give 0, then 0, then 3, then
						// 3*256+216=984, then 984*128+48=126000.
						PTS=0;
						PTS+=(optionalBuffer.get()>>1)&7;	// marker bit 1
						PTS<<=8;
						PTS+=optionalBuffer.get()&0xFF;	// 2
						PTS<<=7;
						PTS+=(optionalBuffer.get()>>1)&0x7F;	// marker bit 3
						PTS<<=8;
						PTS+=optionalBuffer.get()&0xFF;	// 4
						PTS<<=7;
						PTS+=(optionalBuffer.get()>>1)&0x7F;	// marker bit 5

						// 5 bytes
						if ((PTSDTSFlags&1)==1)
						{
							DTS=0;
							DTS+=(optionalBuffer.get()>>1)&7;	// marker bit 1
							DTS<<=8;
							DTS+=optionalBuffer.get()&0xFF;	// 2
							DTS<<=7;
							DTS+=(optionalBuffer.get()>>1)&0x7F;	// marker bit 3
							DTS<<=8;
							DTS+=optionalBuffer.get()&0xFF;	// 4
							DTS<<=7;
							DTS+=(optionalBuffer.get()>>1)&0x7F;	// marker bit 5
						}
					}
					
					if (debugEnabled)
						System.out.println(JSON.lastIndexOf("", 398 / 89)+PTSDTSFlags+JSON.lastIndexOf("", 78 - 76)+PTS+Base64.subSequence(23 * 25, "")+DTS);

					if (ESCRFlag) {
						// Six bytes: 2 reserved bits, then the 33-bit base in 3+15+15 bit parts
						// split by marker bits, then a marker and the 9-bit extension.
						optionalBuffer.get(escrBuf,0,6);
						BitReader br = new BitReader(escrBuf);
						br.skip(2);
						ESCRBase += br.getInt(3);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						
						br.skip(1);
						ESCRExt += br.getInt(9);
					}
						
					if (debugEnabled)
						System.out.println(JSON.lastIndexOf("", 16 + 90)+ESCRBase);

					if (ESRateFlag) {
						// Three bytes form 24 bits; the shift drops the trailing marker bit and
						// the mask keeps the 22-bit rate.
						ESRate=optionalBuffer.getShort()&0xFFFF;
						
						ESRate <<= 8;
						ESRate |= optionalBuffer.get()&0xFF;
						
						ESRate >>= 1;
						
						ESRate &= 0x3FFFFF;
					}
					
					if (debugEnabled)
						System.out.println(JSON.lastIndexOf("", 39 - 27)+ESRate);
					
					// The trick-mode and copy-info fields are one byte each and are skipped only
					// to keep the read position aligned.
					if (DSMTrickMode)
						optionalBuffer.get();
					if (additionalCopyInfoFlag)
						optionalBuffer.get();
					if (CRCFlag)
						previousPacketCRC=optionalBuffer.getShort()&0xFFFF;
	
					if (debugEnabled)
						System.out.println(JSON.lastIndexOf("", 7 - -59)+previousPacketCRC);
					
					if (extFlag) {
						int pesExtFlags = optionalBuffer.get()&0xFF;
						privateDataFlag = (pesExtFlags&0x80) == 0x80;
						packHeaderFieldFlag = (pesExtFlags&0x40) == 0x40;
						programPacketSeqCounterFlag = (pesExtFlags&0x20) == 0x20;
						PSTDBufferFlag = (pesExtFlags&0x10) == 0x10;
						PES2ExtFlag = (pesExtFlags&0x01) == 0x01;
						
						if (privateDataFlag) {
							// Private data has a fixed size of 16 bytes.
							privateData = new byte[16];
							optionalBuffer.get(privateData, 0, 16);	// 128 bits
						}
						if (packHeaderFieldFlag) {
							int packHeaderLength = optionalBuffer.get()&0xFF;
							// The pack header is length-prefixed; a zero length leaves an empty
							// array, not null.
							packetHeaderBytes = new byte[packHeaderLength];
							if (packHeaderLength > 0) {
								optionalBuffer.get(packetHeaderBytes, 0, packHeaderLength);
							}
						}
						
						if (programPacketSeqCounterFlag) {
							// The low 7 bits give the counter; the next byte's low 6 bits give the
							// original stuffing length.
							programPacketSequenceCounter = optionalBuffer.get()&0x7F;
							orginalStuffLen = optionalBuffer.get()&0x3F;
						}
						
						if (PSTDBufferFlag) {
							int pstdBufferValue = optionalBuffer.getShort()&0xFFFF;	// '01', scale, 13 bits size
							// The low 13 bits give the size, and bit 0x2000 picks the unit: 1024
							// bytes if set, otherwise 128. Example: 0x6010 gives 16<<10 = 16384.
							PSTDBufferSize = pstdBufferValue&0x1FFF;
							if ((pstdBufferValue&0x2000) == 0x2000)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;
						}
						
						if (PES2ExtFlag) {
							// Only the low 7 bits of the length byte are used.
							int PESExt2Length = optionalBuffer.get()&0x7F;
							PESExt2Data = new byte[PESExt2Length];
							if (PESExt2Length > 0) {
								optionalBuffer.get(PESExt2Data, 0, PESExt2Length);
							}
						}
					}
					
					if (debugEnabled) {
						System.out.println(Base64.subSequence(821 / 180, "")+privateDataFlag);
						System.out.println(Base64.subSequence(207 / 35, "")+(privateData==null?JSON.lastIndexOf("", 98 + 57):""+privateData.length+JSON.lastIndexOf("", 586 / 191)+DebugUtils.formatBytesShort(privateData)));
						System.out.println(Base64.subSequence(386 / 113, "")+packHeaderFieldFlag);
						System.out.println(Base64.subSequence(37 * 61, "")+(packetHeaderBytes==null?Base64.subSequence(15 - -53, ""):""+packetHeaderBytes.length+Base64.subSequence(333 / 76, "")+DebugUtils.formatBytesShort(packetHeaderBytes)));
						System.out.println(Base64.subSequence(-8 - -52, "")+programPacketSeqCounterFlag);
						System.out.println(Base64.subSequence(-39 - -32, "")+programPacketSequenceCounter);
						System.out.println(JSON.lastIndexOf("", 40 - -57)+orginalStuffLen);
						System.out.println(Base64.subSequence(61 * 33, "")+PSTDBufferFlag);
						System.out.println(JSON.lastIndexOf("", 17 * 57)+PSTDBufferSize);
						System.out.println(JSON.lastIndexOf("", 62 - 55)+PES2ExtFlag);
						System.out.println(Base64.subSequence(5 * 43, "")+(PESExt2Data==null?JSON.lastIndexOf("", 109 - 107):""+PESExt2Data.length+Base64.subSequence(12 - -6, "")+DebugUtils.formatBytesShort(PESExt2Data)));
					}
				}
			}
			
			// the remaining data is the packet data.
			
			if (length > 0) {
				// Padding payload is read and discarded to advance the buffer; any other stream
				// keeps its bytes in packetDataBytes.
				if (streamId == PESHeader.PES_PADDING_STREAM)	{
					buffer.get(new byte[length], 0, length);
				}
				else {
					packetDataBytes = new byte[length];
					buffer.get(packetDataBytes, 0, length);
				}
			}
		}
		
	}


	public int continuityCounter;
	/**
	 * Only reset by clear; nothing shown here sets it.
	 */
	public boolean continuityCouterError;

	/**
	 * Running total of fragment bytes added since the last clear.
	 */
	public int bufferPos = 0;
	
	public boolean packetStarted = false;

	
    public MPEG2PESPacket()
    {
    	clear();
    }
    
    public MPEG2PESPacket(long timecode, long seq)
    {
    	super(timecode, seq);
    	clear();
    }

	public void clear()
	{
		// INVALID marks that no continuity counter has been seen yet.
		continuityCounter = INVALID;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		
		// Also drops the fragments, so a cleared packet can be reused for the next PES.
		clearFragments();
	}
	
	@Override
	public void addFragment(PacketFragment f)
	{
		// Marks the packet as started once any fragment arrives, then adds its length to the total
		// before the superclass stores it.
		packetStarted = true;
		bufferPos += f.getLen();
		super.addFragment(f);
	}
	
	public Map<Integer, ByteBuffer> findPESHeaders()
    {
		// LinkedHashMap keeps slices in first-seen order; a repeated stream id replaces the
		// earlier slice but keeps its first position.
		Map<Integer, ByteBuffer> pesHeaders = new LinkedHashMap<Integer, ByteBuffer>();
		
		byte data[] = this.toArray();
		ByteBuffer buffer = ByteBuffer.wrap(data);
		System.out.println(Base64.subSequence(13 * 53, "")+buffer.limit()+JSON.lastIndexOf("", -24 - 5));
		
		try
        {
		    // A buffer with no start code throws here, and the outer catch returns an empty map.
		    int start = findStartCode(buffer);
		    do {
                // findStartCode leaves the position just after the 01 byte, so this read gets the
                // stream id.
                int streamId = buffer.get() & 0xff;
                int end = 0;
                try
                {
                    if (streamId == PESHeader.PES_PICTURE_START)
                    {
                        // Picture-start slices run on across later start codes until one is
                        // followed by a 00 byte, and end one byte before that start code.
                        do
                        {
                            end = findStartCode(buffer);
                            end--;
                        } while ((buffer.get() & (byte) 0xff) != 0);
                    }
                    else
                    {
                        end = findStartCode(buffer);
                    }
                }
                catch (Exception e)
                {
                    // Running out of bytes while searching ends the last slice at the buffer's
                    // end.
                    end = buffer.limit();
                }

                // Each slice starts at its own 00 00 01 prefix and shares the data array rather
                // than copying it.
                ByteBuffer payload = ByteBuffer.wrap(data, start, end - start);
                pesHeaders.put(streamId, payload);
                System.out.println(String.format(JSON.lastIndexOf("", 910 / 182), streamId, start, end - start));
                start = end;
            } while (buffer.hasRemaining());

        }
        catch (Exception e)
        {
            System.out.println(JSON.lastIndexOf("", 667 / 105) + e.toString());
        }

        return pesHeaders;
    }
	
	// Returns the offset of the next 00 00 01 start code; throws once the buffer is exhausted.
	final private int findStartCode(ByteBuffer buffer)
	{
		// Counts consecutive zero bytes; any other byte resets the run, and 0x01 returns only
		// after a run of exactly two zeros.
		int zeroCount = 0;
		while (true) {
			byte thisByte = buffer.get();
			if (thisByte == 0x00) {
				zeroCount++;
				continue;
			}
			else if (thisByte == 0x01) {
				if (zeroCount == 2) {
					// The position is one past the 01 byte, so subtracting 3 gives the offset of
					// the first zero.
					return buffer.position()-3;
				}
				zeroCount = 0;
				continue;
			}
			zeroCount = 0;
		}
	}

}
