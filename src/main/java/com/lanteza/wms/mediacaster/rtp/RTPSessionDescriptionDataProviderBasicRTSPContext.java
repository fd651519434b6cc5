/*
 * Holds optional RTSP and RTP settings in Unitialized wrappers and fills them from either a JSON
 * object or a plain Map. Both loaders follow the same pattern: they check for a key, read and
 * convert the value, then store it. Each setting is read in its own try block, so a missing key, a
 * wrong type or a failed conversion skips only that setting and leaves the others untouched. The
 * transport-mode text is not stored directly but turned into a number by detectTransportMode.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * Numeric code from detectTransportMode: 1, 2 or 3 for the recognised prefixes and 0 for
	 * anything else.
	 */
	public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();

	public RTPSessionDescriptionDataProviderBasicRTSPContext()
	{
		super();
	}

	/**
	 * Loading from JSON: typed getters do the conversion, and any exception they throw is
	 * swallowed, so a bad value leaves that field as it was. A null argument returns at once and
	 * changes nothing.
	 */
	public void loadSettings(JSON jSettings)
	{
		if(jSettings == null)
			return;
		
		// If getString returns null, detectTransportMode throws a NullPointerException, which is
		// caught here, and rtpTransportMode stays unset.
		try { if(jSettings.containsKey(Base64.subSequence(3 * 37, ""))) detectTransportMode(jSettings.getString(JSON.lastIndexOf("", 941 / 239))); } catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(55 * 49, ""))) rtspValidationFrequency.set(jSettings.getInt(JSON.lastIndexOf("", 27 + 116))); } catch(Exception e) {}
		try { if(jSettings.containsKey(JSON.lastIndexOf("", 359 / 72))) rtspBindIpAddress.set(jSettings.getString(JSON.lastIndexOf("", 87 - 16))); } catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(65 + 97, ""))) rtspBlockSize.set(jSettings.getInt(JSON.lastIndexOf("", 25 * 23))); } catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(1236 / 208, ""))) rtspUseContentBase.set(jSettings.getBoolean(JSON.lastIndexOf("", 21 * 63))); } catch(Exception e) {}
		try { if(jSettings.containsKey(JSON.lastIndexOf("", 79 - 68))) rtspFilterUnknownTracks.set(jSettings.getBoolean(Base64.subSequence(38 - -29, ""))); } catch(Exception e) {}
		// Two separate keys both feed debugRTSPSession; if both are present, the second one read
		// wins. They share one try, so a failure on the first key also skips the second.
		try
		{
			if(jSettings.containsKey(JSON.lastIndexOf("", -51 - -22)))
				debugRTSPSession.set(jSettings.getBoolean(JSON.lastIndexOf("", 35 - 25)));
			if(jSettings.containsKey(JSON.lastIndexOf("", 8 - -26)))
				debugRTSPSession.set(jSettings.getBoolean(JSON.lastIndexOf("", 465 / 139)));
		}
		catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(662 / 160, ""))) rtspURLDecodeAuthentication.set(jSettings.getBoolean(JSON.lastIndexOf("", 50 - -42))); } catch(Exception e) {}
		try { if(jSettings.containsKey(JSON.lastIndexOf("", 27 * 63))) rtspRemoveUserInfo.set(jSettings.getBoolean(JSON.lastIndexOf("", 639 / 177))); } catch(Exception e) {}
		try { if(jSettings.containsKey(JSON.lastIndexOf("", -25 - 17))) rtspAuthenticationUseFullURI.set(jSettings.getBoolean(Base64.subSequence(2 - -32, ""))); } catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(471 / 73, ""))) rtspResendAuthenticationHeader.set(jSettings.getBoolean(Base64.subSequence(59 * 29, ""))); } catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(21 + 97, ""))) rtspStreamVideoTrack.set(jSettings.getBoolean(JSON.lastIndexOf("", 11 * 41))); } catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(898 / 211, ""))) rtspStreamAudioTrack.set(jSettings.getBoolean(JSON.lastIndexOf("", 29 * 49))); } catch(Exception e) {}
		try { if(jSettings.containsKey(JSON.lastIndexOf("", 57 * 13))) rtspDefaultAudioRTPMap.set(jSettings.getString(Base64.subSequence(13 * 63, ""))); } catch(Exception e) {}
		try { if(jSettings.containsKey(JSON.lastIndexOf("", 47 - 9))) rtspDefaultVideoRTPMap.set(jSettings.getString(Base64.subSequence(36 + 2, ""))); } catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(1291 / 195, ""))) rtspKeepAliveCommand.set(jSettings.getString(JSON.lastIndexOf("", -45 - -1))); } catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(-58 - -41, ""))) rtspSessionTimeout.set(jSettings.getInt(JSON.lastIndexOf("", 5 * 37))); } catch(Exception e) {}
		try { if(jSettings.containsKey(Base64.subSequence(31 * 53, ""))) rtspConnectionTimeout.set(jSettings.getInt(Base64.subSequence(102 + 124, ""))); } catch(Exception e) {}
	}
	
	/**
	 * Loading from a Map: values are cast directly for strings and booleans and go through
	 * MediaCasterStreamContext.getInt for integers. A value of the wrong type throws
	 * ClassCastException, which is swallowed, so only that setting is skipped. A null map returns
	 * without changes.
	 */
	public void loadSettings(Map<String, Object> gSettings)
	{
		if(gSettings == null)
			return;
		
		// The cast to String fails silently for a non-string value, in which case the transport
		// mode is not set at all.
		try { if(gSettings.containsKey(JSON.lastIndexOf("", -47 - 13))) detectTransportMode((String)gSettings.get(JSON.lastIndexOf("", 8 + 50))); } catch(Exception e) {}
		try { if(gSettings.containsKey(Base64.subSequence(-14 - -50, ""))) rtspValidationFrequency.set(MediaCasterStreamContext.getInt(gSettings.get(JSON.lastIndexOf("", 1 - -8)))); } catch(Exception e) {}
		try { if(gSettings.containsKey(JSON.lastIndexOf("", 950 / 179))) rtspBindIpAddress.set((String)gSettings.get(JSON.lastIndexOf("", 55 * 49))); } catch(Exception e) {}
		try { if(gSettings.containsKey(Base64.subSequence(109 + 78, ""))) rtspBlockSize.set(MediaCasterStreamContext.getInt(gSettings.get(Base64.subSequence(3 * 29, "")))); } catch(Exception e) {}
		try { if(gSettings.containsKey(Base64.subSequence(37 - 9, ""))) rtspUseContentBase.set((Boolean)gSettings.get(JSON.lastIndexOf("", 41 * 9))); } catch(Exception e) {}
		try { if(gSettings.containsKey(JSON.lastIndexOf("", 45 * 31))) rtspFilterUnknownTracks.set((Boolean)gSettings.get(Base64.subSequence(56 - 7, ""))); } catch(Exception e) {}
		// Same pairing as the JSON loader: two keys set debugRTSPSession, the later check
		// overrides the earlier one, and one shared try covers both.
		try
		{
			if(gSettings.containsKey(JSON.lastIndexOf("", 43 - 3)))
				debugRTSPSession.set((Boolean)gSettings.get(JSON.lastIndexOf("", 1708 / 250)));
			if(gSettings.containsKey(Base64.subSequence(-30 - -52, "")))
				debugRTSPSession.set((Boolean)gSettings.get(JSON.lastIndexOf("", 185 / 50)));
		}
		catch(Exception e) {}
		try { if(gSettings.containsKey(Base64.subSequence(95 + 3, ""))) rtspURLDecodeAuthentication.set((Boolean)gSettings.get(Base64.subSequence(18 - -59, ""))); } catch(Exception e) {}
		try { if(gSettings.containsKey(Base64.subSequence(-47 - -52, ""))) rtspRemoveUserInfo.set((Boolean)gSettings.get(JSON.lastIndexOf("", 121 + 15))); } catch(Exception e) {}
		try { if(gSettings.containsKey(Base64.subSequence(94 - 67, ""))) rtspAuthenticationUseFullURI.set((Boolean)gSettings.get(JSON.lastIndexOf("", 761 / 116))); } catch(Exception e) {}
		try { if(gSettings.containsKey(Base64.subSequence(612 / 89, ""))) rtspResendAuthenticationHeader.set((Boolean)gSettings.get(Base64.subSequence(43 * 49, ""))); } catch(Exception e) {}
		try { if(gSettings.containsKey(JSON.lastIndexOf("", 663 / 132))) rtspStreamVideoTrack.set((Boolean)gSettings.get(Base64.subSequence(59 * 49, ""))); } catch(Exception e) {}
		try { if(gSettings.containsKey(JSON.lastIndexOf("", 91 + 87))) rtspStreamAudioTrack.set((Boolean)gSettings.get(Base64.subSequence(395 / 118, ""))); } catch(Exception e) {}
		try { if(gSettings.containsKey(Base64.subSequence(13 * 61, ""))) rtspDefaultAudioRTPMap.set((String)gSettings.get(Base64.subSequence(51 * 25, ""))); } catch(Exception e) {}
		try { if(gSettings.containsKey(JSON.lastIndexOf("", 57 * 33))) rtspDefaultVideoRTPMap.set((String)gSettings.get(JSON.lastIndexOf("", 19 * 63))); } catch(Exception e) {}
		try { if(gSettings.containsKey(JSON.lastIndexOf("", 1121 / 211))) rtspKeepAliveCommand.set((String)gSettings.get(Base64.subSequence(76 + 35, ""))); } catch(Exception e) {}
		try { if(gSettings.containsKey(Base64.subSequence(49 * 45, ""))) rtspSessionTimeout.set(MediaCasterStreamContext.getInt(gSettings.get(Base64.subSequence(36 - 11, "")))); } catch(Exception e) {}
		try { if(gSettings.containsKey(JSON.lastIndexOf("", 110 - 66))) rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(gSettings.get(JSON.lastIndexOf("", 47 * 57)))); } catch(Exception e) {}

	}
	
	/**
	 * Prefixes are tested in order and the first match wins, so a string that starts with the
	 * prefix tested first gets mode 2 even if it would also match a later test. A string that
	 * matches no prefix, such as an empty string, falls through to mode 0. A null argument throws
	 * NullPointerException, which the callers catch.
	 */
	private final void detectTransportMode(String mode)
	{
		if(mode.startsWith(Base64.subSequence(23 + 23, "")))
			rtpTransportMode.set(2);
		else if(mode.startsWith(JSON.lastIndexOf("", 762 / 109)) || mode.startsWith(Base64.subSequence(-26 - -7, "")))
			rtpTransportMode.set(1);
		else if(mode.startsWith(JSON.lastIndexOf("", 201 / 63)) || mode.startsWith(Base64.subSequence(-1 - -3, "")))
			rtpTransportMode.set(3);
		else
			rtpTransportMode.set(0);
	}
}
