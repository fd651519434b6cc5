/*
 * Checks that init, given the read type smil and nulls elsewhere, leaves smil in mediaReadType.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;

public class MediaListReaderBaseTest
{
	@Test
	public void initKeepsTheMediaReadType()
	{
		// The anonymous subclass stubs only setProperties, so init runs as the base class defines
		// it.
		MediaListReaderBase reader = new MediaListReaderBase() { public void setProperties(WMSProperties properties) { } };
		reader.setMediaReaderItem(new MediaReaderItem("smil", MediaListReaderBase.class.getName()));
		reader.init(null, null, "smil", "/content", "list", null);
		assertEquals("smil", reader.mediaReadType);
	}
}
