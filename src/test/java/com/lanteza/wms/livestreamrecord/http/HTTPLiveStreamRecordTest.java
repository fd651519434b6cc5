package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.*;

import org.junit.Test;

/** Names written into the recording control page are escaped as HTML. */
public class HTTPLiveStreamRecordTest
{
	@Test
	public void htmlEncodeEscapesMarkup()
	{
		assertEquals("a&lt;b&gt; &amp; &quot;c&quot;", HTTPLiveStreamRecord.HTMLEncode("a<b> & \"c\""));
	}
}
