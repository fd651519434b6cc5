package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

/** CEA-608 byte pairs (as carried in H.264 SEI) turned into timed text captions. */
public class CEA608ToTimedTextConverterTest
{
	private static int oddParity(int b)
	{
		b &= 0x7f;
		return Integer.bitCount(b) % 2 == 0 ? b | 0x80 : b;
	}

	private static CEA608Command cc(int field, int pair)
	{
		return new CEA608Command((short)field, (short)((oddParity(pair >> 8) << 8) | oddParity(pair)));
	}

	private static List<TimedTextEntry> feed(CEA608ToTimedTextConverter conv, long time, CEA608Command... commands)
	{
		conv.processNext(new TimedTextCEA608(time, time, commands));
		return conv.getPendingCaptions();
	}

	@Test
	public void popOnCaptionIsShownAtEndOfCaptionAndClearedByEraseDisplay()
	{
		CEA608ToTimedTextConverter conv = new CEA608ToTimedTextConverter();
		// control codes come doubled, as broadcast; RCL, ENM, PAC row 15, "HI", a pair with bad parity, " !", EOC
		List<TimedTextEntry> got = feed(conv, 1000, cc(0, 0x1420), cc(0, 0x1420), cc(0, 0x142e), cc(0, 0x142e),
			cc(0, 0x1460), cc(0, 0x1460), cc(0, 0x4849), new CEA608Command((short)0, (short)0x2121), cc(0, 0x2021),
			cc(0, 0x142f), cc(0, 0x142f));
		assertEquals(1, got.size());
		assertEquals("HI !", got.get(0).getText());
		assertEquals(1000, got.get(0).getStartTime());

		// EDM: an empty caption marks the end of the one shown
		got = feed(conv, 2500, cc(0, 0x142c), cc(0, 0x142c));
		assertEquals(1, got.size());
		assertEquals("", got.get(0).getText());
		assertEquals(2500, got.get(0).getStartTime());
	}

	@Test
	public void rollUpLineIsEmittedOnCarriageReturn()
	{
		CEA608ToTimedTextConverter conv = new CEA608ToTimedTextConverter();
		assertTrue(feed(conv, 4000, cc(0, 0x1425), cc(0, 0x1460), cc(0, 0x4142)).isEmpty());
		List<TimedTextEntry> got = feed(conv, 4500, cc(0, 0x142d));
		assertEquals(1, got.size());
		assertEquals("AB", got.get(0).getText());
		assertEquals(4000, got.get(0).getStartTime());
		assertEquals(4500, got.get(0).getEndTime());

		got = feed(conv, 5000, cc(0, 0x4344), cc(0, 0x142d));
		assertEquals("CD", got.get(0).getText());
		assertEquals(4500, got.get(0).getStartTime());
	}

	@Test
	public void xdsContinuePacketOfFutureClassIsAppendedToItsStartedPacket()
	{
		// the validity check compares command names, which are not given here: take every command as valid
		CEA608ToTimedTextConverter conv = new CEA608ToTimedTextConverter() {
			public boolean isValidXDSCommand(short command) { return true; }
		};
		conv.setXDSParsingEnabled(true);
		// field 2: future-class program name start, "AB", its continue code, "CD", end
		conv.processNext(new TimedTextCEA608(0, 0, new CEA608Command[] {cc(1, 0x0303), cc(1, 0x4142),
			cc(1, 0x0403), cc(1, 0x4344), cc(1, 0x0f00)}));
		List<XDSCommand> got = conv.getPendingXDSData();
		assertEquals(1, got.size());
		assertEquals(0x0303, got.get(0).getCommand());
		assertEquals("ABCD", got.get(0).getBytesAsString());
	}
}
