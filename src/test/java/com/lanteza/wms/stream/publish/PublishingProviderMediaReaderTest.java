package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.ClientlessAppFixture;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;

/**
 * A playlist item played from a file: the provider opens the vhost's media reader for the stream
 * (the extension is a hidden string, so the reader is registered under "") and seeks in it.
 */
public class PublishingProviderMediaReaderTest
{
	/** An open reader whose seek lands on a video key frame at the asked timecode. */
	public static class SeekableReader extends MediaReaderMP3
	{
		static IMediaReaderStreamPosition position;
		public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName) { }
		public void open(String streamName, String srcStr) { }
		public boolean isOpen() { return true; }
		public PlaylistSeekResult seek(long offset, int flags)
		{
			PlaylistSeekResult result = new PlaylistSeekResult(flags);
			result.setResults(() -> true, offset, 9, 0);
			return result;
		}
		public void setStreamPosition(IMediaReaderStreamPosition streamPos) { position = streamPos; }
	}

	@Test
	public void aSeekThatRepositionsTheReaderReportsSuccess()
	{
		ClientlessAppFixture app = new ClientlessAppFixture(PublisherTest.RecordingStream.class.getName(), null);
		app.vhost.getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", SeekableReader.class.getName()));
		SeekableReader.position = null;
		PublishingProviderMediaReader provider = new PublishingProviderMediaReader(Publisher.createInstance(app.appInstance), 0, "clip");

		assertTrue(provider.seek(5000));
		assertNotNull(SeekableReader.position);
	}
}
