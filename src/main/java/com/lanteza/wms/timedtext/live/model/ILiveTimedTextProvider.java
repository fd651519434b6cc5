/*
 * Live caption source set up with a name, configuration item and live context; it takes ingest
 * data packets, purges captions by time and reports its interfaces and expected languages.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);
	public boolean supportsInterface(Class<?> interfaceClass);
	public List<String> getExpectedLanguages();
	public void setExpectedLanguages(List<String> expectedLanguages);
	public void onIngestDataPacket(AMFPacket dataPacket);
	public void purgeCaptions(long time);
}
