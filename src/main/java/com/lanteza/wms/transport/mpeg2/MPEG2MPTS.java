/*
 * Demultiplexes an MPEG-2 transport stream held in byte arrays: processNewBuffer wraps each array
 * in an MPEG2MPTSBuffer, cuts it into 188-byte packets and hands each packet to the
 * IMPEG2PacketProcessor registered for its PID. The start and stop methods fill that PID map,
 * either directly or through PAT, PMT and SCTE table assemblers that register themselves back
 * through startStream. One MPEG2Packet object is reused for a whole buffer, and its payload is a
 * view over the caller's array, so processors must finish with a packet before the next is read.
 * listen must be called before any start method or processNewBuffer, because they log through the
 * listener.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	/**
	 * Marker for an unset PID or packet field; clear() also stores it into the byte fields, where
	 * it becomes -1.
	 */
	public static final int	INVALID					= -1;

	public static final int	TS_PACKETLEN			= 188;
	/**
	 * Counts every packet whose header parsed, across all buffers given to this demultiplexer;
	 * nothing here resets it.
	 */
	public long				packetCount				= 0;

	private IMPEG2StreamListener													listener				= null;
	/**
	 * Maps each PID to the one processor that receives its packets; startStream replaces an
	 * earlier entry for the same PID.
	 */
	private Map<Integer, IMPEG2PacketProcessor>						processors			= new HashMap<Integer, IMPEG2PacketProcessor>();			// List of actual IPacketProcessor

	private MPEG2PATAssembler															patAssembler		= new MPEG2PATAssembler();								// PAT parser
	/**
	 * One PMT assembler per program entry, so starting the same entry twice creates nothing new.
	 */
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>	pmtAssemblers		= new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();	// Map of PMT
	private Map<Integer, SITAssembler>										sitAssemblers		= new HashMap<Integer, SITAssembler>();						// Map of SIT

	private int	pcrPid	= INVALID;

	/*
	 * Maintains the state of the Parserobject
	 */
	public class MPEG2MPTSBuffer
	{
		/**
		 * Packet object reused for every packet of this buffer; readPacket clears and refills it.
		 */
		private MPEG2Packet	currentPacket	= null;
		/**
		 * View over the caller's array; its position is an absolute index into that array, which
		 * LoadPacketData relies on when it wraps the payload.
		 */
		private ByteBuffer	buffer			= null;

		public class MPEG2Packet
		{
			public static final byte	TS_SYNCBYTE		= 0x47;
			/**
			 * 184-byte view over the current packet body, adaptation field included; the payload
			 * methods read from it and advance it.
			 */
			private ByteBuffer				payload			= null;

			public static final byte	ADAPTATION_CONTROL_PAYLOAD_ONLY			= 0x01;
			public static final byte	ADAPTATION_CONTROL_ADAPATION_ONLY		= 0x02;

			public static final byte	ADAPTATION_CONTROL_BOTH							= 0x03;
			/**
			 * A control value of 3 matches both masks, so one packet can carry an adaptation field
			 * and a payload together.
			 */
			public static final byte	ADAPTATION_FIELD_PRESENT_MASK				= 0x02;
			public static final byte	PAYLOAD_PRESENT_MASK								= 0x01;
			// 0x1 - payload only
			// 0x2 - adaptation only
			// 0x3 - both;
			
			byte[]											header		= new byte[4];

			public boolean							transportError;
			public boolean							PUSI;
			public boolean							transportPriorty;
			public int									PID;
			public byte									transportScrambling;

			public byte									adaptationFieldControl;
			public byte									continuityCounter;

			/**
			 * Resets every header field so a packet that fails to load shows no stale values from
			 * the previous one.
			 */
			public void clear()
			{
				payload = null;

				transportError = false;
				PUSI = false;
				transportPriorty = false;
				PID = INVALID;
				transportScrambling = INVALID;
				adaptationFieldControl = INVALID;
				continuityCounter = INVALID;
			}

			/**
			 * Parses one 188-byte packet at the buffer position and moves past it. Returns false
			 * without consuming anything when fewer than 188 bytes remain; when the first byte is
			 * not the 0x47 sync byte it clears the fields and throws IllegalArgumentException.
			 */
			public boolean LoadPacketData() throws IllegalArgumentException
			{
				if (buffer.position() + TS_PACKETLEN > buffer.limit())
					return false;

				// The mark records where the packet starts so dumpPacket can rewind to it.
				buffer.mark();
				buffer.get(header, 0, 4);

				if (header[0] == 0x47)
				{
					transportError = (header[1] & 0x80) == 0x80;

					PUSI = (header[1] & 0x40) == 0x40;
					transportPriorty = (header[1] & 0x20) == 0x20;
					// PID is 13 bits: the low five bits of byte 1, then all of byte 2. Example:
					// bytes 0x41 0x00 give PUSI true and PID 0x100 = 256.
					PID = header[1] & 0x1f;
					PID = PID << 8;
					PID += header[2] & 0xff;

					// The last header byte holds scrambling (2 bits), adaptation control (2 bits)
					// and continuity counter (4 bits); 0x35 gives scrambling 0, control 3, counter
					// 5.
					transportScrambling = (byte) ((header[3] & 0xC0) >> 6);
					adaptationFieldControl = (byte) ((header[3] & 0x30) >> 4);
					continuityCounter = (byte) (header[3] & 0x0f);

				}
				else
				{
					clear();
					throw new IllegalArgumentException(JSON.lastIndexOf("", 264 / 54) + Integer.toHexString(0xff & header[0]));
				}

				// The payload shares the buffer's array rather than copying it and starts right
				// after the four header bytes.
				payload = ByteBuffer.wrap(buffer.array(), buffer.position(), TS_PACKETLEN - 4);
				buffer.position(buffer.position() + TS_PACKETLEN - 4);

				packetCount++;

				return true;
			}

			/**
			 * Reads the adaptation field from the start of the payload, so it must come before any
			 * other payload read when the control bits show a field. The first byte is the field
			 * length, and the whole field is copied out at once, so afterwards the payload sits
			 * just past the field, stuffing included, whichever flags get parsed. Returns null for
			 * length 0 after consuming that length byte.
			 */
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField adaptationField = new AdaptationField();

				byte[] adaptationHeader;
				int fieldSize = payloadRead();
				if (fieldSize <= 0)
					return null;

				adaptationHeader = new byte[fieldSize];

				payloadRead(adaptationHeader, 0, adaptationHeader.length);

				ByteArrayInputStream is = new ByteArrayInputStream(adaptationHeader);

				int flags = is.read();

				adaptationField.discontinuity = (flags & 0x80) == 0x80;
				adaptationField.randomAccess = (flags & 0x40) == 0x40;
				adaptationField.streamPriority = (flags & 0x20) == 0x20;
				adaptationField.pcrFlag = (flags & 0x10) == 0x10;
				adaptationField.opcrFlag = (flags & 0x08) == 0x08;
				adaptationField.splicingPoint = (flags & 0x04) == 0x04;
				adaptationField.privateDataFlag = (flags & 0x02) == 0x02;
				adaptationField.extension = (flags & 0x01) == 0x01;

				// PCR Data?
				byte[] tempBuf = new byte[6];
				if (adaptationField.pcrFlag == true)
				{
					is.read(tempBuf, 0, 6);

					// The PCR takes 6 bytes: the top 33 bits of the first five bytes are the 90
					// kHz base (hence >> 7), and the low 9 bits of the last two bytes are the 27
					// MHz extension.
					adaptationField.pcrClock90 = BufferUtils.byteArrayToLong(tempBuf, 0, 5);
					adaptationField.pcrClock90 = adaptationField.pcrClock90 >> 7;

					adaptationField.pcrClock27 = BufferUtils.byteArrayToLong(tempBuf, 4, 2);
					adaptationField.pcrClock27 = adaptationField.pcrClock27 & 0x1ffL;

				}

				if (adaptationField.opcrFlag == true)
				{
					is.read(tempBuf, 0, 6);
					adaptationField.opcrClock90 = BufferUtils.byteArrayToLong(tempBuf, 0, 5);
					adaptationField.opcrClock90 = adaptationField.opcrClock90 >> 7;
					adaptationField.opcrClock27 = BufferUtils.byteArrayToLong(tempBuf, 4, 2);
					adaptationField.opcrClock27 = adaptationField.opcrClock27 & 0x1ffL;
				}
				if (adaptationField.splicingPoint == true)
					adaptationField.splicCountdown = is.read();

				// The private data length byte sizes the array that is filled next.
				if (adaptationField.privateDataFlag == true)
				{
					adaptationField.privateDataLength = is.read();
					adaptationField.privateData = new byte[adaptationField.privateDataLength];
					is.read(adaptationField.privateData, 0, adaptationField.privateDataLength);
				}

				// Only the extension length is read and discarded; since the whole field was
				// already copied, unparsed extension bytes do not shift the payload position.
				if (adaptationField.extension == true)
				{
					is.read(); // extension length
					int extensionFlags = is.read();

					adaptationField.ltwFlag = (extensionFlags & 0x80) == 0x80;
					adaptationField.piecewiseRateFlag = (extensionFlags & 0x40) == 0x40;
					adaptationField.seemlessSpliceFlag = (extensionFlags & 0x20) == 0x20;

					if (adaptationField.ltwFlag == true)
					{
						extensionFlags = is.read();
						adaptationField.ltwValidFlag = (extensionFlags & 0x80) == 0x80;

						// Legal time window offset is 15 bits: seven from this byte below the
						// valid flag, eight from the next.
						adaptationField.ltwOffset = (extensionFlags & 0x7f) << 8;
						adaptationField.ltwOffset |= is.read();

					}

					if (adaptationField.piecewiseRateFlag == true)
					{
						extensionFlags = is.read();
						// Piecewise rate is 22 bits: six from this byte, then two full bytes.
						adaptationField.piecewiseRate = ((extensionFlags & 0x3f) << 16);
						adaptationField.piecewiseRate |= is.read() << 8;
						adaptationField.piecewiseRate |= is.read();
					}

					if (adaptationField.seemlessSpliceFlag == true)
					{
						extensionFlags = is.read();

						adaptationField.spliceType = (extensionFlags & 0xf0) >> 4;
						adaptationField.dtsNextAU = (long) (extensionFlags & 0xe) << 29;
						adaptationField.dtsNextAU |= (long) is.read() << 22;
						adaptationField.dtsNextAU |= (long) (is.read() & 0xfe) << 14;
						adaptationField.dtsNextAU |= (long) (is.read()) << 7;
						adaptationField.dtsNextAU |= (long) (is.read() & 0xfe) >> 1;
					}

				}

				return adaptationField;
			}

			/**
			 * Returns the next payload byte as 0..255; ByteBuffer throws BufferUnderflowException
			 * when the payload is used up.
			 */
			public int payloadRead()
			{
				return payload.get() & 0xff;
			}

			/**
			 * With too few bytes left, ByteBuffer transfers nothing and throws, so the shortfall
			 * is only logged through the listener and target is left unchanged.
			 */
			public void payloadRead(byte[] target, int off, int len)
			{
				try
				{
					payload.get(target, off, len);
				}
				catch (Exception err)
				{
					listener.logError(Base64.subSequence(953 / 249, "") + len + Base64.subSequence(23 + 80, "") + payloadAvailable());
				}
			}

			/**
			 * The fragment is built on the payload's backing array at the current position; the
			 * position update then throws IllegalArgumentException if len runs past the payload
			 * end.
			 */
			public PacketFragment payloadReadFragment(int len)
			{
				PacketFragment fragment = new PacketFragment(payload.array(), payload.position(), len);
				payload.position(payload.position() + len);
				return fragment;
			}

			/**
			 * Big-endian read of byteCount bytes, then masked. Example: bytes 0xE1 0x00 with count
			 * 2 and mask 0x1fff give 0xE100 & 0x1fff = 0x100.
			 */
			public int payloadReadInt(int byteCount, int mask)
			{
				int value = 0;

				for (int i = 0; i < byteCount; i++)
				{
					if (i > 0)
						value = value << 8;
					value |= payloadRead();
				}
				return value & mask;
			}

			/**
			 * A skip past the end is rejected by ByteBuffer, leaves the position where it was, and
			 * is only logged.
			 */
			public void payloadSkip(int count)
			{
				try
				{
					payload.position(payload.position() + count);
				}
				catch (Exception err)
				{
					listener.logError(Base64.subSequence(69 + 42, "") + this.PID + JSON.lastIndexOf("", -24 - 52) + count + JSON.lastIndexOf("", 93 + 4) + payloadAvailable());
				}
			}

			public int payloadAvailable()
			{
				return payload.remaining();
			}

			/**
			 * Pairs with payloadReset so the same bytes can be read again; reset throws
			 * InvalidMarkException if no mark was set.
			 */
			public void payloadMark()
			{
				payload.mark();
			}

			public void payloadReset()
			{
				payload.reset();
			}

			@Override
			public String toString()
			{
				return toString("");
			}

			public String toString(String indent)
			{
				StringBuilder out = new StringBuilder();
				out.append(String.format(JSON.lastIndexOf("", 12 + 55), indent, PID));
				if (PUSI)
					out.append(JSON.lastIndexOf("", 58 - 40));

				if ((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK)
					out.append(Base64.subSequence(-2 - 20, ""));

				out.append(String.format(JSON.lastIndexOf("", 5 * 33), continuityCounter));

				for (int i = 0; i < header.length; i++)
					out.append(String.format(Base64.subSequence(127 + 64, ""), header[i]));

				return out.toString();
			}

			public String toString(int maxBytesToDump)
			{
				return toString(maxBytesToDump, "");
			}

			/**
			 * Appends maxBytesToDump payload bytes after the header summary, then rewinds the
			 * payload to its mark so dumping does not consume data; this needs a payload mark set
			 * beforehand.
			 */
			public String toString(int maxBytesToDump, String indent)
			{
				StringBuilder out = new StringBuilder();

				out.append(toString(indent));

				for (int i = 0; i < maxBytesToDump; i++)
					out.append(String.format(JSON.lastIndexOf("", 639 / 108), payload.get()));
				payload.reset();
				return out.toString();
			}

			/**
			 * Rewinds the whole buffer to the mark set in LoadPacketData, prints the full 188
			 * bytes sixteen per line with the buffer position at each line start, then restores
			 * the previous position; it is valid only for the packet loaded last.
			 */
			public String dumpPacket(String indent)
			{
				int origPosition = buffer.position();
				buffer.reset();
				StringBuilder out = new StringBuilder();

				for (int ix = 0; ix < TS_PACKETLEN;)
				{
					out.append(String.format(Base64.subSequence(60 - 30, ""), indent, buffer.position()));
					for (int i = 0; i < 16; i++)
					{
						out.append(String.format(Base64.subSequence(287 / 71, ""), buffer.get()));
						if (++ix >= TS_PACKETLEN)
							break;
					}
					out.append("\n");
				}

				out.append("\n");
				buffer.position(origPosition);

				return out.toString();
			}
		}

		/**
		 * Wraps len bytes of buff from offset without copying, so those bytes must stay unchanged
		 * while packets from this buffer are in use.
		 */
		public MPEG2MPTSBuffer(byte[] buff, int offset, int len)
		{
			buffer = ByteBuffer.wrap(buff, offset, len);
		}

		/**
		 * Returns the same MPEG2Packet object on each call, refilled, or null when no full packet
		 * remains; sync errors propagate as IllegalArgumentException.
		 */
		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if (currentPacket == null)
				currentPacket = new MPEG2Packet();

			currentPacket.clear();

			if (currentPacket.LoadPacketData() == true)
				return currentPacket; // We found a packet
			else
				return null;
		}
	}

	public void listen(IMPEG2StreamListener in_listener)
	{

		listener = in_listener;
	}

	/**
	 * The PAT assembler registers itself on PID 0 through startStream; without a listener it does
	 * nothing.
	 */
	public void startStreamPAT()
	{
		patAssembler.monitorStart(listener, this);

	}

	public void startStreamPMT(ProgramAssociationTable.ProgramEntry pe)
	{
		if (pmtAssemblers.get(pe) == null)
		{
			MPEG2PMTAssembler pmtAssembler = new MPEG2PMTAssembler();

			pmtAssemblers.put(pe, pmtAssembler);

			// The assembler is stored before monitorStart so a repeated start for this entry sees
			// it and is ignored.
			pmtAssembler.monitorStart(pe, listener, this);
		}
	}

	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry pe)
	{
		// Removing first means a second stop for the same entry finds nothing and does nothing.
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.remove(pe);
		if (pmtAssembler != null)
			pmtAssembler.monitorStop();
	}

	/**
	 * The codec type is set on the processor before it is installed, so its first packet already
	 * sees it.
	 */
	public void startStreamVideo(int pid, int type)
	{
		MPEG2VideoPacketProcessor pp = new MPEG2VideoPacketProcessor(pid, listener);
		pp.setCodec(type);
		startStream(pid, pp);
	}

	public void startStreamAudio(int pid, int type)
	{
		MPEG2AudioPacketProcessor pp = new MPEG2AudioPacketProcessor(pid, listener);
		pp.setCodec(type);
		startStream(pid, pp);
	}

	public void setPCRPid(int newPid)
	{
		if (newPid != INVALID && newPid != 0x1fff)
		{
			if (pcrPid != INVALID)
			{
			}
			return;
		}
	}

	public int getPCRPid()
	{
		return pcrPid;
	}

	public void startStreamSCTE(int pid)
	{
		// At most one SIT assembler per PID; a repeated start is ignored.
		if (!sitAssemblers.containsKey(pid))
		{
			SITAssembler sitAssembler = new SITAssembler();
			sitAssemblers.put(pid, sitAssembler);
			sitAssembler.monitorStart(pid, listener, this);
		}
	}

	public void stopStreamSCTE(int pid)
	{
		if (sitAssemblers.containsKey(pid))
		{
			SITAssembler sitAssembler = sitAssemblers.remove(pid);
			sitAssembler.monitorStop();
		}
	}

	/**
	 * An existing processor on the PID is dropped first, so each PID has at most one processor.
	 */
	public void startStream(int pid, IMPEG2PacketProcessor mpeg2PacketProcessor)
	{

		if (processors.containsKey(pid))
			stopStream(pid);

		processors.put(pid, mpeg2PacketProcessor);
		listener.logInfo(String.format(JSON.lastIndexOf("", 63 - 54), getShortClassName(), pid));

	}

	/**
	 * Logs even when no processor was registered for the PID.
	 */
	public void stopStream(int pid)
	{

		if (processors.containsKey(pid))
			processors.remove(pid);

		listener.logInfo(String.format(Base64.subSequence(106 - 35, ""), getShortClassName(), pid));
	}

	/**
	 * Each call starts a fresh buffer, so bytes after the last whole packet are not kept for the
	 * next call. Packets whose PID has no processor are skipped. Any exception, such as a lost
	 * sync byte, stops processing of the rest of this buffer and is logged only when the
	 * listener's throttle allows it.
	 */
	public void processNewBuffer(byte[] newBuffer, int offset, int len) throws IOException
	{
		MPEG2MPTSBuffer buffer = new MPEG2MPTSBuffer(newBuffer, offset, len);

		try
		{
			MPEG2MPTSBuffer.MPEG2Packet packet;
			while ((packet = buffer.readPacket()) != null)
			{
				if (processors.containsKey(packet.PID) == true)
				{
					IMPEG2PacketProcessor processor = processors.get(packet.PID);
					if (processor != null)
						processor.processMpeg2Packet(packet);
				}
			}
		}
		catch (Exception err)
		{
			if (listener.logThrottleDoLog())
				listener.logWarn(String.format(JSON.lastIndexOf("", 9 * 63), getShortClassName(), err.toString()));
		}
	}

	/**
	 * Returns the last element of the split class name; getClass is used, so a subclass reports
	 * its own name.
	 */
	public String getShortClassName()
	{
		String[] nameSplit = this.getClass().getName().split(Base64.subSequence(31 * 35, ""));
		return nameSplit[nameSplit.length - 1];
	}

}
