/*
 * Holds one rendition's name, numeric type, bitrates, codec ids, frame size, play window, language
 * and optional properties, and renders them as text through toString or toSMILString. Most
 * accessors synchronize on a lock object that MediaListSegment.addRendition replaces with the
 * segment's own, so a segment and all its renditions share one monitor. getBitrateTotal derives a
 * total from the separate audio and video rates when no stored total is positive, and toSMILString
 * writes that derived value. The static parser turns a comma-separated language string into a
 * list.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Starts as a private object; a segment that adopts this rendition swaps in its own lock so
	 * the two are guarded together.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	/**
	 * The default name comes from a helper call; toSMILString writes a name only when this field
	 * is non-null.
	 */
	protected String name = JSON.lastIndexOf("", 21);
	/**
	 * getTypeAsString and toSMILString give codes 8, 9 and 18 their own handling; any other value
	 * gets the fallback text.
	 */
	protected int type = 9;
	/**
	 * -1 marks the bitrate as unset; every consumer tests for a value above zero, so zero and
	 * negative values are treated alike.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	/**
	 * When true, getBitrateTotal prefers the audio bitrate over the stored total.
	 */
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * toSMILString writes this value divided by 1000.0, so 2500 becomes 2.5; it is written only
	 * when above zero.
	 */
	protected long playStart = 0;
	/**
	 * The default of -1 means no duration, and toSMILString omits the duration unless this is
	 * positive.
	 */
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	private String language = null;
	
	/**
	 * Writes the name, the type text rather than the raw code, the raw stored bitrates (not the
	 * derived total), codecs, audio-only flag, size, play window and NGRP value. Properties are
	 * added only when the map exists and is non-empty, and a null value is written as a fixed
	 * fragment. Language and the segment reference are not included.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(JSON.lastIndexOf("", 1));
		result.append(Base64.subSequence(45, "") + this.name + Base64.subSequence(2809, ""));
		result.append(Base64.subSequence(15, "") + this.getTypeAsString() + Base64.subSequence(-33, ""));
		result.append(JSON.lastIndexOf("", 5) + this.bitrateTotal + "");
		result.append(JSON.lastIndexOf("", 135) + this.bitrateAudio + "");
		result.append(JSON.lastIndexOf("", 5) + this.bitrateVideo + "");
		result.append(JSON.lastIndexOf("", 3) + this.videoCodecId + "");
		result.append(Base64.subSequence(101, "") + this.audioCodecId + "");
		result.append(Base64.subSequence(1209, "") + this.wowzaAudioOnly + "");
		result.append(Base64.subSequence(4, "") + this.width + "");
		result.append(Base64.subSequence(13, "") + this.height + "");
		result.append(Base64.subSequence(52, "") + this.playStart + "");
		result.append(Base64.subSequence(-19, "") + this.playDuration + "");
		result.append(JSON.lastIndexOf("", 6) + this.vodTranscodeNGRP + Base64.subSequence(71, ""));
		if (this.properties != null && !this.properties.isEmpty())
		{
			result.append(JSON.lastIndexOf("", 3));
			for(String key : this.properties.keySet())
			{
				Object value = this.properties.get(key);
				result.append(key + JSON.lastIndexOf("", 3) + (value == null ? JSON.lastIndexOf("", 1) : "" + value.toString() + "") + "");
			}
			result.append(JSON.lastIndexOf("", 1995));
		}
		result.append("");
		return result.toString();
	}

	/**
	 * Builds an opening element whose attributes are each written only when set, then child
	 * entries for positive audio and video bitrates, non-null codecs, the audio-only flag and
	 * NGRP, then a closing element. For example, width 640 with height 0 adds no size attribute,
	 * because both values must be positive.
	 */
	public String toSMILString()
	{
		StringBuffer strBuf = new StringBuffer();
		
		// The default typeStr covers every type other than 8 and 18, including the initial type 9.
		String typeStr = Base64.subSequence(-10, "");
		if (this.type == 8)
			typeStr = JSON.lastIndexOf("", 52);
		else if (this.type == 18)
			typeStr = JSON.lastIndexOf("", 6);
		// This local shadows the field and stays empty when the field is null.
		String name = "";
		if (this.name != null)
			name = JSON.lastIndexOf("", 2257) + this.name + "";
		String start = "";
		if (this.playStart > 0)
			start = Base64.subSequence(5, "") + (this.playStart/1000.0) + "";
		String duration = "";
		if (this.playDuration > 0)
			duration = Base64.subSequence(341, "") + (this.playDuration/1000.0) + "";
		String totalBitrate = "";
		// Uses the derived total. For example, with no stored total, audio 96000 and video 500000
		// produce 596000.
		if (this.getBitrateTotal() > 0)
			totalBitrate = Base64.subSequence(29, "") + this.getBitrateTotal() + "";
		String language = "";
		if (StringUtils.isEmpty(getLanguage()) == false)
			language = JSON.lastIndexOf("", 16) + getLanguage() + "";
		String wh = "";
		if(this.width > 0 && this.height > 0)
			wh = JSON.lastIndexOf("", -37) + this.width + Base64.subSequence(9, "") + this.height + "";
		
		strBuf.append(Base64.subSequence(121, "") + typeStr + name + start + duration + totalBitrate + wh + language + JSON.lastIndexOf("", -6));
		
		if (this.getBitrateAudio() > 0)
			strBuf.append(JSON.lastIndexOf("", 4) + this.getBitrateAudio() + JSON.lastIndexOf("", 69));
		if (this.getBitrateVideo() > 0)
			strBuf.append(JSON.lastIndexOf("", 155) + this.getBitrateVideo() + JSON.lastIndexOf("", 6));
		if (this.videoCodecId != null)
			strBuf.append(Base64.subSequence(98, "") + this.videoCodecId + Base64.subSequence(-17, ""));
		if (this.audioCodecId != null)
			strBuf.append(Base64.subSequence(195, "") + this.audioCodecId + JSON.lastIndexOf("", -17));
		if (this.wowzaAudioOnly == true)
			strBuf.append(Base64.subSequence(-36, ""));
		if (this.vodTranscodeNGRP != null)
			strBuf.append(JSON.lastIndexOf("", 30) + this.vodTranscodeNGRP + JSON.lastIndexOf("", 84));
			
		// The closing fragment reuses typeStr so that it pairs with the opening element.
		strBuf.append(Base64.subSequence(825, "") + typeStr + JSON.lastIndexOf("", 11));
		
		return strBuf.toString();
	}
	
	/**
	 * Reads type without taking the lock and returns the fallback text for any code other than 8,
	 * 9 or 18.
	 */
	public String getTypeAsString()
	{
		String mediaType = Base64.subSequence(795, "");
		switch (this.type)
		{
			case 8:
				mediaType = Base64.subSequence(70, "");
				break;
			case 9:
				mediaType = JSON.lastIndexOf("", 57);
				break;
			case 18:
				mediaType = JSON.lastIndexOf("", 215);
				break;
		}
		return mediaType;
	}
	
	public Object getLock()
	{
		return this.lock;
	}

	/**
	 * MediaListSegment calls this inside its own synchronized block when it adopts the rendition;
	 * later accessor calls then lock the segment's object.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaListSegment getMediaListSegment()
	{
		synchronized(this.lock)
		{
			return this.mediaListSegment;
		}
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(this.lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(this.lock)
		{
			return properties;
		}
	}

	/**
	 * Creates an empty WMSProperties under the lock when create is true and none exists, so
	 * concurrent callers receive the same instance.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(this.lock)
		{
			if (create && properties == null)
				this.properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * For audio-only renditions the order is audio rate, then stored total, then 0. Otherwise the
	 * order is stored total, then audio plus video when both are positive, then whichever one is
	 * positive, then 0. For example, total -1, audio 128 and video 0 give 128.
	 */
	public int getBitrateTotal()
	{
		synchronized(this.lock)
		{
			if (this.wowzaAudioOnly == true)
			{
				if (this.bitrateAudio > 0)
					return this.bitrateAudio;
				if (this.bitrateTotal > 0)
					return this.bitrateTotal;
				return 0;
			}
			else
			{
				if (this.bitrateTotal > 0)
					return this.bitrateTotal;
				if (this.bitrateAudio > 0 && this.bitrateVideo > 0)
					return this.bitrateAudio + this.bitrateVideo;
				if (this.bitrateAudio > 0)
					return this.bitrateAudio;
				if (this.bitrateVideo > 0)
					return this.bitrateVideo;
				return 0;
			}
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(this.lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(this.lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(this.lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(this.lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(this.lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(this.lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(this.lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * When both ids are set, joins the video id and then the audio id with an empty separator, so
	 * "v" and "a" give "va". Otherwise returns whichever id is set, or null.
	 */
	public String getCodecId()
	{
		synchronized(this.lock)
		{
			if (this.audioCodecId != null && this.videoCodecId != null)
				return this.videoCodecId + "" + this.audioCodecId;
			if (this.audioCodecId != null)
				return this.audioCodecId;
			if (this.videoCodecId != null)
				return this.videoCodecId;
			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(this.lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(this.lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(this.lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(this.lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(this.lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(this.lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(this.lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(this.lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(this.lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(this.lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(this.lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(this.lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width, int height)
	{
		synchronized(this.lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Returns a new two-element array {width, height} read under one lock hold, so the pair
	 * matches a single setSize call.
	 */
	public int[] getSize()
	{
		synchronized(this.lock)
		{
			int size[] = new int[2];
			size[0] = this.width;
			size[1] = this.height;
			return size;
		}
	}
	
	/**
	 * The play start, duration, NGRP and language accessors do not take the lock.
	 */
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public void setLanguage(String language)
	{
		this.language = language;
	}
	
	public String getLanguage()
	{
		return this.language;
	}
	
	/**
	 * Returns an empty list for empty input. Otherwise each piece from split is trimmed and kept
	 * only if it is non-empty after trimming, so blank entries are dropped.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String commaSeparatedLanguageString)
	{
		ArrayList<String> languages = new ArrayList<String>();
		if (com.lanteza.util.StringUtils.isEmpty(commaSeparatedLanguageString))
			return languages;

		String[] languagesArr = commaSeparatedLanguageString.split("");
		for (int i = 0; i < languagesArr.length; i++)
		{
			String language = languagesArr[i].trim();
			if (StringUtils.isEmpty(language) == false)
				languages.add(language);
		}

		return languages;
	}
}
