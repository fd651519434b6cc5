/*
 * Supplies PlayReady key information to Cupertino (HLS) and Smooth Streaming sessions, for both
 * VOD and live streams. onAppStart reads the application properties and chooses a key source: a
 * pluggable stream-name-to-key-info provider class, or else a stream name map file. It then fills
 * an environment map, builds the key cache and starts a daemon worker that keeps calling doWork to
 * trim that cache. Each of the four streaming callbacks checks that its protocol is enabled and
 * that setup is complete, then asks BuyDRMKeyCache for a key. On success it notifies the
 * registered action listeners, copies the key into the caller's encryption object and registers a
 * license on the media stream. onAppStart must run before any callback, because keyCache and
 * appInstance are assigned only there.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String CR = "\n";
	public static final String BUYDRM_SERVICEURL = "";
	
	/**
	 * Replaced in onAppStart by a configured property when one is present, and must be non-null
	 * for isSetupGood to pass.
	 */
	private String serviceUrl = JSON.lastIndexOf("", 158 / 37);	/** @intladd BuyDRM web service URL string */
	/**
	 * Stays null unless configured. onAppStart then logs an error, and isSetupGood returns false,
	 * so every callback returns early.
	 */
	private String userKey = null;							/** @intladd User Key for API calls */
	private String serverKey = Base64.subSequence(61 - 54, "");	/** @intladd Server key for obtaining the data set */
	/**
	 * First of the inputs hashed by keyIdGenSharedSecret(IApplicationInstance, String), so
	 * changing it changes every derived key id.
	 */
	private String keyIdGenSharedSecret = null;				/** @intladd Shared secrete key for Key ID signature */

	private IApplicationInstance appInstance=null;			/** @intladd Application context */
	/**
	 * Filled in onAppStart with the vhost, application and instance names, the instance name under
	 * two keys. copyEnvMap hands out a copy and getEnvMap the live map.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();	/** @intladd Environment mapping */
	/**
	 * Set only when no provider class is configured and a map file template property exists.
	 * isSetupGood needs either this or streamNameToKeyInfo.
	 */
	private File streamMapFilePtr = null;					/** @intladd Stream name map file */
	private boolean debugLog = false;						/** @intladd Trigger more debug logging */
	private String pathDelimiter = "";						/** @intladd Path delimiter for subfolders */
	private String nameDelimiter = "";						/** @intladd Delimiter for stream names */
	/**
	 * Monitor returned by getLock and held inside isServerAvailable, so other code can serialize
	 * with that check.
	 */
	private Object lock = new Object();
	/**
	 * Created and started at the end of onAppStart; onAppStop stops it and clears the reference.
	 */
	private BuyDRMWorker worker = null;						/** @intladd Worker thread */
	/**
	 * Handed to the worker only once, at creation in onAppStart. Changing it through the setter
	 * later does not reach a running worker.
	 */
	private int workInterval=250;
	/**
	 * 1000 * 60 * 30 = 1,800,000 milliseconds; the default can be overridden by a property in
	 * onAppStart and is exposed through getCacheTimeout.
	 */
	private int cacheTimeout=1000*60*30;					/** @intladd Default 30 min cache timeout */

	private BuyDRMKeyCache keyCache = null;					/** @intladd The DRM cache */

	/**
	 * Consulted only for the key request failure and error statuses; the unknown and no-map-entry
	 * statuses never get a fake key.
	 */
	private boolean ifFailFakeKey = false;					/** @intladd Use a fake key instead of passing a DRM failure on to the player */
	private String failLicenseURL = JSON.lastIndexOf("", 1033 / 209);	/** @intladd Used in fail key scenario */
	private int requestTimeout = 5000;						/** @intladd connection Timeout */
	private int readTimeout = 5000;							/** @intladd read Timeout */

	/**
	 * When a provider class is configured and loads, the map file template is never resolved, so
	 * this becomes the only key source.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;	/** @intladd Stream name to key info provider */

	/**
	 * Assigned only after the license check in the constructor passes, and used by keyIdGenRandom.
	 */
	private Random random = null;							/** @intladd Used for random key info generation */

	/**
	 * A HashSet, so registering the same listener object twice keeps one entry. Every access
	 * synchronizes on the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>(); /** @intladd Buydrm key action subscribers */

	private boolean logDetails = true;						/** @intladd Extended log details on buydrm key lifecycle */

	/**
	 * Checked first in both Smooth Streaming callbacks; when false they return before any lookup
	 * or logging.
	 */
	private boolean smoothStreamingEnabled = true;			/** @intladd Respond to smoothstreaming events */
	private boolean cupertinoEnabled = true;				/** @intladd Respond to cupertino events */


	/**
	 * Construction fails with LicensingException unless the license check passes, so the module
	 * cannot be created without it.
	 */
	public ModuleDRMBuyDRM() throws LicensingException 
	{
		try
		{
		    // Reads one value from the shared static map as a string; a missing or mistyped entry
		    // throws and lands in the catch below.
		    String license = (String)MediaStreamBase.sinfo.get("");
		    
		    // A second entry, read as a BigInteger, supplies the byte array passed along with the
		    // first value.
		    byte[] key2 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
		    String licenseDecrypted = RTMPRequestAdapter.fS(key2,license);

		    // Both expected substrings must appear in the derived string; if either indexOf
		    // returns -1 the constructor throws.
		    if (licenseDecrypted.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(37 * 45, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
		        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
		    if (licenseDecrypted.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(-35 - 28, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
		        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
		}
		catch (Exception e)
		{
			// Any exception in the block is reported as the same LicensingException, so a cast
			// failure looks the same as a failed check.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
		}
		// Reached only after the check passes; keyIdGenRandom depends on this field.
		random = new SecureRandom();
	}

	/**
	 * Runs once per application instance and must come before the streaming callbacks. It stores
	 * the instance, loads configuration, picks the key source, fills envMap, builds keyCache and
	 * finally starts the worker.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance=appInstance;
		getLogger().info(Base64.subSequence(63 * 27, "")+appInstance.getContextStr()+"");
		WMSProperties props = appInstance.getProperties(); 

		// Each property read passes the field's current value as its default, so an absent
		// property keeps the initializer's value.
		serviceUrl=props.getPropertyStr(JSON.lastIndexOf("", 73 + 118), serviceUrl);
		userKey=props.getPropertyStr(Base64.subSequence(-42 - 5, ""), userKey);
		serverKey=props.getPropertyStr(Base64.subSequence(537 / 106, ""), serverKey);

		debugLog=props.getPropertyBoolean(JSON.lastIndexOf("", 35 * 63), debugLog);
		logDetails=props.getPropertyBoolean(Base64.subSequence(13 * 19, ""), logDetails);

		pathDelimiter=props.getPropertyStr(JSON.lastIndexOf("", 265 / 73), pathDelimiter);
		nameDelimiter=props.getPropertyStr(JSON.lastIndexOf("", 1099 / 235), nameDelimiter);

		workInterval=props.getPropertyInt(JSON.lastIndexOf("", -63 - 33), workInterval);
		cacheTimeout=props.getPropertyInt(Base64.subSequence(68 - 35, ""), cacheTimeout);

		ifFailFakeKey=props.getPropertyBoolean(Base64.subSequence(61 * 25, ""), ifFailFakeKey);
		failLicenseURL=props.getPropertyStr(JSON.lastIndexOf("", 693 / 142), failLicenseURL);
		requestTimeout=props.getPropertyInt(JSON.lastIndexOf("", 55 * 37), requestTimeout);
		readTimeout=props.getPropertyInt(Base64.subSequence(21 * 51, ""), readTimeout);

		keyIdGenSharedSecret=props.getPropertyStr(JSON.lastIndexOf("", 678 / 147), keyIdGenSharedSecret);

		smoothStreamingEnabled=props.getPropertyBoolean(Base64.subSequence(-43 - 1, ""), smoothStreamingEnabled);
		cupertinoEnabled=props.getPropertyBoolean(Base64.subSequence(193 / 54, ""), cupertinoEnabled);
		
		String actionNotifierStr = props.getPropertyStr(Base64.subSequence(58 + 43, ""), null);
		if (actionNotifierStr!=null)
		{
			String parts[] = actionNotifierStr.split("");
			for(int i = 0; i < parts.length; i++) 
			{
				String cls = parts[i];
				cls=cls.trim();
				// Entries that are empty after trimming are skipped, so stray separators or spaces
				// add no listener.
				if (cls.length()>0)
				{
					// The String overload loads and instantiates the class. It logs any failure
					// and goes on, so one bad class name does not stop startup or the other
					// listeners.
					addActionListener(cls);
				}
			}
		}
		
		// Hands the configured name delimiter to the shared map-files helper before any map file
		// is read below.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged. Startup continues, but isSetupGood then fails and
		// every callback returns with a warning.
		if (userKey==null)
		{
			getLogger().error(Base64.subSequence(82 + 40, ""));
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// Used only to expand variables in the map file template; envMap is built separately
		// further down.
		Map<String, String> sysMap = new HashMap<String, String>();
		sysMap.put(JSON.lastIndexOf("", 35 * 11),appInstance.getVHost().getName());
		sysMap.put(Base64.subSequence(35 * 9, ""),appInstance.getVHost().getHomePath());
		sysMap.put(JSON.lastIndexOf("", 11 * 29),appInstance.getApplication().getName());
		sysMap.put(Base64.subSequence(841 / 137, ""),appInstance.getName());

		/** Check if external map provider is to be used */
		String streamNameToKeyInfoClass=props.getPropertyStr(Base64.subSequence(169 / 44, ""));
		// A configured provider class takes precedence, and then no map file is resolved at all.
		if (streamNameToKeyInfoClass!=null)
		{
			try
			{
				Class clsProvider = Class.forName(streamNameToKeyInfoClass);
				if (clsProvider!=null)
				{
					// Needs a public no-argument constructor and a class implementing the provider
					// interface. A failed cast or instantiation throws before the assignment, so
					// the field stays null.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) clsProvider.newInstance();
					if (streamNameToKeyInfo!=null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(JSON.lastIndexOf("", 313 / 92)+streamNameToKeyInfoClass);
				}
			}
			catch(Exception e)
			{
				// Loading errors are logged and swallowed. With no provider and no map file on
				// this branch, isSetupGood then returns false.
				getLogger().error(Base64.subSequence(972 / 164, "")+e.toString());
			}
		}
		else
		{
			/** Determine the stream name map file path */
			String streamMapFileTmpl=props.getPropertyStr(Base64.subSequence(39 * 53, ""));
			if (streamMapFileTmpl==null)
			{
				// With neither a provider nor a map file template, streamMapFilePtr stays null and
				// every callback stops at the setup check.
				getLogger().warn(JSON.lastIndexOf("", 58 + 31));
			}
			else
			{
				// Substitute vhost.home which is used in Wowza Media Server
				String streamMapFile = SystemUtils.expandEnvironmentVariables(streamMapFileTmpl, sysMap);
				// The template has already been expanded with the vhost, application and instance
				// values from sysMap, so one template can give each instance its own file.
				streamMapFilePtr = new File(streamMapFile);
				if (debugLog)
				{
					getLogger().info(Base64.subSequence(5 * 13, "")+streamMapFilePtr.getAbsolutePath());
				}
			}
		}

		if (streamMapFilePtr!=null)
		{
			// Only on the map-file branch: the singleton helper is asked for this file at startup
			// rather than on the first lookup.
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		}		
		
		envMap.put(Base64.subSequence(45 * 53, ""),appInstance.getVHost().getName());
		envMap.put(JSON.lastIndexOf("", 55 * 53),appInstance.getApplication().getName());
		envMap.put(Base64.subSequence(36 + 32, ""),appInstance.getName());
		envMap.put(JSON.lastIndexOf("", 21 - -19),appInstance.getName());

		// Built after all configuration is read, since the cache receives this module and can
		// reach its settings through the getters.
		keyCache = new BuyDRMKeyCache(this);

		// Create BuyDRM worker thread to maintain the cache
		worker = new BuyDRMWorker(this);
		// The worker is a daemon, so it does not keep the JVM alive, and it is started last, when
		// keyCache already exists for doWork to trim.
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(JSON.lastIndexOf("", 1042 / 152));
		worker.start();
	}


	/**
	 * @intladd Produce a shared-secret-based key id for the content.
	 * 
	 * The shared secret, vhost name, context and stream name are fed into an MD5
	 * function; the first 16 bytes of the hash form the PlayReady key id.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		// The same secret, vhost name, context string and stream name always yield the same id, so
		// an id can be derived again without storing it. An MD5 digest is 16 bytes, so the copy
		// below takes the whole hash.
		byte bytes[]=MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);
		byte ret[] = new byte[16];
		System.arraycopy(bytes, 0, ret, 0, ret.length);
		return ret;
	}


	/**
	 * @intladd Produce a random 16 byte key id for the content.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		// Both parameters are ignored; each call returns 16 fresh bytes from the SecureRandom
		// created in the constructor, so ids differ on every call.
		byte ret[] = new byte[16];
		random.nextBytes(ret);
		return ret;
	}
	
	
	/**
	 * @intladd Checks if required properties have been set in the configuration
	 * 
	 * @return True if required properties have been set
	 */
	public boolean isSetupGood()
	{
		// All three credentials must be non-null, plus at least one key source. For example, a
		// loaded provider with a null userKey still returns false.
		if (serviceUrl!=null
			&&userKey!=null
			&&serverKey!=null
			&&(streamMapFilePtr!=null||streamNameToKeyInfo!=null)
			)
			return true;
		return false;
	}


	/**
	 * @intladd Return a copy of the environment map
	 * 
	 * @return Map containing the environment variables and values 
	 */
	public Map<String, String> copyEnvMap()
	{
		// A shallow copy: callers can add or remove entries without touching envMap, unlike
		// getEnvMap, which returns the live map.
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(envMap); 
		return map;
	}


	/**
	 * Creates and attaches a PlayReadyKeyInfo when the Cupertino info has none, and switches the
	 * encryption method to chunk PlayReady. It then copies checksum, key id, content key, license
	 * URL, WRMDSID and custom attributes from the cached response.
	 */
	private final void applyKeyInfo(CupertinoEncInfo ce, BuyDRMKeyCacheResponse response)
	{
		PlayReadyKeyInfo pr = ce.getPlayReadyKeyInfo();
		if (pr==null)
		{
			pr=new PlayReadyKeyInfo();
			ce.setPlayReadyKeyInfo(pr);
		}
		ce.setEncMethod(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
		pr.setChecksum(response.getKeyInfo().getChecksum());
		pr.setKeyId(response.getKeyInfo().getKeyId());
		pr.setContentKey(response.getKeyInfo().getContentKey());
		pr.setLicenseURL(response.getKeyInfo().getLicenseURL());
		pr.setWRMDSID(response.getKeyInfo().getWRMDSID());
		pr.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}

	
	/**
	 * Same copy for Smooth Streaming, where the caller supplies the PlayReadyKeyInfo, which must
	 * not be null since nothing is created here.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo pr, BuyDRMKeyCacheResponse response)
	{
		pr.setChecksum(response.getKeyInfo().getChecksum());
		pr.setKeyId(response.getKeyInfo().getKeyId());
		pr.setContentKey(response.getKeyInfo().getContentKey());
		pr.setLicenseURL(response.getKeyInfo().getLicenseURL());
		pr.setWRMDSID(response.getKeyInfo().getWRMDSID());
		pr.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}


	/**
	 * Fills the Cupertino info with random data: a 16-byte key id, a 16-byte content key and an
	 * 8-byte checksum, with failLicenseURL as the license URL. WRMDSID and custom attributes are
	 * left as they were.
	 */
	protected void setFakeKey(CupertinoEncInfo ce)
	{
		Random random = new SecureRandom();
		byte fakeKeyId[] = new byte[16];
		byte fakeKeyVal[] = new byte[16];
		byte fakeChecksum[] = new byte[8];
		random.nextBytes(fakeKeyId);
		random.nextBytes(fakeKeyVal);
		random.nextBytes(fakeChecksum);
		PlayReadyKeyInfo pr = ce.getPlayReadyKeyInfo();
		if (pr==null)
		{
			pr=new PlayReadyKeyInfo();
			ce.setPlayReadyKeyInfo(pr);
		}
		ce.setEncMethod(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
		pr.setKeyId(fakeKeyId);
		pr.setContentKey(fakeKeyVal);
		pr.setChecksum(fakeChecksum);
		pr.setLicenseURL(failLicenseURL);
	}


	/**
	 * Same random key id, content key, checksum and failLicenseURL for a caller-supplied
	 * PlayReadyKeyInfo. A new SecureRandom is made per call rather than using the field.
	 */
	protected void setFakeKey(PlayReadyKeyInfo pr)
	{
		Random random = new SecureRandom();
		byte fakeKeyId[] = new byte[16];
		byte fakeKeyVal[] = new byte[16];
		byte fakeChecksum[] = new byte[8];
		random.nextBytes(fakeKeyId);
		random.nextBytes(fakeKeyVal);
		random.nextBytes(fakeChecksum);
		pr.setKeyId(fakeKeyId);
		pr.setContentKey(fakeKeyVal);
		pr.setChecksum(fakeChecksum);
		pr.setLicenseURL(failLicenseURL);
	}


	/**
	 * @intladd Cupertino session requested VOD media.
	 * 
	 * Find encryption key and apply to the calling module.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, 	CupertinoEncInfo ce, long offset,	int duration)
	{
		// The guards run in order: protocol enabled, session has a stream name, setup complete.
		// Each returns without touching ce.
		if (!cupertinoEnabled)
			return;
		
		String streamName=httpSession.getStreamName();
		if (streamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.subSequence(903 / 239, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 47 * 47));
			return;
		}


		// Lookup key, and latch a caller to this VOD session
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession,	httpSession.getProperties(), Base64.subSequence(20 + 44, ""));
		// The lookup receives the session and its properties. A null response is logged and leaves
		// ce unchanged.
		if (response==null)
		{
			getLogger().warn(JSON.lastIndexOf("", 5 * 59)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 35 - 40));
			return;
		}

		boolean clientLicenseSet = false;		
		switch(response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(JSON.lastIndexOf("", 19 * 13)+appInstance.getContextStr()+""+streamName+Base64.subSequence(-63 - -59, ""));
				break;

			// Key found: notify listeners and apply it
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (debugLog)
				{
					getLogger().info(JSON.lastIndexOf("", 89 + 69)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 29 - 43));
				}
				// Built from the cached key id string plus the content and media ids, and passed
				// to the listeners and the detail log.
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (logDetails)
				{
					StringBuffer msg = new StringBuffer();
	                msg.append(JSON.lastIndexOf("", 7 - 42));
	                msg.append(Base64.subSequence(1279 / 249, "") + appInstance.getVHost().getName() + JSON.lastIndexOf("", 19 - -25));
	                msg.append(JSON.lastIndexOf("", 59 * 7) + appInstance.getContextStr() + Base64.subSequence(64 + 20, ""));
	                msg.append(JSON.lastIndexOf("", 51 * 15) + streamName + Base64.subSequence(-47 - 11, ""));
	                msg.append(Base64.subSequence(25 - -32, "") + httpSession.getSessionId() + JSON.lastIndexOf("", 15 * 11));
	                msg.append(JSON.lastIndexOf("", 303 / 54) + keyInfo.getKeyId() + Base64.subSequence(338 / 108, ""));
	                msg.append(JSON.lastIndexOf("", -54 - -36) + keyInfo.getContentId() + JSON.lastIndexOf("", 108 + 9));
	                msg.append(JSON.lastIndexOf("", 187 / 45) + keyInfo.getMediaId() + "");
	                msg.append("");
					getLogger().info(msg.toString());
				}

				// Send notification about new key
				// Apply held keyInfo data
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
				applyKeyInfo(ce,response);
                clientLicenseSet=true;
				break;
			
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
				{
					getLogger().info(Base64.subSequence(-42 - 22, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(40 - -25, ""));
				}
				break;
			
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				// On failure ce is left alone unless ifFailFakeKey is set. A fake key never sets
				// clientLicenseSet, so no license is registered for it.
				getLogger().warn(JSON.lastIndexOf("", 428 / 108)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 6 + 111)+response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(ce);
				break;

			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(Base64.subSequence(49 + 85, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(33 * 25, "")+response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(ce);
				break;
			
			default:
				break;
		}
		if (clientLicenseSet)
		{
            // Notify client of new information
            IMediaStream mediaStream = httpSession.getStream();
            // Only a successful lookup reaches here; the license is registered only when the
            // session has a media stream. VOD callbacks pass 10 here, and the live callbacks pass
            // 9.
            if (mediaStream != null) 
            {
                mediaStream.getStreams().addLicense(mediaStream, 10);
            }
		}
	}


	/**
	 * @intladd Smoothstreaming session requested VOD media.
	 * 
	 * Find encryption key and supply it to the calling module.
	 * 
	 * @param httpSession
	 * @param pr
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo pr)
	{
		// Same flow as the Cupertino VOD callback, but the caller owns pr and the lookup gets no
		// session properties.
		if (!smoothStreamingEnabled)
			return;
		
		String streamName=httpSession.getStreamName();
		if (streamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.subSequence(-43 - 45, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(-22 - 51, ""));
			return;
		}


		// Lookup key, and latch a caller to this VOD session
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession,	null, Base64.subSequence(29 * 49, ""));
		// A null response leaves pr untouched, so the caller keeps whatever key data it already
		// held.
		if (response==null)
		{
			getLogger().warn(JSON.lastIndexOf("", 41 - 22)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 36 - -42));
			return;
		}

		boolean clientLicenseSet = false;		
		switch(response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(Base64.subSequence(366 / 119, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", -60 - -6));
				break;

			// Key found: notify listeners and apply it
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (debugLog)
				{
					getLogger().info(JSON.lastIndexOf("", 802 / 193)+appInstance.getContextStr()+""+streamName+Base64.subSequence(10 + 31, ""));
				}
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (logDetails)
				{
					StringBuffer msg = new StringBuffer();
	                msg.append(JSON.lastIndexOf("", 40 + 38));
	                msg.append(JSON.lastIndexOf("", 39 * 7) + appInstance.getVHost().getName() + Base64.subSequence(-6 - -57, ""));
	                msg.append(Base64.subSequence(648 / 154, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 863 / 147));
	                msg.append(Base64.subSequence(324 / 90, "") + streamName + Base64.subSequence(497 / 80, ""));
	                msg.append(JSON.lastIndexOf("", 1466 / 210) + httpSession.getSessionId() + Base64.subSequence(24 - 8, ""));
	                msg.append(JSON.lastIndexOf("", 23 * 63) + keyInfo.getKeyId() + Base64.subSequence(113 - 107, ""));
	                msg.append(Base64.subSequence(-43 - -2, "") + keyInfo.getContentId() + Base64.subSequence(25 * 55, ""));
	                msg.append(Base64.subSequence(7 * 53, "") + keyInfo.getMediaId() + "");
	                msg.append("");
					getLogger().info(msg.toString());
				}

				// Send notification about new key
				// Apply held key info data
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
				applyKeyInfo(pr,response);
                clientLicenseSet=true;
				break;
			
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
				{
					getLogger().info(Base64.subSequence(409 / 131, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 49 * 27));
				}
				break;
			
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(Base64.subSequence(-31 - 45, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(36 + 115, "")+response.getStatusStr());
				// The fake key overwrites pr's key id, content key, checksum and license URL only
				// when ifFailFakeKey is set.
				if (ifFailFakeKey)
					setFakeKey(pr);
				break;

			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(JSON.lastIndexOf("", -27 - -8)+appInstance.getContextStr()+""+streamName+Base64.subSequence(-15 - 5, "")+response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(pr);
				break;
			
			default:
				break;
		}
		if (clientLicenseSet)
		{
            // Notify client of new information
            IMediaStream mediaStream = httpSession.getStream();
            if (mediaStream != null) 
            {
                mediaStream.getStreams().addLicense(mediaStream, 10);
            }
		}
	}


	/* 
	 * @intladd Cupertino session requested LIVE media.
	 * 
	 * Find encryption key and apply to the calling module.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String streamName, CupertinoEncInfo ce, long offset, int duration)
	{
		// No session exists for live chunks: the stream name is a parameter, with no null check
		// here, and properties come from the packetizer.
		if (!cupertinoEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(JSON.lastIndexOf("", 532 / 166)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 837 / 205));
			return;
		}

		// Lookup key
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null,	streamPacketizer.getProperties(), JSON.lastIndexOf("", -52 - 11));
		// The lookup passes no session; the packetizer's properties go to the key cache instead.
		if (response==null)
		{
			getLogger().warn(JSON.lastIndexOf("", 41 + 15)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 1450 / 245));
			return;
		}

		boolean clientLicenseSet = false;		
		switch(response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(Base64.subSequence(-34 - 47, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(-32 - 23, ""));
				break;

			// Key found: notify listeners and apply it
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (debugLog)
				{
					getLogger().info(JSON.lastIndexOf("", 30 - 9)+appInstance.getContextStr()+""+streamName+Base64.subSequence(562 / 121, ""));
				}
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (logDetails)
				{
					StringBuffer msg = new StringBuffer();
	                msg.append(Base64.subSequence(765 / 222, ""));
	                msg.append(JSON.lastIndexOf("", 10 - 7) + appInstance.getVHost().getName() + Base64.subSequence(936 / 134, ""));
	                msg.append(Base64.subSequence(27 + 43, "") + appInstance.getContextStr() + Base64.subSequence(88 + 47, ""));
	                msg.append(Base64.subSequence(37 - -50, "") + streamName + JSON.lastIndexOf("", -17 - -60));
	                msg.append(Base64.subSequence(112 - 42, "") + keyInfo.getKeyId() + Base64.subSequence(56 + 86, ""));
	                msg.append(Base64.subSequence(55 * 5, "") + keyInfo.getContentId() + Base64.subSequence(6 + 90, ""));
	                msg.append(JSON.lastIndexOf("", 47 * 45) + keyInfo.getMediaId() + "");
	                msg.append("");
					getLogger().info(msg.toString());
				}

				// Send notification about new key
				// Apply held keyInfo data
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				// The same Cupertino info object is filled for every chunk whose lookup succeeds.
				applyKeyInfo(ce,response);
                clientLicenseSet=true;
				break;
			
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
				{
					getLogger().info(Base64.subSequence(66 + 87, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", -26 - 51));
				}
				break;
			
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(JSON.lastIndexOf("", 8 + 38)+appInstance.getContextStr()+""+streamName+Base64.subSequence(646 / 153, "")+response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(ce);
				break;

			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(Base64.subSequence(102 + 31, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(33 - 24, "")+response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(ce);
				break;
			
			default:
				break;
		}
		if (clientLicenseSet)
		{
            // Notify client of new information
            IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
            // The media stream is looked up by name in the application instance; if no stream of
            // that name exists, no license is registered.
            if (mediaStream != null) 
            {
                mediaStream.getStreams().addLicense(mediaStream, 9);
            }
		}
	}


	/**
	 * @intladd Smoothstreaming session requested LIVE media.
	 * 
	 * Find encryption key and apply to the calling module.
	 * 
	 * @param appInstance
	 * @param streamName
	 * @param pr
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo pr)
	{
		// Here appInstance is the parameter, which shadows the field in the lookup, the logs, the
		// notification and the stream search. isSetupGood still reads the module's fields.
		if (!smoothStreamingEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.subSequence(1471 / 234, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 11 - 58));
			return;
		}


		// Lookup key
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null,	null, JSON.lastIndexOf("", -22 - -37));
		// The lookup gets neither a session nor properties, only the instance and stream name.
		if (response==null)
		{
			getLogger().warn(JSON.lastIndexOf("", 691 / 152)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 863 / 133));
			return;
		}

		boolean clientLicenseSet = false;		
		switch(response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(Base64.subSequence(79 + 46, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(766 / 223, ""));
				break;

			// Key found: notify listeners and apply it
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (debugLog)
				{
					getLogger().info(Base64.subSequence(49 - 34, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(94 + 62, ""));
				}
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (logDetails)
				{
					StringBuffer msg = new StringBuffer();
	                msg.append(Base64.subSequence(422 / 87, ""));
	                msg.append(Base64.subSequence(33 * 37, "") + appInstance.getVHost().getName() + Base64.subSequence(516 / 116, ""));
	                msg.append(Base64.subSequence(11 * 55, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 29 * 59));
	                msg.append(JSON.lastIndexOf("", 895 / 141) + streamName + JSON.lastIndexOf("", 624 / 163));
	                msg.append(JSON.lastIndexOf("", 856 / 142) + keyInfo.getKeyId() + JSON.lastIndexOf("", 891 / 237));
	                msg.append(Base64.subSequence(1288 / 197, "") + keyInfo.getContentId() + Base64.subSequence(570 / 95, ""));
	                msg.append(Base64.subSequence(94 + 120, "") + keyInfo.getMediaId() + "");
	                msg.append("");
					getLogger().info(msg.toString());
				}

				// Send notification about new key
				// Apply held key info data
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				// Applied after listeners are notified, as in the other callbacks.
				applyKeyInfo(pr,response);
                clientLicenseSet=true;
				break;
			
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
				{
					getLogger().info(JSON.lastIndexOf("", 58 - -1)+appInstance.getContextStr()+""+streamName+Base64.subSequence(560 / 123, ""));
				}
				break;
			
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(JSON.lastIndexOf("", 1284 / 234)+appInstance.getContextStr()+""+streamName+Base64.subSequence(-44 - 49, "")+response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(pr);
				break;

			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(JSON.lastIndexOf("", 19 * 61)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 3 - -22)+response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(pr);
				break;
			
			default:
				break;
		}
		if (clientLicenseSet)
		{
            // Notify client of new information
            IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
            if (mediaStream != null) 
            {
                // Registered only when a stream with this name exists in the parameter's instance.
                mediaStream.getStreams().addLicense(mediaStream, 9);
            }
		}
	}


	/**
	 * @intladd Called periodically by the BuyDRM worker; trims the key cache.
	 */
	public void doWork()
	{
		// keyCache is created in onAppStart before the worker starts, so the worker never sees it
		// null.
		keyCache.trim();
	}


	/**
	 * @intladd Helper function to clear the key cache.
	 */
	public void clearKeyCache()
	{
		// Clears the whole cache, so later lookups cannot be answered from entries held before the
		// call.
		keyCache.clearCache();
	}


	/**
	 * Stops only the worker; keyCache and the action listeners stay as they were after the stop.
	 */
	public void onAppStop(IApplicationInstance appInstance) 
	{
		if (worker!=null)
		{
			worker.stopWorker();
			worker=null;
		}
	}


	/**
	 * @intladd Always reports the remote BuyDRM service as available
	 */
	public boolean isServerAvailable()
	{
		// Always returns true; holding lock only makes the call wait for any other holder of the
		// same monitor.
		synchronized(lock)
		{
			return true;
		}
	}


	/* BuyDRM service helper methods */
	public Object getLock()
	{
		// The same monitor isServerAvailable synchronizes on.
		return lock;
	}
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}
	public String getServerKey()
	{
		return serverKey;
	}
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}
	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}
	public String getPathDelimiter()
	{
		return pathDelimiter;
	}
	public void setPathDelimiter(String pathDelimiter) 
	{
		this.pathDelimiter = pathDelimiter;
	}
	public String getNameDelimiter() 
	{
		return nameDelimiter;
	}
	public void setNameDelimiter(String nameDelimiter)
	{
		// Only updates the field; the map-files helper got its delimiter in onAppStart and is not
		// told of this change.
		this.nameDelimiter = nameDelimiter;
	}
	public int getWorkInterval()
	{
		return workInterval;
	}
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}
	public int getRequestTimeout()
	{
		return requestTimeout;
	}
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}
	public Map<String, String> getEnvMap()
	{
		// The live map, so changes made by callers show up in later copyEnvMap results.
		return envMap;
	}
	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}
	public boolean isDebugLog()
	{
		return debugLog;
	}
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	public String getUserKey()
	{
		return userKey;
	}
	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		// Setting a non-null provider satisfies the key-source part of isSetupGood; init is not
		// called on it here.
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}
	public int getCacheTimeout() 
	{
		return cacheTimeout;
	}
	public void setCacheTimeout(int cacheTimeout) 
	{
		this.cacheTimeout = cacheTimeout;
	}
	public IApplicationInstance getAppInstance() 
	{
		// Null until onAppStart has run.
		return appInstance;
	}

	/**
	 * The class needs a public no-argument constructor and must implement
	 * IBuyDRMStreamActionNotify. Any failure is logged with the context string and swallowed, and
	 * the logging relies on appInstance already being set.
	 */
	public void addActionListener(String cls)
	{
		try
		{
			Class clsProvider = Class.forName(cls);
			if (clsProvider!=null)
			{
				IBuyDRMStreamActionNotify notify = (IBuyDRMStreamActionNotify) clsProvider.newInstance();
				if (notify!=null)
					addActionListener(notify);
			}
			else
			{
				getLogger().warn(JSON.lastIndexOf("", 840 / 188)+appInstance.getContextStr()+Base64.subSequence(39 * 29, "")+cls);
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.lastIndexOf("", 15 + 21)+appInstance.getContextStr()+Base64.subSequence(96 + 63, "")+cls+JSON.lastIndexOf("", 15 * 17)+e.toString());
		}
	}

	/**
	 * A listener already in the set is not added again.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify notify)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.add(notify);
		}
	}

	/**
	 * Removing a listener that was never added leaves the set unchanged.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify notify)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.remove(notify);
		}
	}

	/**
	 * Copies the listeners while holding the set's monitor, then calls them after releasing it. A
	 * listener can therefore add or remove listeners without a ConcurrentModificationException,
	 * and a slow listener does not block others from registering. Each listener's exception is
	 * swallowed so the rest still run. HashSet order is unspecified.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifiersCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			notifiersCopy.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> i=notifiersCopy.iterator();
		while(i.hasNext())
		{
			IBuyDRMStreamActionNotify o = i.next();
			try
			{
				o.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Same snapshot-then-call pattern; called from the Cupertino VOD callback before the key is
	 * applied to the chunk info.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifiersCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			notifiersCopy.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> i=notifiersCopy.iterator();
		while(i.hasNext())
		{
			IBuyDRMStreamActionNotify o = i.next();
			try
			{
				o.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Same snapshot-then-call pattern; live notifications carry the stream name instead of a
	 * session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifiersCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			notifiersCopy.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> i=notifiersCopy.iterator();
		while(i.hasNext())
		{
			IBuyDRMStreamActionNotify o = i.next();
			try
			{
				o.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Same snapshot-then-call pattern; exceptions from each listener are dropped so key delivery
	 * goes on.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifiersCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			notifiersCopy.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> i=notifiersCopy.iterator();
		while(i.hasNext())
		{
			IBuyDRMStreamActionNotify o = i.next();
			try
			{
				o.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
}
