/*
 * Holds RTP and RTSP stream settings and loads them from either a WMSProperties set or a JSON
 * object, layered on the settings the parent MediaCasterStreamContext loads. Both loaders follow
 * the same order: they return early on a null source, call the parent loader, then test each key
 * and assign the matching holder only when it is present, and finally hand the same source to the
 * nested MPEG-TS depacketizer context. Several settings are tested under two keys in sequence, so
 * the second present key wins. The JSON loader guards every setting with its own try block, while
 * the property loader guards only the integer reads.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext
{
	/**
	 * Each holder is assigned only when a loader finds its key, so a setting whose key is absent
	 * keeps the state it was constructed with or whatever an earlier load put there.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	public Unitialized<Integer> rtspMaximumPendingWriteBytes =  new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();

	/**
	 * Created together with this context and never replaced here; each loader forwards its source
	 * to it as its last step.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	
	
	
	/**
	 * Returns the same instance on every call, so settings a caller changes on it are the ones
	 * this context keeps.
	 */
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		return dePacketizerMPEGTSContext;
	}

	@Override	
	public void loadSettings(WMSProperties wmsProperties)
	{
		// A null source returns before the parent loader runs, so neither the parent fields nor
		// the nested depacketizer context are touched.
		if(wmsProperties == null)
			return;
		
		// Parent settings load first, and the RTP settings below are applied after them.
		super.loadSettings(wmsProperties);
		
		// Testing containsKey before reading means a missing key leaves the holder alone. If both
		// loaders are called, the later one overwrites only the holders whose keys its source
		// contains.
		if(wmsProperties.containsKey(Base64.subSequence(82 + 17, "")) == true)
			rtspBindIpAddress.set(wmsProperties.getPropertyStr(JSON.lastIndexOf("", -46 - -20)));
		
		if(wmsProperties.containsKey(Base64.subSequence(19 * 21, "")) == true)
			rtspConnectionIpAddress.set(wmsProperties.getPropertyStr(JSON.lastIndexOf("", 63 * 5)));
		
		if(wmsProperties.containsKey(Base64.subSequence(27 * 3, "")) == true)
			rtspConnectionAddressType.set(wmsProperties.getPropertyStr(Base64.subSequence(51 - -27, "")));

		if(wmsProperties.containsKey(Base64.subSequence(739 / 118, "")) == true)
			rtspOriginIpAddress.set(wmsProperties.getPropertyStr(Base64.subSequence(41 * 33, "")));
		
		if(wmsProperties.containsKey(Base64.subSequence(1425 / 227, "")) == true)
			rtspOriginAddressType.set(wmsProperties.getPropertyStr(Base64.subSequence(11 * 61, "")));

		// getInt failures are swallowed here. When both keys are present, the second assignment
		// replaces the first. If the first read throws, the second key is never checked, because
		// control jumps straight to the catch.
		try
		{
			if(wmsProperties.containsKey(Base64.subSequence(99 + 16, "")) == true)
				streamReadyTimeout.set(getInt(wmsProperties.get(JSON.lastIndexOf("", 7 * 5))));
            if(wmsProperties.containsKey(Base64.subSequence(32 - -9, "")) == true)
                streamReadyTimeout.set(getInt(wmsProperties.get(Base64.subSequence(57 + 90, ""))));
		}
		catch(Exception e) {}
		
		// String settings are read through getPropertyStr and are not wrapped in a try block.
		if(wmsProperties.containsKey(JSON.lastIndexOf("", 966 / 217)) == true)
			rtpMetadataProviderPath.set(wmsProperties.getPropertyStr(JSON.lastIndexOf("", -45 - 20)));

        // The Boolean cast sits outside any try block. A stored value of another type raises
        // ClassCastException out of this method, which skips every later setting and the nested
        // context load.
        if(wmsProperties.containsKey(Base64.subSequence(1083 / 226, "")) == true)
            isForceMPEGTSOut.set((Boolean)wmsProperties.get(Base64.subSequence(341 / 57, "")));

        // A second key for the same flag. When both keys exist, the value read here is the one
        // kept.
        if(wmsProperties.containsKey(Base64.subSequence(6 + 88, "")) == true)
            isForceMPEGTSOut.set((Boolean)wmsProperties.get(JSON.lastIndexOf("", 29 * 27)));

        // Same two-key override as the flag above: the later test runs unconditionally and wins
        // when its key is present.
        if(wmsProperties.containsKey(JSON.lastIndexOf("", 25 + 23)) == true)
            isForceRTSPInterleaved.set((Boolean)wmsProperties.get(JSON.lastIndexOf("", 23 * 63)));

        if(wmsProperties.containsKey(JSON.lastIndexOf("", 68 - 25)) == true)
            isForceRTSPInterleaved.set((Boolean)wmsProperties.get(JSON.lastIndexOf("", 9 * 39)));

		// Delay and count each get their own try block, so a bad delay value still lets the count
		// be read.
		try
		{
            if(wmsProperties.containsKey(JSON.lastIndexOf("", 53 - 36)) == true)
                udpManagedDeliveryDelay.set(getInt(wmsProperties.get(Base64.subSequence(684 / 141, ""))));
            if(wmsProperties.containsKey(Base64.subSequence(25 * 51, "")) == true)
                udpManagedDeliveryDelay.set(getInt(wmsProperties.get(JSON.lastIndexOf("", -49 - 9))));
		}
		catch(Exception e) {}

		try
		{
            // As with the delay, the second key overrides the first, and an exception from the
            // first read skips the second.
            if(wmsProperties.containsKey(Base64.subSequence(112 - 107, "")) ==  true)
                udpManagedDeliveryCount.set(getInt(wmsProperties.get(JSON.lastIndexOf("", 993 / 149))));
            if(wmsProperties.containsKey(JSON.lastIndexOf("", 41 * 27)) ==  true)
                udpManagedDeliveryCount.set(getInt(wmsProperties.get(JSON.lastIndexOf("", 19 * 29))));
		}
		catch(Exception e) {}

		if(wmsProperties.containsKey(JSON.lastIndexOf("", 25 * 19)) == true)
			rtspSessionName.set(wmsProperties.getPropertyStr(JSON.lastIndexOf("", 11 * 13)));

		if(wmsProperties.containsKey(JSON.lastIndexOf("", 417 / 69)) == true)
			rtspSessionDescription.set(wmsProperties.getPropertyStr(JSON.lastIndexOf("", 3 * 51)));

		// The two checks for this flag run in sequence without a try block, so the last present
		// key decides the value.
		if(wmsProperties.containsKey(JSON.lastIndexOf("", 11 * 63)) == true)
			sendSDESEvents.set((Boolean)wmsProperties.get(JSON.lastIndexOf("", 35 * 57)));
		
		if(wmsProperties.containsKey(Base64.subSequence(-32 - 9, "")) ==  true)
            sendSDESEvents.set((Boolean)wmsProperties.get(Base64.subSequence(55 - -52, "")));

        // Two keys feed this flag. A value under the second key replaces the first.
        if(wmsProperties.containsKey(Base64.subSequence(5 * 25, "")) ==  true)
            enableRTSPVOD.set((Boolean)wmsProperties.get(JSON.lastIndexOf("", 40 + 95)));
        if(wmsProperties.containsKey(JSON.lastIndexOf("", 286 / 44)) ==  true)
            enableRTSPVOD.set((Boolean)wmsProperties.get(Base64.subSequence(524 / 81, "")));

        if(wmsProperties.containsKey(Base64.subSequence(360 / 75, "")) ==  true)
            rtspAlwaysUseSDPPorts.set((Boolean)wmsProperties.get(JSON.lastIndexOf("", -65 - 60)));

        if(wmsProperties.containsKey(JSON.lastIndexOf("", 7 * 13)) ==  true)
			rtpIgnoreProfileLevelId.set((Boolean)wmsProperties.get(JSON.lastIndexOf("", 35 * 27)));

        if(wmsProperties.containsKey(Base64.subSequence(83 + 54, "")) ==  true)
            rtpIgnoreSPropParameterSets.set((Boolean)wmsProperties.get(JSON.lastIndexOf("", 505 / 163)));

        if(wmsProperties.containsKey(JSON.lastIndexOf("", 827 / 137)) ==  true)
            resyncAudioVideoOnSR.set((Boolean)wmsProperties.get(Base64.subSequence(44 - -64, "")));

        if(wmsProperties.containsKey(JSON.lastIndexOf("", -61 - -47)) ==  true)
	    	blockUDPOut.set((Boolean)wmsProperties.get(JSON.lastIndexOf("", 59 * 19)));

        // This setting is cast directly to Integer instead of going through getInt, so only a
        // stored Integer is accepted; anything else throws out of the method.
        if(wmsProperties.containsKey(JSON.lastIndexOf("", 5 * 43)) ==  true)
            rtspMaximumPendingWriteBytes.set((Integer)wmsProperties.get(Base64.subSequence(1007 / 180, "")));

		try
		{
            // The session timeout goes through getInt, and any conversion failure is dropped,
            // leaving the holder unchanged.
            if(wmsProperties.containsKey(JSON.lastIndexOf("", 556 / 97)) ==  true)
                rtspSessionTimeout.set(getInt(wmsProperties.get(JSON.lastIndexOf("", 3 * 11))));
		}
		catch(Exception e) {}
        
		// Reached only if no cast above threw, so the nested MPEG-TS settings load last from the
		// same properties.
		dePacketizerMPEGTSContext.loadSettings(wmsProperties);
	}

	@Override
	public void loadSettings(JSON jsonObj) {

		// As in the property loader, a null object stops before the parent and nested context are
		// loaded.
		if(jsonObj == null)
			return;
		
		super.loadSettings(jsonObj);
    	
		// Each setting has its own try block, so a missing or mistyped value for one key is
		// ignored without affecting the settings that follow.
		try
		{
            if(jsonObj.containsKey(JSON.lastIndexOf("", 7 * 53)) == true)
                rtspBindIpAddress.set(jsonObj.getString(Base64.subSequence(1 + 77, "")));
		}
		catch(Exception e) {}
		
		try
		{
            if(jsonObj.containsKey(Base64.subSequence(37 * 5, "")) == true)
                rtspConnectionIpAddress.set(jsonObj.getString(Base64.subSequence(62 - 21, "")));
		}
		catch(Exception e) {}
		
		try
		{
            if(jsonObj.containsKey(Base64.subSequence(909 / 207, "")) == true)
                rtspConnectionAddressType.set(jsonObj.getString(Base64.subSequence(29 * 19, "")));
		}
		catch(Exception e) {}
		
		try
		{
            if(jsonObj.containsKey(JSON.lastIndexOf("", 283 / 55)) == true)
                rtspOriginIpAddress.set(jsonObj.getString(JSON.lastIndexOf("", 121 + 97)));
		}
		catch(Exception e) {}
		
		try
		{
            if(jsonObj.containsKey(Base64.subSequence(11 - -55, "")) == true)
                rtspOriginAddressType.set(jsonObj.getString(JSON.lastIndexOf("", -48 - -43)));
		}
		catch(Exception e) {}
		
		try
		{
			// Inside one try block, a value under the second key overrides the first. A failed
			// getInt on the first key skips the second test.
			if(jsonObj.containsKey(Base64.subSequence(728 / 126, "")) == true)
				streamReadyTimeout.set(jsonObj.getInt(JSON.lastIndexOf("", 33 * 37)));
            if(jsonObj.containsKey(Base64.subSequence(31 * 7, "")) == true)
                streamReadyTimeout.set(jsonObj.getInt(Base64.subSequence(2 + 46, "")));
		}
		catch(Exception e) {}
		
		try
		{
			if(jsonObj.containsKey(JSON.lastIndexOf("", 516 / 115)) == true)
				rtpMetadataProviderPath.set(jsonObj.getString(Base64.subSequence(25 * 23, "")));
		}
		catch(Exception e) {}
        
		// Two keys for the same flag. If both hold booleans, the second wins; if the first is not
		// a boolean, neither is applied.
		try
		{
            if(jsonObj.containsKey(Base64.subSequence(126 + 77, "")) == true)
                isForceMPEGTSOut.set(jsonObj.getBoolean(JSON.lastIndexOf("", 91 + 96)));
            if(jsonObj.containsKey(JSON.lastIndexOf("", 26 + 59)) == true)
                isForceMPEGTSOut.set(jsonObj.getBoolean(JSON.lastIndexOf("", 41 * 17)));
		}
		catch(Exception e) {}

		try
		{
            if(jsonObj.containsKey(JSON.lastIndexOf("", 43 + 65)) == true)
                isForceRTSPInterleaved.set(jsonObj.getBoolean(Base64.subSequence(11 * 39, "")));
            if(jsonObj.containsKey(JSON.lastIndexOf("", 37 - 51)) == true)
                isForceRTSPInterleaved.set(jsonObj.getBoolean(JSON.lastIndexOf("", -39 - 41)));
		}
		catch(Exception e) {}

		// The same two-key pattern applies to the delay and count blocks: the last readable key
		// present decides the value.
		try
		{
            if(jsonObj.containsKey(Base64.subSequence(707 / 137, "")) == true)
                udpManagedDeliveryDelay.set(jsonObj.getInt(Base64.subSequence(-8 + 75, "")));
            if(jsonObj.containsKey(JSON.lastIndexOf("", 61 * 39)) == true)
                udpManagedDeliveryDelay.set(jsonObj.getInt(Base64.subSequence(55 * 57, "")));
		}
		catch(Exception e) {}

		try
		{
            if(jsonObj.containsKey(Base64.subSequence(120 + 19, "")) ==  true)
                udpManagedDeliveryCount.set(jsonObj.getInt(Base64.subSequence(-66 - 30, "")));
            if(jsonObj.containsKey(Base64.subSequence(1 + 88, "")) ==  true)
                udpManagedDeliveryCount.set(jsonObj.getInt(JSON.lastIndexOf("", 12 - -6)));
		}
		catch(Exception e) {}
		
		try
		{
			if(jsonObj.containsKey(Base64.subSequence(-14 - -57, "")) == true)
				rtspSessionName.set(jsonObj.getString(JSON.lastIndexOf("", 1078 / 180)));
		}
		catch(Exception e) {}
		
		try
		{
			if(jsonObj.containsKey(JSON.lastIndexOf("", 81 + 83)) == true)
				rtspSessionDescription.set(jsonObj.getString(Base64.subSequence(13 - 29, "")));
		}
		catch(Exception e) {}
		
		try
		{
			// The two keys for this flag share one try block, so a bad first value prevents the
			// second from being read.
			if(jsonObj.containsKey(Base64.subSequence(-19 - -6, "")) == true)
				sendSDESEvents.set(jsonObj.getBoolean(Base64.subSequence(-42 - -39, "")));
            if(jsonObj.containsKey(Base64.subSequence(1204 / 247, "")) == true)
                sendSDESEvents.set(jsonObj.getBoolean(Base64.subSequence(1 + 46, "")));
		}
		catch(Exception e) {}
		
		try
		{
            // The VOD flag follows the same override rule: the second present key replaces the
            // first.
            if(jsonObj.containsKey(Base64.subSequence(1013 / 207, "")) == true)
                enableRTSPVOD.set(jsonObj.getBoolean(Base64.subSequence(34 - 51, "")));

            if(jsonObj.containsKey(JSON.lastIndexOf("", 362 / 64)) == true)
                enableRTSPVOD.set(jsonObj.getBoolean(Base64.subSequence(16 - 10, "")));
		}
		catch(Exception e) {}
		
		
		
		try
		{
            if(jsonObj.containsKey(JSON.lastIndexOf("", -29 - 43)) == true)
                rtspAlwaysUseSDPPorts.set(jsonObj.getBoolean(Base64.subSequence(70 + 98, "")));
		}
		catch(Exception e) {}
		
		try
		{
            if(jsonObj.containsKey(Base64.subSequence(63 - 22, "")) == true)
                rtpIgnoreProfileLevelId.set(jsonObj.getBoolean(Base64.subSequence(53 + 97, "")));
		}
		catch(Exception e) {}

		try
		{
            if(jsonObj.containsKey(Base64.subSequence(-28 - 52, "")) == true)
                rtpIgnoreSPropParameterSets.set(jsonObj.getBoolean(Base64.subSequence(118 + 22, "")));
		}
		catch(Exception e) {}

		try
		{
            if(jsonObj.containsKey(JSON.lastIndexOf("", 21 - 6)) == true)
                resyncAudioVideoOnSR.set(jsonObj.getBoolean(JSON.lastIndexOf("", 441 / 139)));
		}
		catch(Exception e) {}
		
		
		try
		{
            if(jsonObj.containsKey(JSON.lastIndexOf("", 291 / 62)) == true)
                blockUDPOut.set(jsonObj.getBoolean(Base64.subSequence(38 - 31, "")));
		}
		catch(Exception e) {}
		
		try
		{
            // Read with getInt here, unlike the cast used by the property loader, and wrapped so a
            // failure leaves the holder untouched.
            if(jsonObj.containsKey(Base64.subSequence(51 * 17, "")) == true)
                rtspMaximumPendingWriteBytes.set(jsonObj.getInt(JSON.lastIndexOf("", 71 + 122)));
		}
		catch(Exception e) {}

		try
		{
            if(jsonObj.containsKey(Base64.subSequence(21 * 23, "")) == true)
                rtspSessionTimeout.set(jsonObj.getInt(JSON.lastIndexOf("", -74 + 85)));
		}
		catch(Exception e) {}
		
		// The nested depacketizer context always receives the JSON object last, because every
		// earlier read is guarded and none can leave the method.
		dePacketizerMPEGTSContext.loadSettings(jsonObj);
	}
}
