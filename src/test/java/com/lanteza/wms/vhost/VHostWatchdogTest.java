/*
 * Runs a VHostWatchdog whose vhost always throws from doWatchdog, then halts it and checks that
 * the thread ends and ran only a few times.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.*;

import org.junit.Test;

public class VHostWatchdogTest
{
	/** A watchdog call that keeps failing still sleeps between runs and stops on halt. */
	@Test
	public void failingWatchdogStillSleepsAndHalts() throws Exception
	{
		final boolean[] failing = {true};
		VHost vhost = new VHost("test")
		{
			public void doWatchdog()
			{
				if (failing[0])
					throw new IllegalStateException("broken");
			}
		};
		VHostWatchdog watchdog = new VHostWatchdog(vhost, 50);
		watchdog.setDaemon(true);
		watchdog.start();
		try {
			Thread.sleep(200);
			watchdog.halt();
			watchdog.join(1000);
			assertFalse(watchdog.isAlive());
			// A loop that skipped its pause after an exception would run far more than 20 times in
			// the 200 ms wait.
			assertTrue(watchdog.getRunCount() < 20);
		} finally {
			// The flag is cleared so any later call on a still-running watchdog stops throwing.
			failing[0] = false;
			watchdog.halt();
		}
	}
}
