/*
 * Starts, stops and restarts PMT monitoring for one program taken from a parsed PAT. It then feeds
 * a single transport packet carrying that program's PMT, and records each table the listener
 * receives.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Monitoring of a program's PMT PID in a transport stream. */
public class MPEG2PMTAssemblerTest
{
	@Test
	public void monitoringResumesAfterStopForTheSameProgram() throws Exception
	{
		List<ProgramMapTable> pmts = new ArrayList<ProgramMapTable>();
		IMPEG2StreamListener listener = (IMPEG2StreamListener)Proxy.newProxyInstance(IMPEG2StreamListener.class.getClassLoader(),
				new Class[] {IMPEG2StreamListener.class}, (p, m, a) -> {
					if (m.getName().equals("pmtAvailable"))
						pmts.add((ProgramMapTable)a[0]);
					// A proxy must not return null for a primitive return type, because unboxing
					// would throw, so boolean methods answer false.
					return m.getReturnType() == boolean.class ? false : null;
				});
		// PAT section for program 1 with its PMT on PID 0x100
		MPEG2Section patSection = new MPEG2Section();
		// Section length 13 counts the 5 header bytes, one 4-byte program entry and the 4-byte
		// CRC. The entry maps program 1 to PID 0x100, taken from the low 13 bits of 0xE100.
		patSection.write(new byte[] {0, (byte)0xB0, 13, 0, 1, (byte)0xC1, 0, 0, 0, 1, (byte)0xE1, 0, 0, 0, 0, 0});
		ProgramAssociationTable.ProgramEntry entry = new ProgramAssociationTable(Collections.singletonMap(0, patSection)).programs.get(1);
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		MPEG2PMTAssembler assembler = new MPEG2PMTAssembler();

		// Stopping and then starting again with the same entry must leave PID 0x100 watched once
		// more.
		assembler.monitorStart(entry, listener, mpts);
		assembler.monitorStop();
		assembler.monitorStart(entry, listener, mpts);

		// PMT of program 1 (PCR PID 0x101, no streams) on PID 0x100
		byte[] ts = new byte[MPEG2MPTS.TS_PACKETLEN];
		Arrays.fill(ts, (byte)0xff);
		// PUSI is set on PID 0x100, and the pointer field is 0. Table 2 is followed by the PCR PID
		// 0x101 (low 13 bits of 0xE101) and an empty program info loop.
		byte[] head = {0x47, 0x41, 0x00, 0x10, 0, 2, (byte)0xB0, 13, 0, 1, (byte)0xC1, 0, 0, (byte)0xE1, 0x01, (byte)0xF0, 0, 0, 0, 0, 0};
		System.arraycopy(head, 0, ts, 0, head.length);
		mpts.processNewBuffer(ts, 0, ts.length);

		// Zero deliveries would mean the restart left the PID unwatched, and two would mean it was
		// registered twice.
		assertEquals(1, pmts.size());
		assertEquals(0x101, pmts.get(0).PCR_PID);
	}
}
