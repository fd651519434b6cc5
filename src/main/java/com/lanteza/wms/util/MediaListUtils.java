/*
 * Finds and parses media lists for an application. A stream name and extension become a file path
 * under the application's stream storage path. When a file exists there, it is read as SMIL-style
 * XML into a MediaList of segments, each holding renditions. Otherwise the list comes from a name
 * group in the application's stream map. doesMediaListExist and parseMediaList check in the same
 * order: file first, name group second.
 */
package com.lanteza.wms.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

/**
 * Reads media lists: a SMIL file in the application's content folder (each switch element, or the
 * body itself, becomes a segment, each video, audio or textstream element a rendition) or else a
 * stream name group registered in the application's stream map (live transcoder name groups).
 */
public class MediaListUtils
{
	/**
	 * The extension comes from the vhost's media reader definition for the lowercased stream
	 * extension, if it has a non-empty file extension. Otherwise the stream extension itself is
	 * used, and "smil" when that is null or empty. For example, streamExt null gives "smil".
	 * streamName must not be null, because it is lowercased below.
	 */
	private static File getMediaListFile(IApplicationInstance appInstance, String streamName, String streamExt)
	{
		String ext = streamExt;
		MediaReaderList mediaReaders = appInstance.getVHost() == null ? null : appInstance.getVHost().getMediaReaders();
		MediaReaderItem mediaReaderItem = (mediaReaders == null || streamExt == null) ? null : mediaReaders.getMediaReaderDef(streamExt.toLowerCase());
		if (mediaReaderItem != null && mediaReaderItem.getFileExtension() != null && mediaReaderItem.getFileExtension().length() > 0)
			ext = mediaReaderItem.getFileExtension();
		if (ext == null || ext.length() == 0)
			ext = "smil";

		String name = streamName;
		// The suffix check ignores case, so "show" becomes "show.smil" but "show.SMIL" is kept as
		// is rather than becoming "show.SMIL.smil".
		if (!name.toLowerCase().endsWith("." + ext.toLowerCase()))
			name = name + "." + ext;
		return new File(appInstance.getStreamStoragePath() + File.separator + name);
	}

	private static MediaList getNameGroupMediaList(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;
		MediaStreamMapGroup nameGroup = streams.getNameGroupByGroupName(streamName);
		return nameGroup == null ? null : nameGroup.getMediaList();
	}

