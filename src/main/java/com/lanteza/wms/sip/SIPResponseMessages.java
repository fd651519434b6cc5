/*
 * Wraps an RtmpResponseMessage, which may be null, with a list of SIPResponseMessage objects.
 * addMessage fills the list, serialize writes it out, and the close flag is read from and written
 * to the wrapped message.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses to one request, written in order to the body of the
 * protocol response.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage rtmpResponseMessage = null;
	/**
	 * The list keeps insertion order, and getMessages returns this same list, so callers can
	 * change it.
	 */
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage rtmpResponseMessage)
	{
		this.rtmpResponseMessage = rtmpResponseMessage;
	}

	public RtmpResponseMessage getRtmpResponseMessage()
	{
		return rtmpResponseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public List<SIPResponseMessage> getMessages()
	{
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * When there is no wrapped message this does nothing, so the flag is lost and isDidClose then
	 * reports false.
	 */
	public void setIsDidClose(boolean didClose)
	{
		if (rtmpResponseMessage != null)
			rtmpResponseMessage.setDidClose(didClose);
	}

	public boolean isDidClose()
	{
		return rtmpResponseMessage != null && rtmpResponseMessage.isDidClose();
	}

	public void serialize()
	{
		// Without a wrapped message nothing is written; otherwise each message serializes itself
		// to the same output stream, the first added going first.
		if (rtmpResponseMessage == null)
			return;

		for(SIPResponseMessage message : messages)
			message.serialize(rtmpResponseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		// The messages' own text is joined with no separator, and an empty list gives an empty
		// string.
		StringBuffer sb = new StringBuffer();
		for(SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
