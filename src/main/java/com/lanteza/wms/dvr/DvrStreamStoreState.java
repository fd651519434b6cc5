/*
 * Carries five recording and playback flags of a stream store, and turns them into a six-byte
 * array and back.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private boolean isRecording = false;
	private boolean isRecordingPaused = false;
	private boolean isLive = false;
	private boolean canRecord = false;
	private boolean canPlay = false;

	public DvrStreamStoreState(boolean isRecording, boolean isRecordingPaused, boolean isLive, boolean canRecord, boolean canPlay)
	{
		this.isRecording = isRecording;
		this.isRecordingPaused = isRecordingPaused;
		this.isLive = isLive;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	public byte[] serialize()
	{
		byte[] buffer = new byte[6];
		// Byte 0 is always 1; then comes one byte per flag in constructor order, 1 for true and 0
		// for false.
		buffer[0] = 1;
		buffer[1] = (byte)(isRecording ? 1 : 0);
		buffer[2] = (byte)(isRecordingPaused ? 1 : 0);
		buffer[3] = (byte)(isLive ? 1 : 0);
		buffer[4] = (byte)(canRecord ? 1 : 0);
		buffer[5] = (byte)(canPlay ? 1 : 0);
		return buffer;
	}

	public static DvrStreamStoreState deserialize(byte[] buffer)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		// Byte 0 is skipped unchecked, and any nonzero flag byte reads as true; a buffer under six
		// bytes makes get throw BufferUnderflowException.
		bb.get();
		boolean isRecording = bb.get() != 0;
		boolean isRecordingPaused = bb.get() != 0;
		boolean isLive = bb.get() != 0;
		boolean canRecord = bb.get() != 0;
		boolean canPlay = bb.get() != 0;
		return new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
	}

	public String toString()
	{
		return "recording:" + isRecording + " paused:" + isRecordingPaused + " live:" + isLive + " canRecord:" + canRecord + " canPlay:" + canPlay;
	}
}
