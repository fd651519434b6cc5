/*
 * Declares a media reader with configuration setters, init and open, positioning through seek,
 * rewind and a stream position, and methods that write packets to an OutputStream or an AMFPacket
 * list. The write methods update a PlaylistCursor, a write control and write results as they go.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName);
	public void open(String streamName, String srcStr);
	public void close();
	public boolean isOpen();
	/**
	 * The metadata comes back as a raw List, with no declared element type.
	 */
	public List getMetadata();
	public void rewind();
	public PlaylistSeekResult seek(long offset, int flags);
	/**
	 * The position is passed out and back in as an IMediaReaderStreamPosition, which declares
	 * isValid.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPos);
	/**
	 * rewriteLastPacket, writeGeneratedKeyFrame, both writePackets overloads and
	 * sendZeroLengthPacket all return an int and take the audioVideoTotals array; all of them
	 * except sendZeroLengthPacket also take FastPlaySettings.
	 */
	public int rewriteLastPacket(int protocolId, long maxTC, boolean isPlaylist, IMediaStream stream, OutputStream out, AMFObj lastAMFToSend, PlaylistCursor cursor, long[] audioVideoTotals, FastPlaySettings fastPlaySettings);
	public void startPlayback();
	/**
	 * writeGeneratedKeyFrame has exactly the parameters of the first writePackets overload, the
	 * resetTimecode flag included.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfEventObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, FastPlaySettings fastPlaySettings, boolean resetTimecode);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfEventObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, FastPlaySettings fastPlaySettings, boolean resetTimecode);
	/**
	 * This overload writes into a list of AMFPacket instead of a stream and takes no stream, AMF
	 * objects or resetTimecode flag.
	 */
	public int writePackets(List<AMFPacket> amfPacketList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, FastPlaySettings fastPlaySettings);
	public int sendZeroLengthPacket(int protocolId, int sourceId, boolean isPlaylist, IMediaStream stream, OutputStream out, AMFObj lastAMFToSend, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, boolean seekResetSendBytes);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
}
