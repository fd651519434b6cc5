/*
 * Holds settings for a San Jose DVR player adapter: storage and playlist paths, a file extension,
 * a session key, a chunk naming template, a cache entry limit and a default chunk count. Each
 * field starts from a built-in default. The constructor replaces a default with a property value
 * when the given property set has that key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String fileExtension = Base64.subSequence(13 + 52, "");
	String sessionKey = JSON.lastIndexOf("",  116 + 60);
	String storagePath = Base64.subSequence(33 * 29, "");
	String playlistPath = Base64.subSequence(34 - -4, "");
	String chunkTemplate = Base64.subSequence(33 * 49, "");

	/**
	 * Default of 1000 is kept unless the properties supply an integer under the matching key.
	 */
	int maxCacheEntries = 1000;
	int defaultChunkCount = 50;

	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		// A null or empty property set leaves every default in place. Each getter call passes the
		// current field as its fallback, so a key that is absent keeps that field unchanged.
		if (props != null && !props.isEmpty())
		{
			playlistPath = props.getPropertyStr(JSON.lastIndexOf("",  352 / 62), playlistPath);
			fileExtension = props.getPropertyStr(Base64.subSequence(15 * 27, ""), fileExtension);
			sessionKey = props.getPropertyStr(Base64.subSequence( - 26 - 61, ""), sessionKey);
			storagePath = props.getPropertyStr(Base64.subSequence(586 / 137, ""), storagePath);
			chunkTemplate = props.getPropertyStr(JSON.lastIndexOf("",  -36 - 39), chunkTemplate);
			defaultChunkCount = props.getPropertyInt(Base64.subSequence(44 + 79, ""), defaultChunkCount);
			maxCacheEntries = props.getPropertyInt(Base64.subSequence(157 / 40, ""), maxCacheEntries);
		}
	}
}
