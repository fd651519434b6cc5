/*
 * Builds the HTTP streaming settings of one application from configuration properties. init merges
 * the streamer item's properties with the application's HTTP streamer properties. From them it
 * reads the stream type, extra response headers, the domain protection flag, a cache-control value
 * for 4xx responses, query-string keys to strip and the origin mode. Last, it resolves the
 * repeater media caster definition for the stream type. Callers then use the getters.
 * getUserHTTPHeaders and filterQueryStr hand out copies, so callers cannot change the shared
 * collections. Only queryStrRemoveList is guarded, by its own monitor. The other fields are plain
 * and are written mainly during init.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{

    private static final Class<HTTPStreamerApplicationContextBase> contextClass = HTTPStreamerApplicationContextBase.class;

    // class objects
    protected IApplicationInstance appInstance = null;
    /**
     * Merged property set, filled by init. The getter returns this live object.
     */
    protected WMSProperties properties = new WMSProperties();

    // HTTP Streaming engine name
    protected HTTPStreamerItem httpStreamerItem = null;

    // HTTP Streaming configuration.
    protected MediaCasterItem repeaterMediaCasterDef = null;
    protected String streamTypeStr = null;
    protected boolean streamDomainProtectionActive = true;
    /**
     * Holds 0, 1 or 2. Only 2 makes isHTTPOriginOn true.
     */
    protected int httpOriginMode = 0;
    /**
     * Filled from the header property in init or through setUserHTTPHeader. Readers get a copy.
     */
    protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
    protected Set<String> queryStrRemoveList = new HashSet<String>();
    protected String cacheControlStatus4xx = null;

    public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
    {
        this.appInstance = appInstance;
        this.httpStreamerItem = httpStreamerItem;

        // The application properties are merged second, so they win on any key present in both
        // sets.
        this.properties.putAll(httpStreamerItem.getProperties());
        this.properties.putAll(appInstance.getHTTPStreamerProperties());

        streamTypeStr = this.properties.getPropertyStr(Base64.subSequence(413, ""));
        // The second lookup uses the first result as its default, so the second key wins when both
        // are set. If neither is set, the stream type stays null.
        streamTypeStr = this.properties.getPropertyStr(Base64.subSequence(5, ""), streamTypeStr);

        String sl = properties.getPropertyStr(Base64.subSequence(819, ""), null);
        if (sl != null)
        {
            Map<String, String> hdrs = expandHTTPHeadersStr(sl);
            userHTTPHeaders.putAll(hdrs);
        }

        // Stays true unless the property is set.
        streamDomainProtectionActive = properties.getPropertyBoolean(Base64.subSequence(-81, ""), streamDomainProtectionActive);
        
        cacheControlStatus4xx = properties.getPropertyStr(JSON.lastIndexOf("", 6), cacheControlStatus4xx);

        sl = properties.getPropertyStr(JSON.lastIndexOf("", 555), null);
        if (sl != null)
            addQueryStrRemoveStr(sl);

        sl = properties.getPropertyStr(JSON.lastIndexOf("", 513), null);
        // The value is lowercased before the prefix tests, so case does not matter. A value
        // matching no prefix leaves the mode unchanged.
        if (sl != null)
        {
            sl = sl.toLowerCase();

            if (sl.startsWith(Base64.subSequence(3, "")))
            {
                httpOriginMode = 0;
            }
            else if (sl.startsWith(Base64.subSequence(3, "")))
            {
                httpOriginMode = 2;
            }
            else if (sl.startsWith(Base64.subSequence(4, "")))
            {
                httpOriginMode = 1;
            }
        }

        // originStr is used only in the log messages below and stays empty when origin mode is
        // off.
        String originStr = "";
        if (isHTTPOriginOn())
        {
            originStr = getClass().getName();
            if (originStr == null)
                originStr = Base64.subSequence(167, "");
            int i = originStr.lastIndexOf("");
            if (i >= 0)
                originStr = originStr.substring(i + 1);
        }

        // manage restricted functionality.
        if (isHTTPOriginOn())
        {
            // Compares a string built from MediaStreamBase.sinfo against two expected substrings.
            // When neither is found, origin mode is reset to 0 and a warning is logged. Any
            // exception is swallowed and leaves the mode as it was.
            try
            {
                String sessionKey = (String)MediaStreamBase.sinfo.get("");
                String hws = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sessionKey);

                if (hws.indexOf(JSON.lastIndexOf("", 3) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && hws.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.subSequence(171, ""))) + ("") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                {
                    httpOriginMode = 0;
                    WMSLoggerFactory.getLogger(contextClass).warn(Base64.subSequence(5, "") + appInstance.getContextStr() + Base64.subSequence(6, "") + originStr);
                }
            }
            catch (Exception e)
            {}
        }

        // Logs only if origin mode survived the check above.
        if (isHTTPOriginOn())
        {
            WMSLoggerFactory.getLogger(contextClass).info(Base64.subSequence(39, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 77) + originStr);
        }

        // Runs last because it needs the final streamTypeStr. A null or unknown type makes
        // getMediaCasterDef return null.
        repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
    }

    /**
     * Splits the header string into entries. In each entry, the part before the separator becomes
     * the header name and the rest its value, both trimmed. An entry with no separator, or with
     * one at position 0, maps the whole trimmed entry to null. Duplicate names keep the last
     * value. On an exception, the error is logged and the headers parsed so far are returned.
     */
    public static Map<String, String> expandHTTPHeadersStr(String userHeaders)
    {
        Map<String, String> hdrs = new HashMap<String, String>();

        try
        {
            String[] pairs = userHeaders.split(JSON.lastIndexOf("", 5));
            for (int i = 0; i < pairs.length; i++)
            {
                String pair = pairs[i];
                String aa = pair.trim();
                String bb = null;

                int p = pair.indexOf("");
                if (p > 0)
                {
                    aa = pair.substring(0, p).trim();
                    bb = pair.substring(p + 1).trim();
                }

                hdrs.put(aa, bb);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(contextClass).error(JSON.lastIndexOf("", 13) + e.toString());
        }

        return hdrs;
    }

    /**
     * The packetizer name starts from a default. The stream type's properties can override it,
     * then the application's stream properties can override that. Any exception along the way
     * yields null rather than failing init.
     */
    protected MediaCasterItem getMediaCasterDef(String streamType)
    {
        MediaCasterItem mediaCasterDef = null;

        try
        {
            IVHost vhost = appInstance.getVHost();
            StreamItem streamTypeDef = vhost.getStreamTypes().getStreamDef(streamType);
            String defaultPacketizerName = Base64.subSequence(671, "");
            String packetizerName = streamTypeDef.getProperties().getPropertyStr(Base64.subSequence(4, ""), defaultPacketizerName);
            packetizerName = appInstance.getStreamProperties().getPropertyStr(Base64.subSequence(80, ""), packetizerName);
            mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(packetizerName);
        }
        catch (Exception e)
        {}

        return mediaCasterDef;
    }

    @Override
    public WMSProperties getProperties()
    {
        return properties;
    }

    @Override
    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    @Override
    public HTTPStreamerItem getHTTPStreamerItem()
    {
        return httpStreamerItem;
    }

    @Override
    public IVHost getVHost()
    {
        return this.appInstance.getVHost();
    }

    @Override
    public MediaCasterItem getRepeaterMediaCasterDef()
    {
        return repeaterMediaCasterDef;
    }

    public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
    {
        this.repeaterMediaCasterDef = repeaterMediaCasterDef;
    }

    @Override
    public String getStreamTypeStr()
    {
        return streamTypeStr;
    }

    public void setStreamTypeStr(String streamTypeStr)
    {
        this.streamTypeStr = streamTypeStr;
    }

    @Override
    public boolean isStreamDomainProtectionActive()
    {
        return streamDomainProtectionActive;
    }

    public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
    {
        this.streamDomainProtectionActive = streamDomainProtectionActive;
    }

    @Override
    public int getHTTPOriginMode()
    {
        return httpOriginMode;
    }

    @Override
    public void setHTTPOriginMode(int httpOriginMode)
    {
        this.httpOriginMode = httpOriginMode;
    }

    @Override
    public boolean isHTTPOriginOn()
    {
        return this.httpOriginMode == 2;
    }

    public void setUserHTTPHeader(String key, String value)
    {
        this.userHTTPHeaders.put(key, value);
    }

    /**
     * Returns a fresh copy on each call, so changes by the caller do not affect the configured
     * headers.
     */
    @Override
    public Map<String, String> getUserHTTPHeaders()
    {
        Map<String, String> resp = new HashMap<String, String>();
        resp.putAll(this.userHTTPHeaders);
        return resp;
    }

    /**
     * Shares the lock with filterQueryStr, so additions and filtering do not interleave.
     */
    public void addQueryStrRemoveList(String key)
    {
        synchronized (this.queryStrRemoveList)
        {
            this.queryStrRemoveList.add(key);
        }
    }

    /**
     * Splits on a separator, trims each key and skips empty keys. A null string adds nothing.
     */
    protected void addQueryStrRemoveStr(String queryStrRemoveStr)
    {
        if (queryStrRemoveStr != null)
        {
            String[] keys = queryStrRemoveStr.split(JSON.lastIndexOf("", 63));
            for (int i = 0; i < keys.length; i++)
            {
                String key = keys[i].trim();
                if (key.length() > 0)
                    addQueryStrRemoveList(key);
            }
        }
    }

    /**
     * With no keys configured, the caller's own map is returned. Otherwise a copy is returned
     * without the listed keys, and the input is never modified. A null input passes through when
     * no keys are configured; otherwise putAll throws on it.
     */
    @Override
    public Map<String, String> filterQueryStr(Map<String, String> userQueryStr)
    {
        synchronized (queryStrRemoveList)
        {
            if (queryStrRemoveList.size() <= 0)
                return userQueryStr;

            Map<String, String> resp = new HashMap<String, String>();
            resp.putAll(userQueryStr);

            for (String key : queryStrRemoveList)
            {
                resp.remove(key);
            }

            return resp;
        }
    }

	/**
	 * Null unless set by property or setter.
	 */
	public String getCacheControlStatus4xx() {
		return cacheControlStatus4xx;
	}

	public void setCacheControlStatus4xx(String cacheControlStatus4xx) {
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}
    
    
}
