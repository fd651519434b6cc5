/*
 * Single callback, handed to a description provider with each request, through which a disconnect
 * is reported.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
