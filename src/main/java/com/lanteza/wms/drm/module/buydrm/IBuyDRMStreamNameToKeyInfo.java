/*
 * Interface that resolves a stream name, given its application instance, a pattern and the HTTP
 * streamer session, to a BuyDRMKeyInfo.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance applicationInstance);
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance applicationInstance, String pattern, IHTTPStreamerSession httpSession);
}
