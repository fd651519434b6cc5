/*
 * One shared instance draws random unsigned 32-bit values, skipping zero and any value still in
 * its issued set, all under the instance lock.
 */
package com.lanteza.wms.rtp.model;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Hands out random 32-bit RTP synchronization source identifiers, each one once.
 */
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();
	private Set<Long> issued = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// The mask turns the signed int into the range 0 to 4294967295.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || issued.contains(new Long(ssrc)));

		// Once more than 100000 values are held, the set is emptied, so a value issued before that
		// can be drawn again.
		if (issued.size() > 100000)
			issued.clear();
		issued.add(new Long(ssrc));
		return ssrc;
	}
}
