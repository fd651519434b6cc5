/*
 * Reassembles PSI sections from one PID's packets and hands them to listeners in two stages. Once
 * headerLengthMin bytes, or the whole section, have arrived, each listener is asked through
 * headerNotify. Only those that return true receive sectionNotify. Continuity counters drop
 * repeated packets, and a gap abandons the partial section unless the adaptation field flags a
 * discontinuity. An abandoned section reaches its subscribers with isTimeout true. The current
 * section, its subscribers and the last counter are kept across calls without locking.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rebuilds the PSI sections (PAT, PMT, SIT, ...) carried in the transport packets of one PID
 * (ISO/IEC 13818-1, 2.4.4). A section may start anywhere in a packet (after the pointer field),
 * span several packets, and several sections may share one packet.
 */
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	/**
	 * Copy-on-write, so the loops in processMpeg2Packet and notifyHeader iterate a snapshot and
	 * listeners can be added or removed meanwhile.
	 */
	public List<IMPEG2SectionListener> listeners = new CopyOnWriteArrayList<IMPEG2SectionListener>();

	private int headerLengthMin = 8;
	private MPEG2Section section = null;
	private boolean headerNotified = false;
	/**
	 * Listeners that accepted the current section. It is cleared whenever a section starts,
	 * completes or is abandoned.
	 */
	private List<IMPEG2SectionListener> sectionListeners = new ArrayList<IMPEG2SectionListener>();
	/**
	 * -1 until the first payload packet, so that packet is never checked against a previous
	 * counter.
	 */
	private int lastContinuityCounter = -1;

	public MPEG2SectionAssembler()
	{
	}

	/**
	 * Number of section bytes that must have arrived before the listeners are asked whether they
	 * want the section.
	 */
	public void setHeaderLengthMin(int headerLengthMin)
	{
		this.headerLengthMin = headerLengthMin;
	}

	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		boolean discontinuity = false;
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			AdaptationField field = packet.adaptationFieldRead();
			if (field != null)
			{
				discontinuity = field.discontinuity;
				for (IMPEG2SectionListener listener : listeners)
					listener.adaptationHeader(field);
			}
		}

		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) == 0)
			return;

		int continuityCounter = packet.continuityCounter & 0x0f;
		// A repeated counter marks a duplicate packet, which is dropped. Any other value than
		// last+1 mod 16 loses the partial section. For example, after 15 only 0 continues it.
		if (lastContinuityCounter >= 0 && !discontinuity)
		{
			if (continuityCounter == lastContinuityCounter)
				return; // duplicate packet
			if (continuityCounter != ((lastContinuityCounter + 1) & 0x0f))
				abandonSection();
		}
		lastContinuityCounter = continuityCounter;

		int available = packet.payloadAvailable();
		if (available <= 0)
			return;

		byte[] data = new byte[available];
		packet.payloadRead(data, 0, available);

		int pos = 0;
		if (packet.PUSI)
		{
			// Pointer field. The bytes before it finish the previous section. For example, pointer
			// 4 sends data[1..4] to the old section, and new sections start at data[5].
			int pointer = data[0] & 0xff;
			pos = 1;
			if (section != null)
			{
				appendData(data, pos, Math.min(pointer, available - pos));
				// If the pointer bytes did not complete the previous section, it cannot run past a
				// new section start, so it is abandoned.
				if (section != null)
					abandonSection();
			}

			pos = 1 + pointer;
			// A 0xff table_id byte is stuffing and ends the sections in this packet.
			while (pos < available && (data[pos] & 0xff) != 0xff)
			{
				startSection();
				pos = appendData(data, pos, available - pos);
				if (section != null)
					break; // continues in the next packet
			}
		}
		else if (section != null)
		{
			appendData(data, pos, available);
		}
	}

	private final void startSection()
	{
		section = new MPEG2Section();
		headerNotified = false;
		sectionListeners.clear();
	}

	private final int appendData(byte[] data, int pos, int len)
	{
		if (len <= 0)
			return pos;

		byte[] chunk = new byte[len];
		System.arraycopy(data, pos, chunk, 0, len);

		int consumed = 0;
		try
		{
			consumed = section.write(chunk);
		}
		catch (Exception e)
		{
			// After a write failure the rest of the chunk is skipped along with the section.
			abandonSection();
			return pos + len;
		}

		int written = section.bytesWritten();
		int sectionLength = written >= 3 ? section.getSectionLength() : -1;
		// Complete once written reaches section_length + 3. For example, a section_length of 13
		// needs 16 bytes.
		boolean complete = sectionLength >= 0 && written >= sectionLength + 3;

		if (!headerNotified && (written >= headerLengthMin || complete))
			notifyHeader();

		if (complete)
		{
			MPEG2Section completeSection = section;
			section = null;
			for (IMPEG2SectionListener listener : sectionListeners)
			{
				// Rewound before each listener so every one reads from the start.
				completeSection.rewind();
				listener.sectionNotify(completeSection, false);
			}
			sectionListeners.clear();
		}

		// Bytes the section did not take belong to the next section, which the loop in
		// processMpeg2Packet starts.
		return pos + consumed;
	}

	private final void notifyHeader()
	{
		headerNotified = true;
		sectionListeners.clear();
		for (IMPEG2SectionListener listener : listeners)
		{
			if (listener.headerNotify(section))
				sectionListeners.add(listener);
		}
	}

	private final void abandonSection()
	{
		if (section != null)
		{
			MPEG2Section lostSection = section;
			section = null;
			for (IMPEG2SectionListener listener : sectionListeners)
				listener.sectionNotify(lostSection, true);
		}
		sectionListeners.clear();
		headerNotified = false;
	}
}
