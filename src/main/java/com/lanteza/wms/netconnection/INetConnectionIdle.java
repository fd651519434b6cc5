/*
 * Callback told, with the MINA session involved, when a connection's session opens, goes idle and
 * closes.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection connection, IoSession session);

	public void onSessionOpened(INetConnection connection, IoSession session);

	public void onSessionClosed(INetConnection connection, IoSession session);
}
