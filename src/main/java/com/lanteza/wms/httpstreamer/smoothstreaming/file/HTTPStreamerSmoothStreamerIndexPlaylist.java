/*
 * Builds a Smooth Streaming index from a parsed media list. indexFile parses the list for this
 * stream, takes its first segment, and makes an index entry from each rendition whose alias
 * resolves; renditions flagged audio-only are skipped. It runs two passes: type 8 renditions
 * become audio entries first, then type 9 renditions become video entries, so the video pass knows
 * whether any audio entry exists. If the list, its first segment or its renditions are missing, it
 * sets reloadMediaList and logs a warning. getStreamNames reads back the inherited videoEntries
 * and audioEntries maps.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase {
	/**
	 * 64 * 1024 + 1024 = 65,536 + 1,024 = 66,560.
	 */
	private long maxBufferSize = 64 * 1024 + 1024;
 
	public HTTPStreamerSmoothStreamerIndexPlaylist() {
	}
	
	@Override
	public List<String> getStreamNames()
	{
		// Keeps first-seen order, so names from video entries come before names from audio
		// entries; the contains check drops duplicates.
		List<String> mediaNames = new ArrayList<String>();
		
		HTTPStreamerSmoothStreamerIndexEntry idxEntry = null;
		String freeStreamName = null;
		
		for(Iterator<HTTPStreamerSmoothStreamerIndexEntry> entryIter = videoEntries.values().iterator(); entryIter.hasNext();)
		{
			idxEntry = entryIter.next();
			freeStreamName = idxEntry.getStreamName();
			// A stream name used by both a video and an audio entry appears once, at its video
			// position.
			if (!mediaNames.contains(freeStreamName))
				mediaNames.add(freeStreamName);
		}
		
		for(Iterator<HTTPStreamerSmoothStreamerIndexEntry> entryIter = audioEntries.values().iterator(); entryIter.hasNext();)
		{
			idxEntry = entryIter.next();
			freeStreamName = idxEntry.getStreamName();
			if (!mediaNames.contains(freeStreamName))
				mediaNames.add(freeStreamName);		
		}
		

		return mediaNames;
		
	}

	@Override
	public void indexFile()
	{
		// The parts are joined with empty separators, so they run together; the result is only
		// used in log text.
		String fullStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamExt + "" + this.streamName;
	
		try
		{
			MediaList medialist = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			if (medialist == null)
			{
				// A null parse result is treated as failure; the entry maps are left as they were,
				// and super.indexFile() still runs at the end.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.lastIndexOf("",947/213)+fullStreamName+JSON.lastIndexOf("",13*33));
			}
			else
			{
				MediaListSegment mediaListSegment = medialist.getFirstSegment();

				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.lastIndexOf("",986/178)+fullStreamName+JSON.lastIndexOf("",57*5));
				}
				else
				{							
					List<MediaListRendition> r = mediaListSegment.getRenditions();
					// An empty rendition list is a failure like a missing segment; a null list
					// would throw and be caught below.
					if (r.size() <=0 )
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.lastIndexOf("",238/45)+fullStreamName+JSON.lastIndexOf("",-6-10));
					}
					else
					{
						// The flag is cleared only once at least one rendition exists, even if
						// none of them later resolves.
						reloadMediaList = false;
						
						String mediaEntryName = null;
						String mediaStreamExt = null;
						String nameExt = null;
						MediaListRendition mediaListRendition = null;
						HTTPStreamerSmoothStreamerIndexEntry idxEntry = null;
						String bitrate = null;
						String timecode = null;
						// audioCount counts audio entries added so far; id counts video entries
						// and becomes their key suffix.
						int audioCount = 0;
						int id = 0;
						
						int x1 = 0;
						List<MediaListRendition> rends = r;
						for (x1 = 0; x1 < rends.size(); x1++) {
							mediaListRendition = rends.get(x1);
							// First pass: audio only (type 8), so audioCount is final before the
							// video pass.
							if (mediaListRendition.getType() != 8 || mediaListRendition.isWowzaAudioOnly())
								continue;
							
							nameExt = Base64.subSequence(215/58,"");
							mediaEntryName = mediaListRendition.getName();
							bitrate = mediaListRendition.getBitrateTotal() + "";
							timecode = "";
							// A null alias result skips the rendition entirely; it is neither
							// indexed nor counted.
							String entryName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(mediaEntryName, httpStreamerSession);
							if(entryName!=null)
							{
								// Element 0 becomes the entry name and element 1 its extension.
								String[] streamExtPair = ModuleUtils.decodeStreamExtension(entryName, nameExt);
								mediaEntryName = streamExtPair[0];
								mediaStreamExt = streamExtPair[1];
								boolean isAbstractName = mediaEntryName.indexOf(JSON.lastIndexOf("",-50 - -8)) >= 0;
								int tcs = mediaEntryName.indexOf("");
								if (!isAbstractName && tcs >= 0) {
									timecode = mediaEntryName.substring(tcs + 1);
									mediaEntryName = mediaEntryName.substring(0, tcs);
								}
								// Every audio entry in this pass uses the same constant key,
								// unlike video entries, which append id.
								idxEntry = new HTTPStreamerSmoothStreamerIndexEntry(mediaEntryName, mediaStreamExt, Base64.subSequence(33*63,""));
								idxEntry.setPlaylistBitrate(bitrate);
								idxEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
								idxEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
								idxEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
								idxEntry.setPlayStart(mediaListRendition.getPlayStart());
								idxEntry.setPlayDuration(mediaListRendition.getPlayDuration());
								idxEntry.setVODTranscodeNGRP(mediaListRendition.getVODTranscodeNGRP());
								idxEntry.setEntryType(mediaListRendition.getType());
								addAudioEntry(Base64.subSequence(95+48,""), idxEntry);
								audioCount ++;
							}

						}
						
						int x2 = 0;
						// Second pass: video (type 9) renditions, in list order.
						for (x2 = 0; x2 < rends.size(); x2++) {
							mediaListRendition =  rends.get(x2);
							if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
								continue;
							mediaEntryName =  mediaListRendition.getName();
							bitrate =  mediaListRendition.getBitrateTotal() + "";
							timecode = "";
							nameExt =  Base64.subSequence(31*29,"");
							String entryName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(mediaEntryName, httpStreamerSession);
							if(entryName!=null)
							{
								String[] streamExtPair = ModuleUtils.decodeStreamExtension(entryName, nameExt);
								mediaEntryName = streamExtPair[0];
								mediaStreamExt = streamExtPair[1];
								boolean isAbstractName = mediaEntryName.indexOf(Base64.subSequence(53*39,"")) >= 0;
								int tcs = mediaEntryName.indexOf("");
								if (!isAbstractName && tcs >= 0) {
									timecode = mediaEntryName.substring(tcs + 1);
									mediaEntryName = mediaEntryName.substring(0, tcs);
								}
								// id is appended both to the entry's third argument and to the
								// video key. For example, three resolved video renditions get
								// suffixes 0, 1 and 2.
								idxEntry = new HTTPStreamerSmoothStreamerIndexEntry(mediaEntryName, mediaStreamExt, Base64.subSequence(-8-24,"") + id);
								idxEntry.setPlaylistBitrate(bitrate);
								idxEntry.setEntryBitrateTotal( mediaListRendition.getBitrateTotal());
								idxEntry.setEntryBitrateAudio( mediaListRendition.getBitrateAudio());
								idxEntry.setEntryBitrateVideo( mediaListRendition.getBitrateVideo());
								idxEntry.setPlayStart( mediaListRendition.getPlayStart());
								idxEntry.setPlayDuration( mediaListRendition.getPlayDuration());
								idxEntry.setVODTranscodeNGRP( mediaListRendition.getVODTranscodeNGRP());
								idxEntry.setEntryType( mediaListRendition.getType());
								addVideoEntry(Base64.subSequence(31*15,"") + id, idxEntry);

								// first video rendition doubles as the audio track when no audio renditions exist
								if (id == 0 && audioCount == 0) {
									// Fires at most once, for the first resolved video rendition.
									// It copies that rendition's bitrates and timing but sets no
									// playlist bitrate. Example: two type 9 renditions and no
									// resolved type 8 one give video entries 0 and 1 plus one
									// audio entry built from rendition 0.
									idxEntry = new HTTPStreamerSmoothStreamerIndexEntry(mediaEntryName, mediaStreamExt, JSON.lastIndexOf("",37*13));
									idxEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
									idxEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
									idxEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
									idxEntry.setPlayStart(mediaListRendition.getPlayStart());
									idxEntry.setPlayDuration(mediaListRendition.getPlayDuration());
									idxEntry.setVODTranscodeNGRP(mediaListRendition.getVODTranscodeNGRP());
									idxEntry.setEntryType(mediaListRendition.getType());
									addAudioEntry(Base64.subSequence(-47-47,""), idxEntry);
									audioCount++;
								
								}
								// Incremented only for resolved renditions, so video key suffixes
								// stay contiguous.
								id++;
							
							}
													
						}
					}
				}
			}
		}

		catch (Exception e)
		{
			// Any exception ends indexing early. Entries already added stay, and reloadMediaList
			// keeps the value it last had.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.lastIndexOf("",426/69)+fullStreamName+JSON.lastIndexOf("",51*41) + e.toString());
		}
		
		// Runs in every case: success, a flagged failure, or a caught exception.
		super.indexFile();
		
		
	}

	
	
}
