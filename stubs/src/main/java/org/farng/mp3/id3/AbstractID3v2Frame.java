/*
 * Stand-in, written for this project: one frame of an ID3v2 tag, its id and its body.
 * Only the members this project calls. Not part of the jid3lib release.
 */
package org.farng.mp3.id3;

import org.farng.mp3.AbstractMP3FragmentBody;

/**
 * In jid3lib this class is abstract, with a subclass for each tag version.
 */
public class AbstractID3v2Frame
{
	private final String identifier;
	private final AbstractMP3FragmentBody body;

	/**
	 * frameId: the frame id as the tag holds it; data: the frame's bytes after its header.
	 */
	public AbstractID3v2Frame(String frameId, byte[] data)
	{
		body = new AbstractMP3FragmentBody(frameId, data);

		// frames that may come more than once, told apart by their description
		String description = null;
		if (frameId.equals("TXXX") || frameId.equals("WXXX") || frameId.equals("COMM") || frameId.equals("USLT") || frameId.equals("APIC")
				|| frameId.equals("TXX") || frameId.equals("WXX") || frameId.equals("COM") || frameId.equals("ULT") || frameId.equals("PIC"))
			description = (String)body.getObject("Description");
		identifier = (description != null && description.length() > 0) ? frameId + description : frameId;
	}

	/**
	 * The frame id, followed by the frame's description for frames that may come more than once
	 * (user text, user URL, comment, lyrics, picture).
	 */
	public String getIdentifier()
	{
		return identifier;
	}

	public AbstractMP3FragmentBody getBody()
	{
		return body;
	}
}
