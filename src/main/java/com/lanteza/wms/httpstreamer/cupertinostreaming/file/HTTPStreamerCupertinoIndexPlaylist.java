/*
 * Builds a Cupertino multi-variant playlist from a stream's parsed media list. indexFile must run
 * first: it reads the renditions of the first segment, turns each type-9 rendition into a
 * PlaylistNode, and collects the languages of caption renditions into CaptionNodes. The
 * PlaylistNodes are kept both in insertion order and by bitrate. getPlaylistStr then reads
 * settings from the Cupertino application context and writes one variant entry and one chunklist
 * URI per node, in insertion order. When WebVTT captions are in use, it writes the subtitle
 * entries once, before the first variant. The lookup methods read names, bitrates and per-index
 * dimensions from the same node list.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds one variant rendition's data. playStart and playDuration are written into the
	 * chunklist URI only when positive, so the default duration of -1 leaves it out.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;
		String VODTranscodeNGRP = null;
		
		public PlaylistNode(String streamName,long bitrate,boolean audioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		
		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}
		
		public String getStreamName()
		{
			return streamName;
		}

		public int getWidth()
		{
			return width;
		}
	
		public void setWidth(int width)
		{
			this.width = width;
		}
	
		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}
		
		/**
		 * Picks codec text in order of precedence: the combined codec string if set, else video
		 * and audio joined with a separator (video first), else whichever one is set, else null.
		 */
		public String getCodecsStr(int formatId)
		{
			if (codecsStr != null)
				return codecsStr;
			if (audioCodecsStr != null && videoCodecsStr != null)
			{
				return videoCodecsStr+Base64.subSequence(487 / 101, "")+audioCodecsStr;
			}
			if (audioCodecsStr != null)
				return audioCodecsStr;
			if (videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}
		
		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

		public String getVODTranscodeNGRP()
		{
			return VODTranscodeNGRP;
		}

		public void setVODTranscodeNGRP(String VODTranscodeNGRP)
		{
			this.VODTranscodeNGRP = VODTranscodeNGRP;
		}

		public long getBitrate()
		{
			return bitrate;
		}

		@Override
		public String toString()
		{
			StringBuffer sbBuf = new StringBuffer();
			sbBuf.append(JSON.lastIndexOf("", -11 - -63));
			sbBuf.append(JSON.lastIndexOf("", 33 - -42)+streamName+JSON.lastIndexOf("", 15 + 19));
			sbBuf.append(Base64.subSequence(375 / 69, "")+bitrate+Base64.subSequence(120 + 31, ""));
			sbBuf.append(Base64.subSequence(710 / 143, "")+audioOnly+JSON.lastIndexOf("", 109 - 106));
			sbBuf.append(JSON.lastIndexOf("", 569 / 127)+width+JSON.lastIndexOf("", 86 + 97));
			sbBuf.append(JSON.lastIndexOf("", 16 - -51)+height+Base64.subSequence(49 + 78, ""));
			sbBuf.append(Base64.subSequence(74 - 37, "")+getCodecsStr(1)+Base64.subSequence(190 / 53, ""));
			sbBuf.append(JSON.lastIndexOf("", 39 * 39)+audioCodecsStr+JSON.lastIndexOf("", 592 / 140));
			sbBuf.append(JSON.lastIndexOf("", 25 - 10)+videoCodecsStr+"");
			sbBuf.append("");
			
			return sbBuf.toString();
		}
		
	}
	
	/**
	 * Holds one caption stream's name and languages, plus its rendition properties, which
	 * getPlaylistStr checks before writing subtitle entries.
	 */
	class CaptionNode {
	
		String streamName = null;
		WMSProperties  properties = new WMSProperties();
		List<String> languages;
	
		public CaptionNode(String streamName , ArrayList<String> languages , WMSProperties properties)
		{
			this.streamName = streamName;
			this.languages = languages;
			// Copies the entries into the node's own properties object instead of keeping the
			// caller's reference; setProperties, by contrast, stores the reference it is given.
			this.properties.putAll(properties);
		}
		
		public String getStreamName()
		{
			return streamName;
		}
	
		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}
	
		public WMSProperties getProperties()
		{
			return properties;
		}
	
		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}
	
		public List<String> getLanguages()
		{
			return languages;
		}
	
		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}
	
		/**
		 * Uses an exact, case-sensitive equals match against each stored language.
		 */
		public boolean containsLanguage(String lang)
		{
			for(String str : languages)
			{
				if (str.equals(lang))
					return true;
			}
			return false;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sbBuf = new StringBuffer();
			sbBuf.append(JSON.lastIndexOf("", 191 / 39));
			sbBuf.append(JSON.lastIndexOf("", 63 * 3)+streamName+Base64.subSequence(360 / 60, ""));
			sbBuf.append(Base64.subSequence(33 * 29, "")+languages+JSON.lastIndexOf("", 40 - 9));
			sbBuf.append("");
			
			return sbBuf.toString();
		}
	
		
	}
	
	/**
	 * Holds caption nodes in the order the renditions were seen. indexFile uses containsKey to
	 * keep each language under the first caption stream that declared it. values returns the live
	 * list, not a copy.
	 */
	class CaptionNodes
	{
		private List<CaptionNode> captionNodes = new ArrayList<CaptionNode>();
		
		public boolean containsKey(String language)
		{
			for(CaptionNode node: captionNodes)
			{
				if(node.containsLanguage(language))
					return true;
			}
			return false;
		}
		
		public void add(CaptionNode node)
		{
			captionNodes.add(node);
		}
		
		public boolean isEmpty()
		{
			return captionNodes.isEmpty();
		}
	
		public List<CaptionNode> values() {
			return captionNodes;
		}
	}
	
	private static final Class<?> playlistClass = HTTPStreamerCupertinoIndexPlaylist.class;
	
	private List<PlaylistNode >nodes = new ArrayList<PlaylistNode>();
	/**
	 * A later rendition with the same bitrate replaces the earlier one here, while nodes keeps
	 * both, so lookups by bitrate return the last one indexed.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();
	private long defaultBitrate = 65*1024;
	private CaptionNodes captions = new CaptionNodes();
	
	/**
	 * Returns null when no indexed node has exactly this bitrate.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName = null;
		Long bitrateObj = Long.valueOf(bitrate);
		PlaylistNode node = nodesByBitrate.get(bitrateObj);
		if (node != null)
			streamName = node.getStreamName();
		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexFile, LiveStreamPacketizerCupertinoChunk chunk, boolean bUseOldest, long currentChunkSequence, boolean nextOnError)
	{
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
			names.add(node.getStreamName());
		}
		return names;
	}

	/**
	 * Each name passes through adjustStreamName, and names it maps to null are dropped, so this
	 * list can be shorter than nodes.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
			String playlistName = adjustStreamName(node.getStreamName());
			if (playlistName != null)
				names.add(playlistName);
		}
		return names;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for(PlaylistNode node : nodes)
			list.add(node.bitrate);
		return list;
	}
	
	/**
	 * index is a position in nodes, in insertion order. It returns 0 for an index past the end, or
	 * when indexFile stored no size because width or height was not positive.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
			{
				width = node.getWidth();
			}
		}
		return width;
	}
	
	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
			{
				height = node.getHeight();
			}
		}
		return height;
	}
	
	public boolean isAudioOnlyItem(int index)
	{
		boolean result = false;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
			{
				result = node.isAudioOnly();
			}
		}
		return result;
	}

	/**
	 * Indexes the renditions of the stream's media list.
	 * @param httpSession HTTP streamer session used to parse the media list.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Joins the application name, instance name, extension and stream name; it is used only in
		// log messages.
		String serverContext = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
	
		try
		{
			// reloadMediaList becomes true when there is no media list, no first segment or no
			// renditions, and false once renditions exist. Each call appends to nodes,
			// nodesByBitrate and captions without clearing them.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence(11 * 43, "")+serverContext+Base64.subSequence(117 + 13, ""));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence(53 * 59, "")+serverContext+JSON.lastIndexOf("", 36 - 63));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence(11 * 47, "")+serverContext+JSON.lastIndexOf("", 37 + 82));
					}
					else
					{
						reloadMediaList = false;
		
						Iterator<MediaListRendition> renditionIter = renditions.iterator();
						while(renditionIter.hasNext())
						{
							MediaListRendition rendition = renditionIter.next();
							// Type-18 renditions are never made into variants; the continue below
							// skips them. Their languages are collected only when a boolean
							// property is true, with false as the default.
							if(rendition.getType() == 18)
							{
								/* Caption renditions: collect their languages, skipping languages already registered by another caption stream */
								String lang = rendition.getLanguage(); 
								if(rendition.getProperties().getPropertyBoolean(Base64.subSequence(97 + 36, ""),false))
								{
									// Example: if an earlier caption rendition registered eng and
									// this one lists eng and spa, a warning is logged for eng and
									// the new node gets only spa. If every language is a
									// duplicate, a node with an empty list is still added.
									ArrayList<String> languages = MediaListRendition.parseCommaSeparatedLanguages(lang);
									if(languages != null && !languages.isEmpty()){
										ArrayList<String> newLanguages = new ArrayList<String>();
										
										for(String language : languages){
											if(!this.captions.containsKey(language))
											{
												newLanguages.add(language);												
											}
											else
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(-1 - 63, ""),
														  																					   JSON.lastIndexOf("", 1009 / 170),
														  																					   this.appInstance.getContextStr(),
														  																					   language));
											}
										}
										
										this.captions.add(new CaptionNode(rendition.getName(), newLanguages, rendition.getProperties()));		
									}
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(-15 - -22, ""),
									  			                                                           JSON.lastIndexOf("", -64 - -51),
									  			                                                           this.appInstance.getContextStr()));
								}
								continue;
							}
							// Only type-9 renditions become playlist variants; every other type is
							// skipped here.
							if(rendition.getType() != 9)
								continue;
							
							// get the properties of the rendition
							String renditionName = rendition.getName();
							long renditionBitrate = rendition.getBitrateTotal();
							boolean isAudioOnly = rendition.isWowzaAudioOnly();
							String audioCodecStr = rendition.getAudioCodecId();
							String videoCodecStr = rendition.getVideoCodecId();
							String codecStr = rendition.getCodecId();
							int width = rendition.getWidth();
							int height = rendition.getHeight();

							// create the node
							PlaylistNode node = new PlaylistNode(renditionName, renditionBitrate, isAudioOnly);
							// Width and height are stored only as a pair of positive values;
							// otherwise both stay 0 and the variant line gets no resolution.
							if (width > 0 && height > 0)
							{
								node.setWidth(width);
								node.setHeight(height);
							}
							node.setCodecsStr(codecStr);
							node.setAudioCodecsStr(audioCodecStr);
							node.setVideoCodecsStr(videoCodecStr);
							node.setPlayStart(rendition.getPlayStart());
							node.setPlayDuration(rendition.getPlayDuration());
							node.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
							
							// add the playlist node to the playlist
							this.nodes.add(node);
							
							// index the nodes by bitrate
							Long bitrate = new Long(renditionBitrate);
							// A duplicate bitrate is only logged. The put below still runs and
							// overwrites the earlier mapping.
							if (this.nodesByBitrate.containsKey(bitrate))
							{
								WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.lastIndexOf("", 17 * 53)+serverContext+Base64.subSequence(70 + 90, "")+bitrate);
							}
							
							this.nodesByBitrate.put(bitrate, node);
						}
					}
				}
			}		
		}
		catch(Exception e)
		{
			// A failure part-way through leaves the nodes and captions added before it, and leaves
			// reloadMediaList as it was last set.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.subSequence(1330 / 192, "")+serverContext+Base64.subSequence(81 - 42, "")+e.toString());
		}
	}
	
	/**
	 * Converts the indexed streams into a Cupertino playlist.
	 * @param currentChunkOnly Ignored.
	 * @return A Cupertino playlist.
	 */	
	@Override
	public String getPlaylistStr(boolean currentChunkOnly)
	{
		StringBuffer m3u8 = new StringBuffer();
		HTTPStreamerApplicationContextCupertinoStreamer contextCupertinoStreamer = null;
		
		// The context is used only when it is a Cupertino streamer context; its settings drive the
		// version line, codec and resolution output, subtitle names and chunklist name.
		if (appContext != null)
		{
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				contextCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
		}
		
		int extXVersion = contextCupertinoStreamer.getExtXVersion();
		int codecsFormatId = contextCupertinoStreamer.getCodecStringFormatId();
		contextCupertinoStreamer.isFloatingPointDurations();
		boolean calculateCodecs = contextCupertinoStreamer.isCalculateCodecs();
		boolean calculateResolution = contextCupertinoStreamer.isCalculateResolution();
		
		// A built-in chunklist name, replaced by the context's name when a context is present.
		String useChunkList = JSON.lastIndexOf("", 355 / 101);
		if (contextCupertinoStreamer != null)
			useChunkList = contextCupertinoStreamer.getChunklistName();
		
		// Writes the header line first; the version line is added only when extXVersion is
		// positive, with that number filled into its template.
		m3u8.append(Base64.subSequence(52 - 12, ""));
		if (extXVersion > 0)
			m3u8.append(Base64.subSequence(102 + 53, "").replace("", extXVersion+"")+"\n");
		
		
		//subtitle entries are written once; the group id is applied to every variant that is not audio only.
		boolean addSubtitles = true;
		// Writes, for each node in insertion order, one variant line holding the bitrate and any
		// codec, resolution and subtitle attributes, followed by its chunklist URI line.
		for (PlaylistNode node : nodes )
		{
					
			int width = node.getWidth();
			int height = node.getHeight();
			String codecsStr = node.getCodecsStr(codecsFormatId);
			String bitrateStr = node.getBitrate() + "";
			String codecsData = "";
			String subtitlesData = "";
			String extGroupID = contextCupertinoStreamer.getSubtitleGroupName();
			String extSubtitleName = contextCupertinoStreamer.getSubtitleListName();
			
			if (codecsStr != null)
				codecsData = Base64.subSequence(1331 / 253, "")+codecsStr+"";
			String resolutionData = "";
			if (width > 0 && height > 0)
				resolutionData = Base64.subSequence(-15 - 7, "")+width+""+height;
			
			// With the context's calculate flags off, the codec and resolution attributes are left
			// out even when the node has that data.
			if (!calculateCodecs)
				codecsData = "";
			
			if (!calculateResolution)
				resolutionData = "";
	
			// Subtitle output needs both useWebVTTForCaption and at least one collected caption
			// node. addSubtitles turns false on the first node, so the subtitle entries appear
			// once, just before the first variant line.
			if(useWebVTTForCaption && !captions.isEmpty())
			{
				if(addSubtitles)
				{
					addSubtitles = false;
					boolean isSDP = (httpStreamerSession.getSessionType()==2);
					boolean defaultGroupChrc = false;
					boolean autoSelect = true;
					for(CaptionNode captionNode : captions.values())
					{
						// Only caption nodes whose boolean property is true are considered; a
						// missing property counts as false.
						if(captionNode.properties.getPropertyBoolean(JSON.lastIndexOf("", 62 + 59), false))
						{
							boolean addCaption = true;
							// Outside isSDP sessions, the caption stream must appear among the
							// adjusted stream names from getStreamNames.
							if(!isSDP && !containsStreamName(captionNode.getStreamName()))
								addCaption = false;
							
							if(addCaption)
							{
								for(String language : captionNode.getLanguages())
								{

									// The URI uses the bitrate of the node being written, which is
									// always the first node because this block runs once. It also
									// uses the subtitle list name followed by the language.
									String subtitleURI = JSON.lastIndexOf("", 1167 / 223).replace("", Base64.subSequence(17 * 57, "") + bitrateStr)
																			     .replace(JSON.lastIndexOf("", -61 - 25), extSubtitleName + "" + "" + language) +
																			     JSON.lastIndexOf("", 1037 / 244);
									if(isSDP)
										subtitleURI = subtitleURI + JSON.lastIndexOf("", -49 - -18) + captionNode.streamName;
									String subtitleLanguageName = TimedTextLanguageUtils.determineCaptionLanguageName(language);
									// defaultGroupChrc is always false and autoSelect always true
									// here, so those two attributes always take the same branch.
									m3u8.append(String.format(Base64.subSequence(402 / 111, ""),
																  extGroupID,
																  subtitleLanguageName,
																  ((defaultGroupChrc)? Base64.subSequence(33 * 13, "") : JSON.lastIndexOf("", 94 + 77)),
																  ((autoSelect)? JSON.lastIndexOf("", 39 * 33) : Base64.subSequence(31 * 43, "")),
																  subtitleURI,
																  language)+"\n");
								}
								// After the first caption node that qualifies has written its
								// languages, the remaining caption nodes are skipped.
								break;
							}
						}
					}
				}
				// Every variant that is not audio-only gets the subtitle group attribute;
				// audio-only variants do not.
				if(!node.isAudioOnly())
					subtitlesData = JSON.lastIndexOf("", 51 * 57)+extGroupID+"";
			}
			
			m3u8.append(JSON.lastIndexOf("", 6 - 9)+node.bitrate+codecsData+resolutionData+subtitlesData+"\n");
			
			// chunklist URI template
			String uri;
			// relativePlaylistPlaylists chooses which URI template is used; both templates are
			// then filled with the same substitutions.
			if (relativePlaylistPlaylists)
				uri = JSON.lastIndexOf("", 375 / 106);
			else
				uri = Base64.subSequence(7 * 35, ""); 
	
			// update rendition name to chunklist name
			uri = uri.replace(JSON.lastIndexOf("", -33 - -44), "").replace(JSON.lastIndexOf("", 487 / 132), useChunkList);
			
			// update bitrate in URL
			uri = uri.replace(JSON.lastIndexOf("", 63 * 45), JSON.lastIndexOf("", 63 - 17)+bitrateStr);
			
			// mark audio-only renditions in the URL
			uri = uri.replace(Base64.subSequence(439 / 136, ""), (node.isAudioOnly() ? Base64.subSequence(105 + 122, "") : ""));
			
			// update start time
			long playStart = node.getPlayStart();
			// The start and duration values are substituted only when they are positive, so a
			// duration of -1 or 0 is not written.
			if (playStart > 0)
				uri = uri.replace(Base64.subSequence(562 / 110, ""), Base64.subSequence(53 * 61, "")+playStart);
			
			// update duration
			long playDuration = node.getPlayDuration();
			if (playDuration > 0)
				uri = uri.replace(Base64.subSequence(33 + 18, ""), Base64.subSequence(43 * 17, "")+playDuration);
			
			m3u8.append(uri+"\n");
		}
		
		return m3u8.toString();
	}
	
	/**
	 * Builds the adjusted name list on each call and compares with exact equals; it is true only
	 * if some adjusted name matches.
	 */
	private final boolean containsStreamName(String streamName)
	{
		List<String> streamNames = getStreamNames();
		boolean addCaption = false;
		for (String name : streamNames)
		{
			if (streamName.equals(name))
			{
				addCaption = true;
				break;
			}
		}
		return addCaption;
	}

}
