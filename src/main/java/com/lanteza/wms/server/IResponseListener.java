/*
 * Called before and after a response is written; see RtmpResponseEncoder.encode.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage rtmpResponseMsg);

	public void onResponseWriteStop(RtmpResponseMessage rtmpResponseMsg);
}
