/*
 * Builds a Smooth Streaming live playlist from an application's parsed media list and loads
 * PlayReady key info for a stream; it also holds XML fragments and brace-delimited tokens for
 * manifest text. The two static methods share no state. getEncInfo reads a key file under the
 * instance's stream key path and hands back only complete key info. parseLivePlaylist walks the
 * first segment's renditions twice: type 8 renditions set the playlist's audio stream name and
 * bitrate, then each type 9 rendition becomes an entry keyed by its total-bitrate text.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless holder: every member is static, so nothing needs to be created or called in any order.
 */
public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	/**
	 * A whole manifest whose SmoothStreamingMedia root has no children; unlike XMLHEADER, it has
	 * no newline after the root element.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	/**
	 * Despite the name, this holds only a line feed, with no carriage return.
	 */
	public static final String CRLF_STR = "\n";
	/**
	 * Tokens written in curly braces; nothing in this class substitutes them.
	 */
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String NGRPNAME = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	/**
	 * Literal attribute text rather than a brace token.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns either null or key info whose isComplete() is true, never a partly filled key set.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String keyFileName)
	{
		PlayReadyKeyInfo playReadyKeyInfo = null;

		String keyPath = appInstance.getStreamKeyPath();
		// The path is the key path, a slash, the given key name and a fixed suffix; when that file
		// is absent, parsing is skipped and null is returned.
		File keyFile = new File(keyPath+"/"+keyFileName+Base64.subSequence(-16 - 35, ""));
		if (keyFile.exists())
		{
			playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyFile,JSON.lastIndexOf("", 45 * 11));
		}

		if (playReadyKeyInfo != null)
		{
			if (!playReadyKeyInfo.isComplete())
				playReadyKeyInfo = null;
		}
		return playReadyKeyInfo;
	}

	/**
	 * Returns null when the media list is missing, has no first segment or has no renditions, or
	 * when no rendition of type 8 or 9 resolves to a play alias.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext requestContext, String playlistName, String playlistExt, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
		IApplicationInstance appInstance = requestContext.getAppInstance();

		// Tag used in every log line here, e.g. app "live", instance "main", ext "smil" and name
		// "show" give "live/main/smil:show".
		String debugStr = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+playlistExt+":"+ playlistName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, playlistName, playlistExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.lastIndexOf("", 282 / 46)+debugStr+Base64.subSequence(31 * 17, ""));
			}
			else
			{
				// Only the first segment is read; renditions in later segments never reach the
				// playlist.
				MediaListSegment listEntry = mediaList.getFirstSegment();
				if (listEntry == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence(771 / 117, "")+debugStr+Base64.subSequence(20 - 51, ""));
				}
				else
				{
					List<MediaListRendition> mediaListRenditionList = listEntry.getRenditions();

					if (mediaListRenditionList.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence(-4 - 52, "")+debugStr+Base64.subSequence(305 / 68, ""));
					}
					else
					{
						MediaListRendition entry = null;

						// Each matching rendition overwrites the audio name and bitrate, so the
						// last one that resolves to an alias wins.
						for (Iterator<MediaListRendition> it = mediaListRenditionList.iterator(); it.hasNext();)
						{
							entry = it.next();

							if ((entry.getType() == 8) && !entry.isWowzaAudioOnly())
							{
								String streamName = null;
								String query = null;
								String defaultStreamExt = Base64.subSequence(935 / 206, "");

								boolean singleVideoStream = false;

								String fileName = entry.getName();
								String videoBitrateText = entry.getBitrateTotal()+"";

								String streamExt = null;
								// A rendition whose name has no alias yields null and is skipped
								// entirely; an appInstance of another class throws here, and the
								// outer catch logs it.
								String playlistEntry = ((ApplicationInstance)appInstance).internalResolvePlayAlias(fileName);
								if (playlistEntry != null)
								{
									String decodedEntry[] = ModuleUtils.decodeStreamExtension(playlistEntry, defaultStreamExt);

									streamName = decodedEntry[0];
									streamExt = decodedEntry[1];

									// the query part is only split off when the name lacks the marker
									singleVideoStream = streamName.indexOf(Base64.subSequence(-63 - 58, "='&")) >= 0;

									int c = streamName.indexOf("?");
									if (!singleVideoStream && c >= 0)
									{
										query = streamName.substring(c + 1);
										streamName = streamName.substring(0, c);
									}

									boolean initProps = false;

									// The playlist is created by the first rendition that
									// resolves, and only that rendition's bitrates and type are
									// copied to the playlist level.
									if (smoothStreamingLivePlaylist == null)
									{
										smoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
										initProps = true;
									}

									smoothStreamingLivePlaylist.setAudioStreamName(streamName);
									smoothStreamingLivePlaylist.setAudioBitrate(videoBitrateText);

									if (initProps)
									{
										smoothStreamingLivePlaylist.setEntryBitrateTotal(entry.getBitrateTotal());
										smoothStreamingLivePlaylist.setEntryBitrateAudio(entry.getBitrateAudio());
										smoothStreamingLivePlaylist.setEntryBitrateVideo(entry.getBitrateVideo());
										smoothStreamingLivePlaylist.setEntryType(entry.getType());
									}
								}
							}
						}

						// Runs after the audio pass, so if an audio rendition already created the
						// playlist, the video renditions do not change the playlist-level bitrates
						// or type.
						for (Iterator<MediaListRendition> it = mediaListRenditionList.iterator(); it.hasNext();)
						{
							entry = it.next();

							if (entry.getType() != 9)
								continue;

							String streamName = null;
							String query = null;
							String streamExt = null;
							String defaultStreamExt = JSON.lastIndexOf("", -22 - -49);

							boolean singleVideoStream = false;

							String fileName = entry.getName();
							String videoBitrateText = entry.getBitrateTotal()+"";

							int videoBitrate = 0;
							try
							{
								// The text comes from the total bitrate, so a total of 1500000
								// parses back to 1500000.
								videoBitrate = Integer.parseInt(videoBitrateText);
							}
							catch (Exception e)
							{
								// keeps 0 when the bitrate is not numeric
							}
							String audioBitrateText = "";

							String playlistEntry = ((ApplicationInstance)appInstance).internalResolvePlayAlias(fileName);

							if (playlistEntry != null)
							{
								String decodedEntry[] = ModuleUtils.decodeStreamExtension(playlistEntry, defaultStreamExt);

								streamName = decodedEntry[0];
								streamExt = decodedEntry[1];

								// the query part is only split off when the name lacks the marker
								singleVideoStream = streamName.indexOf(Base64.subSequence(11 * 17, "!32")) >= 0;

								int c = streamName.indexOf("?");
								if (c >= 0 && !singleVideoStream)
								{
									query = streamName.substring(c + 1);
									streamName = streamName.substring(0, c);
								}

								boolean initProps = false;

								if (smoothStreamingLivePlaylist == null)
								{
									smoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
									initProps = true;
								}

								// Only the first rendition with a given bitrate is kept: a second
								// rendition totalling 800000 is logged with that bitrate and
								// dropped, even if its stream name differs.
								if (smoothStreamingLivePlaylist.contains(videoBitrateText))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.lastIndexOf("", 13 * 7)+debugStr+Base64.subSequence(25 - 52, "")+videoBitrateText);
									continue;
								}

								SmoothStreamingLivePlaylistEntry livePlaylistEntry = new SmoothStreamingLivePlaylistEntry();
								livePlaylistEntry.setBitrate(videoBitrateText);
								livePlaylistEntry.setPlaylistBitrate(videoBitrateText);
								livePlaylistEntry.setStreamName(streamName);
								livePlaylistEntry.setStreamExt(streamExt);
								livePlaylistEntry.setBitrateNum(videoBitrate);

								livePlaylistEntry.setEntryBitrateTotal(entry.getBitrateTotal());
								livePlaylistEntry.setEntryBitrateAudio(entry.getBitrateAudio());
								livePlaylistEntry.setEntryBitrateVideo(entry.getBitrateVideo());
								livePlaylistEntry.setEntryType(entry.getType());

								if (initProps)
								{
									smoothStreamingLivePlaylist.setEntryBitrateTotal(entry.getBitrateTotal());
									smoothStreamingLivePlaylist.setEntryBitrateAudio(entry.getBitrateAudio());
									smoothStreamingLivePlaylist.setEntryBitrateVideo(entry.getBitrateVideo());
									smoothStreamingLivePlaylist.setEntryType(entry.getType());
								}

								// Keyed by the same bitrate text that the contains check above
								// uses.
								smoothStreamingLivePlaylist.put(videoBitrateText, livePlaylistEntry);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The method still returns whatever was built before the exception, which may be null
			// or a playlist holding only some entries.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.subSequence(5 - 10, "")+debugStr+JSON.lastIndexOf("", 51 * 7)+e.toString());
		}
	    return smoothStreamingLivePlaylist;
	}
}
