/*
 * Manages the VOD timed text providers of one media reader: init ties it to a reader, context and
 * supported interface; it sets up and indexes providers, lists them filtered by interface and
 * language, and determines caption languages of a TimedTextRequest as a map of strings to
 * providers.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);
	public void initializeTimedTextProviders();
	public void indexTimedText();
	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);
	public List<IVODTimedTextProvider> getTimedTextProviders();
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> supportedInterface);
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> supportedInterface, String languageID);
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> supportedInterface);
}
