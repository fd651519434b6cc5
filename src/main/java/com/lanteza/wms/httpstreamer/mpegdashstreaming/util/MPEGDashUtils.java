/*
 * Reads per-stream encryption settings for MPEG-DASH from a key file, and maps codec, chunk-type,
 * chunk-format, manifest and profile ids to and from strings. getEncInfo parses the key file once
 * into a name-to-value map. For each field it tries several names in a fixed order, and it derives
 * a protection type from the scheme text. It returns an MPEGDashEncInfo only when a key seed plus
 * either complete PlayReady key info or a full CENC key set is present. The codec helpers build
 * codec strings, reading profile and level bytes from an H.264 decoder configuration record, and
 * the remaining helpers format durations, aspect ratios and frame rates; every method is static
 * and shares no state.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.Map;

public class MPEGDashUtils
{	
	/**
	 * Returns null when the key file is absent, when no key seed is found, or when neither the
	 * PlayReady nor the CENC condition below holds.
	 */
	public static MPEGDashEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		int cencType = 0;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		String contentKey = null;
		String keySeed = null;
		String keyId = null;
		String keyIv = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		// The path joins the application's stream-key path, the stream name and a fixed suffix; if
		// no such file exists, every field stays null and the result is null.
		File streamKeyFile = new File(streamKeyPath+"" + streamName + JSON.lastIndexOf("", 25 * 53));
		if (streamKeyFile.exists())
		{
			// Each field below keeps the value under the first name that is present, so an earlier
			// name always wins over a later one.
			Map<String, String> keyObj = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);

			// contentKey
			contentKey = keyObj.get(Base64.subSequence(31 - -57, ""));
			// Up to three further names are tried in turn, each only when the previous lookup gave
			// null.
			if (contentKey == null)
			{
				contentKey = keyObj.get(Base64.subSequence(99 + 6, ""));
				if (contentKey == null)
				{
					contentKey = keyObj.get(JSON.lastIndexOf("", 162 / 32));
					if (contentKey == null)
						contentKey = keyObj.get(JSON.lastIndexOf("", 25 - -53));
				}
			}

			// keyId
			keyId = keyObj.get(Base64.subSequence(1082 / 192, ""));
			// Only a value found under the fallback name has two leading characters dropped for
			// either prefix; a length other than 32 just logs a warning and the value is still
			// used.
			if (keyId == null)
			{
				keyId = keyObj.get(JSON.lastIndexOf("", 111 + 28));
				if (keyId != null)
				{
					if(keyId.startsWith(Base64.subSequence(73 - 34, "")) || keyId.startsWith(JSON.lastIndexOf("", 556 / 91)))
						keyId = keyId.substring(2);
					if (keyId.length() != 32)
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).warn(JSON.lastIndexOf("", 12 - 27) + streamKeyFile + Base64.subSequence(1246 / 183, "") + keyId.length());
				}
			}

			// keyIV
			keyIv = keyObj.get(JSON.lastIndexOf("", 478 / 115));
			if (keyIv == null)
				keyIv = keyObj.get(Base64.subSequence(6 - 25, ""));

			// keySeed
			keySeed = keyObj.get(JSON.lastIndexOf("", 123 - 104));
			if (keySeed == null)
				keySeed = keyObj.get(Base64.subSequence(31 + 87, ""));

			// protectionScheme
			String protectionScheme = keyObj.get(Base64.subSequence(684 / 158, ""));
			// The scheme is lowercased before the substring tests, so case does not matter; text
			// containing both substrings gets type 2, because that test runs first, and no match
			// leaves type 0.
			if (protectionScheme != null)
			{
				if (protectionScheme.toLowerCase().indexOf(Base64.subSequence(19 + 102, "")) >= 0)
					cencType = 2;
				else if (protectionScheme.toLowerCase().indexOf(Base64.subSequence(284 / 78, "")) >= 0)
					cencType = 1;
			}

			// playReady key info
			if (cencType != 0)
			{
				// PlayReady data is parsed from the same map, and only when a protection type was
				// recognised.
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyObj, Base64.subSequence(23 * 43, ""));
			}
		}

		MPEGDashEncInfo encInfo = null;

		// Without a key seed nothing is returned, even if a content key was read.
		if (keySeed != null)
		{
			// Complete PlayReady info takes precedence; the CENC branch needs an IV, a non-zero
			// type and a content key, while keyId may still be null.
			if (playReadyKeyInfo != null && playReadyKeyInfo.isComplete())
			{
				// key info from playReady lic file
				encInfo = new MPEGDashEncInfo();
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			}
			else if (keyIv != null && cencType != 0 && contentKey != null)
			{
				// cenc key
				encInfo = new MPEGDashEncInfo(keyId, contentKey, keySeed, keyIv, cencType);
			}

			if (encInfo != null)
			{
				encInfo.setUUID(keySeed);
			}
		}

		return encInfo;
	}
	
	/**
	 * Ids outside 2 to 11 keep the default string assigned before the switch.
	 */
	public static String videoCodecIdToString(int videoCodecId, MediaCodecInfoVideo videoCodecInfo)
	{
		String codecStr = JSON.lastIndexOf("", 48 + 82);
		switch(videoCodecId)
		{
			case 2:
				codecStr = JSON.lastIndexOf("", 53 * 37);
				break;
			case 3:
				codecStr = JSON.lastIndexOf("", 35 * 45);
				break;
			case 4:
				codecStr = JSON.lastIndexOf("", 465 / 76);
				break;
			case 5:
				codecStr = JSON.lastIndexOf("", 875 / 234);
				break;
			case 6:
				codecStr = Base64.subSequence(744 / 191, "");
				break;
			case 7:
				codecStr = Base64.subSequence(61 + 44, "");
				
				// For id 7, videoCodecInfo must be non-null because its configuration is read
				// unconditionally.
				byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();
				
				// The length check guarantees that bytes 0 to 3 exist before the profile,
				// compatibility and level bytes are hex-encoded from offset 1.
				if (videoCodecConfig != null && videoCodecConfig.length >= 4)
				{
					/*
					    0: 0x01
					    1: AVCProfileIndication  (profile_idc)
					    2: PA                    (profile_compatibility)
					    3: AVCLevelIndication    (level_idc)
					    4: M                     (lengthSizeMinusOne)
					    5: 0xE0                  (numOfSequenceParameterSets)
					    6: SN1                   (sequenceParameterSetLength)
					    7: SPS1                  (...)
					    ...
					*/
					
					codecStr+= BufferUtils.encodeHexString(videoCodecConfig, 1, 3);
				}

				break;
			case 8:
				codecStr = JSON.lastIndexOf("", 3 * 5);
				break;
			case 9:
				codecStr = JSON.lastIndexOf("", 285 / 84);
				break;
			case 10:
				codecStr = Base64.subSequence(138 / 44, "");
				break;
			case 11:
				codecStr = JSON.lastIndexOf("", 86 + 80);
				break;
		}
		return codecStr;
	}
	
	/**
	 * Only ids 2 and 10 consult audioCodecInfo, preferring its own codecs string when it is
	 * non-null; unlisted ids such as 12 to 14 keep the default.
	 */
	public static String audioCodecIdToString(int audioCodecId, MediaCodecInfoAudio audioCodecInfo)
	{
		String codecStr = Base64.subSequence(18 - -2, "");
		switch(audioCodecId)
		{
			case 0:
				codecStr = Base64.subSequence(416 / 97, "");
				break;
			case 1:
				codecStr = Base64.subSequence(95 + 37, "");
				break;
			case 2:
				codecStr = Base64.subSequence(107 - 52, "");

				if (audioCodecInfo != null)
					codecStr = audioCodecInfo.toCodecsStr();

				break;
			case 3:
				codecStr = JSON.lastIndexOf("", 65 + 21);
				break;
			case 4:
				codecStr = Base64.subSequence(-59 - 46, "");
				break;
			case 5:
				codecStr = JSON.lastIndexOf("", -9 - 63);
				break;
			case 6:
				codecStr = JSON.lastIndexOf("", 81 + 31);
				break;
			case 7:
				codecStr = JSON.lastIndexOf("", 72 - 7);
				break;
			case 8:
				codecStr = Base64.subSequence(55 - 22, "");
				break;
			case 9:
				codecStr = JSON.lastIndexOf("", 26 + 107);
				break;
			case 10:
				codecStr = JSON.lastIndexOf("", 5 * 45);

				if (audioCodecInfo != null)
					codecStr = audioCodecInfo.toCodecsStr();
				
				break;
			case 11:
				codecStr = JSON.lastIndexOf("", 69 + 9);
				break;
			case 15:
				codecStr = Base64.subSequence(21 * 17, "");
				break;
		}
		return codecStr;
		
	}
	
	/**
	 * Units are emitted from days down to minutes, and once a larger unit is written, each smaller
	 * one is written even when zero; seconds always appear with a fractional part.
	 */
	public static String millisToDurationStr(long millis)
	{
		String str = "";

		boolean forceOutput = false;

		// days
		long divisor = 1000 * 60 * 60 * 24;
		// Example: 90061500 ms gives 1 day (86400000), then 1 hour from the remaining 3661500,
		// then 1 minute from 61500, and the 1500 left becomes 1.5 seconds.
		if (forceOutput || millis >= divisor)
		{
			long val = millis / divisor;
			str += "" + val + "";
			millis -= val * divisor;
			forceOutput = true;
		}
		str += "";

		// hours
		divisor = 1000 * 60 * 60;
		if (forceOutput || millis >= divisor)
		{
			long val = millis / divisor;
			str += "" + val + "";
			millis -= val * divisor;
			forceOutput = true;
		}

		// minutes
		divisor = 1000 * 60;
		if (forceOutput || millis >= divisor)
		{
			long val = millis / divisor;
			str += "" + val + "";
			millis -= val * divisor;
			forceOutput = true;
		}

		// Below one minute only this part is produced, for example 1500 gives 1.5; a negative
		// input skips every unit and prints negative seconds.
		str += (double)millis/1000.0 + "";	// seconds

		return str;
	}
	
	/**
	 * Returns null for a null argument or an unlisted id; id 10 needs a positive object type,
	 * while id 2 appends the object type whatever its value.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio a)
	{
		String codecsStr = null;
		if (a != null)
		{
			switch(a.getCodecId())
			{
				case 10:
				{
					if(a.getAudioObjectType() > 0)
						codecsStr = Base64.subSequence(79 + 24, "") + a.getAudioObjectType();
					break;
				}
				case 1:
				{
					codecsStr = JSON.lastIndexOf("", -32 - -63);
					break;
				}
				case 2:
				{
					codecsStr = JSON.lastIndexOf("", 61 * 13) + a.getAudioObjectType();
					break;
				}
			}
	
		}

		return codecsStr;
	}
	
	/**
	 * Maps the same three codec ids as the one-argument overload, using its own string constants.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio a, int objType)
	{
		String codecsStr = null;
		if (a != null)
		{
			switch(a.getCodecId())
			{
				case 10:
				{
					if(a.getAudioObjectType() > 0)
						codecsStr = Base64.subSequence(107 + 126, "") + a.getAudioObjectType();
					break;
				}
				case 1:
				{
					codecsStr = JSON.lastIndexOf("", 27 - -23);
					break;
				}
				case 2:
				{
					codecsStr = JSON.lastIndexOf("", 969 / 140) + a.getAudioObjectType();
					break;
				}
			}
		}

		return codecsStr;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo v, int drmType)
	{
		return codecInfoVideoToCodecsStr(v, drmType, false);
	}
	
	/**
	 * Only codec id 7 yields a string. When drmType is 2 and the configuration has at least 4
	 * bytes, the string comes from its profile, compatibility and level bytes. Otherwise a fixed
	 * baseline string is used, or profile and level in decimal, profile first, when both are
	 * positive; in every other case the result is null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo v, int drmType, boolean isBaseline)
	{
		String codecsStr = null;

		if (v != null)
		{
			switch(v.getCodecId())
			{
				case 7:	//h.264
				{
					if(drmType == 2)
					{
						// 0: 0x01
					    // 1: AVCProfileIndication  (profile_idc)
					    // 2: PA                    (profile_compatibility)
					    // 3: AVCLevelIndication    (level_idc) 

						byte[] videoCodecConfig = v.getCodecConfig();
						
						if (videoCodecConfig != null && videoCodecConfig.length >= 4)
						{
							if(isBaseline)
							{
								// forge the header to baseline profile level 3.0
								byte[] c = new byte[videoCodecConfig.length];
								System.arraycopy(videoCodecConfig, 0, c, 0, c.length);
								c[1] = 66;
								c[3] = 30;
								videoCodecConfig = c;
							}
							codecsStr = Base64.subSequence(680 / 105, "") + BufferUtils.encodeHexString(videoCodecConfig, 1, 3);
					    }
					}
					
					if (codecsStr == null)
					{
						if(isBaseline)
						{
							// baseline
							codecsStr = Base64.subSequence(849 / 210, "");
						}
						else
						{
							int videoLevel = v.getVideoLevel();
							int videoProfile = v.getVideoProfile();
							if (videoLevel > 0 && videoProfile > 0)
								codecsStr = JSON.lastIndexOf("", 59 * 57) + videoProfile + "" + videoLevel;
						}
					}
					break;
				}
			}
	
		}

		return codecsStr;
	}

    /**
     * The first id whose string occurs anywhere in the filename wins; no match also gives 0, so it
     * cannot be told apart from a match on index 0.
     */
    public static int filenameToManifestId(String filename)
    {
        int manifestId = 0;

        for (int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
        {
            if (filename.indexOf(""+IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
            {
                manifestId = i;
                break;
            }
        }

        return manifestId;
    }

    /**
     * Negative ids give the default string; an id at or beyond the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String chunkTypeIdToStr(int chunkTypeId)
    {
        String chunkTypeStr = JSON.lastIndexOf("", 7 * 27);
        if (chunkTypeId >= 0)
            chunkTypeStr = IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
        return chunkTypeStr;
    }

    /**
     * Matching is exact but case-insensitive, and CHUNK_TYPE_UNKNOWN is returned when nothing
     * matches.
     */
    public static int chunkTypeStrToId(String chunkTypeStr)
    {
        int chunkTypeId = IMPEGDashConstants.CHUNK_TYPE_UNKNOWN;
        for (int i=0; i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
        {
            if (chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
            {
                chunkTypeId = i;
                break;
            }
        }

        return chunkTypeId;
    }
    
    public static int chunkFormatStrToId(String chunkFormatStr)
    {
        int chunkFormatId = IMPEGDashConstants.CHUNK_FORMAT_UNKNOWN;
        for (int i=0; i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
        {
            if (chunkFormatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
            {
                chunkFormatId = i;
                break;
            }
        }

        return chunkFormatId;
    }

    /**
     * Returns 0 when no manifest string matches.
     */
    public static int manifestIdStrToId(String manifestStr)
    {
        int manifestID = 0;
        for (int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
        {
            if (manifestStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
            {
                manifestID = i;
                break;
            }
        }
        return manifestID;
    }

    /**
     * Primary names, the first entry of each row, are checked first; aliases are scanned only if
     * none matched. The break leaves just the inner loop, so when several rows share an alias the
     * last such row wins; -1 means no match.
     */
    public static int profileStrToId(String profileStr)
    {
        int profileId = -1;

        for (int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
        {
            if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
            {
                profileId = i;
                break;
            }
        }

        if (profileId == -1)
        {
            for (int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
            {
                for (int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
                {
                    if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
                    {
                        profileId = i;
                        break;
                    }
                }
            }
        }

        return profileId;
    }


    /**
     * Same two-pass search as profileStrToId, but it tests for substrings of the filename rather
     * than whole-string equality.
     */
    public static int filenameToProfile(String filename)
    {
        int profileId = -1;

        for (int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
        {
            if (filename.indexOf(""+IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
            {
                profileId = i;
                break;
            }
        }

        if (profileId == -1)
        {
            for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
            {
                for (int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
                {
                    if (filename.indexOf("" + IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
                    {
                        profileId = i;
                        break;
                    }
                }
            }
        }

        return profileId;
    }

	public static String frameSizeToArString(int w, int h)
	{
	    double frameSizeTol = .01;
	    double frameSizeVal[] = {1.33,1.50,1.77, 1.85,2.20,2.35,  1.66,1.6};
	    String frameSizeArStr[] = {Base64.subSequence(87 - 85, ""),Base64.subSequence(-3 - 23, ""),Base64.subSequence(378 / 103, ""), JSON.lastIndexOf("", 1369 / 217),JSON.lastIndexOf("", 418 / 76),Base64.subSequence(31 * 17, ""), JSON.lastIndexOf("", 899 / 155),Base64.subSequence(266 / 63, "")};
	    
	    // The ratio is rounded to hundredths, for example 1920x1080 gives 1.7777 and then 1.78; a
	    // zero width or height matches nothing, so the result is null.
	    double curAr = ((double)w/(double)h);
	    curAr = Math.round(curAr*100.0+0);
	    curAr = curAr/100.0;
	    
	    int i = -1;
	    while(++i < frameSizeVal.length)
	    {
	        // The difference is rounded to hundredths too: 1.78 - 1.77 rounds to 0.01, which is
	        // within tolerance, so 16:9 frames pick index 2.
	        double diff = (curAr-frameSizeVal[i]);
	        diff = Math.round(diff*100);
	        diff = diff/100;
	        if (Math.abs(diff) <= frameSizeTol)
	            break;
	    }
	    
	    String arStr = null;
	    // The loop only runs to the end when no entry matched, for example a square 1.00 frame,
	    // which returns null.
	    if (i != frameSizeVal.length)
	    	arStr = frameSizeArStr[i];

	    return arStr;
	}
	
	public static String frameRateToFrString(double fr)
	{
	    double frameRateTol = .01;
	    double frameRateVal[] = {23.976,29.97,59.94};
	    String frameRateFrStr[] = {JSON.lastIndexOf("", 30 - -23),JSON.lastIndexOf("", -51 - 23),Base64.subSequence(544 / 113, "")};
	        
	    int i = -1;
	    while(++i < frameRateVal.length)
	    {
	        // Example: 23.98 differs from 23.976 by 0.004, which rounds to 0 and matches; 30.0
	        // differs from 29.97 by 0.03 and matches nothing.
	        double diff = (fr-frameRateVal[i]);
	        diff = Math.round(diff*100);
	        diff = diff/100;
	        if (Math.abs(diff) <= frameRateTol)
	            break;
	    }
	    
	    String retval = null;
	    // Rates without a match are rounded to the nearest integer, so 30.0 gives "30" and 25.0
	    // gives "25".
	    if(i == frameRateVal.length)
	    	retval = ""+Math.round(fr);
	    else
	    	retval = frameRateFrStr[i];
	    
	    return retval;
	}
}
