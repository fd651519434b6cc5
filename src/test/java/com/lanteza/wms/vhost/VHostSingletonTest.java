/*
 * Races two threads through VHostSingleton.getInstance with auto-create on the same names, and
 * counts onVHostCreate notifications to show that creation happens once per name.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.*;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class VHostSingletonTest
{
	/** Two threads asking at once for the same new vhost get one vhost, announced once. */
	@Test
	public void concurrentAutoCreateMakesOneVHost() throws Exception
	{
		final AtomicInteger created = new AtomicInteger();
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) { created.incrementAndGet(); }
			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		};
		final int rounds = 100;
		// Each round both threads wait here, then ask for the same fresh name together, so their
		// calls overlap.
		final CyclicBarrier barrier = new CyclicBarrier(2);
		Runnable creator = () -> {
			try {
				for (int i = 0; i < rounds; i++) {
					barrier.await();
					// Passing true creates the vhost when it is absent, which is the path the race
					// targets.
					VHostSingleton.getInstance("race" + i, true);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		VHostSingleton.addVHostListener(listener);
		try {
			Thread other = new Thread(creator);
			other.start();
			// The main thread is the second party the two-party barrier needs, so it runs the same
			// loop itself.
			creator.run();
			other.join();
		} finally {
			VHostSingleton.removeApplicationListener(listener);
			// The hundred vhosts are removed so they do not stay registered in the singleton after
			// the test.
			for (int i = 0; i < rounds; i++)
				VHostSingleton.remove("race" + i);
		}
		// One hundred rounds must give exactly one hundred creations, and any round where both
		// threads created pushes the count higher.
		assertEquals(rounds, created.get());
	}
}
