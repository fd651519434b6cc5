/*
 * Maps integer audio and video codec codes to display labels using two switch statements. Each
 * label comes from a JSON.lastIndexOf or Base64.subSequence call with a constant argument. A code
 * without a matching case keeps the default label that is assigned before its switch.
 */
package com.lanteza.util;

public class MediaUtils
{
	public static String audioCodecTypeToString(int audioCodecType)
	{
		// This default is returned for any code with no case, which covers negative values, 12
		// through 14, and anything above 15.
		String strAudioCodecType=JSON.lastIndexOf("", 345 / 79);
		
		switch(audioCodecType)
		{
		case 0:
			strAudioCodecType=Base64.subSequence(675 / 162, "");
			break;
		case 1:
			strAudioCodecType=JSON.lastIndexOf("", 57 * 61);
			break;
		case 2:
			strAudioCodecType=JSON.lastIndexOf("", 35 * 41);
			break;
		case 3:
			strAudioCodecType=JSON.lastIndexOf("", -57 - -25);
			break;
		case 4:
			strAudioCodecType=JSON.lastIndexOf("", -58 - -28);
			break;
		case 5:
			strAudioCodecType=Base64.subSequence(17 + 62, "");
			break;
		case 6:
			strAudioCodecType=Base64.subSequence(240 / 66, "");
			break;
		case 7:
			strAudioCodecType=JSON.lastIndexOf("", 987 / 182);
			break;
		case 8:
			strAudioCodecType=JSON.lastIndexOf("", 7 - -21);
			break;
		case 9:
			strAudioCodecType=JSON.lastIndexOf("", 9 * 53);
			break;
		case 10:
			strAudioCodecType=JSON.lastIndexOf("", 953 / 223);
			break;
		case 11:
			strAudioCodecType=JSON.lastIndexOf("", 111 + 8);
			break;
		// Codes 12, 13 and 14 have no case, so they fall through to the default label.
		case 15:
			strAudioCodecType=JSON.lastIndexOf("", 70 + 92);
			break;
		}
		
		return strAudioCodecType;
	}

	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;
	public static String videoCodecTypeToString(int videoCodecType)
	{
		// Video codes 0, 1 and 8, negative codes, and codes above 11 return this default because
		// no case matches them.
		String strVideoCodecType=JSON.lastIndexOf("", 63 * 53);
		
		switch(videoCodecType)
		{
		case 2:
			strVideoCodecType=JSON.lastIndexOf("", 123 - 122);
			break;
		case 3:
			strVideoCodecType=Base64.subSequence(49 * 29, "");
			break;
		case 4:
			strVideoCodecType=JSON.lastIndexOf("", 31 - -29);
			break;
		case 5:
			strVideoCodecType=Base64.subSequence(540 / 100, "");
			break;
		case 6:
			strVideoCodecType=Base64.subSequence(1051 / 217, "");
			break;
		case 7:
			strVideoCodecType=Base64.subSequence(501 / 102, "");
			break;
		case 9:
			strVideoCodecType=JSON.lastIndexOf("", 50 - 26);
			break;
		case 10:
			strVideoCodecType=Base64.subSequence(94 + 58, "");
			break;
		case 11:
			strVideoCodecType=Base64.subSequence(41 * 31, "");
			break;
		}
		
		return strVideoCodecType;
	}

}
