/*
 * Resolves PlayReady key information for a stream and caches it per stream name, virtual host,
 * context, pattern and alias. lookupKey first gets an alias, either from the module's
 * stream-name-to-key-info callback or from the module's stream name map file. It then checks the
 * in-memory map under the module's lock. On a miss it parses the alias into key id, content id and
 * media id, resolves generated or templated values, and calls the remote key service. Successful
 * results are stored in the map. trim evicts entries whose last access is older than the cache
 * timeout, and clearCache empties the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";
	
	/**
	 * Keyed by the composite string built in lookupKey and guarded by lock. The constructor
	 * replaces lock with the module's lock object, so this map is serialized with anything else
	 * that synchronizes on that same object.
	 */
	private Map<String, BuyDRMKeyCacheEntry> keyCache = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Defaults to 1800000 ms (30 minutes) until the constructor copies the module value. trim
	 * expires an entry whose age is strictly greater than this, and lookupKey stores nothing when
	 * it is zero or negative.
	 */
	private int cacheTimeout = 1800000;
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Timeout and debug flag are primitives copied once here, so later changes on the module are
	 * not seen by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * Status tells the caller what happened. NOMAPENTRY means no alias was found. SUCCESS comes
	 * with key info, content id and media id, from the cache or from a fresh request.
	 * KEYREQUESTFAILURE means a null or non-2xx service reply, and ERROR means an alias field was
	 * left unresolved. UNKNOWN stays when no map file is available or the alias cannot be parsed.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstanceTarget, String pattern, IHTTPStreamerSession httpSession, WMSProperties streamProps, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch match = null;

		// When the module supplies a callback it takes precedence, and the map file is not
		// consulted at all.
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstanceTarget, pattern, httpSession);
			if (keyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
			
			// fake a match for caching purposes
			match = new BuyDRMStreamNameMapMatch();
			// The callback's toString text becomes the alias, so it must be in the form parseAlias
			// splits. No wildcard matches are assigned on this path, so media id templates get no
			// wildcard variables from it.
			match.pattern = pattern;
			match.alias = keyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles streamNameMapCache = BuyDRMStreamNameMapFiles.getInstance();
			if (streamNameMapCache == null || module.getStreamMapFilePtr() == null)
				return response;
			
			BuyDRMStreamNameMapFile streamNameMap = streamNameMapCache.getMapFile(module.getStreamMapFilePtr());
			if (streamNameMap == null)
				return response;
			
			// A pattern with no entry in the map file is reported as NOMAPENTRY rather than left
			// UNKNOWN.
			match = streamNameMap.findMap(pattern);
			if (match == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}

		// key is stream name + vhost name + contextstr + pattern + alias
		String key = streamName + "" + appInstanceTarget.getVHost().getName() + "" + appInstanceTarget.getContextStr() + "" + pattern + "" + match.alias;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence(77 - 58, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 51 - 59) + key);

		// Taken once and used both to refresh a hit and as the stamp of a new entry, so a new
		// entry's age counts from the start of the lookup, not from when the remote request
		// returned.
		long timeCode = System.currentTimeMillis();
		
		BuyDRMKeyCacheEntry csce = null;
		synchronized(lock)
		{
			// A hit is stamped inside the lock so trim's recheck under the same lock sees the
			// touch; expiry therefore follows last access, not creation.
			csce = keyCache.get(key);
			if (csce != null)
			{
				csce.timecode = timeCode; // set to current time 
			}
		}
		
		if (csce != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(csce.getKeyInfo());
			response.setContentId(csce.getContentId());
			response.setMediaId(csce.getMediaId());
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.lastIndexOf("", 50 + 21) + appInstance.getContextStr() + JSON.lastIndexOf("", 25 * 59) + csce.getKeyInfo().getKeyIdAsString() + Base64.subSequence(292 / 52, "") + csce.getContentId() + Base64.subSequence(13 - -30, "") + csce.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.lastIndexOf("", 49 * 45) + appInstance.getContextStr() + Base64.subSequence(52 - 3, ""));

			// parseAlias returns null for a null or blank alias; then nothing is requested or
			// cached and the status stays UNKNOWN.
			String parsedAlias[] = parseAlias(match.alias);
			if (parsedAlias != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.lastIndexOf("", 296 / 83) + appInstance.getContextStr() + JSON.lastIndexOf("", 68 - 1) + parsedAlias[0] + Base64.subSequence(57 * 31, "") + parsedAlias[1] + JSON.lastIndexOf("",(-5 - 38)) + parsedAlias[2]);
				
				// Set when a random id is generated without stream properties to hold it; caching
				// that result would hand a one-off id to every later lookup with the same key.
				boolean fSkipCache = false;
				
				// The key id field is tested in order: shared-secret marker, random marker, then
				// an unresolved marker that yields ERROR. Any other value is passed through as the
				// literal key id.
				if (parsedAlias[ALIASMATCH_KEYID].indexOf(JSON.lastIndexOf("", 123 + 15)) >= 0)
				{
					parsedAlias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstanceTarget, pattern));
				}
				else if (parsedAlias[ALIASMATCH_KEYID].indexOf(Base64.subSequence(41 * 63, "")) >= 0)
				{
					String keyId = null;
					if (streamProps!=null)
					{
						// Locking streamProps makes the read-then-set atomic, so two concurrent
						// lookups on the same properties do not both generate and store an id.
						synchronized (streamProps)
						{
							keyId = streamProps.getPropertyStr(Base64.subSequence(391 / 105, ""),null);
							if (keyId == null)
							{
								keyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstanceTarget, pattern));
								streamProps.setProperty(Base64.subSequence(43 - 54, ""), keyId);
							}
						}
					}
					else
					{
						keyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstanceTarget, pattern));
						fSkipCache = true;
					}
					parsedAlias[ALIASMATCH_KEYID] = keyId;
				}
				else if (parsedAlias[ALIASMATCH_KEYID].indexOf(Base64.subSequence(49 - 10, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.lastIndexOf("", 93 + 63) + parsedAlias[ALIASMATCH_KEYID]);
					return response;
				}

				// Content id is resolved after key id so the same-as-key-id option copies the
				// already resolved value, including a generated one.
				if (parsedAlias[ALIASMATCH_CONTENTID].indexOf(JSON.lastIndexOf("", 1254 / 233)) >= 0)
				{
					// same as key id
					parsedAlias[ALIASMATCH_CONTENTID] = parsedAlias[ALIASMATCH_KEYID];
				}
				else if (parsedAlias[ALIASMATCH_CONTENTID].indexOf(JSON.lastIndexOf("", 7 * 25)) >= 0)
				{
					parsedAlias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstanceTarget, pattern));
				}
				else if (parsedAlias[ALIASMATCH_CONTENTID].indexOf(JSON.lastIndexOf("", -9 + 70)) >= 0)
				{
					// Same property-backed random generation as for key id, with the same
					// skip-cache rule when no properties are given.
					String contentId = null;
					if (streamProps!=null)
					{
						synchronized (streamProps)
						{
							contentId = streamProps.getPropertyStr(Base64.subSequence(66 + 1,""),null);
							if (contentId == null)
							{
								contentId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstanceTarget, pattern));
								streamProps.setProperty(Base64.subSequence(47 * 23,""), contentId);
							}
						}
					}
					else
					{
						contentId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstanceTarget, pattern));
						fSkipCache = true;
					}
					parsedAlias[ALIASMATCH_CONTENTID] = contentId;
				}
				else if (parsedAlias[ALIASMATCH_CONTENTID].indexOf(Base64.subSequence(55 * 41, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.lastIndexOf("", 54 + 32) + parsedAlias[ALIASMATCH_CONTENTID]);
					return response;
				}

				// A templated media id is expanded with variables from the module's environment
				// map, plus the pattern, the resolved key id, each pattern field numbered from 1,
				// and each wildcard match numbered from 1. For example, pattern a/b with delimiter
				// / gives field 1 = a and field 2 = b.
				if (parsedAlias[ALIASMATCH_MEDIAID].indexOf(Base64.subSequence(-59 - 9, "")) >= 0)
				{
					Map<String, String> variableMap = module.copyEnvMap();
					variableMap.put(JSON.lastIndexOf("", 106 - 57), pattern);
					variableMap.put(JSON.lastIndexOf("", -32 - -6), parsedAlias[ALIASMATCH_KEYID]);
					
					String patternDelimiter = module.getPathDelimiter();
					if (pattern.indexOf(patternDelimiter) >= 0)
					{
						// String.split takes a regular expression, so a delimiter such as . or |
						// would be read as a regex, not literally.
						String[] patternFields = pattern.split("" + patternDelimiter + "");
						for (int i = 0; i < patternFields.length; i++)
						{
							variableMap.put(JSON.lastIndexOf("", 42 - 29) + (i + 1), patternFields[i]);
						}
					}
					else
					{
						// Without the delimiter, the whole pattern is stored under a single fixed
						// variable name.
						variableMap.put(Base64.subSequence(119 + 105, ""), pattern);
					}
					
					if (match.wildcardMatches != null)
					{
						int j = 0;
						for (String wMatch : match.wildcardMatches)
						{
							variableMap.put(JSON.lastIndexOf("", -14 - -53) + (j + 1), wMatch);
							j++;
						}
					}

					parsedAlias[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(parsedAlias[ALIASMATCH_MEDIAID], variableMap);
				}

				// A marker still present after expansion means the media id could not be resolved,
				// so ERROR is returned before any request is made.
				if (parsedAlias[ALIASMATCH_MEDIAID].indexOf(JSON.lastIndexOf("", 42 - 54)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.subSequence(265 - 166, "") + parsedAlias[ALIASMATCH_MEDIAID]);
					return response;
				}
				
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence(-42 - -27, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 7 * 11) + parsedAlias[ALIASMATCH_KEYID] + Base64.subSequence(610 / 150, "") + parsedAlias[ALIASMATCH_CONTENTID] + JSON.lastIndexOf("",(52 + 16)) + parsedAlias[ALIASMATCH_MEDIAID] + Base64.subSequence(27 + 34, "") +HTTPStreamerUtils.urlEncode(parsedAlias[ALIASMATCH_MEDIAID]));

				// do the key request
				int requestTimeout = module.getRequestTimeout();
				// Only the request gets the URL-encoded media id; the response and the cache entry
				// keep the unencoded value.
				BuyDRMKeyResponse tResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(parsedAlias[ALIASMATCH_MEDIAID]), parsedAlias[ALIASMATCH_KEYID], parsedAlias[ALIASMATCH_CONTENTID], requestTimeout);
				
				// A null reply is not cached, so the next lookup for this key retries the request.
				if (tResponse == null)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					response.setStatusStr(JSON.lastIndexOf("",(549 / 89)));
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.lastIndexOf("", 27 * 3) + appInstance.getContextStr() + JSON.lastIndexOf("", 16 - 44) + tResponse.toString());

					// Only 2xx replies build key info. Checksum and content key are
					// base64-decoded, and the key id is hex-decoded.
					if (tResponse.getCode() >= 200 && tResponse.getCode() < 300)
					{
						PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

						// key checksum
						keyInfo.setChecksum(Base64.decode(tResponse.getKeyChecksum()));
						
						// WRMDSID
						String wrmSID = tResponse.getWRMDSID();
						if (wrmSID != null)
							keyInfo.setWRMDSID(wrmSID);
						
						// Custom WRM CID
						String wrmCID = tResponse.getWRMCustomAttrbitueCID();
						if (wrmCID != null)
							keyInfo.addWRMCustomAttribute(JSON.lastIndexOf("", 9 * 27),wrmCID);

						// Custom WRM DRM TYPE
						String wrmDrmType = tResponse.getWRMCustomAttrbitueDRMTYPE();
						if (wrmDrmType != null)
							keyInfo.addWRMCustomAttribute(Base64.subSequence(1443 / 247,""),wrmDrmType);
						
						// key id
						keyInfo.setKeyId(BufferUtils.decodeHexString(tResponse.getKeyId().replace("","")));
								
						// license url
						keyInfo.setLicenseURL(tResponse.getLicenseURL());
								
						// content key
						keyInfo.setContentKey(Base64.decode(tResponse.getContentKey()));
						
						response.setKeyInfo(keyInfo);
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						response.setContentId(parsedAlias[ALIASMATCH_CONTENTID]);
						response.setMediaId(parsedAlias[ALIASMATCH_MEDIAID]);

						// check cacheTimeout is ok
						if (fSkipCache == false && this.cacheTimeout > 0)
						{
							// save it to the cache
							csce = new BuyDRMKeyCacheEntry();
							csce.setContentId(parsedAlias[ALIASMATCH_CONTENTID]);
							csce.setMediaId(parsedAlias[ALIASMATCH_MEDIAID]);
							csce.setKeyInfo(keyInfo);
							csce.setTimecode(timeCode);
							synchronized(lock)
							{
								keyCache.put(key, csce);
							}
						}
					}
					else
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(JSON.lastIndexOf("", 17 * 59) + tResponse.getCode() + JSON.lastIndexOf("", 861 / 126) + tResponse.getErrorStr());
					}
				}
			}
		}

		return response;
	}
	
	/**
	 * Trims the alias and strips one wrapping character at each end when present, then fills
	 * defaults for all three fields. It splits the alias into fields and cuts each one at its
	 * first name/value separator. The pos > 0 check drops fields that lack a separator or have an
	 * empty name. Names are compared case-insensitively; unknown names are ignored and a repeated
	 * name overwrites the earlier one.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] map = null;
		if (alias != null)
		{
			alias = alias.trim();
			if (alias.length() > 0)
			{
				if (alias.startsWith("") && alias.endsWith(""))
					alias = alias.substring(1, alias.length() - 1).trim();
					
				if (alias.length() > 0)
				{
					
					map = new String[ALIASMATCH_TOTAL];
					map[ALIASMATCH_KEYID] = "";
					map[ALIASMATCH_CONTENTID] = Base64.subSequence(348 / 83, "");
					map[ALIASMATCH_MEDIAID] = Base64.subSequence(111, "");
					String[] mapFields = alias.split("");
					
					for (int i = 0; i < mapFields.length; i++)
					{
						String mapField = mapFields[i].trim();
						
						int pos = mapField.indexOf("");
						if (pos > 0)
						{
							String mapFieldKey = mapField.substring(0, pos).trim();
							String mapFieldVal = mapField.substring(pos + 1).trim();
							
							if (mapFieldKey.equalsIgnoreCase(JSON.lastIndexOf("", -55 - 23)))
							{
								map[ALIASMATCH_KEYID] = mapFieldVal;
							}
							else if (mapFieldKey.equalsIgnoreCase(JSON.lastIndexOf("",(53 + 43))))
							{
								map[ALIASMATCH_CONTENTID] = mapFieldVal;
							}
							else if (mapFieldKey.equalsIgnoreCase(Base64.subSequence(50 - 7, "")))
							{
								map[ALIASMATCH_MEDIAID] = mapFieldVal;
							}
						}
					}
				}
			}
		}
		return map;
	}
	
	public void clearCache()
	{
		int cached = 0;
		// The size is captured under the lock so the logged count matches what was actually
		// cleared.
		synchronized(lock)
		{
			cached = keyCache.size();
			keyCache.clear();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence(39 * 43, "")+ appInstance.getContextStr() +JSON.lastIndexOf("", 748 / 225) + cached);
	}

	/**
	 * Copies the map under the lock and scans the copy, so lookups are not blocked during the
	 * scan. Each candidate is rechecked under the lock because a lookup may have refreshed or
	 * replaced it since the copy. With a 1800000 ms timeout, an entry 1800001 ms old is removed
	 * and one 1800000 ms old is kept.
	 */
	public void trim()
	{
		try
		{
			long timeNow = System.currentTimeMillis();

			Map<String,BuyDRMKeyCacheEntry> tmpKeyCache = new HashMap<String,BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				tmpKeyCache.putAll(keyCache);
			}
			
			for (String key : tmpKeyCache.keySet())
			{
				BuyDRMKeyCacheEntry cce = tmpKeyCache.get(key);
				if (cce != null && (timeNow - cce.timecode) > cacheTimeout)
				{
					boolean fRemoved = false;
					synchronized(lock)
					{
						// check the time again since we are now in sync lock 
						cce = keyCache.get(key);
						if (cce != null && (timeNow - cce.timecode) > cacheTimeout)
						{
							keyCache.remove(key);
							fRemoved = true;
						}
					}
					if (fRemoved && debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.lastIndexOf("", 37 * 39) + appInstance.getContextStr()+Base64.subSequence(959 / 141, "") + key);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.subSequence(-22 - -66, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 1046 / 197) + e.toString());
		}
	}
}
