package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name was mapped to a media caster source name.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	/**
	 * The length starts at -1, while the start and transition start at zero.
	 */
	public double playLen = -1.0;
	public int playTransition = 0;
}
