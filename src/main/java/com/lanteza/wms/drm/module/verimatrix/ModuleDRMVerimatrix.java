/*
 * Serves encryption keys for protected streams. For Cupertino live and VOD chunks it maps a stream
 * name to a key-server resource, picks a key position for each chunk, and fills the
 * CupertinoEncInfo with a key URL and key bytes. For Smooth Streaming it fills a PlayReadyKeyInfo
 * for a stream. Keys come from a VerimatrixPreFetchRunner cache, which the handlers query with
 * getKey and warm with preFetchKey and createKey. onAppStart must run first: loadConfig reads the
 * application properties and builds the random source, the stream-to-resource mapper and the
 * cache, then a daemon pinger is started, while ping refreshes key-server availability and trims
 * the cache.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The streaming server calls the handler methods with a requestType. The Cupertino handlers act on
 * types 1, 2 and 3 for VOD, or 1 and 3 for live, and any other value falls through without effect.
 */
public class ModuleDRMVerimatrix extends ModuleBase 
{	
	public static final String SESSIONPROPNAME = "";
	
	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	
	/**
	 * Size in bytes of every Cupertino key buffer allocated below, both for keys set into encInfo
	 * and for random fallback keys.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	
	// resource types checked by isKeyServerConfigured
	private static int cupertinoResourceType = 1;
	private static int smoothResourceType = 2;
	
	/**
	 * Each default here holds until loadConfig overrides it from the application properties. A
	 * null key server address means that protocol's server counts as not configured.
	 */
	protected boolean protectCupertinoStreaming = true;
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = false;
	/**
	 * When true, a failed key lookup is answered with a random key and the fail license URL
	 * instead of leaving the chunk's key unset.
	 */
	protected boolean cupertinoIfFailFakeKey = false;
	protected String cupertinoFailLicenseURL = Base64.subSequence(703 / 183, "");
	protected int cupertinoRequestTimeout = 5000;
	protected String cupertinoLiveStreamPacketizer = JSON.lastIndexOf("", -61 - 20);
	/**
	 * Both chunk duration targets are replaced in loadConfig by the packetizer and HTTP streamer
	 * settings, and fillInResource divides the key rotate interval by them.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;
	/**
	 * When true, VOD key positions come from the HTTP session id instead of the chunk number, and
	 * a key is assigned only once per session.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	/**
	 * Zero means no rotation. A resource mapped with a negative interval inherits this value in
	 * fillInResource, in the same units as the chunk duration targets.
	 */
	protected int cupertinoKeyRotateInterval = 0;
	/**
	 * Number of key positions used when the mapper leaves positionCount negative; positions run
	 * from 0 to this count minus 1.
	 */
	protected int cupertinoDefaultPositionCount = 1;
	/**
	 * When true, request type 1 calls createKey, which queues prefetches for every key position
	 * after 0.
	 */
	protected boolean cupertinoCallCreate = false;
	
	protected boolean protectSmoothStreaming = true;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = false;
	protected boolean smoothIfFailFakeKey = false;
	protected String smoothFailLicenseURL = Base64.subSequence(-66 - 2, "");
	protected int smoothRequestTimeout = 5000;
	
	protected String streamToResourceMapperPath = JSON.lastIndexOf("", 70 - 55);

	/**
	 * Guards the key server availability flags, the addresses read by isKeyServerConfigured, and
	 * the delivered flag of each VerimatrixKey.
	 */
	protected Object lock = new Object();
	
	protected IApplicationInstance appInstance = null;

	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

	/**
	 * Created as a SecureRandom in loadConfig, so any handler that builds a fallback key needs
	 * onAppStart to have run first; every use is synchronized on it.
	 */
	protected Random rnd = null;
	
	/**
	 * The pinger is started only when the interval is above zero, and the timeout is passed to
	 * each ping request.
	 */
	protected int         pingTimeout  = 4000;
	protected int         pingInterval = 4000;
	protected VerimatrixPinger pinger = null;

	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	
    /**
     * Per-stream key state, stored in the properties of the VOD index or the live packetizer.
     * needsNewKey starts true so the first chunk always gets a key, and keyServed records that a
     * key has been served at least once.
     */
    class VerimatrixSession
    {
    	String licenseUrl = null;
    	String sessionId = null;
    	boolean needsNewKey = true;
    	boolean keyServed = false;
    }
    
    /**
     * Records which key was assigned to one VOD chunk's encInfo, so request type 3 can fetch its
     * bytes; delivered stops that fetch from running again for the same encInfo.
     */
    class VerimatrixKey
    {
    	boolean delivered = false;
    	String streamResourceId = null;
    	long position = 0;
    	String keySessionId = null;
    }
    
