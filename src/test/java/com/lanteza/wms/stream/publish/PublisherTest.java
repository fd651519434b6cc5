package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.stream.ClientlessAppFixture;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;

public class PublisherTest
{
	/** Stream type the fixture registers: keeps what the publisher pushes, in arrival order. */
	public static class RecordingStream extends MediaStream
	{
		public final List<String> events = new ArrayList<String>();
		public final List<byte[]> payloads = new ArrayList<byte[]>();

		private void keep(String kind, long tc, byte[] data, int pos, int size)
		{
			events.add(kind + "@" + tc);
			payloads.add(Arrays.copyOfRange(data, pos, pos + size));
		}
		public void addAudioData(byte[] data, int pos, int size) { keep("audio", audioTC, data, pos, size); }
		public void addVideoData(byte[] data, int pos, int size) { keep("video", videoTC, data, pos, size); }
		public void addDataData(byte[] data, int pos, int size) { keep("data", dataTC, data, pos, size); }
		public void startPublishing() { events.add("start"); }
		public void stopPublishing() { events.add("stop"); }
		public void publish() { events.add("publish"); }
		public void trim() { }
	}

	@Test
	public void publishedPacketsReachTheStreamInOrderAndUnpublishReleasesTheName()
	{
		ClientlessAppFixture app = new ClientlessAppFixture(RecordingStream.class.getName(), null);
		Publisher publisher = Publisher.createInstance(app.appInstance);
		publisher.setPublishDataEvents(false);

		publisher.publish("cam1");
		IMediaStream stream = publisher.getStream();
		RecordingStream rec = (RecordingStream)stream;
		assertEquals("cam1", stream.getName());
		assertSame(stream, app.streams.getStream("cam1"));

		byte[] audio1 = {(byte)0xaf, 1, 0x21, 0x10};
		byte[] video = {0x17, 1, 0, 0, 0, 0x65, 0x01};
		byte[] data = {2, 0, 3, 'o', 'n', 'X'};
		byte[] audio2 = {(byte)0xaf, 1, 0x22};
		publisher.addAudioData(audio1, 0);
		publisher.addVideoData(video, 0, video.length, 10);
		publisher.addDataData(data, 20);
		publisher.addAudioData(audio2, 30);

		assertEquals(Arrays.asList("start", "audio@0", "video@10", "data@20", "audio@30"), rec.events);
		assertArrayEquals(video, rec.payloads.get(1));
		assertArrayEquals(audio2, rec.payloads.get(3));
		assertEquals(30, publisher.getMaxTimecode());
		assertEquals(10, publisher.getLastVideoTimecode());
		assertEquals(20, publisher.getLastDataTimecode());

		publisher.unpublish();
		assertTrue(rec.events.containsAll(Arrays.asList("publish", "stop")));
		assertNull(app.streams.getStream("cam1"));
	}

	@Test
	public void packetsBeforeAStreamExistsAreDroppedWithoutFailing()
	{
		ClientlessAppFixture app = new ClientlessAppFixture(RecordingStream.class.getName(), null);
		Publisher publisher = Publisher.createInstance(app.appInstance);
		publisher.addAudioData(new byte[] {(byte)0xaf, 1}, 5);
		publisher.addVideoData(new byte[] {0x17, 1}, 6);
		assertNull(publisher.getStream());
		assertEquals(-1, publisher.getLastAudioTimecode());
		assertEquals(0, publisher.getMaxTimecode());
	}
}
