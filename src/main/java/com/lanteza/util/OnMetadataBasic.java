/*
 * Holds onMetaData values in public fields with no methods or checks, so the code that fills an
 * instance writes the fields directly and readers compare them with their defaults: null for text
 * and -1 for numbers.
 */
package com.lanteza.util;

/**
 * The common values of an onMetaData packet as parsed by FLVUtils.getOnMetadataData.
 * Numeric values that are not present stay at -1.
 */
public class OnMetadataBasic
{
	public String author = null;
	public String copyright = null;
	public String description = null;
	public String keywords = null;
	public String rating = null;
	public String title = null;
	public String presetname = null;
	public String creationdate = null;
	public String videodevice = null;
	public double framerate = -1;
	public double width = -1;
	public double height = -1;
	public double displayWidth = -1;
	public double displayHeight = -1;
	public double frameWidth = -1;
	public double frameHeight = -1;
	/**
	 * Codec ids are strings, so an absent one reads as null rather than -1.
	 */
	public String videocodecid = null;
	public double videodatarate = -1;
	public double avclevel = -1;
	public double avcprofile = -1;
	public double videokeyframe_frequency = -1;
	public String audiodevice = null;
	public double audiosamplerate = -1;
	public double audiochannels = -1;
	public double audioinputvolume = -1;
	public String audiocodecid = null;
	public double audiodatarate = -1;
}
