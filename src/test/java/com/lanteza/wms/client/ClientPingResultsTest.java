package com.lanteza.wms.client;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.vhost.VHost;

/** A ping's handler is told true when it is answered and false when it times out, as the connection validation reads it. */
public class ClientPingResultsTest
{
	@Test
	public void answeredPingReportsTrueTimedOutPingFalse() throws Exception
	{
		VHost vhost = new VHost("test");
		// A timeout of 0 makes any ping still unanswered after the 5 ms sleep count as timed out.
		vhost.setPingTimeout(0);
		Client client = new Client(vhost, 1);
		final List<Boolean> results = new ArrayList<Boolean>();
		IModulePingResult handler = (c, elapsedTime, id, result) -> results.add(result);

		// The first ping is answered at once. The second is left outstanding for checkPingTimeout
		// to expire.
		client.handlePingResult(client.ping(handler), true);
		client.ping(handler);
		Thread.sleep(5);
		client.checkPingTimeout();
		assertEquals(Arrays.asList(true, false), results);
	}
}
