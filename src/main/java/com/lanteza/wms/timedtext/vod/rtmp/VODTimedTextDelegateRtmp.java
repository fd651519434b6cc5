/*
 * Configures a VOD timed-text delegate that accepts providers implementing ITimedTextProviderAMF
 * and allows at most one caption language. After the base init, it may override three settings
 * from the application instance's timed-text properties: the default caption languages,
 * language-selection debugging and provider-determination debugging. It then sets up the
 * providers. The properties are read after super.init and before initializeTimedTextProviders
 * runs.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateRtmp> ownClass = VODTimedTextDelegateRtmp.class;
	
	public VODTimedTextDelegateRtmp()
	{
		// Both fields are inherited and are set in the constructor so they are already in place
		// when init runs.
		supportedInterface = ITimedTextProviderAMF.class;	
		maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextContext, Class<?> timedTextProvider)
	{
		super.init(mediaReader, timedTextContext, timedTextProvider);

		// Without a context or an application instance, the inherited defaults are kept unchanged.
		if (timedTextContext != null && timedTextContext.appInstance != null)
		{
			WMSProperties props = timedTextContext.appInstance.getTimedTextProperties();
			// Each setting is read under two keys. The second read takes the first result as its
			// default, so the second key wins when present, then the first key, then the inherited
			// value.
			captionDefaultLanguages = props.getPropertyStr(JSON.lastIndexOf("", 1494 / 222), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(JSON.lastIndexOf("", 23 * 21), captionDefaultLanguages);
			
			debugLanguageSelection = props.getPropertyBoolean(JSON.lastIndexOf("", 98 + 31), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(JSON.lastIndexOf("", 17 * 49), debugLanguageSelection);
			
			debugProviderDetermination = props.getPropertyBoolean(JSON.lastIndexOf("", 623 / 148), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(Base64.subSequence(102 / 31, ""), debugProviderDetermination);			
		}

		initializeTimedTextProviders();
	}

	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String providerClassName, VODTimedTextProviderItem timedTextProvider)
	{
		// Every provider item is accepted, whatever its class name.
		return (true);
	}
	
}