	/**
	 * Throws LicensingException unless the string returned by RTMPRequestAdapter.fS for values in
	 * MediaStreamBase.sinfo contains both strings built in the two checks. Any other exception
	 * during the checks, such as a missing or wrongly typed entry, is also turned into
	 * LicensingException, so the module cannot be constructed.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String sk = (String)MediaStreamBase.sinfo.get("");			
			String key = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sk);

			String match1 = "" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(-39 - -46, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			if (key.indexOf(match1) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			String node = "" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(118 - 27, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			if (key.indexOf(node) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));	
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

	}
	
	/**
	 * loadConfig must run before startPinger, because it reads the ping interval and timeout the
	 * pinger depends on.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.lastIndexOf("", 5 * 61)+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		loadConfig();
		startPinger();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence(27 * 25, "")+appInstance.getContextStr()+"");
		// The prefetch cache is deactivated before the pinger stops; stopPinger also clears the
		// field, so a later startPinger builds a new thread.
		preFetchCache.deactivate();
		stopPinger();
	}
		
	/**
	 * Handles one step of Cupertino VOD key delivery for a chunk. Type 1 resolves the resource and
	 * stores the license URL base in the session. Type 2 decides whether the chunk starts a new
	 * key and, if so, sets the key URL and a VerimatrixKey on encInfo. Type 3 fetches that key's
	 * bytes from the cache. Type 2 takes its failure branch until type 1 has set licenseUrl.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSessionObj, IHTTPStreamerCupertinoIndex indexObj, CupertinoEncInfo encInfo, long chunkNumber, int requestType)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.subSequence(7 + 74, "")+appInstance.getContextStr()+""+indexObj.getStreamName()+"" + chunkNumber+JSON.lastIndexOf("", 11 * 63));
			return;
		}
		
		// The session is created on the first request for this index object and reused by every
		// later request on it; addLicense runs only at that creation.
		VerimatrixSession vSession = (VerimatrixSession)indexObj.getProperties().get(JSON.lastIndexOf("", -9 - -49));
		if (vSession == null)
		{
			vSession = new VerimatrixSession();
			vSession.sessionId = JSON.lastIndexOf("", -49 - 46);
			indexObj.getProperties().put(Base64.subSequence(63 + 38, ""), vSession);
			
			IMediaStream stream = httpSessionObj.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream,7);
		}
		
		// The mapping is looked up again on every request, with defaults filled in by
		// fillInResource.
		VerimatrixResourceToStream mapData = streamToResource(indexObj.getStreamName(),httpSessionObj);
		String streamName = httpSessionObj.getStreamName();
		
		switch(requestType)
		{
		case 1:
			if (mapData != null)
			{
				if (cupertinoCallCreate)
				{
					if (debugLog)
						getLogger().info(JSON.lastIndexOf("", 53 - 49)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.subSequence(63 - 48, "")+mapData.streamResourceId+JSON.lastIndexOf("", 33 - 2)+mapData.positionCount+Base64.subSequence(43 * 31, "")+vSession.sessionId);
				
					createKey(mapData.streamResourceId, mapData.positionCount, vSession.sessionId);
				}
				
				// Position 0 is read here to learn the license URL base. If the lookup fails,
				// licenseUrl stays null and later type 2 requests take the failure branch.
				int position = 0;
				VerimatrixResource cacheData = getKey(mapData.streamResourceId, position, vSession.sessionId);
				if (cacheData != null)
				{
					vSession.licenseUrl = cacheData.locationBase;
					getLogger().info(Base64.subSequence(25 * 47, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 27 * 7)+cacheData.locationBase);
				}
				else
					getLogger().warn(JSON.lastIndexOf("", 448 / 129)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 192 / 46)+position+JSON.lastIndexOf("", 60 - 50));
			}
			else
				getLogger().warn(JSON.lastIndexOf("", 17 * 13)+appInstance.getContextStr()+""+streamName+Base64.subSequence(29 * 31, "")+streamToResourceMapperPath);
			break;
		case 2:
			if ((mapData != null) && (vSession.licenseUrl != null))
			{				
				long position = 0;
				boolean createKey = false;
				// A new key is chosen on the first chunk of each rotation period, or whenever the
				// session still needs one. For example, rotate interval 60000 with VOD chunk
				// target 10000 gives vodChunksPerKey 6, so chunks 1, 7, 13 and so on start a key.
				// With per-session keys, only the first chunk after session creation does.
				if (cupertinoVodPerSessionKeys)
					createKey = vSession.needsNewKey;
				else
				{
					if (mapData.keyRotateInterval > 0)
						createKey = (((chunkNumber - 1) % mapData.vodChunksPerKey) == 0) || vSession.needsNewKey;
					else
						createKey = vSession.needsNewKey;
				}
				if (createKey)
				{
					if (cupertinoVodPerSessionKeys)
					{
						
						// The session id is parsed as a number; a non-numeric id leaves sid at 0
						// and so selects position 0. For example, sid 10 with 4 positions gives
						// position 2.
						int sid = 0;
						try
						{
							sid = Integer.parseInt(httpSessionObj.getSessionId());
						}
						catch(Exception e)
						{}

						position = sid % mapData.positionCount;
					}
					else
					{
						// Example: vodChunksPerKey 6 and positionCount 4 give (7-1)/6 % 4 = 1 for
						// chunk 7 and (25-1)/6 % 4 = 0 for chunk 25, so positions cycle.
						if (mapData.keyRotateInterval > 0)
							position = ((((chunkNumber - 1)/mapData.vodChunksPerKey) % mapData.positionCount));
						else
							position = 0;
					}
										
					// The key bytes set here are a fresh 16-byte array; type 3 later sets the
					// bytes fetched from the cache for this position. The key URL joins the
					// license URL base, the resource id, the session id and the position.
					byte[] verimatrixKey = new byte[CUPERTINO_KEYLENGTH];
					String keyURL = vSession.licenseUrl + JSON.lastIndexOf("", 34 - -54) + mapData.streamResourceId  + JSON.lastIndexOf("", -2 - -45) + vSession.sessionId + JSON.lastIndexOf("", 33 * 35) + position;
					
					VerimatrixKey keyInfo = new VerimatrixKey();
					keyInfo.delivered = false;
					keyInfo.streamResourceId = mapData.streamResourceId;
					keyInfo.keySessionId = vSession.sessionId;
					keyInfo.position = position;
					
					encInfo.setEncUrl(keyURL);
					encInfo.setEncKeyBytes(verimatrixKey);
					encInfo.getProperties().setProperty(JSON.lastIndexOf("", 84 + 19), keyInfo);

					// Clearing needsNewKey means that, without rotation or with per-session keys,
					// only this first chunk gets a key assignment.
					vSession.needsNewKey = false;
					vSession.keyServed = true;
					
					if (debugLog)
						getLogger().info(JSON.lastIndexOf("", 303 / 50)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.subSequence(34 - -2, "")+mapData.streamResourceId+Base64.subSequence(4 - -56, "")+position+JSON.lastIndexOf("", 51 * 61)+keyURL);	
				}
			}
			else
			{
				// Reached when the stream has no mapping or type 1 found no license URL.
				getLogger().warn(Base64.subSequence(870 / 241, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(408 / 86, "")+streamToResourceMapperPath);
				if (cupertinoIfFailFakeKey)
				{
					byte[] verimatrixKey = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(verimatrixKey);
					}
					encInfo.setEncUrl(cupertinoFailLicenseURL);
					encInfo.setEncKeyBytes(verimatrixKey);
					getLogger().warn(JSON.lastIndexOf("", 13 * 19)+appInstance.getContextStr()+""+streamName+""+chunkNumber+JSON.lastIndexOf("", 400 / 87)+cupertinoFailLicenseURL);
				}
			}	
			break;
		case 3:
			if (mapData != null)
			{
				// Only encInfo objects that went through type 2 carry a VerimatrixKey; any other
				// encInfo is left untouched by this request.
				VerimatrixKey keyInfo = (VerimatrixKey)encInfo.getProperties().getProperty(JSON.lastIndexOf("", 63 * 43));
				if (keyInfo == null)
					break;

				// requestOK starts at 1, so a key already delivered for this encInfo is neither
				// fetched again nor replaced by the fallback.
				int requestOK = 1;
				boolean delay = false;
				synchronized (lock)
				{
					delay = keyInfo.delivered;
				}
				if (!delay)
				{
					requestOK = 0;
					
					VerimatrixResource cacheData = getKey(keyInfo.streamResourceId, keyInfo.position, keyInfo.keySessionId);
					if (cacheData == null)
						getLogger().warn(JSON.lastIndexOf("", 40 - 3)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.subSequence(31 - 2, "")+keyInfo.position+JSON.lastIndexOf("", 1548 / 224));
					else if (cacheData.key == null)
						getLogger().warn(JSON.lastIndexOf("", 27 * 43)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.subSequence(-39 - -5, "")+keyInfo.position+JSON.lastIndexOf("", 15 * 27));
					else
					{
						// The bytes and the delivered flag are set under the same lock that guards
						// the read above, so a later request sees both changes together.
						synchronized(lock)
						{
							encInfo.setEncKeyBytes(cacheData.key);
							keyInfo.delivered = true;
						}		
						requestOK = 1;
						
						if (debugLog)
							getLogger().info(Base64.subSequence(264 / 73, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.subSequence(-18 - -56, "")+keyInfo.streamResourceId+JSON.lastIndexOf("", 18 - 46)+keyInfo.position+JSON.lastIndexOf("", 63 - -8)+"****");
						
						
						// pre-fetch the next key
						if (mapData.keyRotateInterval > 0)
							preFetchKey(mapData.streamResourceId, (keyInfo.position+1) % mapData.positionCount, vSession.sessionId);
						
					}
				}
				// On fallback the random key replaces the bytes type 2 set and the URL becomes the
				// fail license URL. delivered is also set, so the fallback is not repeated for
				// this encInfo.
				if ((requestOK == 0) && cupertinoIfFailFakeKey)
				{
					byte[] verimatrixKey = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(verimatrixKey);
					}
					synchronized(lock)
					{
						encInfo.setEncUrl(cupertinoFailLicenseURL);
						encInfo.setEncKeyBytes(verimatrixKey);
						keyInfo.delivered = true;
					}
					getLogger().warn(Base64.subSequence(1582 / 243, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+JSON.lastIndexOf("", 5 * 29)+cupertinoFailLicenseURL);
				}
			}
			
			break;
		}
		
	}

	/**
	 * Handles Cupertino live key delivery for a chunk. Type 1 optionally calls createKey. Type 3
	 * picks the key position from the chunk number and, when the chunk starts a key, sets both the
	 * URL and the bytes from the cache at once. Chunks that do not start a key get nothing set
	 * here.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int requestType)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.subSequence(111 + 22, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.subSequence(-8 - 3, ""));
			return;
		}
		
		// One session per packetizer, created on the first request; addLicense runs only at that
		// creation.
		VerimatrixSession vSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(JSON.lastIndexOf("", -19 - 38));
		if (vSession == null)
		{
			vSession = new VerimatrixSession();
			vSession.sessionId = JSON.lastIndexOf("", 71 + 72);
			liveStreamPacketizer.getProperties().put(JSON.lastIndexOf("", -30 - -35), vSession);

			appInstance.getStreams().addLicense(liveStreamPacketizer,6);
		}
		
		VerimatrixResourceToStream mapData = streamToResource(streamName, liveStreamPacketizer);
		switch(requestType)
		{
		case 1:
			if (mapData != null)
			{
				if (cupertinoCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.subSequence(51 - -33, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+JSON.lastIndexOf("", 2 + 72)+mapData.streamResourceId+Base64.subSequence(37 * 5, "")+mapData.positionCount+JSON.lastIndexOf("", 27 + 55)+vSession.sessionId);
				
					createKey(mapData.streamResourceId, mapData.positionCount, vSession.sessionId);
				}
			}
			else
				getLogger().warn(JSON.lastIndexOf("", 3 * 43)+appInstance.getContextStr()+""+streamName+Base64.subSequence(-37 - 26, "")+streamToResourceMapperPath);
			break;
		case 3:
			{
				int requestOK = 0;
				if (mapData != null)
				{
		
					boolean createKey = false;
					// Example: rotate interval 30000 with live chunk target 10000 gives
					// liveChunksPerKey 3, so chunks 1, 4 and 7 start keys at positions 0, 1 and 2,
					// taken modulo positionCount.
					if (mapData.keyRotateInterval > 0)
						createKey = (((chunkNumber - 1) % mapData.liveChunksPerKey) == 0) || vSession.needsNewKey;
					else
						createKey = vSession.needsNewKey;
					if (createKey)
					{
						long position = 0;
						if (mapData.keyRotateInterval > 0)
							position = ((((chunkNumber - 1)/mapData.liveChunksPerKey) % mapData.positionCount));
						else
							position = 0;
		
						VerimatrixResource cacheData = getKey(mapData.streamResourceId, position, vSession.sessionId);
						// On a failed lookup needsNewKey is set, so the next chunk tries again
						// even if it does not start a rotation period.
						if (cacheData == null)
						{
							getLogger().warn(JSON.lastIndexOf("", 57 * 41)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.subSequence(162 / 35, "")+position+Base64.subSequence(999 / 242, ""));	  
							vSession.needsNewKey = true;
						}
						else if ((cacheData.location == null) || (cacheData.key == null))
						{
							getLogger().warn(JSON.lastIndexOf("", -17 + 94)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.subSequence(13 * 63, "")+position+Base64.subSequence(11 * 39, "")+cacheData.location+""+cacheData.key);
							vSession.needsNewKey = true;
						}	
						else
						{
							requestOK = 1;

							encInfo.setEncUrl(cacheData.location);
							encInfo.setEncKeyBytes(cacheData.key);
							vSession.needsNewKey = false;
							vSession.keyServed = true;
							
							// pre-fetch the next key
							if (mapData.keyRotateInterval > 0)
								preFetchKey(mapData.streamResourceId, (position+1) % mapData.positionCount, vSession.sessionId);
							
							if (debugLog)
								getLogger().info(JSON.lastIndexOf("", 36 - -37)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.subSequence(7 * 39, "")+mapData.streamResourceId+Base64.subSequence(-40 - -47, "")+position+Base64.subSequence(60 - -27, "")+cacheData.location+JSON.lastIndexOf("", 16 - -5)+"****");
						}
					}
				}
				// The random fallback is used only before any key has been served for this
				// session; after that, a failed lookup sets nothing here.
				if ((requestOK == 0) && (vSession.keyServed == false) && cupertinoIfFailFakeKey)
				{
					byte[] verimatrixKey = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd)
					{
						rnd.nextBytes(verimatrixKey);
					}
					encInfo.setEncUrl(cupertinoFailLicenseURL);
					encInfo.setEncKeyBytes(verimatrixKey);
					getLogger().warn(JSON.lastIndexOf("", 9 * 9)+appInstance.getContextStr()+""+streamName+""+chunkNumber+JSON.lastIndexOf("", 17 * 41)+cupertinoFailLicenseURL);
				}
				break;
			}
		}
		
	}

	/**
	 * Compares against the static Smooth resource type 2; any other value counts as Cupertino.
	 */
	private final boolean isKeyServerConfigured(int type)
	{
		synchronized(lock)
		{
			if (type == smoothResourceType)
			{
				return (smoothKeyServerIpAddress != null);
			}
			else	
				return (cupertinoKeyServerIpAddress != null);
		}
	}

