/*
 * Holds five registries of timed text definitions keyed by name: timed text types, output types,
 * live ingest types, VOD providers and live providers. Each is a ConcurrentHashMap created with
 * the object and never replaced, and each getter returns that map itself, so entries put through a
 * returned map are what the single-name lookups later find.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timed text configuration of a virtual host: timed text types, output types, live ingest types and the VOD and live providers, by name
 */
public class TimedTextProviderConfiguration
{
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new ConcurrentHashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new ConcurrentHashMap<String, TimedTextOutputTypeItem>();
	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = new ConcurrentHashMap<String, TimedTextLiveIngestTypeItem>();
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new ConcurrentHashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new ConcurrentHashMap<String, LiveTimedTextProviderItem>();

	public TimedTextProviderConfiguration()
	{
	}

	/**
	 * Returns the backing map, not a copy; additions made through it are seen by
	 * getTimedTextTypeDef.
	 */
	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		// ConcurrentHashMap throws NullPointerException on a null key, so a null name yields null
		// instead of reaching get.
		return name == null ? null : timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return name == null ? null : timedTextOutputTypeDefs.get(name);
	}

	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return timedTextLiveIngestTypeDefs;
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return name == null ? null : vodTimedTextProviderDefs.get(name);
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}
}
