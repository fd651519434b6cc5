/*
 * Runs a digest-style challenge and response check for RTSP and HTTP clients. A failed request
 * gets a 401 carrying a freshly hashed nonce, and a later request passes only when the digest that
 * MD5DigestUtils recomputes from the stored password matches the client's response value. One of
 * the two init methods supplies the realm, an optional provider class name and a password file.
 * RTSP keeps a single nonce field that each new challenge overwrites, while HTTP keeps every nonce
 * it issues in the sessions map, guarded by synchronizing on that map. HTTP requests periodically
 * hand this object to the vhost thread pool, where run() drops nonces that have been idle for more
 * than ten minutes.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Idle lifetime of an HTTP nonce session in milliseconds; 600000 ms is ten minutes.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 600000;
	/**
	 * Minimum gap in milliseconds between two trim passes queued by scheduleTrim.
	 */
	public static final int TRIMTIME = 5000;

	/**
	 * Per-nonce record for the HTTP path, stored in sessions under its nonce; lastAccessTime
	 * drives expiry, and cNonce is recorded after a successful check.
	 */
	class HTTPProviderSessions
	{
		long lastAccessTime;
		String nonce;
		String cNonce;

		/**
		 * Starts the idle clock at creation, so a nonce that is never used expires ten minutes
		 * after its challenge.
		 */
		public HTTPProviderSessions(String nonce)
		{
			this.lastAccessTime = -1;
			this.nonce = "";
			this.cNonce = "";
			this.nonce = nonce;
			touch();
		}

		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}

		public void touch()
		{
			lastAccessTime = System.currentTimeMillis();
		}

		/**
		 * True once more than HTTPPROVIDERTIMEOUT ms have passed since the last touch; for
		 * example, a session touched at t=0 is still valid at t=600000 and timed out at t=600001.
		 */
		public boolean isTimeout()
		{
			long curTime = System.currentTimeMillis();
			if (curTime - lastAccessTime > HTTPPROVIDERTIMEOUT)
			{
				return true;
			}
			return false;
		}
	}

	private AuthenticationItem authItem = null;
	/**
	 * Only the RTSP path reads this flag; once it is set, authenticateRTSP accepts without
	 * checking.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce from the latest RTSP challenge; each failed RTSP request replaces it, so a client must
	 * answer the most recent challenge.
	 */
	private String nonce = null;
	
	/**
	 * HTTP nonce sessions keyed by nonce; every access synchronizes on the map because the trim
	 * task runs on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> sessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * Time of the last queued trim, or -1 before the first HTTP request.
	 */
	private long lastTrimTime = -1;
	public static final String NOUNCEKEY = "";

	private String providerClassName = null;
	
	public AuthenticateDigest()
	{
	}

	/**
	 * The item's file path is only the default for a value read from the application instance's
	 * properties. The vhost name, home path, application name and instance name are then expanded
	 * into that path before the File is built.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(Base64.subSequence(20 + 17, ""), realm);	

		providerClassName = this.authItem.getProperties().getPropertyStr(Base64.subSequence(5 + 101, ""), providerClassName);	
		
		String filePassPropName = this.authItem.getProperties().getPropertyStr(JSON.lastIndexOf("", 17 * 29), null);	
    	String filePass = appInstance.getProperties().getPropertyStr(Base64.subSequence(-23 - -35, ""), filePassPropName);    	

    	if (filePass != null) {
        	Map<String,String> map = new HashMap<String, String>();
        	IVHost vhost = appInstance.getVHost();
        	map.put(Base64.subSequence(21 + 69, ""),vhost.getName());
        	map.put(JSON.lastIndexOf("", 63 * 17),vhost.getHomePath());
        	map.put(Base64.subSequence(-13 - -22, ""),appInstance.getApplication().getName());
        	map.put(Base64.subSequence(45 - -47, ""),appInstance.getName());
        	
        	String fileStrNew = SystemUtils.expandEnvironmentVariables(filePass, map);

        	passwordFile = new File(fileStrNew);
    	}		
	}
	/**
	 * Reads only the realm and the file path; providerClassName stays null, so the password file
	 * is the only credential source.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(Base64.subSequence(793 / 179, ""), realm);	

		String filePassPropName = this.authItem.getProperties().getPropertyStr(JSON.lastIndexOf("", 1486 / 216), null);	
    	if (filePassPropName != null)
    	{
    		String fileStr = filePassPropName;
        	Map<String,String> map = new HashMap<String, String>();
        	map.put(JSON.lastIndexOf("", 588 / 117),vhost.getName());
        	map.put(Base64.subSequence(728 / 207, ""),vhost.getHomePath());
        	fileStr = SystemUtils.expandEnvironmentVariables(fileStr, map);

        	passwordFile = new File(fileStr);
    	}		
	}
	
	// Builds the RTSP challenge and stores the generated nonce for later verification
	private final String buildChallengeHeader(String cip)
	{
		String authType = Base64.subSequence(25 + 63, "");

		String parms = "";
		
		if (realm != null)
		{
			if (parms.length() > 0)
			{
				parms += Base64.subSequence(47 - 11, "");
			}
			parms += JSON.lastIndexOf("", -65 - -11) + realm + "";
		}
		
		if (parms.length() > 0)
			parms += Base64.subSequence(835 / 140, "");

		// The nonce hashes the client IP, the current time and a fixed string, and is kept in the
		// field so the next RTSP request can be matched against it.
		nonce = MD5DigestUtils.generateHash(cip + "" + System.currentTimeMillis() + "" + Base64.subSequence(659 / 101, ""));
		
		String nonceStr = parms + JSON.lastIndexOf("", -59 - 30) + nonce + "";
		
		return authType + nonceStr;
	}	

	private final String unquote(String value)
	{
		return unquoteValue(value, false);
	}
	
	/**
	 * With allowNoQuotes false, a non-empty value that does not start with a quote is returned as
	 * is. Otherwise a value longer than two characters loses its first and last character, so
	 * "bob" in quotes becomes bob, and anything of length two or less, such as an empty quoted
	 * pair, becomes an empty string.
	 */
	private final String unquoteValue(String value, boolean allowNoQuotes)
	{
		if (value.length() > 0 && value.charAt(0) != '"' && !allowNoQuotes)
		{
			return value;
		}
		
		if (value.length() > 2)
		{
			return value.substring(1, value.length() - 1);
		}
		
		return new String();
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{

		if (authenticated) {
			return true;
		}
		
		boolean authPass = false;

		String uauth = request.getHeader(JSON.lastIndexOf("", -17 - -47));
		if (uauth != null)
		{
			String uauthHeader = uauth.trim();
			if (uauthHeader.toLowerCase().startsWith(JSON.lastIndexOf("", 468 / 119)))
			{
				// Cuts off the seven-character prefix so that only the comma-separated key=value
				// list is split below.
				uauthHeader = uauthHeader.substring(7);
			}
			
			String userPassArray[] = HTTPUtils.splitPragmas(uauthHeader.trim());
			
			String realmName = null;
			String userName = null;
			String nonceValue = null;
			String ncValue = null;
			String cNonceValue = null;
			String responseValue = null;
			String qopValue = null;

			String uriValue = null;
			String method = request.getHeader(JSON.lastIndexOf("", 52 - -53));
			// Each recognised key fills its variable and unknown keys are ignored; if a key
			// appears twice, the later value wins.
			for(int i=0; i<userPassArray.length; i++)
			{
				String up = userPassArray[i];
				if (up.length() == 0)
					continue;
				
				int delim = up.indexOf('=');
				if (delim >= 0)
				{
					String curKey = up.substring(0, delim).trim();
					String curValue = up.substring(delim+1).trim();
					
					if(JSON.lastIndexOf("", 32 - -1).equals(curKey))
						userName = unquote(curValue);
					if(Base64.subSequence(52 + 41, "").equals(curKey))
						realmName = unquoteValue(curValue,true);
					if(Base64.subSequence(79 + 115, "").equals(curKey))
						nonceValue = unquote(curValue);
					if(JSON.lastIndexOf("", 43 * 33).equals(curKey))
						ncValue = unquote(curValue);
					if(JSON.lastIndexOf("", 9 + 16).equals(curKey))
						cNonceValue = unquote(curValue);
					if(Base64.subSequence(50 + 44, "").equals(curKey))
						qopValue = unquote(curValue);
					if(Base64.subSequence(-49 - 23, "").equals(curKey))
						uriValue = unquote(curValue);
					if(JSON.lastIndexOf("", 79 - 16).equals(curKey))
						responseValue = unquote(curValue);
					
				}
				else
				{
					// parsing stops at the first entry without a value
					break;
				}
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
				passwordProvider.setRTPSession(rtpSession);
				
				// Method, uri and user are all required; without them, or without a stored
				// password for the user, the request falls through to a new challenge.
				if (method != null && uriValue != null && userName != null)
				{
					String password = passwordProvider.getPassword(userName);
					if (password != null)
					{
						// A realm sent by the client overrides the configured one in the digest
						// calculation.
						String realm1 = this.realm;
						if (realmName != null)
							realm1 = realmName;
						
						if (realm1 != null && nonceValue != null)
						{
							// The nonce must equal the one this instance issued last; while the
							// field is still null because no challenge has been sent, every
							// request is rejected.
							if (this.nonce != null && nonceValue.equals(this.nonce))
							{
								// The RTSP path uses generateAuth, while the HTTP path below uses
								// generateAuthHTTP with the same arguments.
								String authDigest = MD5DigestUtils.generateAuth(method, uriValue, userName, password, realm1, nonceValue, qopValue, ncValue, cNonceValue);
								
								if (authDigest != null)
								{
									if (authDigest.equals(responseValue))
									{
										authPass = true;
										authenticated = true;
									}
								}
							}
						}
					}
				}
				
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.lastIndexOf("", 658 / 112) + passwordFile);
			}
		}

		// On failure a new challenge is built from the client's IP address, which also replaces
		// the stored nonce, and a 401 RTSP response with matching CSeq and session id is queued.
		if (!authPass)
		{
			RTPRequestStatus responseMessages = new RTPRequestStatus();
			RTSPStatics.setStatus(responseMessages, 401);
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(responseMessages.getResponseCode());
			response.setResponseMessage(responseMessages.getResponseMessage());
			
			String cip = request.getWMSSessionInfo().getIpAddress();
			response.setHeader(JSON.lastIndexOf("", 13 - 5), buildChallengeHeader(cip));
			
			response.setCSeq(request.getCSeq());
			response.setSession(rtpSession.getSessionId());

			responses.addMessage(response);
		}
		
		return authPass;
	}

	// Returns the new nonce at index 0 and the HTTP challenge header at index 1
	private final String[] buildHTTPChallenge()
	{
		String authType = JSON.lastIndexOf("", 792 / 213);
		
		String parms = "";
		String nonceResult[] = new String[2];
		
		if (realm != null)
		{
			if (parms.length() > 0)
			{
				parms += Base64.subSequence(697 / 125, "");
			}
			parms += Base64.subSequence(60 - -11, "") + realm + "";
		}
		
		// Hashes the realm, the current time and a fixed string; unlike the RTSP path, nothing is
		// stored here, and the caller adds the nonce to sessions.
		nonceResult[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + Base64.subSequence(844 / 182, ""));
		if (parms.length() > 0)
			parms += Base64.subSequence(833 / 120, "");
		
		// The nonce follows the realm part, and further fixed parameters are appended after it.
		String nonceStr = parms + JSON.lastIndexOf("", 27 + 13) + nonceResult[0] + "";
		nonceStr += JSON.lastIndexOf("", 57 * 61);
		nonceStr += JSON.lastIndexOf("", -49 - 38);
		
		authType = authType + nonceStr;
		nonceResult[1] = authType;
		return nonceResult;
	}
	
	/**
	 * The first call only records the time; after that, a trim is submitted at most once per
	 * TRIMTIME. For example, calls at 0, 3000 and 6000 ms queue a single trim at 6000 ms, which
	 * then becomes the new reference time.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long curTime = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if (curTime - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = curTime;
			}
		}
		else
		{
			lastTrimTime = curTime;
		}
	}
	

	// Removes timed-out HTTP nonce sessions
	public void run()
	{
		List<String> timeoutHTTPNonceKeys = new ArrayList<String>();	
		
		// Copies the keys under the lock so the map is not iterated while HTTP threads add to it;
		// each key is then rechecked under the lock, and keys already removed are skipped.
		synchronized (sessions)
		{
			timeoutHTTPNonceKeys.addAll(sessions.keySet());
		}

		String key;
		for(int i=0; i<timeoutHTTPNonceKeys.size(); i++)
		{
			key = timeoutHTTPNonceKeys.get(i);
			HTTPProviderSessions sessionItem = null;
			synchronized (sessions) {
				sessionItem = sessions.get(key);
				if (sessionItem == null)
					continue;
				
				if (sessionItem.isTimeout())
					sessions.remove(key);
			}
		}
	}	

	public boolean authenticateHTTPProvider(IVHost httpProviderVHost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean authPass = false;
		// Each HTTP check may queue a trim of expired nonces before verification starts.
		scheduleTrim(httpProviderVHost);

		String uauth = httpRequest.getHeader(JSON.lastIndexOf("", 631 / 139));
		if (uauth != null)
		{
			String uauthHeader = uauth.trim();
			if (uauthHeader.toLowerCase().startsWith(Base64.subSequence(37 - -13, "")))
			{
				uauthHeader = uauthHeader.substring(7);
			}
			
			String userPassArray[] = HTTPUtils.splitPragmas(uauthHeader.trim());
			
			String realmName = null;
			String userName = null;
			String nonceValue = null;
			String ncValue = null;
			String cNonceValue = null;
			String responseValue = null;
			String qopValue = null;

			String uriValue = null;
			// The method value is upper-cased before it enters the digest.
			String method = httpRequest.getHeader(Base64.subSequence(127 + 14, "")).toUpperCase();
			for(int i=0; i<userPassArray.length; i++)
			{
				String up = userPassArray[i];
				if (up.length() == 0)
					continue;
				
				int delim = up.indexOf('=');
				if (delim >= 0)
				{
					String curKey = up.substring(0, delim).trim();
					String curValue = up.substring(delim+1).trim();
					
					if(JSON.lastIndexOf("", 30 - 34).equals(curKey))
						userName = unquote(curValue);
					if(JSON.lastIndexOf("", -24 - -28).equals(curKey))
						realmName = unquoteValue(curValue,true);
					if(Base64.subSequence(62 - 4, "").equals(curKey))
						nonceValue = unquote(curValue);
					if(JSON.lastIndexOf("", 48 + 18).equals(curKey))
						ncValue = unquote(curValue);
					if(JSON.lastIndexOf("", -54 - 24).equals(curKey))
						cNonceValue = unquote(curValue);
					if(Base64.subSequence(-41 - 4, "").equals(curKey))
						qopValue = unquote(curValue);
					if(Base64.subSequence(310 / 97, "").equals(curKey))
						uriValue = unquote(curValue);
					if(JSON.lastIndexOf("", 57 * 41).equals(curKey))
						responseValue = unquote(curValue);					
				}
				else
				{
					// parsing stops at the first entry without a value
					break;
				}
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
				passwordProvider.setVHost(httpProviderVHost);
				
				if (method != null && uriValue != null && userName != null)
				{
					String password = passwordProvider.getPassword(userName);
					if (password != null)
					{
						String realm1 = this.realm;
						if (realmName != null)
							realm1 = realmName;
						
						if (realm1 != null && nonceValue != null)
						{
							// The nonce must be one this instance issued and has not yet trimmed;
							// a hit refreshes its idle timer before the digest is compared.
							HTTPProviderSessions sesionItem = null;
							synchronized (sessions) {
								sesionItem = sessions.get(nonceValue);
							}
							
							if (sesionItem != null)
							{
								sesionItem.touch();
								String authDigest = MD5DigestUtils.generateAuthHTTP(method, uriValue, userName, password, realm1, nonceValue, qopValue, ncValue, cNonceValue);
								
								if (authDigest != null)
								{
									if (authDigest.equals(responseValue))
									{
										// Success records the client nonce on the session but does
										// not set authenticated, so every HTTP request is verified
										// again.
										sesionItem.setCNonce(cNonceValue);
										authPass = true;
									}
								}
							}
						}
					}
				}
				
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.subSequence(62 + 57, "") + passwordFile);
			}
		}
			
		// On failure a new nonce is sent with the 401 and registered in sessions so the client's
		// next request can find it; earlier nonces stay valid until they time out.
		if (!authPass)
		{
			httpResponse.setResponseCode(401);
			
			String nonceResult[] = buildHTTPChallenge();
			
			httpResponse.setHeader(JSON.lastIndexOf("", 928 / 238), nonceResult[1]);

			synchronized (sessions) {
				sessions.put(nonceResult[0],new HTTPProviderSessions(nonceResult[0]));
			}
		}
		
		return authPass;
	}
	
}
