/*
 * Builds an MP4-style media cursor whose data track yields serialized AMF caption messages instead
 * of sample bytes. The data cursor is a QTDataCursorCaptionProvider over one language rendition.
 * For each data sample, dataDataToAMF converts the sample index to a timecode, asks the caption
 * provider for captions at that instant and packs one into an AMF list with the rendition's track
 * index.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.Map;
import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{

	private ITimedTextProviderAMF captionProvider = null;
	private String languageName = "";
	
	/**
	 * -1 means not yet computed; see getTrackIndex.
	 */
	private int cachedTrackIndex = -1;
	
	/**
	 *  This cursor class is to be used programmatically generate media streams
	 *  that match the MP4 file-type. This cursor works to provide AMF objects
	 *  instead of media data. Any user of the cursor should be prepared to handle
	 *  AMF objects.
	 *  
	 *  @Param ITimedTextProviderAMF
	 *  @Param String the language name to provide captions for
	 *  @Param QTAtomtrak the input MP4 video track
	 *  @Param QTAtomtrak the input MP4 audio track
	 *  
	 *  */
	public H264CursorCaptionProvider (ITimedTextProviderAMF captionProvider, String languageName, QTAtomtrak videoTrak, QTAtomtrak audioTrak)  
	{
		super(videoTrak, audioTrak, null);
		this.languageName = languageName;
		this.captionProvider = captionProvider;
		initCursors();
	}
	
	public H264CursorCaptionProvider (ITimedTextProviderAMF captionProvider, String languageName, QTAtomtrak videoTrak, QTAtomtrak audioTrak, int cursorType) 
	{
		super(videoTrak, audioTrak, null, cursorType); 
		this.languageName = languageName;
		this.captionProvider = captionProvider;
		initCursors();
	}
	
	/**
	 * With no caption provider the inherited data cursor is set up; otherwise the caption cursor
	 * replaces it and is given the configured cursor type, which it ignores. Video and audio
	 * cursors are initialized after either branch.
	 */
	private final void initCursors()
	{
		if(captionProvider==null)
		{
			initDataCursor();
		}
		else
		{
			dCursor = new QTDataCursorCaptionProvider(languageName,captionProvider);
			if (dCursor != null)
				dCursor.setCursorType(cursorType);

			if (dCursor == null)
				dAtEnd = true;
		}
		
		initVideoCursor();
		initAudioCursor();
	}
	
	protected int getTrackIndex()
	{
		// Computed once: 99 when the provider has no rendition for this language, otherwise the
		// rendition's track index. The cached value is kept even if a rendition appears later.
		if (cachedTrackIndex == -1)
		{	
			cachedTrackIndex = 99;
			TimedTextLanguageRenditionAMF languageRendition = captionProvider.getLanguageRenditionAMF(languageName);
			if(languageRendition!=null){
				cachedTrackIndex = languageRendition.getTrackIndex();
			}
		}
		return cachedTrackIndex;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediareader.h264.IQTDataDataToAMF#dataDataToAMF(long, com.lanteza.wms.mediareader.h264.atom.QTAtomtrak, byte[], int, int)
	 */
	@Override
	public byte[] dataDataToAMF(
			long sampleVideo, 
			QTAtomtrak videoTrak, 
			byte[] inFileLocData, 
			int inFileLocDataStart, 
			int inFileLocDataLen)
	{		
		AMFDataList d = null;
		byte[] response = null;
		
		// Start and end are the same timecode, so the provider is asked for captions at a single
		// instant, e.g. sample 3 whose timecode is 4000 queries 4000 to 4000.
		long timecodeStart = dCursor.sampleToTimecode(sampleVideo);
		long timecodeEnd = timecodeStart;
		Map<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();
		
		TimedTextAMFDataSet amfset = captionProvider.getTimedTextAMF(languageName, timecodeStart, timecodeEnd);
		if (amfset != null){
			captions.putAll(amfset.getTimedTextMap());

			if (!captions.isEmpty()){
				// Only the caption keyed exactly at the start timecode is sent; no caption set or
				// an empty map returns null.
				d = buildAMFList(captions.get(timecodeStart),getTrackIndex());
				if(d!=null)
					response = d.serialize(0);
			}
		}
		return response;
	}
	
	/**
	 * Produces a two-entry AMF list: the caption's text type, then an object holding the text, the
	 * track index and the language id under fixed keys.
	 */
	private final AMFDataList buildAMFList(TimedTextAMF caption,int trackIndex){
				
		AMFDataList d = new AMFDataList();
		AMFDataObj obj = new AMFDataObj();

		d.add(new AMFDataItem(caption.getTextType()));		
		d.add(obj);
		obj.put(JSON.lastIndexOf("", 26 + 64), (new AMFDataItem(caption.getText())));
		obj.put(JSON.lastIndexOf("", 5 * 17), new AMFDataItem(trackIndex));
		obj.put(Base64.subSequence(936 / 143, ""), new AMFDataItem(caption.getLanguageId()));
		return d;
	}

	
}
