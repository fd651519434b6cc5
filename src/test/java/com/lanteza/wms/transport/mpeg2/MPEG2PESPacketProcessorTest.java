package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** PES headers parsed from the transport stream packets of one PID. */
public class MPEG2PESPacketProcessorTest
{
	@Test
	public void pstdBufferSizeReadsItsThirteenBits() throws Exception
	{
		IMPEG2StreamListener listener = (IMPEG2StreamListener)Proxy.newProxyInstance(IMPEG2StreamListener.class.getClassLoader(),
				new Class[] {IMPEG2StreamListener.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
		List<MPEG2PESPacket.PESHeader> headers = new ArrayList<MPEG2PESPacket.PESHeader>();
		MPEG2PESPacketProcessor processor = new MPEG2PESPacketProcessor() {
			{ this.listener = listener; }
			public void handlePESData(int length, MPEG2PESPacket.PESHeader pesHeader)
			{
				if (pesHeader != null)
					headers.add(pesHeader);
			}
		};
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		mpts.startStream(0x100, processor);

		// audio PES on PID 0x100 with a PES extension holding the P-STD buffer: '01', scale 0, size 0x123 (in 128 byte units)
		byte[] ts = new byte[MPEG2MPTS.TS_PACKETLEN];
		Arrays.fill(ts, (byte)0xff);
		byte[] head = {0x47, 0x41, 0x00, 0x10, 0, 0, 1, (byte)0xC0, 0, 0, (byte)0x80, 0x01, 3, 0x10, 0x41, 0x23};
		System.arraycopy(head, 0, ts, 0, head.length);
		mpts.processNewBuffer(ts, 0, ts.length);

		assertEquals(1, headers.size());
		assertEquals(0x123 * 128, headers.get(0).PSTDBufferSize);
	}
}
