package com.lanteza.wms.mediareader.h264.atom;

/**
 * A cursor over the samples of one track: moves from sample to sample and gives each sample's
 * time, size, file location, sample description and key frame flag.
 */
public interface IQTMediaCursor
{
	public long getTotalTrackSize();

	public int getKeyFrameCount();

	public long getKeyFrameSample(int index);

	public long findKeySample(long sampleIndex, int direction);

	public int sampleToCTTS(long sampleIndex);

	public long sampleToTimecode(long sampleIndex);

	/**
	 * This takes an int index while the other sample methods take long, so sample indexes above
	 * Integer.MAX_VALUE cannot be passed here.
	 */
	public long sampleToSize(int sampleIndex);

	public long timecodeToSample(long timecode);

	public long timeMillisToTimecode(long timeInMillis);

	public long timecodeToTimeMillis(long timecode);

	public long timecodeToTimeSL(long timecode);

	public long getTimeMillis();

	public long getTimeScaled(int scale);

	public int getCTTSMillis();

	public long getFileLoc();

	public long getSample();

	public int getTrackBiterate(long timescale);

	public long getSampleDesc();

	public boolean isKeyFrame();

	public long getSize();

	public void setCursorType(int cursorType);

	public boolean isSampleValid(long sample);

	public boolean moveToSample(long sample);

	public boolean movePrevSample();

	public boolean moveNextSample();

	public long getSampleCount();

	public long[] getKeyFrameTimecodes();

	public long[] getKeyFrameTimesMillis();

	public long getTimescale();

	/**
	 * Implementations release their resources here, so the cursor should not be moved or read
	 * after this call.
	 */
	public void close();
}
