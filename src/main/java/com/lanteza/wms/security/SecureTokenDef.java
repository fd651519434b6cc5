package com.lanteza.wms.security;

/**
 * A named secure token definition: the shared secret tokens of this kind are encrypted with.
 */
public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;

	/**
	 * Both values are stored as given; neither is checked for null or empty.
	 */
	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
