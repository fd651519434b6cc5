/*
 * Holds the MPEG-DASH settings for one application: the playlist host domain and protocol, and the
 * cache-control values for playlists and media chunks. init first runs the base initialisation,
 * then replaces each default with the matching application property when one is set. It also
 * merges any configured extra HTTP headers into the shared userHTTPHeaders map and registers
 * query-string parts to remove. The getters and setters expose the resolved values to the rest of
 * the streamer.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected static final Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected static final String CLASSNAME = ""; //$NON-NLS-1$

	/**
	 * Stays null unless the property is configured, because the lookup in init falls back to this
	 * field's current value.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = JSON.lastIndexOf("", 31 + 45); //$NON-NLS-1$
	private String cacheControlPlaylist = JSON.lastIndexOf("", 19 * 19); //$NON-NLS-1$
	private String cacheControlMediaChunk = Base64.subSequence(28 - -59, ""); //$NON-NLS-1$
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item) {
		// The base init runs first and getProperties is only called after it.
		super.init(appInstance, item);
		WMSProperties properties = getProperties();
		// Each getPropertyStr call passes the field's current value as its fallback, so a missing
		// property leaves the initializer default unchanged.
		this.playlistHostDomain = properties.getPropertyStr(JSON.lastIndexOf("", 53 - 10), this.playlistHostDomain); //$NON-NLS-1$
		this.playlistHostProtocol = properties.getPropertyStr(JSON.lastIndexOf("", 19 - 3), this.playlistHostProtocol); //$NON-NLS-1$
		this.cacheControlPlaylist = properties.getPropertyStr(Base64.subSequence(77 - 13, ""), this.cacheControlPlaylist); //$NON-NLS-1$
		this.cacheControlMediaChunk = properties.getPropertyStr(Base64.subSequence(482 / 100, ""), this.cacheControlMediaChunk); //$NON-NLS-1$
		
		// expand the headers configured for this application into the context
		String addHTTPHeadersList = properties.getPropertyStr(JSON.lastIndexOf("", 114 - 75), null); //$NON-NLS-1$
		// With no header property the user header map is left as it is; otherwise putAll
		// overwrites any entry that has the same header name.
		if(addHTTPHeadersList!=null) {
			Map<String, String> headers = expandHTTPHeadersStr(addHTTPHeadersList);
			userHTTPHeaders.putAll(headers);
		}

		// Set to 0 on every init, whatever the properties say.
		this.httpOriginMode = 0;
		
		// The removal list is only registered when the property exists; a null lookup adds
		// nothing.
		String removeQueryStrList = properties.getPropertyStr(Base64.subSequence(25 * 23, ""), null); //$NON-NLS-1$
		if(removeQueryStrList != null)
			addQueryStrRemoveStr(removeQueryStrList);
	}

	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain) {
		this.playlistHostDomain = playlistHostDomain;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
	}
	
	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
