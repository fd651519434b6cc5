package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

/**
 * Definition of a media caster type (from the virtual host configuration): its name,
 * the class that implements it (source), the stream type its streams are created with
 * (target), connection settings and properties.
 *
 * Also builds and parses the id of a media caster stream: the source stream name,
 * optionally followed by the live stream packetizer and repeater it is played through.
 */
public class MediaCasterItem
{
	public static final String IDSEPARATOR = "|";

	/**
	 * The parts of a media caster stream id.
	 */
	public static class IdString
	{
		private String name = null;
		private String liveStreamPacketizer = null;
		private String liveStreamRepeater = null;

		public IdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
		{
			this.name = name;
			this.liveStreamPacketizer = liveStreamPacketizer;
			this.liveStreamRepeater = liveStreamRepeater;
		}

		public String getName()
		{
			return name;
		}

		public String getLiveStreamPacketizer()
		{
			return liveStreamPacketizer;
		}

		public String getLiveStreamRepeater()
		{
			return liveStreamRepeater;
		}
	}

	private String name = null;
	private String baseClass = null;
	private String streamType = null;
	private String description = null;
	private int connectionTimeout = 12000;
	private int keepAliveTime = 2000;
	private WMSProperties properties = new WMSProperties();

	public MediaCasterItem(String name, String baseClass, String streamType)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.streamType = streamType;
	}

	/**
	 * Examples: ("s", null, null) gives "s", ("s", "p", null) gives "s|p|", and (s, null, r) gives
	 * "s||r". A name that itself contains the separator will not parse back the same.
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;
		return streamName + IDSEPARATOR + (liveStreamPacketizer == null ? "" : liveStreamPacketizer) + IDSEPARATOR + (liveStreamRepeater == null ? "" : liveStreamRepeater);
	}

	/**
	 * Splits at the first two separators and turns empty parts into null. "s|p|" gives (s, p,
	 * null), "s||r" gives (s, null, r) and "s|p" gives (s, p, null). Anything after a third
	 * separator stays in the repeater.
	 */
	public static IdString parseIdString(String idStr)
	{
		if (idStr == null)
			return new IdString(null, null, null);

		int pos = idStr.indexOf(IDSEPARATOR);
		if (pos < 0)
			return new IdString(idStr, null, null);

		String name = idStr.substring(0, pos);
		String rest = idStr.substring(pos + IDSEPARATOR.length());
		String packetizer = rest;
		String repeater = null;
		pos = rest.indexOf(IDSEPARATOR);
		if (pos >= 0)
		{
			packetizer = rest.substring(0, pos);
			repeater = rest.substring(pos + IDSEPARATOR.length());
		}
		return new IdString(name, packetizer.length() == 0 ? null : packetizer, (repeater == null || repeater.length() == 0) ? null : repeater);
	}

	/**
	 * Source stream name of a media caster stream id of this type.
	 */
	public String idStringToName(String idStr)
	{
		return parseIdString(idStr).getName();
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "MediaCasterItem[name:" + name + " baseClass:" + baseClass + " streamType:" + streamType + " connectionTimeout:" + connectionTimeout + " keepAliveTime:" + keepAliveTime + "]";
	}
}
