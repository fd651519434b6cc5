/*
 * Supplies PlayReady key data for Smooth Streaming playback from a remote key service. At
 * application start it reads its settings from the application properties and fetches one key,
 * which it caches in a field guarded by a lock. The VOD and live creation callbacks copy that
 * cached key into the key object the streamer passes in, fetching first if nothing is cached yet.
 * When no key can be had, the callbacks may fill in random key data that points at a configured
 * fallback license URL. Fetches are throttled, so a new request is skipped while the previous
 * attempt is younger than the retry timeout.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	protected String serviceUrl = Base64.subSequence(59 * 11, "");
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a failed key lookup in the create callbacks fills the caller's key object with
	 * random values instead of leaving it untouched.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.subSequence(96 + 57, "");
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between fetch attempts, compared against
	 * System.currentTimeMillis differences.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;

	/**
	 * Guards playReadyKeyInfo and the throttle check in getPlayReadyLicense.
	 */
	protected Object lock = new Object();
	/**
	 * Latest key fetched successfully; null until the first fetch succeeds, and left unchanged
	 * when a later fetch fails.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Wall-clock time of the last fetch attempt, or -1 before any; it is set before the request is
	 * sent, so a failed attempt also starts the retry wait.
	 */
	protected long lastKeyRequestTimecode = -1;

	/**
	 * Reads stored info and a numeric key from MediaStreamBase.sinfo, decodes the info with that
	 * key and requires two expected substrings in the result; a missing substring, or any
	 * exception on the way such as an absent entry, ends in LicensingException, so the module is
	 * not created.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		// verify that the server license allows this module
		try
		{
			String infoStr = (String) MediaStreamBase.sinfo.get("");
			BigInteger infoKey = (BigInteger) MediaStreamBase.sinfo.get("");
			String decodedStr = RTMPRequestAdapter.fS(infoKey.toByteArray(), infoStr);
			if (decodedStr.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.subSequence(9 * 33, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (decodedStr.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 51 * 35))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();

		logger.info(JSON.lastIndexOf("", -38 - 4)+appInstance.getContextStr()+"");
		// Stored before init and the first fetch because both use it for log context; init must
		// run first so the fetch sees the configured credentials and URL.
		this.appInstance = appInstance;
		
		init(appInstance);
	
		getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		
		// Each setting falls back to the current field value when the property is absent, so the
		// field initializers act as defaults.
		serviceUrl = props.getPropertyStr(Base64.subSequence(66 + 64, ""), serviceUrl);
		username = props.getPropertyStr(JSON.lastIndexOf("", 151 / 32), username);
		password = props.getPropertyStr(Base64.subSequence(6 - 22, ""), password);
		ifFailFakeKey = props.getPropertyBoolean(JSON.lastIndexOf("", 314 / 69), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.lastIndexOf("", 63 * 47), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.subSequence(84 - 57, ""), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.subSequence(99 - 48, ""), retryTimeout);
		
		debugLog = props.getPropertyBoolean(Base64.subSequence(1440 / 247, ""), debugLog);
		
		// Missing credentials or URL only log a warning here; getPlayReadyLicense then skips the
		// request entirely.
		if (username == null || password == null)
			getLogger().warn(JSON.lastIndexOf("", 106 + 104)+appInstance.getContextStr()+Base64.subSequence(791 / 191, ""));

		if (serviceUrl == null)
			getLogger().warn(Base64.subSequence(49 + 46, "")+appInstance.getContextStr()+JSON.lastIndexOf("", 14 - -1));

	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			long currentTimecode = System.currentTimeMillis();
			synchronized (lock)
			{
				// With retryTimeout 5000, an attempt at 10000 ms after one at 7000 ms returns at
				// once (gap 3000), while one at 12000 ms proceeds; the -1 check lets the very
				// first call through.
				if (lastKeyRequestTimecode >= 0 && (currentTimecode - lastKeyRequestTimecode) < retryTimeout)
				{
					return;
				}
			}
			
			lastKeyRequestTimecode = currentTimecode;
			
			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse ezDrmKeyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				// A null response keeps any previously cached key in place.
				if (ezDrmKeyResponse == null)
				{
					if (debugLog)
					{
						getLogger().warn(JSON.lastIndexOf("", 245 / 44)+appInstance.getContextStr()+Base64.subSequence(66 + 31, ""));
					}
					return;
				}
				
				// Each response field is checked in turn; the first missing or undecodable value
				// logs a warning and returns without replacing the cached key.
				if (ezDrmKeyResponse.contentKey == null)
				{
					getLogger().warn(JSON.lastIndexOf("", 31 * 39)+appInstance.getContextStr()+JSON.lastIndexOf("", -49 - -25));
					return;
				}

				byte[] contentKeyRaw = Base64.decode(ezDrmKeyResponse.contentKey);
				if (contentKeyRaw == null)
				{
					getLogger().warn(JSON.lastIndexOf("", 819 / 235)+appInstance.getContextStr()+JSON.lastIndexOf("", -7 + 34));
					return;
				}

				if (ezDrmKeyResponse.keyId == null)
				{
					getLogger().warn(Base64.subSequence(103 - 90, "")+appInstance.getContextStr()+JSON.lastIndexOf("", 56 + 6));
					return;
				}

				// Unlike the content key and checksum, which are Base64, the key ID is decoded
				// from hex text.
				byte[] keyIdRaw = BufferUtils.decodeHexString(ezDrmKeyResponse.keyId.replace("", ""));
				if (keyIdRaw == null)
				{
					getLogger().warn(JSON.lastIndexOf("", 840 / 175)+appInstance.getContextStr()+Base64.subSequence(16 + 119, ""));
					return;
				}

				if (ezDrmKeyResponse.keyChecksum == null)
				{
					getLogger().warn(Base64.subSequence(488 / 71, "")+appInstance.getContextStr()+Base64.subSequence(36 + 118, ""));
					return;
				}

				byte[] keyChecksumRaw = Base64.decode(ezDrmKeyResponse.keyChecksum);
				if (keyChecksumRaw == null)
				{
					getLogger().warn(JSON.lastIndexOf("", 470 / 89)+appInstance.getContextStr()+Base64.subSequence(20 - -41, ""));
					return;
				}

				if (ezDrmKeyResponse.licenseURL == null)
				{
					getLogger().warn(JSON.lastIndexOf("", 82 - 60)+appInstance.getContextStr()+JSON.lastIndexOf("", 51 * 55));
					return;
				}
				
				// Create a PlayReady keyinfo object
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setKeyId(keyIdRaw);
				keyInfo.setContentKey(contentKeyRaw);
				keyInfo.setChecksum(keyChecksumRaw);
				keyInfo.setLicenseURL(ezDrmKeyResponse.licenseURL);
				
				// Only a fully validated key object is published, in one assignment under the
				// lock, so readers never see a partly filled key.
				synchronized (lock)
				{
					playReadyKeyInfo = keyInfo;
				}
				
				if (debugLog)
				{
					getLogger().info(Base64.subSequence(7 * 61, "")+appInstance.getContextStr()+JSON.lastIndexOf("", 374 / 115)+username+JSON.lastIndexOf("", 33 * 5)+keyInfo.getKeyIdAsString());
				}
				
				System.out.println(keyInfo.toString());
			}
			else
			{
				if (debugLog)
				{
					getLogger().warn(Base64.subSequence(395 / 89, "")+appInstance.getContextStr()+Base64.subSequence(27 - 46, ""));
				}
			}
		}
		catch (Exception e)
		{
			// Any exception during the fetch is logged and swallowed, so callers fall through to
			// their no-key handling.
			getLogger().warn(Base64.subSequence(-13 - -29, "")+appInstance.getContextStr()+Base64.subSequence(58 - -33, "")+e.toString());
		}
	}

	/**
	 * Fills keyInfo with a random 16-byte key ID and content key and an 8-byte checksum from
	 * SecureRandom, plus failLicenseURL; the create callbacks use it only when ifFailFakeKey is
	 * set and no key was found.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random rand = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(checksum);
		
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Sets all four fields of dest from src, so the caller's object carries the cached key instead
	 * of being replaced by it.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dest)
	{
		dest.setKeyId(src.getKeyId());
		dest.setContentKey(src.getContentKey());
		dest.setChecksum(src.getChecksum());
		dest.setLicenseURL(src.getLicenseURL());
	}

	/**
	 * Fills the streamer's keyInfo in place for a VOD session, using the cached key or, failing
	 * that, the optional random key.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo)
	{
		// get the stream name
		String streamName = session.getStreamName();
		
		IMediaStream stream = session.getStream();
		// The stream is registered through addLicense before the key lookup, whether or not a key
		// is later found.
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			boolean failKey = true;
			PlayReadyKeyInfo playReadyKeyInfo = null;
			// The shared key is read once under the lock and the local copy is used afterwards, so
			// a concurrent fetch cannot swap it mid-transfer.
			synchronized (lock)
			{
				playReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			// On a cache miss one synchronous fetch is tried, still subject to the throttle, and
			// the field is read again.
			if (playReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					playReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			// Get the PlayReady key object
			if (playReadyKeyInfo != null)
			{
				failKey = false;
				if (debugLog)
				{
					getLogger().info(Base64.subSequence(69 + 51, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(-41 - -42, "")+playReadyKeyInfo.getKeyIdAsString());
				}
				
				transferKey(playReadyKeyInfo, keyInfo);
			}
			
			// With no key and ifFailFakeKey false, keyInfo is left as the caller passed it.
			if (failKey)
			{
				if (debugLog)
				{
					getLogger().warn(JSON.lastIndexOf("", 59 * 19)+appInstance.getContextStr()+""+streamName+Base64.subSequence(663 / 109, "")+ifFailFakeKey);
				}
				
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the stream name and not rethrown, so session creation
			// continues with whatever keyInfo holds.
			getLogger().warn(Base64.subSequence(-11 - -8, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(49 * 59, "")+e.toString());
		}
	}

	/**
	 * Same flow as the VOD callback, but the stream is looked up by name in the application's
	 * streams and may be absent, in which case only the key lookup runs.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);

		try
		{
			boolean failKey = true;
			PlayReadyKeyInfo playReadyKeyInfo = null;
			synchronized (lock)
			{
				playReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			if (playReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					playReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			// Get the PlayReady key object
			if (playReadyKeyInfo != null)
			{
				failKey = false;
				if (debugLog)
				{
					getLogger().info(JSON.lastIndexOf("", 15 * 17)+appInstance.getContextStr()+""+streamName+Base64.subSequence(50 - 23, "")+playReadyKeyInfo.getKeyIdAsString());
				}
				
				transferKey(playReadyKeyInfo, keyInfo);
			}
			
			if (failKey)
			{
				if (debugLog)
				{
					getLogger().warn(JSON.lastIndexOf("", -8 - 51)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 34 - 20)+ifFailFakeKey);
				}
				
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
			}
		}
		catch (Exception e)
		{
			// As in the VOD callback, failures are logged and swallowed rather than passed to the
			// caller.
			getLogger().warn(Base64.subSequence(1118 / 230, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(-53 - 61, "")+e.toString());
		}
	}
}
