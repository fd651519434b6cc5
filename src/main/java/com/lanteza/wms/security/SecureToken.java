package com.lanteza.wms.security;

/**
 * A secure token handed out to a client: its id and the definition it was made from.
 */
public class SecureToken
{
	private String id = null;
	private SecureTokenDef secureTokenDef = null;
	/**
	 * Set once, in epoch milliseconds, when the object is built; nothing here changes it.
	 */
	private long createTime = System.currentTimeMillis();

	public SecureToken(String id, SecureTokenDef secureTokenDef)
	{
		this.id = id;
		this.secureTokenDef = secureTokenDef;
	}

	public String getId()
	{
		return id;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}
