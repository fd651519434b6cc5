package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

/**
 * 
 * This cursor wraps a captions provider and only provides timecode
 * information taken from its language rendition.
 */
@SuppressWarnings("unused")
public class QTDataCursorCaptionProvider implements IQTMediaCursor{

	private ITimedTextProviderAMF captionProvider = null;
	private String languageName = "";
	class Cursor
	{
		public long sample = 0L;			// current sample index
		public long timecode = 0L;			// time of the current sample (in timescale)
		public long fileLoc = 0L;
		public boolean isKeyFrame = false;
		
		public int ctts;					// composition time offset (in timescale)
		public long sampleSize;					// size of this sample
		public long sampleDesc = 0;		// sample description index (1 based)
		
		public String toString()
		{	
			return	Base64.subSequence(25 * 5, "") + sample + 
							 Base64.subSequence(242 / 70, "") + timecode +
							 JSON.lastIndexOf("", 246 / 39) + fileLoc +
							 Base64.subSequence(972 / 157, "") + isKeyFrame;
		}		
	}
	
	private TimedTextLanguageRenditionAMF languageRendition = null;
	
	private long timescale = 1000L;
	
	private long sampleCount = 0;
	
	Cursor cursor = new Cursor();
	
	public QTDataCursorCaptionProvider(String languageName, ITimedTextProviderAMF captionProvider) 
	{
		this.captionProvider = captionProvider;
		this.languageName = languageName;
		loadLanguageRendition();
		moveToSample(0);
	}
	
	private final void loadLanguageRendition(){
		if(captionProvider!=null)
		{
			languageRendition = captionProvider.getLanguageRenditionAMF(languageName);
			if(languageRendition!=null){
				sampleCount = languageRendition.getNumberCaptions();
			}
		}
	}
	
	@Override
	public long getTotalTrackSize()
	{
		long tts = 0;
		if(languageRendition!=null){
			int tc = languageRendition.getNumberCaptions();
			for(int i=0;i<tc;i++){
				tts+=languageRendition.sampleToSize(i);
			}
		}
		return tts;
	}
	/**
	 * getCTTS
	 * return the current CTTS value
	 */
	public int getCTTS()
	{
		return cursor.ctts;
	}
	
	/**
	 * getCTTSMillis
	 * return the current CTTS value in milliseconds
	 */
	public int getCTTSMillis()
	{
		long cttsStart = Math.round(1000.0*cursor.timecode/(double)timescale);
		long cttsEnd = Math.round(1000.0*(cursor.timecode+cursor.ctts)/(double)timescale);
		return (int) (cttsEnd-cttsStart);
	}

	/**
	 * getTimeMillis
	 * return the current media time in milliseconds
	 */
	public long getTimeMillis()
	{
		return Math.round(1000.0*cursor.timecode/(double)timescale);
	}

	/**
	 * getTimeSL
	 * return the current media time in units of 1/10,000,000 second
	 */
	public long getTimeSL()
	{
		return (10000000L*cursor.timecode)/timescale;
	}
	
	/**
	 * getTimeScaled
	 * return the current media time in the given scale
	 */
	public long getTimeScaled(int scale)
	{
		return Math.round((double)(cursor.timecode*scale)/(double)timescale);
	}

