/*
 * HTTP session for direct streaming that differs from the base session only by setting session
 * protocol 6 in its constructor.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDirect()
	{
		super();

		setSessionProtocol(6);
	}
}