	/**
	 * Available means configured and not marked down by the last ping. In this class only ping
	 * changes an availability flag, and only the Cupertino one. Any type other than the Smooth
	 * constant is treated as Cupertino.
	 */
	public boolean isServerAvailable(int type)
	{
		synchronized (lock)
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				return ((smoothKeyServerIpAddress != null) && smoothKeyServerAvailable);
			}
			else
				return ((cupertinoKeyServerIpAddress != null) && cupertinoKeyServerAvailable);
		}
	}

	/**
	 * Each property read passes the current field as its default, so a property absent from the
	 * application keeps the earlier value. The first group sets values shared by both protocols,
	 * the next group lets Cupertino-specific properties override them, and Smooth-specific ones
	 * follow.
	 */
	private final void loadConfig()
	{
		// The random source is created here, which is why fallback keys need onAppStart to have
		// run.
		rnd = new SecureRandom();
		
		WMSProperties props = appInstance.getProperties();

		cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(Base64.subSequence(42 + 26, ""),cupertinoKeyServerSecure);
		cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(Base64.subSequence(339 / 97, ""),cupertinoRequestTimeout);
		
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(JSON.lastIndexOf("", -51 - -20),cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(Base64.subSequence(65 + 2, ""),cupertinoFailLicenseURL);
		
		cupertinoCallCreate = props.getPropertyBoolean(JSON.lastIndexOf("", 86 + 12), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.lastIndexOf("", 80 + 47), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.lastIndexOf("", 60 + 106), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.subSequence(-13 - -5, ""), cupertinoVodPerSessionKeys);
		cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.subSequence(814 / 163, ""), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(JSON.lastIndexOf("", 186 / 44), cupertinoKeyServerPort);
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.subSequence(-13 - 58, ""), cupertinoLiveStreamPacketizer);
		
		cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.subSequence(-28 - 44, ""),cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(JSON.lastIndexOf("", 11 * 7),cupertinoKeyServerPort);
		cupertinoKeyServerSecure = props.getPropertyBoolean(JSON.lastIndexOf("", 39 + 26),cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(JSON.lastIndexOf("", 288 / 60),cupertinoRequestTimeout);
		
		cupertinoIfFailFakeKey = props.getPropertyBoolean(JSON.lastIndexOf("", 193 / 33),cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(Base64.subSequence(20 - -17, ""),cupertinoFailLicenseURL);
		
		cupertinoCallCreate = props.getPropertyBoolean(JSON.lastIndexOf("", 40 - -13), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(Base64.subSequence(1055 / 176, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.lastIndexOf("", 84 + 105), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.lastIndexOf("", 818 / 195), cupertinoVodPerSessionKeys);
		
		smoothKeyServerIpAddress = props.getPropertyStr(JSON.lastIndexOf("", 415 / 62),smoothKeyServerIpAddress);
		smoothKeyServerPort = props.getPropertyInt(JSON.lastIndexOf("", -61 - 24),smoothKeyServerPort);
		smoothKeyServerSecure = props.getPropertyBoolean(Base64.subSequence(7 - 4, ""),smoothKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(JSON.lastIndexOf("", -58 - -13),smoothRequestTimeout);
		
		smoothIfFailFakeKey = props.getPropertyBoolean(Base64.subSequence(41 * 59, ""),smoothIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(JSON.lastIndexOf("", -18 + 73),smoothFailLicenseURL);

		protectCupertinoStreaming = props.getPropertyBoolean(JSON.lastIndexOf("", 691 / 230), protectCupertinoStreaming);
		protectSmoothStreaming = props.getPropertyBoolean(Base64.subSequence(25 - -50, ""), protectSmoothStreaming);

		debugLog = props.getPropertyBoolean(Base64.subSequence(65 + 88, ""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.subSequence(75 - 51, ""), useBackdoorURL);
		
		pingTimeout    = props.getPropertyInt(Base64.subSequence(29 + 93, ""), pingTimeout);
		pingInterval   = props.getPropertyInt(JSON.lastIndexOf("", 33 * 37), pingInterval);

		if (protectCupertinoStreaming && cupertinoKeyServerIpAddress == null)
			getLogger().warn(Base64.subSequence(41 * 31, "")+appInstance.getContextStr()+JSON.lastIndexOf("", 24 + 87));
		if (protectSmoothStreaming && smoothKeyServerIpAddress == null)
			getLogger().warn(Base64.subSequence(-12 - 52, "")+appInstance.getContextStr()+JSON.lastIndexOf("", 5 + 31));
		
		// The chunk duration targets must be set before any fillInResource call, because it
		// divides by them.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		// These VerimatrixUtils flags are static and are only ever set to true here, so once any
		// instance enables them they stay on for every user of that class.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		

		// A mapper class named in the properties is loaded by reflection. If it cannot be found,
		// instantiated or cast, the error is logged and the field stays null, so the JSON-based
		// mapper below is used instead.
		String streamResourceMapClass = props.getPropertyStr(JSON.lastIndexOf("", 46 - 24), null);
		if (streamResourceMapClass != null)
		{
			try
			{
				Class<?> c = Class.forName(streamResourceMapClass);
				if (c != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)c.newInstance();
				else
					getLogger().warn(JSON.lastIndexOf("", 41 + 125)+appInstance.getContextStr()+JSON.lastIndexOf("", -47 - -56)+streamResourceMapClass);		
			}
			catch(Exception e)
			{
				getLogger().error(Base64.subSequence(-55 - 23, "")+appInstance.getContextStr()+JSON.lastIndexOf("", 92 - 20)+e.toString());
			}
		}
		if (streamToResourceMapper == null)
		{
			// Variables in the map path are expanded from the virtual host name, its home path,
			// the application name and the instance name before the mapper receives the path.
			VerimatrixStreamToResourceMapper jsonResourceMap = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(JSON.lastIndexOf("", 49 + 58),streamToResourceMapperPath);
			
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.subSequence(41 + 113, ""), appInstance.getVHost().getName());
			envMap.put(JSON.lastIndexOf("", 25 * 51), appInstance.getVHost().getHomePath());
	        envMap.put(JSON.lastIndexOf("", 17 * 61), appInstance.getApplication().getName());
	        envMap.put(JSON.lastIndexOf("", 1033 / 213), appInstance.getName());
	        streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, envMap);			

			jsonResourceMap.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = jsonResourceMap;
		}
      
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(),this);
		// The trim timeout is one and a half times the rotate interval, so 60000 gives 90000; with
		// rotation off it is 0.
		preFetchCache.setTrimTimeout(cupertinoKeyRotateInterval * 3/2);
		
		if (streamToResourceMapper != null)
		{
			// Runs for either mapper, after the cache has been initialised.
			streamToResourceMapper.init(appInstance);
		}
	}
	
	/**
	 * The thread is marked as a daemon, so it does not keep the process alive.
	 */
	public void startPinger()
	{
		if (pingInterval > 0) 
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.subSequence(531 / 149, ""));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}		
	}

	public void stopPinger()
	{
		if (pinger != null)
		{
			pinger.doStop();
		}
		pinger = null;
	}
	
	/**
	 * Refreshes Cupertino key server availability: a 2xx response marks it up, any other code
	 * marks it down, and an exception leaves the flag unchanged. The prefetch cache is trimmed on
	 * every call, even when no server is configured.
	 */
	public void ping()
	{
		if (isKeyServerConfigured(cupertinoResourceType))
		{
			if (this.protectCupertinoStreaming)
			{
				try
				{
					VerimatrixKeyResponse keypingResponse = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
			
					synchronized (lock)
					{
						cupertinoKeyServerAvailable = ((keypingResponse.code >= 200) && (keypingResponse.code < 300));
					}
				}
				catch(Exception e) {}
			
			}
		}
		
		try	{ preFetchCache.trim();  }
		catch(Exception e) {}
	}
	
	/**
	 * These three-argument overloads fix the resource type to Cupertino.
	 */
	public VerimatrixKeyResponse createKey(String streamResourceId, long rotatePeriod, String sessionId)
	{	
		return createKey(streamResourceId, rotatePeriod, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}
	
	public void preFetchKey(String streamResourceId,long currentPosition,String sessionId)
	{
		preFetchKey(streamResourceId, currentPosition, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}
	
	public VerimatrixResource getKey(String streamResourceId,long positionId,String sessionId)
	{
		
		return getKey(streamResourceId, positionId, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}
	
    /**
     * Only queues prefetches and always returns null, swallowing any exception while queueing. The
     * callers pass positionCount as rotatePeriod, so with 4 positions this queues positions 1, 2
     * and 3. Position 0 is not queued, and the VOD type 1 path reads it right after with getKey.
     */
    public VerimatrixKeyResponse createKey(String streamResourceId, long rotatePeriod, String sessionId, int requestType)
	{
		try	
		{
			if ((requestType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) && (rotatePeriod > 1))
			{
				// queue prefetches for positions 1 .. rotatePeriod-1
				for (int x=1;x < rotatePeriod;x++)
					preFetchCache.preFetchKey(streamResourceId, x, sessionId, requestType);
			}
		}
		catch(Exception e) {}

		return null;
	}
	
	public void preFetchKey(String streamResourceId,long currentPosition,String sessionId, int resourceType)
	{		
		preFetchCache.preFetchKey(streamResourceId, currentPosition, sessionId, resourceType);
	}
	
	
	public VerimatrixResource getKey(String streamResourceId,long positionId,String sessionId, int type)
	{
		return preFetchCache.getKey(streamResourceId, positionId, sessionId, type);
	}
	
	// Stream and object to resource
	
    public VerimatrixResourceToStream streamToResource(String streamName,HTTPStreamerSessionCupertino httpSessionObj)
    {
    	// Each overload asks the configured mapper and fills defaults into any non-null result; a
    	// null result means the stream has no key resource, and the handlers log a warning.
    	VerimatrixResourceToStream streamObj = streamToResourceMapper.streamToResource(streamName, httpSessionObj);
    	if (streamObj != null)
    		fillInResource(streamObj);
    	return streamObj;
    }

    public VerimatrixResourceToStream streamToResource(String streamName,ILiveStreamPacketizer liveCupertinoSessionObj)
    {
    	VerimatrixResourceToStream streamObj = streamToResourceMapper.streamToResource(streamName, liveCupertinoSessionObj);
    	if (streamObj != null)
    		fillInResource(streamObj);
    	return streamObj;
    }
    
    public VerimatrixResourceToStream streamToResource(String streamName)
    {
    	VerimatrixResourceToStream streamObj = streamToResourceMapper.streamToResource(streamName);
    	if (streamObj != null)
    		fillInResource(streamObj);
    	return streamObj;
    }
   
    /**
     * A negative positionCount or keyRotateInterval means unset and takes the configured default.
     * Chunks per key is the rotate interval divided by the chunk target, at least 1: 25000 over
     * 10000 gives 2, and 5000 over 10000 gives 0, raised to 1. With rotation off both stay 0, and
     * the handlers do not divide by them.
     */
    public void fillInResource(VerimatrixResourceToStream streamObj)
    {
    	if (streamObj.positionCount < 0)
    		streamObj.positionCount = cupertinoDefaultPositionCount;
    	
    	if (streamObj.keyRotateInterval < 0)
    		streamObj.keyRotateInterval = cupertinoKeyRotateInterval;

    	streamObj.liveChunksPerKey = 0;
    	streamObj.vodChunksPerKey = 0;
		if (streamObj.keyRotateInterval > 0)
		{
			streamObj.liveChunksPerKey = streamObj.keyRotateInterval / cupertinoLiveChunkDurationTarget;
			if (streamObj.liveChunksPerKey <= 0)
				streamObj.liveChunksPerKey = 1;
			
			streamObj.vodChunksPerKey = streamObj.keyRotateInterval / cupertinoVodChunkDurationTarget;
			if (streamObj.vodChunksPerKey <= 0)
				streamObj.vodChunksPerKey = 1;
		}
    }
   
	/**
	 * Builds the PlayReadyKeyInfo for a Smooth VOD stream from the key at position 0 of the mapped
	 * resource. With protection off it only logs, when debugLog is set, and leaves keyInfo
	 * unchanged.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSessionObj, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSessionObj.getStreamName();		
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(Base64.subSequence(27 * 41, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(37 - -41, ""));
		}
		else
		{
			
			VerimatrixResource mapData = streamToResource(streamName);
			
			boolean requestOK = false;
			
			int playListPosition = 0;
			String playListSessionKey = JSON.lastIndexOf("", 7 * 31);
			
			VerimatrixResource cacheData = null;
			
			if (mapData == null)
				getLogger().warn(Base64.subSequence(15 * 47, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 45 - 63)+streamName+JSON.lastIndexOf("", 205 / 57)+streamToResourceMapperPath);
			else
			{
				cacheData = getKey(mapData.resourceName,playListPosition,playListSessionKey,VerimatrixResource.RESOURCE_TYPE_SMOOTH);
				if (cacheData == null)
					getLogger().warn(Base64.subSequence(88 - 40, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 13 - 6)+playListPosition+Base64.subSequence(1323 / 234, ""));
				else if (cacheData.key == null)
					getLogger().warn(Base64.subSequence(56 - 16, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(13 + 54, "")+cacheData.position+Base64.subSequence(642 / 95, ""));
				else		
				{
					requestOK = true;
					if (debugLog)
						getLogger().info(Base64.subSequence(90 + 13, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", -1 - -29)+cacheData.resourceName+JSON.lastIndexOf("", 66 - 39)+cacheData.position+JSON.lastIndexOf("", 270 / 84)+"****");

					// The key id is base64-decoded. A 16-byte id is rewritten from big-endian GUID
					// order to the little-endian layout of the first three GUID fields: bytes 00
					// 11 22 33 44 55 66 77 become 33 22 11 00 55 44 77 66, and the last eight
					// bytes stay. Ids of other lengths are copied unchanged.
					byte[] keyid = Base64.decode(cacheData.keyId);
					byte[] keyid2 = new byte[keyid.length];
					System.arraycopy(keyid,0, keyid2, 0, keyid.length);
					// fill keyid according to GUID format
					if (keyid.length == 16)
					{
						keyid2[0] = keyid[3];
						keyid2[1] = keyid[2];
						keyid2[2] = keyid[1];
						keyid2[3] = keyid[0];
						keyid2[4] = keyid[5];
						keyid2[5] = keyid[4];
						keyid2[6] = keyid[7];
						keyid2[7] = keyid[6];
					}
					
					keyInfo.setKeyId(keyid2);
					keyInfo.setLicenseURL(cacheData.locationBase);
					keyInfo.setContentKey(cacheData.key);
					keyInfo.generateChecksum();
					keyInfo.addWRMCustomAttribute(Base64.subSequence(22 - 14, ""), "");
					
					// addLicense runs on every successful key creation for a stream found by name;
					// a stream that is not found is skipped.
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream,7);
				}

			}
			
			// The fallback uses a random content key and a random 16-byte key id with the Smooth
			// fail license URL.
			if ((requestOK == false) && smoothIfFailFakeKey)
			{
				byte[] verimatrixKey = new byte[SMOOTH_KEYLENGTH];
				byte[] keyid = new byte[16];
				synchronized(rnd)
				{
					rnd.nextBytes(verimatrixKey);
					rnd.nextBytes(keyid);
				}
				keyInfo.setLicenseURL(smoothFailLicenseURL);
				keyInfo.setKeyId(keyid);
				keyInfo.setContentKey(verimatrixKey);
				keyInfo.generateChecksum();
				keyInfo.addWRMCustomAttribute(JSON.lastIndexOf("", -60 - 5), "");

				getLogger().warn(JSON.lastIndexOf("", 1148 / 186)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 45 * 63)+cupertinoFailLicenseURL);	
			}
		}
	}
	

	/**
	 * Same flow as the VOD variant, but the appInstance argument shadows the field and is used for
	 * the log context and the stream lookup, and addLicense gets 6, as in the live Cupertino path.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String streamName,PlayReadyKeyInfo keyInfo)
	{
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(Base64.subSequence(51 * 15, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 11 * 29));
		}
		else
		{
			
			VerimatrixResource mapData = streamToResource(streamName);
			
			boolean requestOK = false;
			
			int playListPosition = 0;
			String playListSessionKey = JSON.lastIndexOf("", -16 - 17);
			
			VerimatrixResource cacheData = null;
			
			if (mapData == null)
				getLogger().warn(Base64.subSequence(657 / 171, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(9 * 27, "")+streamName+JSON.lastIndexOf("", 63 * 53)+streamToResourceMapperPath);
			else
			{
				
				cacheData = getKey(mapData.resourceName,playListPosition,playListSessionKey,VerimatrixResource.RESOURCE_TYPE_SMOOTH);
				if (cacheData == null)
					getLogger().warn(Base64.subSequence(-20 + 31, "")+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 67 + 118)+playListPosition+JSON.lastIndexOf("", 1395 / 243));
				else if (cacheData.key == null)
					getLogger().warn(Base64.subSequence(39 * 63, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(47 - 4, "")+cacheData.position+JSON.lastIndexOf("", 34 + 45));
				else
				{
					requestOK = true;
					if (debugLog)
						getLogger().info(Base64.subSequence(47 * 61, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(9 * 13, "")+cacheData.resourceName+Base64.subSequence(49 * 7, "")+cacheData.position+Base64.subSequence(1510 / 244, "")+"****");

					// As in the VOD variant, only a 16-byte id has its first eight bytes reordered
					// into GUID byte order; any other length is passed through as decoded.
					byte[] keyid = Base64.decode(cacheData.keyId);
					byte[] keyid2 = new byte[keyid.length];
					System.arraycopy(keyid,0, keyid2, 0, keyid.length);
					// fill keyid according to GUID format
					if (keyid.length == 16)
					{
						keyid2[0] = keyid[3];
						keyid2[1] = keyid[2];
						keyid2[2] = keyid[1];
						keyid2[3] = keyid[0];
						keyid2[4] = keyid[5];
						keyid2[5] = keyid[4];
						keyid2[6] = keyid[7];
						keyid2[7] = keyid[6];
					}
					
					keyInfo.setKeyId(keyid2);
					keyInfo.setLicenseURL(cacheData.locationBase);
					keyInfo.setContentKey(cacheData.key);
					keyInfo.generateChecksum();
					keyInfo.addWRMCustomAttribute(Base64.subSequence(218 / 50, ""), "");
					
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream,6);
				}

			}
			
			if ((requestOK == false) && smoothIfFailFakeKey)
			{
				byte[] verimatrixKey = new byte[SMOOTH_KEYLENGTH];
				byte[] keyid = new byte[16];
				synchronized(rnd)
				{
					rnd.nextBytes(verimatrixKey);
					rnd.nextBytes(keyid);
				}
				keyInfo.setLicenseURL(smoothFailLicenseURL);
				keyInfo.setKeyId(keyid);
				keyInfo.setContentKey(verimatrixKey);
				keyInfo.generateChecksum();
				keyInfo.addWRMCustomAttribute(JSON.lastIndexOf("", 29 + 2), "");

				getLogger().warn(JSON.lastIndexOf("", 825 / 215)+appInstance.getContextStr()+""+streamName+Base64.subSequence(29 * 63, "")+cupertinoFailLicenseURL);	
			}
		}
	}
	
}
