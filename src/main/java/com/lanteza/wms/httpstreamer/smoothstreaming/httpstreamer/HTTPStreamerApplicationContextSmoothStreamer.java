/*
 * Holds the Smooth Streaming settings for one application context. init first runs the base init,
 * then reads each setting from the context properties, using the field's current value as the
 * default when a property is absent. It also creates the authentication handler for the configured
 * type, merges extra HTTP headers into the inherited userHTTPHeaders, and registers a query-string
 * removal string. The getters return these values after init, and the setters can override them
 * afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase {
	/**
	 * 2 * 10 * 1000 = 20,000.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 2 * 10 * 1000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	/**
	 * These initializers are only defaults: init replaces each one when its property is set.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	
	private String h264CodecId = Base64.subSequence(-32-29,"");
	private String cacheControlPlaylist = Base64.subSequence(1205/253,"");
	private String cacheControlMediaChunk = Base64.subSequence(-49-40,"");
	private String cacheControlDataChunk = JSON.lastIndexOf("",-13 - -59);
	
	private IAuthenticate authenticateHandler = null;
	private String authenticationType = JSON.lastIndexOf("",25*45);
	

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
        // Base init runs before any property below is read.
        super.init(appInstance,httpStreamerItem);
		WMSProperties props = this.getProperties();
		
		// Each call passes the current field as the default, so a missing property keeps the
		// initializer value. For example, minPlaylistStartDuration stays 20,000.
		minPlaylistStartDuration = props.getPropertyInt(Base64.subSequence(34-44,""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.subSequence(23*23,""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.subSequence(60+10,""), smoothStreamingUseSMILBitrates);
		
		h264CodecId = props.getPropertyStr(Base64.subSequence(61*53,""), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(JSON.lastIndexOf("",278/44), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.subSequence(442/120,""), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(Base64.subSequence(52 - -27,""), cacheControlDataChunk);
		
		authenticationType = props.getPropertyStr(Base64.subSequence(-3+111,""), authenticationType);
		// Built from the resolved authenticationType, so a configured type overrides the default
		// before the factory is called; the handler uses the given instance's vhost.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType);		
        
		// The null default marks the property as absent, so no headers are expanded in that case.
		String httpHeadersStr = props.getPropertyStr(Base64.subSequence(39*5,""), null);
    	if(httpHeadersStr!=null)
    	{      
    		Map expandedHeaders = this.expandHTTPHeadersStr(httpHeadersStr);
    		// putAll overwrites any existing header with the same name with the configured one.
    		super.userHTTPHeaders.putAll(expandedHeaders); 
    	}
	
    	// The removal string is registered only when the property is set.
    	String removeStr = props.getPropertyStr(Base64.subSequence(12-9,""), null);
    	if(removeStr!=null)
    		this.addQueryStrRemoveStr(removeStr);

	}
	
	
	public int getMinPlaylistStartDuration() {
		return minPlaylistStartDuration;
	}
	
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration) {
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	
	public int getKeyFrameAlignmentTolerance() {
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance) {
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}
	
	public boolean isSmoothStreamingUseSMILBitrates() {
		return smoothStreamingUseSMILBitrates;
	}
	
	public void setSmoothStreamingUseSMILBitrates(
			boolean smoothStreamingUseSMILBitrates) {
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
	
	public String getH264CodecId() {
		return h264CodecId;
	}
	
	public void setH264CodecId(String h264CodecId) {
		this.h264CodecId = h264CodecId;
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

	public String getCacheControlDataChunk() {
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk) {
		this.cacheControlDataChunk = cacheControlDataChunk;
	}
	
	
	public IAuthenticate getAuthenticateHandler() {
		return authenticateHandler;
	}

	/**
	 * Replaces the handler that init built; a later init call would build it again from the
	 * properties.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler) {
		this.authenticateHandler = authenticateHandler;
	}

	
}
