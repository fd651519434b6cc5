/*
 * Checks that TimedTextReaderBase.init, called through the SRT reader with a null stream, stores
 * the media read type it was given.
 */
package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.ClientlessAppFixture;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.srt.TimedTextReaderSRT;

public class TimedTextReaderBaseTest
{
	@Test
	public void initKeepsTheMediaReadType()
	{
		ClientlessAppFixture app = new ClientlessAppFixture(null, null);
		TimedTextReaderSRT reader = new TimedTextReaderSRT();
		reader.setMediaReaderItem(new MediaReaderItem("srt", TimedTextReaderSRT.class.getName()));
		reader.setProperties(new WMSProperties());
		// The third argument "srt" is the read type that the assertion expects to find in
		// mediaReadType afterwards.
		reader.init(app.appInstance, null, "srt", "/content", "captions");
		assertEquals("srt", reader.mediaReadType);
	}
}
