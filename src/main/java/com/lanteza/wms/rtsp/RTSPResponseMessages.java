/*
 * Wraps an RtmpResponseMessage that may be null. The close flag and serialize are passed to the
 * wrapped message and do nothing without it, while the message list and toString work regardless.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written in order to the body of the
 * protocol response.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage rtmpResponseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage rtmpResponseMessage)
	{
		this.rtmpResponseMessage = rtmpResponseMessage;
	}

	public RtmpResponseMessage getRtmpResponseMessage()
	{
		return rtmpResponseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public List<RTSPResponseMessage> getMessages()
	{
		// Returns the live list, so any change a caller makes to it affects what serialize writes.
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		// With no wrapped response the flag is discarded, and isDidClose then reports false.
		if (rtmpResponseMessage != null)
			rtmpResponseMessage.setDidClose(didClose);
	}

	public boolean isDidClose()
	{
		return rtmpResponseMessage != null && rtmpResponseMessage.isDidClose();
	}

	public void serialize()
	{
		if (rtmpResponseMessage == null)
			return;

		for(RTSPResponseMessage message : messages)
			message.serialize(rtmpResponseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		// Joins the messages' own text forms in list order, whether or not a response is wrapped.
		StringBuffer sb = new StringBuffer();
		for(RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
