/*
 * Turns SDES items from RTCP into a data event in the published media stream. setTimecodeProvider
 * must be called first, because onSDES returns without writing while no provider is set. onSDES
 * builds an object holding trackId, the ssrc in hex and each item, serializes the list ["onSDES",
 * object], and feeds it in as a type 18 data packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

/**
 * Passes RTCP SDES items on to the published stream as an onSDES data event
 * (if the stream is set to send SDES events).
 */
public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	/**
	 * Source of the event timestamp; it stays null until setTimecodeProvider is called.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		try
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream == null || !rtpStream.isSendSDESEvents())
				return;

			IMediaStream stream = rtpStream.getStream();
			if (stream == null || timecodeProvider == null)
				return;

			long timecode = timecodeProvider.getAdjTimecode(track);
			// An event whose track has no non-negative timecode yet is dropped, not queued.
			if (timecode < 0)
				return;

			AMFDataObj itemsObj = new AMFDataObj();
			itemsObj.put("trackId", new AMFDataItem(track.getTrackId()));
			// The ssrc is written as lowercase hex, so 305419896 becomes "12345678". Item keys
			// such as CNAME are added after trackId and ssrc.
			itemsObj.put("ssrc", new AMFDataItem(Long.toHexString(ssrc)));
			for(String key : items.keySet())
				itemsObj.put(key, new AMFDataItem(items.get(key)));

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem("onSDES"));
			dataList.add(itemsObj);

			byte[] data = dataList.serialize();
			// The data-packet calls run under the stream lock so they cannot interleave with the
			// audio and video packets that RTPPacket.write feeds under the same lock.
			synchronized(rtpStream.getStreamLock())
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(data.length);
				stream.startDataPacket();
				stream.addDataData(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so one bad SDES never stops RTCP handling.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error("RTCPEventHandlerGeneric.onSDES: "+e.toString());
		}
	}
}
