/*
 * Gates RTMP connections and stream commands with two checks. On connect, a client whose Flash
 * version string starts with a configured prefix goes through a two-round digest challenge: the
 * first connect is rejected with a fresh salt and nonce, and the second connect must send a
 * matching hash. Every other client gets a token path, where a GUID is stored on the client, sent
 * encrypted, and later compared in secureTokenResponse. publish and releaseStream are gated by the
 * list of authorized client ids, and the play and subscribe commands by a Boolean client property.
 * Clients rejected in the first round are queued and later shut down from onIdle.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Registered as an idle listener in onAppStart and removed in onAppStop, so the vhost idle workers
 * drive onIdle. The collections below are shared by all clients, and each is locked on itself
 * whenever it is read or changed.
 */
public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";
	
	/**
	 * One issued challenge, stored in pendingAuths under its nonce. The second round checks the
	 * stored username, not the one the client sends again.
	 */
	class PendingAuth
	{
		long time = -1;
		String username = null;
		String nonce = null;
		String salt = null;
		
		public PendingAuth(String username, String nonce, String salt)
		{
			this.username = username;
			this.nonce = nonce;
			this.salt = salt;
			this.time = System.currentTimeMillis();
		}
	}
	
	/**
	 * isTime turns true once the client's incoming byte count rises above the count taken at
	 * construction, or once more than 1000 ms have passed; for example, built at t=5000 with no
	 * new input, it is true only for t above 6000.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1;
		long initialBytesIn = -1;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			startTime = System.currentTimeMillis();
			initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		public boolean isTime(long t)
		{
			return ((client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn) || ((t - startTime) > 1000));
		}
	}
	
	private Random random = null;
	/**
	 * Entries are removed when a response naming their nonce arrives; the nonce loop in
	 * authenticateClient checks this map so no two pending challenges share a nonce.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * One instance shared by all clients; it stays null if the constructor's getInstance call
	 * fails.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String flashVersionsText = Base64.subSequence(2331, "");
	/**
	 * Prefixes matched against client.getFlashVer(); while this array is empty, every client takes
	 * the sendSecureToken path.
	 */
	private String[] flashVersions = new String[0];
	/**
	 * Ids of clients whose digest matched; publish and releaseStream check it, and onDisconnect
	 * removes the id.
	 */
	private List<Integer> authorizedClientIds = new ArrayList<Integer>();
	private String secureTokenKey = null;
	private boolean requireSecure = false;
	private String authMode = null;
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
	private IApplicationInstance applicationInstance = null;

	public ModuleRTMPAuthenticate()
	{
		// Source of the random salt and nonce bytes.
		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(JSON.lastIndexOf("", 1815));
		}
		catch (Exception e)
		{
			// The failure is only logged, so digest stays null.
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.subSequence(473, "") + e.toString());
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties properties = appInstance.getProperties(); 
		
		applicationInstance = appInstance;
		
		// The current field value serves as the default when the property is absent.
		flashVersionsText = appInstance.getProperties().getPropertyStr(Base64.subSequence(-99, ""), flashVersionsText);

		// No default here: when the property is absent the key is null, which makes
		// sendSecureToken skip the token and checkSecureToken always pass.
		secureTokenKey = properties.getPropertyStr(Base64.subSequence(3025, ""));
		requireSecure = appInstance.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 1081), requireSecure);
		authMode = appInstance.getProperties().getPropertyStr(JSON.lastIndexOf("", 793), authMode);
		
		// Null or blank text leaves the empty array from the field initializer; otherwise each
		// split piece is trimmed so padded prefixes still match.
		if (flashVersionsText != null && flashVersionsText.trim().length() > 0)
		{
			flashVersions = flashVersionsText.split(Base64.subSequence(1161, ""));
			for(int i=0; i<flashVersions.length; i++)
			{
				flashVersions[i] = flashVersions[i].trim();
			}
		}

		String passwordFilePath = appInstance.getProperties().getPropertyStr(JSON.lastIndexOf("", 125), AUTHPASSWORDFILEPATH);
		if (passwordFilePath != null)
		{
			// The path may reference the vhost name, vhost home path, application name and
			// instance name as variables; the File is built without checking that it exists.
			Map<String, String> envMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			envMap.put(JSON.lastIndexOf("", 119), vhost.getName());
			envMap.put(Base64.subSequence(85, ""), vhost.getHomePath());
			envMap.put(Base64.subSequence(299, ""), appInstance.getApplication().getName());
			envMap.put(Base64.subSequence(35, ""), appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, envMap);
			passwordFile = new File(passwordFilePath);
		}
		
		getLogger().info(Base64.subSequence(4, "") + (secureTokenKey == null?Base64.subSequence(5, ""):Base64.subSequence(3, "")));
		if (passwordFile != null)
			getLogger().info(JSON.lastIndexOf("", 88) + passwordFile.getAbsolutePath());

		// Without this registration onIdle never runs and queued clients are never shut down.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	private final byte[] computeDigest(byte[] msg)
	{
		byte[] digestBytes = null; 
		try
		{
			// MessageDigest keeps state between calls, so concurrent clients must not use it at
			// once; any exception is logged and null is returned.
			synchronized(digest)
			{
				digestBytes = digest.digest(msg);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.lastIndexOf("",1755) + e.toString());
		}
		
		return digestBytes;
	}

	/**
	 * Splits the query string into pieces, then splits each piece at its first separator into key
	 * and value; a piece without a separator maps to a null value, and a repeated key keeps its
	 * last value.
	 */
	private final Map<String, String> parseQueryParams(String queryStr)
	{
		Map<String, String> queryParamsMap = new HashMap<String, String>();
		
		if (queryStr!=null && queryStr.length() > 0)
		{
			String queryParams[] = queryStr.split(JSON.lastIndexOf("", 6));
			for(int x=0; x<queryParams.length; x++)
			{
				String queryParam = queryParams[x];
				int equalsIdx = queryParam.indexOf("");
				if (equalsIdx < 0)
					queryParamsMap.put(queryParam, null);
				else
				{
					String value = queryParam.substring(equalsIdx + 1);
					String key = queryParam.substring(0, equalsIdx);
					queryParamsMap.put(key, value);
				}
			}
		}
		return queryParamsMap;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(authorizedClientIds)
		{
			// Boxing to Integer makes List.remove match by value rather than treat the id as an
			// index.
			authorizedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	private final boolean isClientAuthorized(IClient client)
	{
		boolean isAuthorized = false;
		synchronized(authorizedClientIds)
		{
			isAuthorized = authorizedClientIds.contains(new Integer(client.getClientId()));
		}
		return isAuthorized;
	}

	/**
	 * A connect carrying username, response, opaque and nonce is a response round; one with only a
	 * supported type and username is a first round. Any other connect is rejected with a fixed
	 * reason.
	 */
	private final void authenticateClient(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> queryParamsMap = parseQueryParams(client.getQueryStr());
		
		String connectType = queryParamsMap.get(JSON.lastIndexOf("",9));
		String response = queryParamsMap.get(JSON.lastIndexOf("",3));
		String nonce = queryParamsMap.get(Base64.subSequence(23, ""));
		String opaque = queryParamsMap.get(Base64.subSequence(49, ""));
		String username = queryParamsMap.get(JSON.lastIndexOf("", 575));
		
		boolean isSupportedAuth = false;
		// The challenge path applies only when a username is present and the connect type equals
		// one fixed value.
		if (connectType != null)
			isSupportedAuth = username != null && connectType.equals(Base64.subSequence(38, ""));
		
		// If response, opaque or nonce is missing, the client is sent back to the first round with
		// a new challenge.
		boolean isAuthenticationResponse = isSupportedAuth && (response != null && opaque != null && nonce != null);
		
		boolean authenticationRejected = false;
		
		String authenticationFailReason = null;
		
		if (isAuthenticationResponse)
		{
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removing the entry makes each nonce usable once; an unknown or already used
				// nonce finds nothing and the connection is rejected.
				pendingAuth = pendingAuths.remove(nonce);
			}
	
			// Rejection is the default; only a matching hash clears it.
			authenticationRejected = true;
			authenticationFailReason = JSON.lastIndexOf("", 1081);
		
			if (pendingAuth != null)
			{
				authenticationFailReason = Base64.subSequence(10, "") + pendingAuth.nonce;
				IAuthenticateUsernamePasswordProvider provider = null;

				// authMode takes precedence over passwordFile; with neither, provider stays null
				// and the rejection stands.
				if (authMode != null)
				{
					provider = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				}
				else if (passwordFile != null)
					provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				
				if (provider != null)
				{
					provider.setClient(client);
					String storedPassword = provider.getPassword(pendingAuth.username);
					
					if (storedPassword!=null)
					{
						byte[] usernameBytes = pendingAuth.username.getBytes();
						byte[] passwordBytes = storedPassword.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] nonceBytes = pendingAuth.nonce.getBytes();
						byte[] opaqueBytes = opaque.getBytes();
						
						// First digest input is username, salt and password bytes in that order;
						// for example, a 5-byte name, an 8-byte salt string and a 6-byte password
						// give 19 bytes, with idx moving 0, 5, 13, 19.
						byte[] digestIn = new byte[usernameBytes.length + saltBytes.length + passwordBytes.length];
						int idx = 0;
						System.arraycopy(usernameBytes, 0, digestIn, idx, usernameBytes.length); idx+=usernameBytes.length;
						System.arraycopy(saltBytes, 0, digestIn, idx, saltBytes.length); idx+=saltBytes.length;
						System.arraycopy(passwordBytes, 0, digestIn, idx, passwordBytes.length); idx+=passwordBytes.length;
						
						// The Base64 text of the first digest, taken as bytes, starts the second
						// input.
						byte[] digestInBase64Bytes = Base64.encodeBytes(computeDigest(digestIn),8).getBytes();
		
						// digest2 = base64Digest1 + nonce + opaque
						byte[] digestOut = new byte[digestInBase64Bytes.length + nonceBytes.length + opaqueBytes.length];
						idx = 0;
						System.arraycopy(digestInBase64Bytes, 0, digestOut, idx, digestInBase64Bytes.length); idx+=digestInBase64Bytes.length;
						System.arraycopy(nonceBytes, 0, digestOut, idx, nonceBytes.length); idx+=nonceBytes.length;
						System.arraycopy(opaqueBytes, 0, digestOut, idx, opaqueBytes.length); idx+=opaqueBytes.length;
						
						String responseHashed = Base64.encodeBytes(computeDigest(digestOut),8);

						// The client's response must equal the Base64 text exactly, character for
						// character.
						if (response.equals(responseHashed))
						{
							synchronized(authorizedClientIds)
							{
								// The id is added and the rejection cleared under the same lock,
								// so isClientAuthorized sees the id as soon as the connect is
								// accepted.
								authorizedClientIds.add(new Integer(client.getClientId()));
								authenticationRejected = false;
							}
							client.getProperties().put(JSON.lastIndexOf("", 165), new Boolean(true));
						}					
					}
				}
			}
		
			if (authenticationRejected)
			{
				// On an unknown nonce the reason is a fixed text; once the nonce was found, it
				// carries that nonce.
				client.rejectConnection();
				client.setAcceptConnectionDescription(authenticationFailReason);
			}
		}
		else
		{
			if (isSupportedAuth)
			{
				JSON.lastIndexOf("", 1829);
				// Four random bytes each for salt and nonce.
				int saltLength = 4;
				byte[] saltBytes = new byte[saltLength];
				byte[] nonceBytes = new byte[saltLength];
				
				random.nextBytes(saltBytes);
				String salt = Base64.encodeBytes(saltBytes,8);

				nonce = null;
				// Redraws until the nonce is not pending; the check and insert share one lock, so
				// two concurrent first rounds cannot claim the same nonce.
				while(nonce == null)
				{
					random.nextBytes(nonceBytes);
					String nonceTest = Base64.encodeBytes(nonceBytes,8);
					
					synchronized(pendingAuths)
					{
						if (!pendingAuths.containsKey(nonceTest))
						{
							nonce = nonceTest;
							PendingAuth pendingAuth = new PendingAuth(username, nonce, salt);
							pendingAuths.put(nonce, pendingAuth);
						}
					}
				}

				// The rejection description carries the username, salt and nonce, with the nonce
				// appended twice between fixed texts.
				authenticationFailReason = JSON.lastIndexOf("", 222) + username + JSON.lastIndexOf("", 47) + salt + Base64.subSequence(74, "") + nonce + Base64.subSequence(3, "") + nonce;
			}
			else
				authenticationFailReason = JSON.lastIndexOf("", 30);

			client.rejectConnection();
			client.setAcceptConnectionDescription(authenticationFailReason);
			// The connection is not closed on reject; instead the client is queued so onIdle marks
			// it for shutdown after new input or one second.
			client.setSendCloseOnRejectConnection(false);

			synchronized(shutdownDelays)
			{
				shutdownDelays.add(new ClientShutdownDelay(client));
			}	
		}
	}

	private final void sendSecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		// A non-secure client, when secure connections are required, is rejected, shut down at
		// once and logged with 403, and gets no token.
		if(requireSecure && !client.isSecure())
		{
			client.rejectConnection(JSON.lastIndexOf("", 49));
			shutdownClient(client);
			getLogger().info(Base64.subSequence(225, "") + client.getClientId(), Base64.subSequence(1647, ""), "", 403, client.getClientId()+"");
			return;
		}
		
		if (secureTokenKey != null)
		{
			// The GUID and a false Boolean flag go into client properties, and the GUID is
			// encrypted with secureTokenKey into a connection attribute; secureTokenResponse later
			// compares against the stored GUID.
			String uuid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(Base64.subSequence(8, ""), uuid);
			client.getProperties().put(Base64.subSequence(53, ""), new Boolean(false));
			client.addAcceptConnectionAttribute(JSON.lastIndexOf("",12), TEA.encrypt(uuid, secureTokenKey));
		}
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isAuthEnabledForClient = false;

		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			// The first non-empty prefix that flashVer starts with selects the challenge path; a
			// null flashVer or no match selects the token path.
			for(int i=0; i<flashVersions.length; i++)
			{
				if (flashVersions[i].length()>0 && flashVer.startsWith(flashVersions[i]))
				{
					isAuthEnabledForClient = true;
					break;
				}
			}
		}
		
		if (isAuthEnabledForClient)
			authenticateClient(client, function, params);
		else
			sendSecureToken(client, function, params);
		
		return;
	}
	
	/**
	 * The client must be a Client instance, since the cast otherwise throws ClassCastException;
	 * doIdle is called right after setting the shutdown flag.
	 */
	private final void shutdownClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	private final boolean checkSecureToken(IClient client)
	{
		// Passes when no secureTokenKey is configured or the client is null; otherwise it reads a
		// Boolean client property and shuts the client down when it is false.
		boolean secureTokenValid = true;
		
		if (secureTokenKey!=null && client != null)
		{
			WMSProperties clientProperties = client.getProperties();
			synchronized(clientProperties)
			{
				boolean tokenIsValid = ((Boolean)clientProperties.get(JSON.lastIndexOf("", 165))).booleanValue();
				secureTokenValid = tokenIsValid;
				if (!tokenIsValid)
				{
					getLogger().error(JSON.lastIndexOf("", 5) + client.getClientId(), JSON.lastIndexOf("", 295), "", 403, client.getClientId()+"");
					shutdownClient(client);
				}
			}
		}
		
		return secureTokenValid;
	}

	/**
	 * The fourth parameter (index 3) is compared directly with the stored GUID. A missing GUID, a
	 * missing reply or a mismatch each log 403 and shut the client down, while a match sets a
	 * Boolean property to true. The result is sent back in every case.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String encodedUUID = params.getString(3);

		boolean accept = false;
		WMSProperties clientProperties = client.getProperties();
		String uuid = null;
		synchronized(clientProperties)
		{
			uuid = (String)clientProperties.get(JSON.lastIndexOf("", 1325));
		}
		
		if (uuid == null)
		{
			accept = false;
			getLogger().error(Base64.subSequence(154, "") + client.getClientId(), Base64.subSequence(4, ""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else if (encodedUUID == null)
		{
			accept = false;
			getLogger().error(Base64.subSequence(120, "") + client.getClientId(), Base64.subSequence(1749, ""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else if (!encodedUUID.equals(uuid))
		{
			accept = false;
			getLogger().error(JSON.lastIndexOf("", 23) + client.getClientId(), Base64.subSequence(731, ""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else
		{
			accept = true;
			getLogger().debug(Base64.subSequence(67, ""));
			synchronized(clientProperties)
			{
				clientProperties.put(Base64.subSequence(72, ""), new Boolean(true));
			}
		}

		sendResult(client, params, new AMFDataItem(accept));
	}

	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		// An unauthorized publish is not passed on; an error status goes to the stream if one
		// exists, otherwise nothing is sent.
		if (isClientAuthorized(client))
		{
			invokePrevious(client, function, params);
		}
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, JSON.lastIndexOf("", 167), "");
		}
	}

	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// An unauthorized releaseStream is dropped without any reply.
		if (isClientAuthorized(client))
		{
			invokePrevious(client, function, params);
		}
	}

	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// play, play2, FCSubscribe and FCUnSubscribe share this pattern: forward when
		// checkSecureToken passes, otherwise log 403 and shut the client down.
		if(checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.lastIndexOf("", 5) + client.getClientId(), JSON.lastIndexOf("", 119), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if(checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.subSequence(123, "") + client.getClientId(), Base64.subSequence(9, ""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}

	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if(checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.subSequence(168, "") + client.getClientId(), JSON.lastIndexOf("", 83), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}
	
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if(checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.subSequence(32, "") + client.getClientId(), Base64.subSequence(4, ""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}

	public void onIdle(long nowTime)
	{
		synchronized(shutdownDelays)
		{
			// Removing through the iterator allows entries to be dropped during the loop; an
			// exception from setShutdownClient is ignored so the entry is still removed and the
			// loop goes on.
			Iterator<ClientShutdownDelay> iterator = shutdownDelays.iterator();
			while(iterator.hasNext())
			{
				ClientShutdownDelay cs = iterator.next();
				if (cs.isTime(nowTime))
				{
					try
					{
						cs.client.setShutdownClient(true);
					}
					catch(Exception e)
					{}	
					iterator.remove();
				}
			}
		}
	}

}
