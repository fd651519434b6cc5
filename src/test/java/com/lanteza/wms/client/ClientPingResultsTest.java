package com.lanteza.wms.client;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

/** A ping's handler is told true when it is answered and false when it times out, as the connection validation reads it. */
public class ClientPingResultsTest
{
	@Test
	public void answeredPingReportsTrueTimedOutPingFalse() throws Exception
	{
		VHost vhost = new VHost("test");
		vhost.setPingTimeout(0);
		Client client = new Client(vhost, 1);
		final List<Boolean> results = new ArrayList<Boolean>();
		IModulePingResult handler = (c, elapsedTime, id, result) -> results.add(result);

		client.handlePingResult(client.ping(handler), true);
		client.ping(handler);
		Thread.sleep(5);
		client.checkPingTimeout();
		assertEquals(Arrays.asList(true, false), results);
	}

	/** Data queued on a new client is taken by its worker on the vhost's thread pool. */
	@Test
	public void queuedRequestDataIsTakenByTheWorker() throws Exception
	{
		final ThreadPool pool = new ThreadPool(null, "test");
		pool.init(1);
		VHost vhost = new VHost("test")
		{
			public ThreadPool getThreadPool()
			{
				return pool;
			}
		};
		Client client = new Client(vhost, 1);
		client.addRequestData(ByteBuffer.wrap(new byte[] {(byte)0xC3}), 0, 1, null);
		for (int i = 0; i < 100 && client.getRequestDataSize() > 0; i++)
			Thread.sleep(10);
		pool.terminate();
		assertEquals(0, client.getRequestDataSize());
	}
}
