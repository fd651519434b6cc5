package com.lanteza.io;

/**
 * The object an IO request works for: the IO scheduler's thread calls executeIORequest.
 */
public interface IIOTarget
{
	/**
	 * Called on a scheduler thread, so it runs concurrently with the thread that requested it.
	 */
	public void executeIORequest();
}
