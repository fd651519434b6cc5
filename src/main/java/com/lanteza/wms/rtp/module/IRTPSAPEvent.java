/*
 * Listener that receives each RTPSAPEvent through one callback.
 */
package com.lanteza.wms.rtp.module;

public interface IRTPSAPEvent
{
	public void onRTPSAPEvent(RTPSAPEvent event);
}
