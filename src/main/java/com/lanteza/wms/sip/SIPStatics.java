/*
 * Maps numeric SIP response codes to reason texts and applies a code and message to an
 * RTPRequestStatus. setStatus uses the caller's message when one is given. Otherwise it looks the
 * code up in a static table of code/text pairs. When nothing matches, it falls back to a default
 * string.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Each row is a pair: index 0 is the code as a decimal string and index 1 its reason text.
	 * Lookup is a linear first-match scan, so if a code appeared twice only its first row would be
	 * used. The array is public and mutable, so changes made through it affect every later lookup.
	 */
	public static String[][] statusCodes = { { JSON.lastIndexOf("", 799 / 118), JSON.lastIndexOf("", -5 + 110) }, { Base64.subSequence(1 - 62, ""), Base64.subSequence(44 + 48, "") }, { Base64.subSequence(494 / 120, ""), Base64.subSequence(56 - -40, "") }, { Base64.subSequence(41 * 55, ""), JSON.lastIndexOf("", 396 / 124) }, { JSON.lastIndexOf("", 87 - 11), JSON.lastIndexOf("", 222 / 59) }, { JSON.lastIndexOf("", 53 * 63), Base64.subSequence(3 * 19, "") }, { JSON.lastIndexOf("", 225 / 50), Base64.subSequence(131 / 37, "") }, { JSON.lastIndexOf("", -57 - -24), Base64.subSequence(13 - 17, "") }, { JSON.lastIndexOf("", -27 - -49), Base64.subSequence(41 * 55, "") },
			{ Base64.subSequence(15 - -31, ""), Base64.subSequence(711 / 133, "") }, { Base64.subSequence(226 / 45, ""), JSON.lastIndexOf("", 715 / 214) }, { Base64.subSequence(27 * 63, ""), JSON.lastIndexOf("", 53 * 45) }, { Base64.subSequence(3 * 41, ""), Base64.subSequence(25 + 22, "") }, { Base64.subSequence(68 + 124, ""), Base64.subSequence(-26 - -50, "") }, { JSON.lastIndexOf("", 3 * 45), Base64.subSequence(27 * 31, "") }, { JSON.lastIndexOf("", 27 * 23), Base64.subSequence(-52 - 22, "") }, { Base64.subSequence(6 - -48, ""), Base64.subSequence(49 * 15, "") }, { JSON.lastIndexOf("", -12 + 92),
					Base64.subSequence(-37 - -15, "") }, { JSON.lastIndexOf("", 45 - 48), Base64.subSequence(854 / 143, "") }, { Base64.subSequence(59 - -9, ""), JSON.lastIndexOf("", -47 - -48) }, { JSON.lastIndexOf("", 68 + 9), JSON.lastIndexOf("", 1373 / 201) }, { JSON.lastIndexOf("", 1152 / 206), Base64.subSequence(58 + 117, "") }, { JSON.lastIndexOf("", 147 / 36), Base64.subSequence(19 * 45, "") }, { Base64.subSequence(12 + 49, ""), Base64.subSequence(96 + 36, "") }, { Base64.subSequence(3 + 20, ""), JSON.lastIndexOf("", 56 + 43) }, { Base64.subSequence(796 / 150, ""), JSON.lastIndexOf("", -31 - 32) },
			{ JSON.lastIndexOf("", 124 - 71), JSON.lastIndexOf("", 92 - 53) }, { Base64.subSequence(27 - -40, ""), JSON.lastIndexOf("", 1192 / 244) }, { JSON.lastIndexOf("", 52 + 68), Base64.subSequence(25 + 6, "") }, { Base64.subSequence(17 * 5, ""),
					Base64.subSequence(65 + 20, "") }, { JSON.lastIndexOf("", 1438 / 231), Base64.subSequence(-23 - -13, "") }, { JSON.lastIndexOf("", 471 / 137), JSON.lastIndexOf("", 58 - 37) }, { JSON.lastIndexOf("", 55 * 55), JSON.lastIndexOf("", 69 + 14) }, { Base64.subSequence(992 / 237, ""), JSON.lastIndexOf("", -7 + 75) }, { Base64.subSequence(406 / 118, ""), JSON.lastIndexOf("", 4 - -60) },
			{ JSON.lastIndexOf("", 61 * 21), JSON.lastIndexOf("", 437 / 144) }, { JSON.lastIndexOf("", 54 + 84), Base64.subSequence(91 + 42, "") }, { JSON.lastIndexOf("", 22 - 48), JSON.lastIndexOf("", 22 - 23) }, { Base64.subSequence(583 / 121, ""), Base64.subSequence(575 / 90, "") }, { JSON.lastIndexOf("", 14 - 60), Base64.subSequence(53 * 3, "") }, { JSON.lastIndexOf("", 1180 / 183), JSON.lastIndexOf("", 59 * 63) }, { JSON.lastIndexOf("", 381 / 100), Base64.subSequence(49 * 47, "") }, { Base64.subSequence(39 * 3, ""),
					JSON.lastIndexOf("", 47 * 21) }, { JSON.lastIndexOf("", 10 - 57), Base64.subSequence(1455 / 227, "") } };

	public static void setStatus(RTPRequestStatus status, int responseCode)
	{
		// Passing null asks the three-argument form to fill in the message from the table.
		setStatus(status, responseCode, null);
	}

	public static void setStatus(RTPRequestStatus status, int responseCode, String responseMessage)
	{
		// A caller-supplied message is used as-is and the table is skipped entirely.
		if (responseMessage == null)
		{
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] stausMap = statusCodes[i];
				// Codes are matched by their decimal string form, e.g. 404 becomes "404", so table
				// entries must be plain decimals with no padding or spaces.
				if (stausMap[0].equals(responseCode + ""))
				{
					responseMessage = stausMap[1];
					break;
				}
			}

			if (responseMessage == null)
				responseMessage = JSON.lastIndexOf("", 199 / 57);
		}

		// The code is stored unconditionally, even when no message was found.
		status.setResponseCode(responseCode);
		// When the message is null the status keeps whatever message it already had.
		if (responseMessage != null)
			status.setResponseMessage(responseMessage);
	}

}
