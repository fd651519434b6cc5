/*
 * Merges the cursors of up to three tracks into one time-ordered walk of samples. Most methods
 * first call init, which creates the cursors lazily unless a subclass created them or marked a
 * track ended beforehand. Each track's at-end flag, and updateCurrentType after every move or
 * seek, decide which cursor the per-sample getters forward to. The per-track methods bypass the
 * merge and go straight to one track's cursor, answering 0 or -1 when it is absent. close releases
 * all cursors and marks every track ended.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of the video, audio and data track of an MP4 file together, in time order.
 * The current sample is the one with the lowest time among the tracks that are not at their end;
 * on equal times data comes first, then video, then audio.
 */
public class H264Cursor
{
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	protected QTAtomtrak videoTrak = null;
	protected QTAtomtrak audioTrak = null;
	protected QTAtomtrak dataTrak = null;

	protected IQTMediaCursor vCursor = null;
	protected IQTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;

	protected boolean vAtEnd = false;
	protected boolean aAtEnd = false;
	protected boolean dAtEnd = false;

	/**
	 * Passed to each track cursor through setCursorType; its meaning lies with that cursor.
	 */
	protected int cursorType = 0;
	/**
	 * One of the TYPE_ codes, or -1 when no track cursor exists.
	 */
	protected int currentType = -1;

