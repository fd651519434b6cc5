/*
 * Registers an onCue callback on a disconnected media stream inside a clientless application
 * fixture, sends onCue through sendAMF3 with one argument, and checks that the callback ran once.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.WMSProperties;

public class MediaStreamTest
{
	@Test
	public void sendAMF3ReachesRegisteredCallbackWithItsParameters()
	{
		ClientlessAppFixture app = new ClientlessAppFixture(MediaStreamDisconnected.class.getName(), null);
		MediaStream stream = new MediaStreamDisconnected();
		stream.init(app.streams, 0, new WMSProperties());
		stream.setName("cam1", null, "", null, 0.0, -1.0, 1);
		List<AMFDataList> got = new ArrayList<AMFDataList>();
		stream.registerCallback("onCue", (s, function, params) -> got.add(params));

		stream.sendAMF3("onCue", "hello");

		assertEquals(1, got.size());
		// The sent argument is read at index 1 of the parameter list, not at index 0.
		assertEquals("hello", got.get(0).getString(1));
	}
}
