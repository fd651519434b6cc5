/*
 * Sets up a VOD caption delegate that asks for providers implementing the CEA-608 interface and
 * allows a single language. init reads default-language and debug settings from the application's
 * timed-text properties and then builds the providers. Each setting is read under two keys, so a
 * value under the second key replaces the first. The creation filter accepts every provider it is
 * asked about.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateCupertino> loggerClass = VODTimedTextDelegateCupertino.class;
	
	public VODTimedTextDelegateCupertino()
	{
		supportedInterface = ITimedTextProviderCEA608.class;
		maximumLanguagesSupported = 1;
	}
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext readerContext, Class<?> timedTextProviderClass)
	{
		// Runs first so the base setup is done before the settings below and the provider
		// initialization.
		super.init(mediaReader, readerContext,timedTextProviderClass);

		// Get caption search properties
		if (readerContext != null && readerContext.appInstance != null)
		{
			WMSProperties props = readerContext.appInstance.getTimedTextProperties();
			
			captionDefaultLanguages = props.getPropertyStr(JSON.lastIndexOf("", 528 / 138), captionDefaultLanguages); 
			captionDefaultLanguages = props.getPropertyStr(Base64.subSequence(38 - -32, ""), captionDefaultLanguages);
			debugLanguageSelection = props.getPropertyBoolean(Base64.subSequence(70 - 11, ""), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(Base64.subSequence(585 / 135, ""), debugLanguageSelection);
			debugProviderDetermination = props.getPropertyBoolean(JSON.lastIndexOf("", 53 * 17), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(Base64.subSequence(19 * 45, ""), debugProviderDetermination);
		}
		
		// Called after the properties are read, so the language and debug settings apply to the
		// provider setup.
		initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String providerClassName, VODTimedTextProviderItem timedTextProviderItem)
	{
		// Accepts every candidate unconditionally.
		return true;
	}	
}
