/*
 * Runs one LivePlayer.play call from a live source holding a single key video packet to an
 * in-memory output with the switch flag set, and checks that bytes were counted and written. The
 * player reaches the viewing stream only through a proxy whose getParent returns it.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.VHost;

/**
 * The LivePlayer's play loop, fed from a live stream's play packets (as LiveReceiver leaves them)
 * and sending to a playing stream of an RTMP client. The playing stream answers the play/switch
 * status messages itself (sendLivePlayStart/Switch), which need a connected client; here they send nothing.
 */
public class LivePlayerTest
{
	/**
	 * Stubs what the player would otherwise need a connected client for: the viewer stays open,
	 * and its start and switch messages, play notice, trim and publish do nothing.
	 */
	static class Viewer extends MediaStream
	{
		final Client client = new Client(new VHost("test"), 1);
		public IClient getClient() { return client; }
		public boolean isOpen() { return true; }
		public int sendLivePlayStart(OutputStream os, String streamName, long tc, long sttc) { return 0; }
		public int sendLivePlaySwitch(OutputStream os, String streamName, long tc) { return 0; }
		public void notifyActionPlay(String streamName, double start, double len, int flags) { }
		public void trim() { }
		public void publish() { }
	}

	static class LiveSource extends MediaStream
	{
		final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		/**
		 * The player reads the source's packets through this list, so adding to it is how the test
		 * feeds packets in.
		 */
		public List<AMFPacket> getPlayPackets() { return packets; }
		public void trim() { }
		public void publish() { }
	}

	@Test
	public void switchingToAStreamWithoutMetaDataProviderSendsItsPackets()
	{
		Viewer viewer = new Viewer();
		LivePlayer player = new LivePlayer((IMediaStreamPlay)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {IMediaStreamPlay.class}, (proxy, m, args) -> m.getName().equals("getParent") ? viewer : null));
		LiveSource source = new LiveSource();
		// The source has no metadata provider, which is the case the test name refers to.
		assertNull(source.getMetaDataProvider());
		AMFPacket key = new AMFPacket(9, 1, 7);
		key.addData(new byte[] {0x17, 1, 0, 0, 0, 0x65, 0x01}, 0, 7);
		key.setAbsTimecode(1000);
		key.setSeq(1);
		source.packets.add(key);

		player.sendPlaySwitch = true;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] byteCnt = new long[8];
		player.play(source, out, new AMFObj(3, 0), new AMFObj(3, 0), new AMFObj(3, 0), byteCnt);
		// Slot 2 of the counters must hold exactly the 7 bytes added to the key packet.
		assertEquals(7, byteCnt[2]);
		assertTrue(out.size() > 0);
	}
}
