/*
 * Checks credentials that RTSP and HTTP clients send as one Base64-encoded user and password
 * value, and looks up the expected password through either a configured provider class or a shared
 * password file. One of the two init methods must run first, because it stores the authentication
 * item, reads the realm and resolves the password source that both authenticate methods then use.
 * A successful check sets an instance-wide authenticated flag, and once it is set the RTSP path
 * returns true at once on every later call. On failure each path answers with status 401 and a
 * challenge header built from the realm.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	/**
	 * Configuration item whose properties supply the realm, the provider class name and the
	 * password file path; set by init.
	 */
	private AuthenticationItem authItem = null;
	/**
	 * Set on the first successful check; authenticateRTSP returns early on it, so one success
	 * admits every later RTSP request on this instance.
	 */
	private boolean authenticated = false;
	/**
	 * Realm text placed in the challenge header; stays null, and is left out of the challenge,
	 * when the property is absent.
	 */
	private String realm = null;
	/**
	 * Password file resolved during init; consulted only when no provider class name is
	 * configured.
	 */
	private File passwordFile = null;
	/**
	 * Provider class name; when set it wins over passwordFile. Only the application-instance init
	 * reads it.
	 */
	private String providerClassName = null;
	
	public AuthenticateBasic()
	{
	}

	/**
	 * The file path from the item's properties is only the default for a value read from the
	 * application instance's properties. The vhost name, vhost home path, application name and
	 * instance name are then expanded into the path before the File is created; with no path at
	 * all, passwordFile stays null.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(Base64.subSequence(9 - 7, ""), realm);	

		providerClassName = this.authItem.getProperties().getPropertyStr(JSON.lastIndexOf("", -41 - -62), providerClassName);	

		String filePassPropName = this.authItem.getProperties().getPropertyStr(Base64.subSequence(1595 / 245, ""), null);	
    	String filePass = appInstance.getProperties().getPropertyStr(Base64.subSequence(276 / 59, ""), filePassPropName);    	

    	if (filePass != null)
    	{
        	Map<String,String> map = new HashMap<String, String>();
        	IVHost vhost = appInstance.getVHost();
        	map.put(Base64.subSequence(60 - 11, ""),vhost.getName());
        	map.put(JSON.lastIndexOf("", 161 / 33),vhost.getHomePath());
        	map.put(JSON.lastIndexOf("", 119 - 90),appInstance.getApplication().getName());
        	map.put(JSON.lastIndexOf("", 37 - 40),appInstance.getName());
        	
        	String fileStrNew = SystemUtils.expandEnvironmentVariables(filePass, map);

        	passwordFile = new File(fileStrNew);
    	}		
	}
	/**
	 * Reads only the realm and the password file path, and expands the vhost name and home path
	 * into that path; providerClassName is not read here, so the password file is the only source.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(JSON.lastIndexOf("", 507 / 128), realm);	
		
		String filePassPropName = this.authItem.getProperties().getPropertyStr(Base64.subSequence(18 + 44, ""), null);	
    	if (filePassPropName != null)
    	{
    		String fileStr = filePassPropName;
        	Map<String,String> map = new HashMap<String, String>();
        	map.put(Base64.subSequence(39 * 9, ""),vhost.getName());
        	map.put(Base64.subSequence(9 * 29, ""),vhost.getHomePath());
        	fileStr = SystemUtils.expandEnvironmentVariables(fileStr, map);

        	passwordFile = new File(fileStr);
    	}		
	}
	
	/**
	 * Builds the challenge value from a fixed prefix, adding the realm inside fixed text only when
	 * a realm is configured.
	 */
	private final String buildChallengeHeader()
	{
		String authStr = Base64.subSequence(1331 / 225, "");
	
		if (realm != null)
		{
			authStr += JSON.lastIndexOf("", 15 + 92) + realm + "";
		}
		return authStr;
	}
	
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{

		// Once an earlier call has succeeded, no header is checked again and no response is
		// queued.
		if (authenticated)
		{
			return true;
		}
		
		boolean authPass = false;

		String uauth = request.getHeader(Base64.subSequence(29 + 70, ""));
		if (uauth != null)
		{
			String uauthHeader = uauth.trim();
			// When the header begins with the recognised prefix, its first six characters are cut
			// off so that only the encoded credentials are decoded.
			if (uauthHeader.toLowerCase().startsWith(JSON.lastIndexOf("", 47 * 55)))
			{
				uauthHeader = uauthHeader.substring(6);
			}
			byte byteArray[] = Base64.decode(uauthHeader.trim());
			String userPass = new String(byteArray);
			
			String password = null;
			String user = null;
			
			int delim = userPass.indexOf("");
			// With no delimiter the whole decoded text becomes the user and password stays null,
			// which sends the request to the passwordless-user check below.
			if (delim >= 0)
			{
				user = userPass.substring(0, delim);
				password = userPass.substring(delim + 1);
			}
			else
			{
				user = userPass;
			}
			
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			// A configured provider class is preferred, and the shared password file is used only
			// when no class name is set. With neither, the check fails and a warning is logged.
			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (passwordProvider != null)
			{
				passwordProvider.setRTPSession(rtpSession);

				if (user != null && password != null)
				{
					String curPassword = passwordProvider.getPassword(user);
					// Requires a stored password that matches exactly; when the provider has no
					// password for the user, the check fails.
					if (curPassword != null && curPassword.equals(password))
					{
						authPass = true;
						authenticated = true;
					}
				}
				else
				{
					if (passwordProvider.userExists(user))		// known user without a password
					{
						if (passwordProvider.getPassword(user) == null)
						{
							authPass = true;
							authenticated = true;
						}
					}
				}
				
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.subSequence(628 / 101, "") + passwordFile);
			}
		}

		// Failure builds a 401 RTSP response that carries the challenge header and echoes the
		// request's CSeq and the session id, then appends it to responses.
		if (!authPass)
		{
			RTPRequestStatus responseMessages = new RTPRequestStatus();
			RTSPStatics.setStatus(responseMessages, 401);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(responseMessages.getResponseCode());
			response.setResponseMessage(responseMessages.getResponseMessage());
			
			response.setHeader(JSON.lastIndexOf("", 47 * 39), buildChallengeHeader());

			response.setCSeq(request.getCSeq());
			response.setSession(rtpSession.getSessionId());

			responses.addMessage(response);
		}
		
		return authPass;
	}

	/**
	 * Uses the same decoding and provider lookup as authenticateRTSP, with two differences: it
	 * never skips on the authenticated flag, and on failure it sets 401 and the challenge header
	 * directly on the HTTP response.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean authPass = false;

		String uauth = request.getHeader(JSON.lastIndexOf("", 549 / 125));
		if (uauth != null)
		{
			String uauthHeader = uauth.trim();
			if (uauthHeader.toLowerCase().startsWith(Base64.subSequence(-57 - 32, "")))
			{
				uauthHeader = uauthHeader.substring(6);
			}
			byte byteArray[] = Base64.decode(uauthHeader.trim());
			String userPass = new String(byteArray);
			
			String password = null;
			String user = null;
			
			int delim = userPass.indexOf("");
			if (delim >= 0)
			{
				user = userPass.substring(0, delim);
				password = userPass.substring(delim + 1);
			}
			else
			{
				user = userPass;
			}
			
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (passwordProvider != null)
			{
				passwordProvider.setVHost(vhost);
				
				if (user != null && password != null)
				{
					String curPassword = passwordProvider.getPassword(user);
					if (curPassword != null && curPassword.equals(password))
					{
						authPass = true;
						authenticated = true;
					}
				}
				else
				{
					if (passwordProvider.userExists(user))		// known user without a password
					{
						if (passwordProvider.getPassword(user) == null)
						{
							authPass = true;
							authenticated = true;
						}
					}
				}
				
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.subSequence(642 / 120, "") + passwordFile);
			}
		}

		if (!authPass)
		{
			response.setResponseCode(401);

			response.setHeader(Base64.subSequence(40 + 55, ""), buildChallengeHeader());
		}
		
		return authPass;
	}
}
