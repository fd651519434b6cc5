/*
 * One VOD timed text source of a media reader, set up from its configuration item and context; it
 * reports its name, supported interfaces and languages, whether it can provide timed text, and
 * indexes it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	public String getName();
	public boolean supportsInterface(Class<?> clz);
	public boolean supportsLanguage(String language);
	public List<String> getSupportedLanguageIDs();
	public boolean canProvideTimedText();
	public void indexTimedText();
}
