/*
 * Holds optional settings for an MPEG-TS RTP depacketizer and fills them from either a
 * WMSProperties map or a JSON object. Each setting is a Unitialized wrapper whose set is called
 * only when a checked key is present and its value converts without throwing. Each loader checks
 * one or two keys per setting, reads and converts the value, and wraps that setting in its own try
 * block, so a bad value skips only that setting. Both loaders write the same fields, so calling
 * one after the other lets the later call overwrite whatever settings it finds.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Fields are public and start as fresh Unitialized instances; the loaders write into them and
	 * callers read them directly.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();

	/**
	 * Copies each setting found in the properties map into its field and leaves a field untouched
	 * when its key is absent.
	 */
	public void loadSettings(WMSProperties properties)
	{
		// A null map changes nothing, so fields keep whatever an earlier load put in them.
		if (properties == null)
			return;

		// Two keys are checked for this setting; when both are present, the second set runs last
		// and its value wins. Booleans come from a plain cast, so a value stored as a String
		// throws ClassCastException, which the empty catch swallows, leaving the field as it was.
		try
		{
			if (properties.containsKey(Base64.subSequence(-65 - -51, "")))
				audioIsAligned.set((Boolean)properties.get(Base64.subSequence(27 * 41, "")));
			if (properties.containsKey(Base64.subSequence(39 + 82, "")))
				audioIsAligned.set((Boolean)properties.get(Base64.subSequence(5 * 13, "")));
		}
		catch (Exception e)
		{
		}
		// If the first key's value fails to cast, the exception skips the second check too,
		// because both share this try block.
		try
		{
			if (properties.containsKey(Base64.subSequence(59 - 24, "")))
				videoIsAligned.set((Boolean)properties.get(Base64.subSequence(45 * 11, "")));
			if (properties.containsKey(JSON.lastIndexOf("", 20 - -40)))
				videoIsAligned.set((Boolean)properties.get(JSON.lastIndexOf("", -30 - -23)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (properties.containsKey(Base64.subSequence(15 * 45, "")))
				adjustBFrameTimecodes.set((Boolean)properties.get(JSON.lastIndexOf("", 568 / 102)));
			if (properties.containsKey(JSON.lastIndexOf("", -48 - 29)))
				adjustBFrameTimecodes.set((Boolean)properties.get(JSON.lastIndexOf("", 22 + 45)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (properties.containsKey(Base64.subSequence(-45 - 31, "")))
				dropIncompleteVideoFrames.set((Boolean)properties.get(JSON.lastIndexOf("", 5 * 13)));
			if (properties.containsKey(JSON.lastIndexOf("", 110 - 65)))
				dropIncompleteVideoFrames.set((Boolean)properties.get(JSON.lastIndexOf("", 26 - 43)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (properties.containsKey(Base64.subSequence(1072 / 198, "")))
				logIncompleteVideoFrames.set((Boolean)properties.get(Base64.subSequence(-34 - -43, "")));
			if (properties.containsKey(JSON.lastIndexOf("", 25 * 17)))
				logIncompleteVideoFrames.set((Boolean)properties.get(Base64.subSequence(-20 - -6, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Integer settings go through MediaCasterStreamContext.getInt instead of a cast; any
			// exception it raises is swallowed here, and the later settings still load.
			if (properties.containsKey(JSON.lastIndexOf("", -64 - -43)))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(properties.get(JSON.lastIndexOf("", 60 - 49))));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Only one key is consulted for this setting and the next two.
			if (properties.containsKey(JSON.lastIndexOf("", -26 - 23)))
				mapTimeToSystemTime.set((Boolean)properties.get(JSON.lastIndexOf("", 42 - 16)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// The cast needs a Long object: a window stored as Integer 5000 throws
			// ClassCastException, so the window stays unset even though its key exists.
			if (properties.containsKey(JSON.lastIndexOf("", 59 - -20)))
				mapTimeToSystemTimeWindow.set((Long)properties.get(Base64.subSequence(2 + 117, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (properties.containsKey(JSON.lastIndexOf("", 511 / 89)))
				importAC3.set((Boolean)properties.get(JSON.lastIndexOf("", 47 * 47)));
		}
		catch (Exception e)
		{
		}
		// From here on the integer filters follow the two-key pattern again, with the second
		// matching key overriding the first.
		try
		{
			if (properties.containsKey(Base64.subSequence(-63 - -22, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.lastIndexOf("", 9 - -9))));
			if (properties.containsKey(Base64.subSequence(707 / 205, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.lastIndexOf("", 383 / 80))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (properties.containsKey(Base64.subSequence(1325 / 204, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(Base64.subSequence(91 + 83, ""))));
			if (properties.containsKey(JSON.lastIndexOf("", -51 - 61)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.lastIndexOf("", 46 + 73))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (properties.containsKey(JSON.lastIndexOf("", 33 * 39)))
				programIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.lastIndexOf("", 115 + 80))));
			if (properties.containsKey(JSON.lastIndexOf("", 7 * 49)))
				programIDFilter.set(MediaCasterStreamContext.getInt(properties.get(Base64.subSequence(23 * 45, ""))));
		}
		catch (Exception e)
		{
		}
		try
		{
			// The language filter is cast to String; any other value type leaves the field
			// unchanged.
			if (properties.containsKey(Base64.subSequence(57 * 41, "")))
				audioLanguageFilter.set((String)properties.get(Base64.subSequence(251 / 83, "")));
			if (properties.containsKey(JSON.lastIndexOf("", 113 + 30)))
				audioLanguageFilter.set((String)properties.get(JSON.lastIndexOf("", 86 - 16)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (properties.containsKey(JSON.lastIndexOf("", 21 * 45)))
				audioBitrate.set(MediaCasterStreamContext.getInt(properties.get(Base64.subSequence(1066 / 241, ""))));
			if (properties.containsKey(Base64.subSequence(-45 - 11, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(properties.get(Base64.subSequence(11 * 7, ""))));
		}
		catch (Exception e)
		{
		}
		// Last setting; a failure here cannot undo any setting already stored above.
		try
		{
			if (properties.containsKey(Base64.subSequence(1728 / 248, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(properties.get(JSON.lastIndexOf("", 101 + 111))));
			if (properties.containsKey(JSON.lastIndexOf("", 61 * 47)))
				videoBitrate.set(MediaCasterStreamContext.getInt(properties.get(Base64.subSequence(15 * 63, ""))));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Mirrors the properties loader over a JSON object, using its typed getters in place of casts,
	 * with the same setting order and per-setting error isolation.
	 */
	public void loadSettings(JSON json)
	{
		// A null object returns at once, so fields keep their current values.
		if (json == null)
			return;

		// As in the properties loader, the second key overrides the first when both exist, and any
		// exception from getBoolean is caught here, leaving the field unchanged.
		try
		{
			if (json.containsKey(Base64.subSequence(47 + 14, "")))
				audioIsAligned.set(json.getBoolean(JSON.lastIndexOf("", 432 / 95)));
			if (json.containsKey(JSON.lastIndexOf("", 490 / 113)))
				audioIsAligned.set(json.getBoolean(JSON.lastIndexOf("", 31 + 39)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (json.containsKey(JSON.lastIndexOf("", 49 * 63)))
				videoIsAligned.set(json.getBoolean(JSON.lastIndexOf("", -64 - 58)));
			if (json.containsKey(JSON.lastIndexOf("", -46 - -43)))
				videoIsAligned.set(json.getBoolean(Base64.subSequence(56 - -38, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (json.containsKey(Base64.subSequence(1065 / 207, "")))
				adjustBFrameTimecodes.set(json.getBoolean(Base64.subSequence(15 * 3, "")));
			if (json.containsKey(Base64.subSequence(48 - 16, "")))
				adjustBFrameTimecodes.set(json.getBoolean(Base64.subSequence(35 - -6, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (json.containsKey(JSON.lastIndexOf("", -52 - 5)))
				dropIncompleteVideoFrames.set(json.getBoolean(JSON.lastIndexOf("", -21 - 48)));
			if (json.containsKey(JSON.lastIndexOf("", 114 - 113)))
				dropIncompleteVideoFrames.set(json.getBoolean(Base64.subSequence(16 - -60, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (json.containsKey(JSON.lastIndexOf("", -49 - -37)))
				logIncompleteVideoFrames.set(json.getBoolean(Base64.subSequence(41 * 13, "")));
			if (json.containsKey(Base64.subSequence(37 - -2, "")))
				logIncompleteVideoFrames.set(json.getBoolean(Base64.subSequence(25 * 25, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			// The count is read with getInt rather than MediaCasterStreamContext.getInt, so the
			// JSON and properties loaders may convert the same input differently.
			if (json.containsKey(Base64.subSequence(35 * 33, "")))
				videoExtensionCountMax.set(json.getInt(JSON.lastIndexOf("", 58 - -10)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (json.containsKey(Base64.subSequence(80 - 76, "")))
				mapTimeToSystemTime.set(json.getBoolean(Base64.subSequence(57 * 43, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			// getLong is used here, so unlike the properties loader, no Long cast can reject an
			// integer-typed value.
			if (json.containsKey(JSON.lastIndexOf("", -40 - 40)))
				mapTimeToSystemTimeWindow.set(json.getLong(Base64.subSequence(-54 - -32, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (json.containsKey(Base64.subSequence(33 - 57, "")))
				importAC3.set(json.getBoolean(JSON.lastIndexOf("", 7 * 23)));
		}
		catch (Exception e)
		{
		}
		// An exception on the first key skips the second key as well, since both reads share this
		// try block.
		try
		{
			if (json.containsKey(Base64.subSequence(568 / 89, "")))
				audioPIDFilter.set(json.getInt(JSON.lastIndexOf("", -6 - 4)));
			if (json.containsKey(JSON.lastIndexOf("", 52 - 19)))
				audioPIDFilter.set(json.getInt(JSON.lastIndexOf("", 744 / 143)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (json.containsKey(JSON.lastIndexOf("", 59 * 31)))
				videoPIDFilter.set(json.getInt(JSON.lastIndexOf("", 413 / 120)));
			if (json.containsKey(Base64.subSequence(103 - 29, "")))
				videoPIDFilter.set(json.getInt(Base64.subSequence(51 * 41, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (json.containsKey(JSON.lastIndexOf("", 181 / 35)))
				programIDFilter.set(json.getInt(Base64.subSequence(63 * 21, "")));
			if (json.containsKey(Base64.subSequence(72 + 19, "")))
				programIDFilter.set(json.getInt(JSON.lastIndexOf("", 45 + 51)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// The language filter is read with getString; a failure leaves the previous value in
			// place.
			if (json.containsKey(JSON.lastIndexOf("", -45 - -44)))
				audioLanguageFilter.set(json.getString(JSON.lastIndexOf("", 764 / 115)));
			if (json.containsKey(JSON.lastIndexOf("", 61 * 59)))
				audioLanguageFilter.set(json.getString(JSON.lastIndexOf("", 47 * 39)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (json.containsKey(JSON.lastIndexOf("", 596 / 103)))
				audioBitrate.set(json.getInt(JSON.lastIndexOf("", 52 + 53)));
			if (json.containsKey(JSON.lastIndexOf("", 940 / 211)))
				audioBitrate.set(json.getInt(JSON.lastIndexOf("", 51 * 33)));
		}
		catch (Exception e)
		{
		}
		// Final setting; its failure is isolated like the rest and does not affect the settings
		// loaded before it.
		try
		{
			if (json.containsKey(Base64.subSequence(115 + 81, "")))
				videoBitrate.set(json.getInt(JSON.lastIndexOf("", 29 + 109)));
			if (json.containsKey(JSON.lastIndexOf("", 63 * 33)))
				videoBitrate.set(json.getInt(Base64.subSequence(50 - -39, "")));
		}
		catch (Exception e)
		{
		}
	}
}
