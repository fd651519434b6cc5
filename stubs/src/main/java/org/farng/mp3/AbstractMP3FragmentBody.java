/*
 * Stand-in, written for this project: the body of one ID3v2 frame, split into named fields
 * (text, URL, comment/lyrics and picture frames; other frames keep their bytes as "Data").
 * Only the members this project calls. Not part of the jid3lib release.
 */
package org.farng.mp3;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AbstractMP3FragmentBody
{
	private final Map<String, Object> objects = new HashMap<String, Object>();
	private String briefDescription = null;

	/**
	 * frameId: the 4 character (ID3v2.3/2.4) or 3 character (ID3v2.2) frame id; data: the frame's
	 * bytes after its header, unsynchronisation already undone.
	 */
	public AbstractMP3FragmentBody(String frameId, byte[] data)
	{
		boolean v22 = frameId.length() == 3;
		int encoding = data.length > 0 ? (data[0] & 0xff) : 0;

		if (frameId.equals("TXXX") || frameId.equals("TXX") || frameId.equals("WXXX") || frameId.equals("WXX"))
		{
			// encoding, description, value (a URL is ISO-8859-1)
			if (data.length < 1)
				return;
			boolean url = frameId.charAt(0) == 'W';
			int end = terminator(data, 1, encoding);
			String description = decode(data, 1, end, encoding);
			int start = next(data, end, encoding);
			String value = decode(data, start, data.length, url ? 0 : encoding);
			objects.put("TextEncoding", Long.valueOf(encoding));
			objects.put("Description", description);
			objects.put(url ? "URL" : "Text", value);
			briefDescription = value;
		}
		else if (frameId.charAt(0) == 'T')
		{
			// encoding, text
			if (data.length < 1)
				return;
			String text = decode(data, 1, data.length, encoding);
			objects.put("TextEncoding", Long.valueOf(encoding));
			objects.put("Text", text);
			briefDescription = text;
		}
		else if (frameId.charAt(0) == 'W')
		{
			String url = decode(data, 0, data.length, 0);
			objects.put("URL", url);
			briefDescription = url;
		}
		else if (frameId.equals("COMM") || frameId.equals("COM") || frameId.equals("USLT") || frameId.equals("ULT"))
		{
			// encoding, language (3), description, text
			if (data.length < 4)
				return;
			int end = terminator(data, 4, encoding);
			String description = decode(data, 4, end, encoding);
			String text = decode(data, next(data, end, encoding), data.length, encoding);
			objects.put("TextEncoding", Long.valueOf(encoding));
			objects.put("Language", new String(data, 1, 3, StandardCharsets.ISO_8859_1));
			objects.put("Description", description);
			objects.put("Text", text);
			briefDescription = text;
		}
		else if (frameId.equals("APIC") || frameId.equals("PIC"))
		{
			// encoding, MIME type (ID3v2.2: 3 character image format), picture type, description, picture data
			String mimeType;
			int pos;
			if (v22)
			{
				if (data.length < 5)
					return;
				String format = new String(data, 1, 3, StandardCharsets.ISO_8859_1).trim().toLowerCase();
				mimeType = "image/" + (format.equals("jpg") ? "jpeg" : format);
				pos = 4;
			}
			else
			{
				int end = terminator(data, 1, 0);
				mimeType = decode(data, 1, end, 0);
				pos = next(data, end, 0);
			}
			if (pos >= data.length)
				return;
			int pictureType = data[pos] & 0xff;
			int end = terminator(data, pos + 1, encoding);
			String description = decode(data, pos + 1, end, encoding);
			int start = next(data, end, encoding);
			byte[] pictureData = new byte[data.length - start];
			System.arraycopy(data, start, pictureData, 0, pictureData.length);

			objects.put("TextEncoding", Long.valueOf(encoding));
			objects.put("MIMEType", mimeType);
			objects.put("PictureType", Long.valueOf(pictureType));
			objects.put("Description", description);
			objects.put("PictureData", pictureData);
			briefDescription = description.length() > 0 ? description : mimeType;
		}
		else
			objects.put("Data", data);
	}

	private static Charset charset(int encoding)
	{
		switch (encoding)
		{
		case 1:
			return StandardCharsets.UTF_16;
		case 2:
			return StandardCharsets.UTF_16BE;
		case 3:
			return StandardCharsets.UTF_8;
		default:
			return StandardCharsets.ISO_8859_1;
		}
	}

	private static boolean wide(int encoding)
	{
		return encoding == 1 || encoding == 2;
	}

	// index of the string terminator (one zero byte, or two aligned ones for UTF-16) at or after off, else data.length
	private static int terminator(byte[] data, int off, int encoding)
	{
		if (wide(encoding))
		{
			for (int i = off; i + 1 < data.length; i += 2)
			{
				if (data[i] == 0 && data[i + 1] == 0)
					return i;
			}
			return data.length;
		}
		for (int i = off; i < data.length; i++)
		{
			if (data[i] == 0)
				return i;
		}
		return data.length;
	}

	// the index after the terminator at end
	private static int next(byte[] data, int end, int encoding)
	{
		return Math.min(data.length, end + (wide(encoding) ? 2 : 1));
	}

	// the text in data[off..end): trailing zeros dropped, zeros between several values made "/", byte order marks dropped
	private static String decode(byte[] data, int off, int end, int encoding)
	{
		if (end <= off)
			return "";
		String text = new String(data, off, end - off, charset(encoding)).replace("\uFEFF", "");
		int len = text.length();
		while (len > 0 && text.charAt(len - 1) == 0)
			len--;
		return text.substring(0, len).replace('\u0000', '/');
	}

	/**
	 * A short text for the frame (the text, URL or comment; for a picture its description or MIME
	 * type), or null for frames whose fields are not read.
	 */
	public String getBriefDescription()
	{
		return briefDescription;
	}

	/**
	 * The field of that name: "TextEncoding" (Long), "Description", "Text", "URL", "Language",
	 * "MIMEType" (String), "PictureType" (Long), "PictureData" or "Data" (byte[]); null when the
	 * frame has none.
	 */
	public Object getObject(String identifier)
	{
		return objects.get(identifier);
	}
}
