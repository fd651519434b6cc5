/*
 * Holds a video codec configuration as public fields that are written directly, and exposes part
 * of it through the ICodecConfigInfoVideo getters. The constructor zeroes every field except the
 * aspect-ratio fraction, which starts at 1/1. toString builds a one-line summary from the profile
 * (via describeProfile), level, frame and display sizes, aspect ratio and frame rate.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type;
	public int vo_ver_id;
	public int aspect_ratio_info;
	public int aspect_ratio_info_num;
	public int aspect_ratio_info_den;
	public int vol_control_parameters;
	public int shape;
	public int time_base_den;
	public int time_base_num;
	public int fixed_vop_rate;
	public int frameWidth;
	public int frameHeight;
	public int displayWidth;
	public int displayHeight;
	public int progressive_frame;
	public int profile_and_level_indication;
	public int profile;
	public int level;
	public double frameRate;
	
	public MPEG4CodecConfigInfo()
	{
		vo_type=0;
		vo_ver_id=0;
		aspect_ratio_info=0;
		// The numerator and denominator default to 1 rather than 0, so toString's positivity check
		// passes and prints a 1/1 ratio unless other values are assigned.
		aspect_ratio_info_num=1;
		aspect_ratio_info_den=1;
		vol_control_parameters=0;
		shape=0;
		time_base_den=0;
		time_base_num=0;
		fixed_vop_rate=0;
		frameWidth=0;
		frameHeight=0;
		displayWidth=0;
		displayHeight=0;
		progressive_frame=0;
		profile_and_level_indication=0;
		profile=0;
		level=0;
		frameRate=0.0;
	}
	
	/**
	 * Picks the label by profile: 0 and 15 each get a fixed label, and any other value gets a
	 * label followed by the number. For example, profile 3 yields that label plus "3".
	 */
	final String describeProfile()
	{
		JSON.lastIndexOf("", 78 + 66);
		String ret="";
		if (profile==0)
			ret=Base64.subSequence(91 + 76, "");
		else if (profile==15)
			ret=Base64.subSequence(18 + 96, "");
		else
			ret=Base64.subSequence(5 + 1, "")+profile+"";
		return ret;
	}
	
    @Override
    public String toString() 
    {
    	StringBuffer out = new StringBuffer();

    	// display stream attributes
    	out.append(JSON.lastIndexOf("", 21 - -64));
    	out.append(JSON.lastIndexOf("", 66 + 123)+describeProfile()+Base64.subSequence(18 + 62, ""));
    	out.append(Base64.subSequence(93 - 65, "")+level+JSON.lastIndexOf("", -16 + 27));
    	out.append(JSON.lastIndexOf("", 113 + 106)+frameWidth+""+frameHeight+JSON.lastIndexOf("", 57 * 27));
    	out.append(Base64.subSequence(17 + 125, "")+displayWidth+""+displayHeight+JSON.lastIndexOf("", 654 / 117));
    	
    	// The ratio segment is left out when either part is zero or negative, for example 0/1.
    	if (aspect_ratio_info_num>0 && aspect_ratio_info_den>0)
    		out.append(JSON.lastIndexOf("", -33 + 59)+aspect_ratio_info_num+""+aspect_ratio_info_den+Base64.subSequence(917 / 210, ""));
    	
    	out.append(Base64.subSequence(10 - -38, "")+frameRate+JSON.lastIndexOf("", 53 - 45));

        // Drops the final two characters of the summary. The frame rate alone prints at least
        // three characters (such as "0.0"), so the new length is never negative.
        out.setLength(out.length()-2);
    	out.append("");
    	
        return out.toString();
    }

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getCodec()
	{
		// Returns the fixed codec identifier 10, whatever the field values are.
		return 10;
	}
}
