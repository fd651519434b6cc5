/*
 * Checks that the sorter hands a packet to its depacketizer only once even when handling it
 * throws. A stub depacketizer records the low sequence byte of each packet and throws on sequence
 * 2, and three packets are queued in order.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

/** The sorter hands queued RTP packets to the wrapped depacketizer in sequence order from its sender thread. */
public class RTPDePacketizerWrapperPacketSorterTest
{
	@Test
	public void packetWhoseHandlingFailsIsNotHandedOverAgain() throws Exception
	{
		List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new IRTPDePacketizer() {
			public void init(RTPContext c, RTPDePacketizerItem i) {}
			public void setProperties(WMSProperties p) {}
			public WMSProperties getProperties() { return null; }
			public boolean canHandle(RTPTrack t) { return true; }
			public void startup(RTPTrack t) {}
			public void shutdown(RTPTrack t) {}
			public void handleRTCPPacket(SocketAddress a, RTPTrack t, byte[] p, int o, int s) {}
			public RTPReceiverReportHandler getReceiverReportHandler() { return null; }
			public void handleRTPPacket(SocketAddress a, RTPTrack t, byte[] p, int o, int s)
			{
				// Byte 3 is the low byte of the sequence number, the only sequence byte the test
				// sets.
				handled.add(Integer.valueOf(p[o + 3]));
				if (p[o + 3] == 2)
					throw new IllegalStateException("bad packet");
			}
		});
		RTPTrack track = new RTPTrack("video");
		for (int seq = 1; seq <= 3; seq++)
			sorter.handleRTPPacket(null, track, new byte[] {(byte)0x80, 96, 0, (byte)seq, 0, 0, 0, 0, 0, 0, 0, 1}, 0, 12);

		long end = System.currentTimeMillis() + 5000;
		while (!handled.contains(3) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The extra pause gives the sender thread time to hand packet 2 over again, so a retry
		// would show up in the count.
		Thread.sleep(100);
		sorter.shutdown(track);

		// Reading a synchronized list through subList needs its lock held while the sender thread
		// may still add; the min guard keeps subList from throwing when fewer than three arrived.
		synchronized (handled)
		{
			assertEquals(List.of(1, 2, 3), handled.subList(0, Math.min(3, handled.size())));
			assertEquals(3, handled.size());
		}
	}
}
