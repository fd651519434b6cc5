/*
 * Clones encryption info that has key, IV and repeater bytes set, then checks that the clone
 * equals the original and is found in a HashSet holding the original, which needs equals and
 * hashCode to agree.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class CupertinoEncInfoTest
{
	@Test
	public void testCloneFoundAsHashKey()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo(CupertinoEncInfo.METHOD_AES_128, null, new byte[] {1, 2, 3, 4}, null);
		encInfo.setEncIVBytes(new byte[] {5, 6, 7, 8});
		encInfo.setEncRepeaterBytes(new byte[] {9, 10});
		CupertinoEncInfo copy = encInfo.clone();

		Set<CupertinoEncInfo> set = new HashSet<CupertinoEncInfo>();
		set.add(encInfo);

		assertEquals(encInfo, copy);
		assertTrue(set.contains(copy));
	}
}
