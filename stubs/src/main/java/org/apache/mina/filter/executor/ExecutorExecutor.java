/*
 * Stand-in, written for this project: hands a java.util.concurrent executor to MINA 1.0's
 * ExecutorFilter, which takes a backport-util-concurrent executor. Not part of the MINA release.
 */
package org.apache.mina.filter.executor;

import edu.emory.mathcs.backport.java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private final java.util.concurrent.Executor executor;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
