/*
 * Stand-in, written for this project: the write-progress listener that the server's MINA sessions
 * call as a write request is queued, partly written and completed. Not part of the MINA release.
 */
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
