/*
 * Puts one live rendition with bitrate 500000 into the live index and checks that
 * bitrateStrToStreamName turns the string "500000" back into that rendition's stream name.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import static org.junit.Assert.*;

import java.util.HashMap;
import org.junit.Test;

public class HTTPStreamerMPEGDashLiveIndexTest
{
	@Test
	public void bitrateStrToStreamNameFindsIndexedRendition()
	{
		// stream names are resolved through the application instance, which cannot be built here
		HTTPStreamerMPEGDashLiveIndex index = new HTTPStreamerMPEGDashLiveIndex()
		{
			@Override
			protected String adjustStreamName(String streamName)
			{
				return streamName;
			}
		};
		HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(index);
		item.setStreamName("myStream_500");
		item.setBitrate(500000);
		// items is filled directly, and the empty HashMap serves only as the entry's key.
		index.items.put(new HashMap<String, String>(), item);

		assertEquals("myStream_500", index.bitrateStrToStreamName("500000"));
	}
}
