/*
 * Each counter value comes in paired forms: a long stamp and a Date time, each also as a String.
 */
package com.lanteza.wms.client;

import java.util.Date;

/**
 * Statistics every connection counter (connections, licenses, per protocol counts) reports:
 * current and total counts and the time of the last accept, reject and disconnect.
 */
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();

	public abstract long getLastConnectAcceptedStamp();

	public abstract String getLastConnectAcceptedStampString();

	public abstract Date getLastConnectAcceptedTime();

	public abstract String getLastConnectAcceptedTimeString();

	public abstract long getLastConnectRejectedStamp();

	public abstract String getLastConnectRejectedStampString();

	public abstract Date getLastConnectRejectedTime();

	public abstract String getLastConnectRejectedTimeString();

	/**
	 * The reason code here is the same int that IConnectionNotify.onRejectConnection receives, so
	 * the last reject time can be read per reason.
	 */
	public abstract long getLastConnectRejectedByReasonStamp(int reason);

	public abstract String getLastConnectRejectedByReasonStampString(int reason);

	public abstract Date getLastConnectRejectedByReasonTime(int reason);

	public abstract String getLastConnectRejectedByReasonTimeString(int reason);

	/**
	 * The disconnect getters follow the same long, String, Date and String pattern as the accept
	 * and reject getters above.
	 */
	public abstract long getLastDisconnectStamp();

	public abstract String getLastDisconnectStampString();

	public abstract Date getLastDisconnectTime();

	public abstract String getLastDisconnectTimeString();
}
