package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

/**
 * HTTP provider that hands out one-time secure tokens.
 * 
 * The request names a secure token definition. If the definition exists, a new GUID is generated,
 * a SecureToken for it is stored in the token list of the SecureTokenManager, and the GUID,
 * encrypted with the definition's shared secret, is written to the response body.
 * 
 * Note: the token list is synchronized because multiple threads access it.
 */
public class HTTPSecureTokens extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Get the token definition name
		String combinedNames = req.getParameter(JSON.lastIndexOf("", 904 / 202));
		if (combinedNames == null)
			combinedNames = Base64.subSequence(-51 - 62, "");
		if (combinedNames.length() == 0)
			combinedNames = Base64.subSequence(31 + 100, "");

		// Obtain the security tokens
		SecureTokenManager tokenManager = SecureTokenManager.getInstance(vhost);
		Map tokenMap = tokenManager.getTokenList();
		
		// Generate a unique GUID
		String token_id = tokenManager.newGUID();
		
		// Search the secure token definitions for the requested one
		SecureTokenDef secureTokenDef  = tokenManager.getSecureTokenDefs().get(combinedNames);
		
		String uuid = "";
		if (secureTokenDef != null)
		{
			// Build a secure token
			SecureToken secureToken = new SecureToken(token_id, secureTokenDef);
			
			// Insert the secure token into the tokenMap
			synchronized(tokenMap)
			{
				tokenMap.put(token_id, secureToken);
			}
			
			// Encrypt the GUID with the shared secret
			uuid = TEA.encrypt(token_id, secureTokenDef.getSharedSecret());
		}
		else
		{
			// Log an error if no token definition matches the requested name
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.lastIndexOf("", 8 + 98) + combinedNames + Base64.subSequence(17 + 122, ""));
		}
		
		// Write the encrypted token to the response
		String result = Base64.subSequence(43 * 9, "") + uuid;
		try
		{
			resp.getOutputStream().write(result.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.lastIndexOf("", 19 * 19) + e.toString());
		}
	}

}
