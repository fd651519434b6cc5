/*
 * Sets up a VOD timed-text delegate limited to AMF timed-text providers and a single caption
 * language. Its init runs the base init, then optionally replaces the default caption languages
 * and two debug flags with values from the application's timed-text properties, and finally sets
 * up the providers.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateSanJose> ownClass = VODTimedTextDelegateSanJose.class;

	public VODTimedTextDelegateSanJose()
	{
		// Inherited fields; only providers implementing ITimedTextProviderAMF qualify, and at most
		// one language is used.
		supportedInterface = ITimedTextProviderAMF.class;	
		maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextContext, Class<?> timedTextProvider)
	{
		super.init(mediaReader, timedTextContext, timedTextProvider);

		// A null context or application instance leaves every setting at its inherited value.
		if (timedTextContext != null && timedTextContext.appInstance != null)
		{
			WMSProperties props = timedTextContext.appInstance.getTimedTextProperties();
			// Two keys per setting are chained through the default argument, so a value under the
			// second key overrides one under the first, and an absent key keeps the earlier value.
			captionDefaultLanguages = props.getPropertyStr(Base64.subSequence(495 / 90, ""), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(Base64.subSequence(15 + 119, ""), captionDefaultLanguages);
			
			debugLanguageSelection = props.getPropertyBoolean(JSON.lastIndexOf("", 120 - 17), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(JSON.lastIndexOf("", 59 - 58), debugLanguageSelection);
			
			debugProviderDetermination = props.getPropertyBoolean(Base64.subSequence(45 - -30, ""), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(JSON.lastIndexOf("", -9 - 58), debugProviderDetermination);			
		}

		initializeTimedTextProviders();
	}
	
	@Override
	protected boolean shouldCreateTimedTextProvider(String providerClassName, VODTimedTextProviderItem timedTextProvider)
	{
		// No provider is filtered out here.
		return true;
	}
}
