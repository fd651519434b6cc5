package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base of the user name / password providers: keeps the connection the lookup is made for
 * (RTMP client, RTSP session or HTTP virtual host) for the subclass that answers getPassword/userExists.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * Each field holds what its setter last received. Fields for the other connection kinds stay
	 * null unless they are set.
	 */
	protected IClient client = null;
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	public AuthenticateUsernamePasswordProviderBase()
	{
	}

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
