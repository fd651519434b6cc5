/*
 * Collects one timed-text representation: named styles, regions and per-language renditions, along
 * with properties, a source type and a fixed timed-text type. The add, remove, get and clear
 * methods for the three maps all synchronize on one shared lock object. The key-listing methods
 * copy key sets into new lists so callers can iterate without holding the lock. Data-track indices
 * per source id are guarded differently, by the instance monitor through synchronized methods, not
 * by the lock object.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	private static final Class<TimedTextRepresentation> ownerClass = TimedTextRepresentation.class;
	protected String name = null;
	protected String sourceType = null;
	protected String timedTextType = null;

	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	/**
	 * LinkedHashMap keeps language keys in the order they were first added, so getLanguageKeys
	 * returns them in that order; styles and regions use HashMap, so their key order is
	 * unspecified.
	 */
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();

	protected WMSProperties properties = null;
	
	/**
	 * Maps a source id to its data track index; accessed only through the synchronized methods at
	 * the end of the class.
	 */
	private HashMap<String, Integer> dataTrackIndices  = new HashMap<String, Integer>();
	
	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType) {
		this.properties = new WMSProperties();
		this.timedTextType = timedTextType;
	}
	
	public Object getLock() {
		return lock;
	}

	public WMSProperties getProperties() {
		synchronized (lock) {
			return properties;
		}
	}

	public String getName() {
		synchronized (lock) {
			return this.name;
		}
	}

	public void setName(String name) {
		synchronized (lock) {
			this.name = name;
		}
	}

	/**
	 * Returns null both for an empty map and for a key that was never added.
	 */
	public TimedTextLanguageRendition getLanguageRendition(String languageKey) {
		synchronized (lock) {
			if (renditions == null || renditions.isEmpty()) return null;
			return renditions.get(languageKey);
		}
	}
	
	public void addLanguageRendition(String languageKey, TimedTextLanguageRendition languageRendition) {
		synchronized (lock) {
			// Null or empty keys and null renditions are dropped without error, so nothing is
			// stored under an empty key; adding an existing key replaces its rendition.
			if (StringUtils.isEmpty(languageKey) || languageRendition == null) return;
			renditions.put(languageKey, languageRendition);
		}
	}
	
	public void removeLanguageRendition(String languageKey) {
		synchronized (lock) {
			if (StringUtils.isEmpty(languageKey))
				return;
			renditions.remove(languageKey);
		}
	}
	
	public List<String> getLanguageKeys() {
		// The list is filled under the lock and returned after it is released; later changes to
		// the map do not show up in it.
		List<String> l = new ArrayList<String>();
		synchronized (lock) {
			l.addAll(renditions.keySet());
		}
		return l;
	}
	
	public void clearLanguageRenditions() {
		synchronized (lock) {
			renditions.clear();
		}
	}
	
	public TimedTextStyle getStyle(String styleId) {
		synchronized (lock) {
			if (styles == null || styles.isEmpty()) return null;
			return styles.get(styleId);
		}
	}
	
	public void addStyle(String styleId, TimedTextStyle style) {
		synchronized (lock) {
			if (StringUtils.isEmpty(styleId) || style == null) return;
			styles.put(styleId, style);
		}
	}
	
	public void removeStyle(String styleId) {
		synchronized (lock) {
			if (StringUtils.isEmpty(styleId)) return;
			styles.remove(styleId);
		}
	}
	
	public List<String> getStyleKeys() {
		List<String> l = new ArrayList<String>();
		synchronized (lock) {
			l.addAll(styles.keySet());
		}
		return l;
	}
	
	public void clearStyles() {
		synchronized (lock) {
			styles.clear();
		}
	}
	
	public TimedTextRegion getRegion(String regionId) {
		synchronized (lock) {
			if (regions == null || regions.isEmpty()) return null;
			return regions.get(regionId);
		}
	}
	
	public void addRegion(String regionId, TimedTextRegion region) {
		synchronized (lock) {
			if (StringUtils.isEmpty(regionId) || region == null) return;
			regions.put(regionId, region);
		}
	}
	
	public void removeRegion(String regionId) {
		synchronized (lock) {
			if (StringUtils.isEmpty(regionId)) return;
			regions.remove(regionId);
		}
	}
	
	public List<String> getRegionKeys() {
		List<String> l = new ArrayList<String>();
		synchronized (lock) {
			l.addAll(regions.keySet());
		}
		return l;
	}
	
	public void clearRegions() {
		synchronized (lock) {
			regions.clear();
		}
	}
	
	/**
	 * Set only by the constructor; there is no setter.
	 */
	public String getTimedTextType() {
		return timedTextType;
	}
	
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceType() {
		return this.sourceType;
	}
	
	/**
	 * Returns the live map, not a copy, so later calls to addDataTrackIndex are visible to whoever
	 * holds it.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo() {
		return this.dataTrackIndices; 
	}
	
	public synchronized void addDataTrackIndex(String sourceId, int dataTrackIndex) {
		this.dataTrackIndices.put(sourceId, dataTrackIndex);
	}
	
	/**
	 * Callers must add an index for sourceId first: for an unknown id get returns null and
	 * unboxing it throws NullPointerException.
	 */
	public synchronized int getDataTrackIndex(String sourceId) {
		return this.dataTrackIndices.get(sourceId).intValue();
	}

	@Override
	public String toString() {
		return String.format(Base64.subSequence(95 + 35, ""), JSON.lastIndexOf("", 43 * 37), name, com.lanteza.util.StringUtils.toStringList(properties));
	}
}
