/*
 * Context that an HTTP streamer reads per application: properties, application instance, streamer
 * item, virtual host and repeater definition, plus HTTP origin mode, user HTTP headers and a cache
 * control value for 4xx responses. filterQueryStr maps user query parameters to a new map, and
 * setHTTPOriginMode is the only setter.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public HTTPStreamerItem getHTTPStreamerItem();
	public IVHost getVHost();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getStreamTypeStr();
	public boolean isStreamDomainProtectionActive();
	public int getHTTPOriginMode();
	public void setHTTPOriginMode(int httpOriginMode);
	public boolean isHTTPOriginOn();
	public Map<String, String> getUserHTTPHeaders();
	public Map<String, String> filterQueryStr(Map<String, String> userQueryStr);
	public String getCacheControlStatus4xx();
}