	/**
	 * timeMillisToTimecode
	 * return the timecode representation of the time provided in millisconds
	 */
	public long timeMillisToTimecode(long timeInMillis)
	{
		return Math.round((double)timeInMillis*timescale/1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round(1000.0*timecode/(double)timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		return (timecode*10000000L)/timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}
	/**
	 * getKeyFrameCount
	 * this track has no key frames, always 0
	 */
	@Override
	public int getKeyFrameCount()
	{		
		return 0;
	}

	/**
	 * getKeyFrameSample
	 * this track has no key frames, always -1
	 */
	public long getKeyFrameSample(int sample)
	{
		return -1L;		
	}
	
	public long findKeySample(long sampleIndex, int direction)
	{
		//return the sample index passed in, direction is ignored
		return sampleIndex;
	}

	@Override
	public int sampleToCTTS(long sampleIndex) 
	{
		return 0;
	}
	
	@Override
	public long sampleToTimecode(long sampleIndex) 
	{
		long timecode = 0;
		if(	sampleIndex >= 0
				&& languageRendition!=null){
			timecode = languageRendition.sampleToTimecode(sampleIndex);
		}
		return timecode;
	}

	@Override
	public long sampleToSize(int sampleIndex) 
	{
		long sampleSize = 0;
		if(	sampleIndex >= 0
				&& languageRendition!=null){
			sampleSize = languageRendition.sampleToSize(sampleIndex);
		}
		return sampleSize;
	}	

	@Override
	public long timecodeToSample(long timecode) 
	{
		long sample = 0;
		if(	timecode > 0
				&& languageRendition!=null){
			sample = languageRendition.timecodeToSample(timecode);
		}
		return sample;
	}	
	
	/**
	 * getAudioTime
	 * return the current media time in units of 1/32000 second
	 */
	public long getAudioTime()
	{
		return (8000*4*cursor.timecode) / timescale;
	}

	/**
	 * get90HzTime
	 * return the current media time in mpeg 90kHz time units
	 */
	public long get90HzTime()
	{
		return Math.round((90000.0*cursor.timecode)/(double)timescale);
	}

	/**
	 * getSeekPoint
	 * return the current media time in seconds
	 */
	public double getSeekPoint()
	{
		return (double)cursor.timecode/(double)timescale;
	}
	
	@Override
	public long getFileLoc() 
	{
		return -1;
	}
	
	/**
	 * getSample
	 */
	@Override
	public long getSample() 
	{
		return cursor.sample;
	}

	@Override
	public int getTrackBiterate(long timescale) {
		return 0;
	}
	
	/**
	 * getSampleDesc
	 */	
	@Override
	public long getSampleDesc() 
	{
		if (cursor.sampleDesc >= 1)
			return cursor.sampleDesc-1;
		
		return 0;
	}
	
	/**
	 * isKeyFrame
	 */
	@Override
	public boolean isKeyFrame() 
	{
		return cursor.isKeyFrame;
	}

	@Override
	public long getSize() 
	{
		return cursor.sampleSize;
	}

	
	private final void updateCursor(Cursor cursor)
	{
		cursor.timecode = this.sampleToTimecode(cursor.sample);
		cursor.fileLoc = 0;
		cursor.sampleSize = this.sampleToSize((int)cursor.sample);
		cursor.sampleDesc = -1;
		cursor.isKeyFrame = false;
		cursor.ctts = 0;
	}

	/**
	 * the cursor type is not used
	 */
	@Override
	public void setCursorType(int cursorType) 
	{
	}
		
	/**
	 * isSampleValid
	 */
	@Override
	public boolean isSampleValid(long sample) 
	{
		if (sample < 0 || sample >= sampleCount)
			return false;
		
		return true;
	}
	
	/**
	 * moveToSample
	 */
	@Override
	public boolean moveToSample(long sample) 
	{
		if (!isSampleValid(sample))
			return false;

		cursor.sample = sample;
		updateCursor(cursor);
		
		return true;
	}

	/**
	 * movePrevSample
	 */
	@Override
	public boolean movePrevSample() 
	{
		boolean result = true;
		
		if (cursor.sample <= 0)
		{
			result = false;
		}
		else
		{
			cursor.sample--;
			updateCursor(cursor);
		}

		return result;
    }
	
	/**
	 * moveNextSample
	 */
	@Override
	public boolean moveNextSample() 
	{		
		boolean result = true;
		
		if (cursor.sample >= (sampleCount-1))
		{
			result = false;
		}
		else
		{
			cursor.sample++;
			updateCursor(cursor);
		}
		
		return result;
	}

	@Override
	public long getSampleCount() 
	{
		return sampleCount;
	}
	
	/**
	 * getKeyFrameTimecodes
	 */
	@Override
	public long[] getKeyFrameTimecodes() 
	{
		return null;
	}

	/**
	 * getKeyFrameTimesMillis
	 */
	@Override
	public long[] getKeyFrameTimesMillis() 
	{
		return null;
	}
	
	/**
	 * getTimeScale
	 */
	@Override
	public long getTimescale() 
	{
		return timescale;
	}
	
	/**
	 * close
	 */
	@Override
	public void close() 
	{
		timescale = 0;
		sampleCount = 0;
	}
}
