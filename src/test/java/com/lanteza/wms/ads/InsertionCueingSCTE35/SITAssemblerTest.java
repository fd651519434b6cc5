/*
 * Feeds one SCTE-35 splice-insert section through SITAssembler and checks the parsed table. It
 * also checks that a lost section reports nothing and that a section with another table id is
 * refused. deliver attaches a reflective proxy listener to the assembler and writes the bytes into
 * one MPEG2Section. It then calls headerNotify, which has to accept the section, and then
 * sectionNotify.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

/** SCTE-35 splice_info_section delivered by the section assembler and parsed into a SpliceInformationTable. */
public class SITAssemblerTest
{
	// splice_insert example of SCTE 35 (2013) 14.2: out of network, PTS 0x07369C02E, break duration 0x00052CCF5, auto return
	private static final String SPLICE_INSERT = "/DAvAAAAAAAA///wFAVIAACPf+/+c2nALv4AUsz1AAAAAAAKAAhDVUVJAAABNWLbowo=";

	private static List<Object> deliver(byte[] sectionBytes, boolean lost) throws Exception
	{
		// Holds the first argument of every sitAvailable and logError call, so a parsed table and
		// an error report both land in one list; an error object would break the cast to
		// SpliceInformationTable in the parse test.
		final List<Object> got = new ArrayList<Object>();
		SITAssembler assembler = new SITAssembler();
		// Every other listener method answers false when it returns boolean and null otherwise, so
		// callbacks the test does not watch do nothing.
		assembler.listener = (IMPEG2StreamListener)Proxy.newProxyInstance(IMPEG2StreamListener.class.getClassLoader(),
			new Class<?>[] { IMPEG2StreamListener.class }, (proxy, m, args) -> {
				if (m.getName().equals("sitAvailable") || m.getName().equals("logError"))
					got.add(args[0]);
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			});
		MPEG2Section section = new MPEG2Section();
		section.write(sectionBytes);
		// Acceptance depends on the first byte, the table id; the second test changes that byte to
		// 0x02 and gets false.
		assertTrue(assembler.headerNotify(section));
		// The lost flag goes straight through; with true the list stays empty, with no table and
		// no error.
		assembler.sectionNotify(section, lost);
		return got;
	}

	@Test
	public void spliceInsertSectionIsParsed() throws Exception
	{
		List<Object> got = deliver(java.util.Base64.getDecoder().decode(SPLICE_INSERT), false);
		// Exactly one callback: the table, and no logError.
		assertEquals(1, got.size());
		SpliceInformationTable sit = (SpliceInformationTable)got.get(0);
		assertEquals(0, sit.protocolVersion);
		assertFalse(sit.encryptedPacket);
		assertEquals(0, sit.ptsAdjustment);
		assertEquals(0xff, sit.cwIndex);

		assertTrue(sit.command instanceof SpliceInsertCommand);
		SpliceEvent ev = ((SpliceInsertCommand)sit.command).event;
		assertEquals(0x4800008FL, ev.spliceEventId);
		assertFalse(ev.spliceEventCancelIndicator);
		assertTrue(ev.outOfNetworkIndicator);
		assertTrue(ev.programSpliceFlag);
		assertFalse(ev.spliceImmediateFlag);
		assertTrue(ev.spliceTime.timeSpecified);
		// A PTS is 33 bits wide, so it is compared as a long.
		assertEquals(0x07369C02EL, ev.spliceTime.ptsTime);
		assertTrue(ev.autoReturn);
		assertEquals(0x00052CCF5L, ev.breakDuration);

		// avail_descriptor (tag 0), 8 bytes starting with "CUEI"
		assertEquals(8, sit.spliceDescriptors.get(0).length);
		// The descriptor's data is read as US-ASCII and only its first four bytes are compared.
		assertEquals("CUEI", new String(sit.spliceDescriptors.get(0).data, 0, 4, "US-ASCII"));
	}

	@Test
	public void otherTablesAndLostSectionsAreNotParsed() throws Exception
	{
		byte[] bytes = java.util.Base64.getDecoder().decode(SPLICE_INSERT);
		// A lost section is dropped without even an error report.
		assertTrue(deliver(bytes, true).isEmpty());

		// Only the table id changes, so headerNotify refuses the section on that byte alone and
		// sectionNotify is never reached; no listener is needed.
		bytes[0] = 0x02; // a PMT section id
		SITAssembler assembler = new SITAssembler();
		MPEG2Section section = new MPEG2Section();
		section.write(bytes);
		assertFalse(assembler.headerNotify(section));
	}
}
