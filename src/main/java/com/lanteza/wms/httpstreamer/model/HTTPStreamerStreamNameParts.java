/*
 * Holds four forms of a stream name as public fields: original, extension, resolved and repeater
 * name. toString formats all four for logging.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(36 + 83, ""), originalName, resolvedName, streamExt, repeaterName);
	}

}
