/*
 * Stand-in, written for this project: the read/write lock type the server's maps and sessions
 * share. Not part of the backport-util-concurrent release.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.Lock;

public interface WMSReadWriteLock
{
	public Lock readLock();

	public Lock writeLock();
}