	/**
	 * Only a regular file counts here; a directory at that path falls through to the name group
	 * lookup.
	 */
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		File file = getMediaListFile(appInstance, streamName, streamExt);
		if (file.exists() && file.isFile())
			return true;
		return getNameGroupMediaList(appInstance, streamName) != null;
	}

	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		File file = getMediaListFile(appInstance, streamName, streamExt);
		// Falls back to the name group only when nothing exists at the path; the name group lookup
		// may itself return null.
		if (!file.exists())
			return getNameGroupMediaList(appInstance, streamName);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The DOM parser is configured not to load external general or parameter entities
			// referenced from the file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			MediaList mediaList = new MediaList();

			// Only the first body element is used; a file without one yields null rather than an
			// empty list.
			NodeList bodies = doc.getElementsByTagName("body");
			if (bodies.getLength() == 0)
				return null;
			Element body = (Element)bodies.item(0);

			// The switch lookup matches descendants at any depth and is case-sensitive. Each
			// switch becomes one segment, in document order. With no switch at all, the body's
			// direct children form a single segment.
			NodeList switches = body.getElementsByTagName("switch");
			if (switches.getLength() == 0)
				addSegment(mediaList, body);
			else
			{
				for (int i = 0; i < switches.getLength(); i++)
					addSegment(mediaList, (Element)switches.item(i));
			}
			return mediaList;
		}
		catch (Exception e)
		{
			// Any parse or conversion failure is logged with the file path, and the method then
			// returns null.
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList[" + file.getPath() + "]: " + e.toString());
		}
		return null;
	}

	/**
	 * Builds one segment from the direct element children of parent. Each recognised child becomes
	 * a rendition, and the segment is appended to mediaList even when it ends up with no
	 * renditions.
	 */
	private static void addSegment(MediaList mediaList, Element parent)
	{
		MediaListSegment segment = new MediaListSegment();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (!(node instanceof Element))
				continue;
			Element e = (Element)node;
			// Tag names are matched without case. Video elements get type 9, audio 8, and
			// textstream or text 18; any other child element is skipped.
			String tag = e.getTagName().toLowerCase();
			int type;
			if (tag.equals("video"))
				type = 9;
			else if (tag.equals("audio"))
				type = 8;
			else if (tag.equals("textstream") || tag.equals("text"))
				type = 18;
			else
				continue;

			MediaListRendition rendition = new MediaListRendition();
			rendition.setType(type);
			rendition.setName(e.getAttribute("src"));
			// A missing attribute reads as an empty string, which parses to the default, so a
			// bitrate is set only when it is positive. The size is set only when both width and
			// height are positive.
			int bitrate = parseInt(e.getAttribute("system-bitrate"), -1);
			if (bitrate > 0)
				rendition.setBitrateTotal(bitrate);
			int width = parseInt(e.getAttribute("width"), 0);
			int height = parseInt(e.getAttribute("height"), 0);
			if (width > 0 && height > 0)
				rendition.setSize(width, height);
			String language = e.getAttribute("systemLanguage");
			if (language != null && language.length() > 0)
				rendition.setLanguage(language);
			// begin and dur are seconds and are stored as whole milliseconds. For example,
			// begin="12.5" gives a play start of 12500 and dur="0.0004" gives 0. A value of zero
			// or less, or one that cannot be parsed, leaves the field unset.
			double begin = parseDouble(e.getAttribute("begin"), -1);
			if (begin > 0)
				rendition.setPlayStart((long)(begin * 1000));
			double dur = parseDouble(e.getAttribute("dur"), -1);
			if (dur > 0)
				rendition.setPlayDuration((long)(dur * 1000));

			// This lookup collects param elements at any depth under the rendition element, not
			// just its direct children.
			NodeList params = e.getElementsByTagName("param");
			for (int p = 0; p < params.getLength(); p++)
			{
				Element param = (Element)params.item(p);
				String name = param.getAttribute("name");
				String value = param.getAttribute("value");
				// Names are compared without case. The two bitrate params pass a parse failure
				// through as -1 rather than skipping it, and any unrecognised name is stored with
				// its value in the rendition's properties.
				if (name.equalsIgnoreCase("videoBitrate"))
					rendition.setBitrateVideo(parseInt(value, -1));
				else if (name.equalsIgnoreCase("audioBitrate"))
					rendition.setBitrateAudio(parseInt(value, -1));
				else if (name.equalsIgnoreCase("videoCodecId"))
					rendition.setVideoCodecId(value);
				else if (name.equalsIgnoreCase("audioCodecId"))
					rendition.setAudioCodecId(value);
				else if (name.equalsIgnoreCase("audioOnly"))
					rendition.setWowzaAudioOnly(value.equalsIgnoreCase("true"));
				else if (name.equalsIgnoreCase("vodTranscodeNGRP"))
					rendition.setVODTranscodeNGRP(value);
				else
					rendition.getProperties(true).put(name, value);
			}
			segment.addRendition(rendition);
		}
		// The segment is linked back to its list before being appended, so segment order follows
		// the order of the calls.
		segment.setMediaList(mediaList);
		mediaList.addSegment(segment);
	}

	/**
	 * A null or empty value returns the default, as does any parse error; surrounding blanks are
	 * trimmed first. For example, " 800000 " gives 800000 and "800k" gives the default.
	 */
	private static int parseInt(String value, int defaultValue)
	{
		try
		{
			return (value == null || value.length() == 0) ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Follows the same rules as parseInt, but for decimals; for example, "1.5" gives 1.5 and "abc"
	 * gives the default.
	 */
	private static double parseDouble(String value, double defaultValue)
	{
		try
		{
			return (value == null || value.length() == 0) ? defaultValue : Double.parseDouble(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
}
