package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.util.JSON;

/** RTP stream settings read from a JSON stream configuration. */
public class RTPStreamContextTest
{
	@Test
	public void integerDeliveryDelayIsRead() throws Exception
	{
		// hidden strings make every setting name "", so "" is the key used
		RTPStreamContext context = new RTPStreamContext();
		context.loadSettings(new JSON("{\"\": 250}"));

		assertEquals(Integer.valueOf(250), context.udpManagedDeliveryDelay.get(-1));
	}
}
