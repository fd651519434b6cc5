/*
 * Callbacks through which decoded parts of a SHOUTcast stream reach a consumer: HTTP header
 * fields, in-stream metadata, MP3 frames with their rate and channel details, AAC configuration
 * and AAC frames given as an offset into a buffer, and a trim notice.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onFrameMP3(int frequency, int frameSamples, int channels, byte[] mpeg4Header, byte[] mpeg4AudioConfig, byte[] mp3Frame);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] buffer, long offset);
	public void onFrameAAC(AACFrame aacFrame, byte[] buffer, long offset);
	public void onTrim();
}