	private boolean initialized = false;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 0);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.videoTrak = videoTrak;
		this.audioTrak = audioTrak;
		this.dataTrak = dataTrak;
		this.cursorType = cursorType;
	}

	protected void initVideoCursor()
	{
		vCursor = videoTrak == null ? null : new QTMediaCursor(videoTrak);
		if (vCursor != null)
			vCursor.setCursorType(cursorType);
		// A track with no samples is marked ended right away, so it never becomes current.
		vAtEnd = vCursor == null || vCursor.getSampleCount() <= 0;
	}

	protected void initAudioCursor()
	{
		aCursor = audioTrak == null ? null : new QTMediaCursor(audioTrak);
		if (aCursor != null)
			aCursor.setCursorType(cursorType);
		aAtEnd = aCursor == null || aCursor.getSampleCount() <= 0;
	}

	protected void initDataCursor()
	{
		dCursor = dataTrak == null ? null : new QTMediaCursor(dataTrak);
		if (dCursor != null)
			dCursor.setCursorType(cursorType);
		dAtEnd = dCursor == null || dCursor.getSampleCount() <= 0;
	}

	/**
	 * Creates the track cursors a subclass has not created.
	 */
	private final void init()
	{
		if (initialized)
			return;
		initialized = true;
		// A subclass can create a cursor before init, or set a track's at-end flag to skip it;
		// init only fills in cursors still missing and not marked ended.
		if (vCursor == null && !vAtEnd)
			initVideoCursor();
		if (aCursor == null && !aAtEnd)
			initAudioCursor();
		if (dCursor == null && !dAtEnd)
			initDataCursor();
		updateCurrentType();
	}

	/**
	 * The track index of the data track.
	 */
	protected int getTrackIndex()
	{
		// Overridable; getDataTrackIndex reports whatever this returns.
		return dataTrak == null ? -1 : dataTrak.getTrackIndex();
	}

	public int getDataTrackIndex()
	{
		return getTrackIndex();
	}

	protected void updateCurrentType()
	{
		currentType = -1;
		long bestTime = Long.MAX_VALUE;
		// Later tracks must be strictly earlier to win; e.g. data at 40, video at 40 and audio at
		// 33: video does not beat 40, audio does, so audio is current.
		if (dCursor != null && !dAtEnd)
		{
			bestTime = dCursor.getTimeMillis();
			currentType = TYPE_DATA;
		}
		if (vCursor != null && !vAtEnd && vCursor.getTimeMillis() < bestTime)
		{
			bestTime = vCursor.getTimeMillis();
			currentType = TYPE_VIDEO;
		}
		if (aCursor != null && !aAtEnd && aCursor.getTimeMillis() < bestTime)
		{
			bestTime = aCursor.getTimeMillis();
			currentType = TYPE_AUDIO;
		}
		// The fallback prefers video, then audio, then data, so the getters still answer from a
		// real cursor once every track has ended.
		if (currentType == -1)
		{
			// all at end: keep pointing at a track that exists
			if (vCursor != null)
				currentType = TYPE_VIDEO;
			else if (aCursor != null)
				currentType = TYPE_AUDIO;
			else if (dCursor != null)
				currentType = TYPE_DATA;
		}
	}

	/**
	 * Null only when no cursor exists; after the end it returns the fallback cursor.
	 */
	protected IQTMediaCursor getCurrentCursor()
	{
		init();
		switch (currentType)
		{
		case TYPE_VIDEO:
			return vCursor;
		case TYPE_AUDIO:
			return aCursor;
		case TYPE_DATA:
			return dCursor;
		}
		return null;
	}

	public int getCurrentType()
	{
		init();
		return currentType;
	}

	public boolean isAtEnd()
	{
		init();
		return vAtEnd && aAtEnd && dAtEnd;
	}

	public boolean isAtVideoEnd()
	{
		init();
		return vAtEnd;
	}

	public boolean isAtAudioEnd()
	{
		init();
		return aAtEnd;
	}

	public boolean isAtDataEnd()
	{
		init();
		return dAtEnd;
	}

	public void resetVideoAtEnd()
	{
		init();
		// The flag is recomputed from whether the cursor's current sample is valid, so a track
		// ended earlier becomes current again if that sample is valid.
		vAtEnd = vCursor == null || !vCursor.isSampleValid(vCursor.getSample());
		updateCurrentType();
	}

	public void resetAudioAtEnd()
	{
		init();
		aAtEnd = aCursor == null || !aCursor.isSampleValid(aCursor.getSample());
		updateCurrentType();
	}

	/**
	 * Moves the cursor of the current track to its next sample.
	 * @return false when all tracks are at their end
	 */
	public boolean moveNextSample()
	{
		init();
		// Only the current track moves; a failed move ends that track, and the next current track
		// is then chosen.
		switch (currentType)
		{
		case TYPE_VIDEO:
			if (vCursor == null || !vCursor.moveNextSample())
				vAtEnd = true;
			break;
		case TYPE_AUDIO:
			if (aCursor == null || !aCursor.moveNextSample())
				aAtEnd = true;
			break;
		case TYPE_DATA:
			if (dCursor == null || !dCursor.moveNextSample())
				dAtEnd = true;
			break;
		}
		updateCurrentType();
		// e.g. with video ended and audio still going, this returns true and audio is current.
		return !isAtEnd();
	}

	public long getTimeMillis()
	{
		// The getters from here to isKeyFrame read the current track's cursor and answer 0, -1 or
		// false when there is none.
		IQTMediaCursor c = getCurrentCursor();
		return c == null ? 0 : c.getTimeMillis();
	}

	public long getTimeScaled(int scale)
	{
		IQTMediaCursor c = getCurrentCursor();
		return c == null ? 0 : c.getTimeScaled(scale);
	}

	public int getCTTSMillis()
	{
		IQTMediaCursor c = getCurrentCursor();
		return c == null ? 0 : c.getCTTSMillis();
	}

	public long getSample()
	{
		IQTMediaCursor c = getCurrentCursor();
		return c == null ? -1 : c.getSample();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor c = getCurrentCursor();
		return c == null ? 0 : c.getSampleDesc();
	}

	public long getFileLoc()
	{
		IQTMediaCursor c = getCurrentCursor();
		return c == null ? -1 : c.getFileLoc();
	}

	public long getSize()
	{
		IQTMediaCursor c = getCurrentCursor();
		return c == null ? 0 : c.getSize();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor c = getCurrentCursor();
		return c == null ? false : c.isKeyFrame();
	}

	public long getVideoSample()
	{
		init();
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getAudioSample()
	{
		init();
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getDataSample()
	{
		init();
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public boolean setVideoSample(long sample)
	{
		init();
		// A failed seek marks the track ended and a successful one revives it, so a seek also
		// decides whether the track takes part in the merge.
		boolean ret = vCursor != null && vCursor.moveToSample(sample);
		vAtEnd = !ret;
		updateCurrentType();
		return ret;
	}

	public boolean setAudioSample(long sample)
	{
		init();
		boolean ret = aCursor != null && aCursor.moveToSample(sample);
		aAtEnd = !ret;
		updateCurrentType();
		return ret;
	}

	public boolean setDataSample(long sample)
	{
		init();
		boolean ret = dCursor != null && dCursor.moveToSample(sample);
		dAtEnd = !ret;
		updateCurrentType();
		return ret;
	}

	public boolean getAudioSampleValid(long sample)
	{
		init();
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		init();
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	// video track

	public long videoSampleToTimecode(long sample)
	{
		init();
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		init();
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		init();
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		init();
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		init();
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timecode);
	}

	public long videoGetTotalTrackSize()
	{
		init();
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public int getVideoKeyFrameCount()
	{
		init();
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		init();
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(index);
	}

	public long videoFindKeySample(long sample, int direction)
	{
		init();
		return vCursor == null ? -1 : vCursor.findKeySample(sample, direction);
	}

	public long getVideoSampleCount()
	{
		init();
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	// audio track

	public long getAudioTimescale()
	{
		init();
		// Without an audio track 1000, a millisecond scale, is returned rather than 0.
		return aCursor == null ? 1000L : aCursor.getTimescale();
	}

	public long audioSampleToTimecode(long sample)
	{
		init();
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		init();
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		init();
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		init();
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		init();
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timecode);
	}

	public long audioGetTotalTrackSize()
	{
		init();
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	public long getAudioSampleCount()
	{
		init();
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	// data track

	public long dataSampleToTimecode(long sample)
	{
		init();
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToSample(long timecode)
	{
		init();
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		init();
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		init();
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}

	public void close()
	{
		// close skips init and sets every ended flag, so a later init creates no cursors and each
		// getter returns its no-cursor value.
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
		vCursor = null;
		aCursor = null;
		dCursor = null;
		vAtEnd = true;
		aAtEnd = true;
		dAtEnd = true;
	}
}
