/*
 * Listener told when a ConnectionCounter accepts, rejects or releases a ConnectionHolder, with the
 * event's Date and long stamp. Rejects carry a reason code and disconnects carry a changed flag.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long stamp);

	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long stamp);

	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean changed, Date date, long stamp);
}
