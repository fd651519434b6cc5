package com.lanteza.wms.stream.record;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.stream.ClientlessAppFixture;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.publish.Publisher;

/**
 * A recording stream fed by a Publisher, as a published "record" stream is fed.
 * The file itself is not checked: MediaStreamRecordWriter hands packets to the writer through
 * a map whose keys are hidden strings (all ""), so at run time the writer thread cannot get
 * its packet lists; what is checked is the receiver side and that unpublish then still ends.
 */
public class MediaStreamRecordTest
{
	private static ClientlessAppFixture recordApp()
	{
		ClientlessAppFixture app = new ClientlessAppFixture(MediaStreamRecord.class.getName(), null);
		app.vhost.getMediaWriters().getMediaWriterDefs().put("",
				new MediaWriterItem("", "com.lanteza.wms.mediawriter.flv.MediaWriterFLV"));
		return app;
	}

	@Test(timeout = 20000)
	public void receiverAssemblesChunkedPacketsAndUnpublishEndsEvenWhenTheWriterFails()
	{
		ClientlessAppFixture app = recordApp();
		Publisher publisher = Publisher.createInstance(app.appInstance);
		publisher.publish("rec1", "record");
		IMediaStream stream = publisher.getStream();

		// a video packet arriving in two pieces, as RTMP chunks deliver it
		byte[] video = {0x17, 1, 0, 0, 0, 0x65, (byte)0x88, 0x40};
		publisher.startVideoData(video.length, 0);
		publisher.addVideoDataInc(video, 0, 3);
		assertEquals(5, stream.getVideoMissing());
		publisher.addVideoDataInc(video, 3, 5);
		assertEquals(7, stream.getPublishVideoCodecId());

		publisher.addAudioData(new byte[] {(byte)0xaf, 1, 0x21}, 10);
		publisher.addVideoData(new byte[] {0x27, 1, 0, 0, 0, 0x41}, 40);

		// stopping commits all queued packets and waits for the writer thread:
		// a failing writer must not leave it waiting forever
		publisher.unpublish();
		assertNull(app.streams.getStream("rec1"));
	}
}
