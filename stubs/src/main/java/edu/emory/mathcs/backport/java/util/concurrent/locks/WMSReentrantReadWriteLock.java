/*
 * Stand-in, written for this project: a WMSReadWriteLock that hands on to
 * java.util.concurrent.locks.ReentrantReadWriteLock. Not part of the backport-util-concurrent release.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
