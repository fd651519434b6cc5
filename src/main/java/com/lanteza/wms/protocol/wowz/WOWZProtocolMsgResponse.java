package com.lanteza.wms.protocol.wowz;

/**
 * Result of handling a WOWZ message: action 0 = continue, 2 = close the connection
 * (description says why).
 */
public class WOWZProtocolMsgResponse
{
	public static final int ACTION_NONE = 0;
	public static final int ACTION_CLOSE = 2;

	/**
	 * A new response means continue, with no description, until a handler sets otherwise.
	 */
	public int action = ACTION_NONE;
	public String description = null;
}
