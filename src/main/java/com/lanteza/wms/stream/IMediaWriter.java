/*
 * Declares a media writer attached to a parent stream and a MediaWriterItem. It takes packets and
 * headers split by video, audio and data together with lookup and closing flags.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	public void writePackets(List videoPackets, List audioPackets, List dataPackets, List videoHeaders, List audioHeaders, List dataHeaders, List sendPackets, boolean isLookup, boolean isClosing);
	/**
	 * Extra metadata is a raw Map, while putMetaData adds a single AMFData value under a key.
	 */
	public Map getExtraMetadata();
	public void setExtraMetadata(Map extraMetadata);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData value);
	public boolean isWaitForVideoKeyFrame();
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
