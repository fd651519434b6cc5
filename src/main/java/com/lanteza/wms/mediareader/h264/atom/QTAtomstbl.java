/*
 * Holds the sample-table metadata of one media track: sample format strings, video dimensions and
 * resolution, audio parameters, codec configuration records, protection info and the sample index
 * buffers, all filled in through setters. Format strings are classified as they arrive in
 * addDataType, which sets the audio, video and data flags and picks a data track type. setSinfAtom
 * can then replace the format list with the protected track's own type. Codec record lookups by
 * index fall back to the nearest earlier non-null entry, and the getters return live references
 * rather than copies.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public final static int DATATRACKTYPE_UNKNOWN = 0;
	public final static int DATATRACKTYPE_AMF = 1;
	public final static int DATATRACKTYPE_TEXT = 2;
	
	public final static int TIMETOSAMPLE_COUNT = 0;
	public final static int TIMETOSAMPLE_DURATION = 1;
	
	public final static int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public final static int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public final static int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public final static int CTTS_COUNT = 0;
	public final static int CTTS_DURATION = 1;
	
	/**
	 * Format strings in the order they were added, duplicates included; setSinfAtom may shrink
	 * this to one entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	
	double frameRate = 0;
	
	byte[] dac3Data = null;
	byte[] dec3Data = null;
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	
	/**
	 * Defaults to 2 until setAacAOT is called; nothing in this class derives it from the ESDS
	 * data.
	 */
	int aacAOT = 2;
	
	/**
	 * These three flags are only ever set to true here; neither addDataType nor setSinfAtom resets
	 * them.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	
	/**
	 * Stored independently of sampleSizes; no code here keeps the two consistent.
	 */
	long sampleSize = 0;
	
	/**
	 * Remains UNKNOWN unless a data-format string also matches the AMF or text test. A later
	 * matching string overwrites an earlier choice, and one that matches neither leaves it
	 * unchanged.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN; 
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String atomType, long startPos, long len, long maxPos)
	{
		super(atomType, startPos, len, maxPos);
	}
	
	/**
	 * Copies only the type, offset and size from the given atom, so every track field starts at
	 * its default.
	 */
	public QTAtomstbl(QTAtom atom)
	{
		super(atom.getType(), atom.getOffset(), atom.getSize(), atom.getHeaderSize());
	}

	/**
	 * Lowercases the input and looks for any of five substrings, so the match ignores case and
	 * also hits codes inside longer strings; a null argument throws NullPointerException.
	 */
	private final boolean isAudioFormat(String dataFormat)
	{
		return 	dataFormat.toLowerCase().indexOf(JSON.lastIndexOf("\" b", 111)) >= 0 ||
				dataFormat.toLowerCase().indexOf(Base64.subSequence(75, "&<y/")) >= 0 ||
				dataFormat.toLowerCase().indexOf(JSON.lastIndexOf("pt`~", 3)) >= 0 ||
				dataFormat.toLowerCase().indexOf(Base64.subSequence(92, "=>sl")) >= 0 ||
				dataFormat.toLowerCase().indexOf(Base64.subSequence(1845, "pu:+")) >= 0;
		
	}
	
	/**
	 * Same substring test as isAudioFormat, with a single code.
	 */
	private final boolean isVideoFormat(String dataFormat)
	{
		return dataFormat.toLowerCase().indexOf(JSON.lastIndexOf("xlx-", 1209)) >= 0;
	}

	/**
	 * Matches any of three codes and gates the AMF and text checks in addDataType.
	 */
	private final boolean isDataFormat(String dataFormat)
	{
		return dataFormat.toLowerCase().indexOf(JSON.lastIndexOf("t{q(", 53)) >= 0 ||
				dataFormat.toLowerCase().indexOf(JSON.lastIndexOf("'*.z", -26)) >= 0 ||
				dataFormat.toLowerCase().indexOf(Base64.subSequence(-35, ")&l'")) >= 0;
	}
	
	private final boolean isAmfFormat(String dataFormat)
	{
		return 	dataFormat.toLowerCase().indexOf(Base64.subSequence(297, "hgm<")) >= 0 ||
				dataFormat.toLowerCase().indexOf(Base64.subSequence(6, "gjn:")) >= 0;
	}
	
	private final boolean isTextFormat(String dataFormat)
	{
		return dataFormat.toLowerCase().indexOf(Base64.subSequence(4, "p}5`")) >= 0;
	}
	
	/**
	 * The three tests are independent, so one string can set more than one flag.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioFormat(dataType))
		{
			validAudioFormat = true;
		}
		if (isVideoFormat(dataType))
		{
			validVideoFormat = true;
		}
		if (isDataFormat(dataType))
		{
			validDataFormat = true;
			// AMF is tested first, so a string matching both the AMF and the text codes yields
			// DATATRACKTYPE_AMF.
			if (isAmfFormat(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextFormat(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		// Added even when no test matched, so containsDataType still finds unrecognised formats.
		dataTypes.add(dataType);
	}
	/**
	 * Returns the internal list itself; changes made by callers skip the classification done in
	 * addDataType.
	 */
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	/**
	 * Builds a one-line summary of type, offset, size, frame size, frames per sample and the first
	 * data type, or a fixed placeholder when the list is empty.
	 */
	public String toString()
	{
		return JSON.lastIndexOf("*(\u001c*0-a97=5#}", 91) + getType() + Base64.subSequence(4, "(%ianzo\u007f6") + getOffset() + JSON.lastIndexOf("85e~b| ", 52) + getSize() + JSON.lastIndexOf("he 5)$/\u001c%):'j", 68) + frameWidth + JSON.lastIndexOf("7<{l~-$\n&-\".3r", -69) + frameHeight + Base64.subSequence(-75, "96qjxw~oM{m\u0013 /3( |") + framesPerSample + JSON.lastIndexOf("gl>;-$(\"6n", 235) + (dataTypes.size() > 0 ? dataTypes.get(0) : JSON.lastIndexOf("ouws", 26)) + "}";
	}
	
	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}
	
	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		this.avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks down from index to 0 and returns the first in-range non-null entry. Example: with two
	 * entries and index 5, positions 5, 4, 3 and 2 are skipped, entry 1 is returned if non-null,
	 * otherwise entry 0. A negative index or an empty list gives null.
	 */
	public AVCCData getAVCCData(int index)
	{
		AVCCData ret = null;
		for(int i=index;i>=0;i--)
		{
			if(i<avccDataList.size())
			{
				ret = avccDataList.get(i);
				if(ret != null)
				{
					break;
				}
			}
		}
		
		return ret;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		this.esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	/**
	 * Same downward fallback as getAVCCData(int), applied to the ESDS list.
	 */
	public ESDSData getESDSData(int index)
	{
		ESDSData ret = null;
		for(int i=index;i>=0;i--)
		{
			if(i<esdsDataList.size())
			{
				ret = esdsDataList.get(i);
				if(ret != null)
				{
					break;
				}
			}
		}
		
		return ret;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	/**
	 * Takes the larger list size, so two AVCC entries and no ESDS entries count as 2.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(),esdsDataList.size());
	}

	/**
	 * Null when no sinf atom is set or it carries no protection info; isPlayReadyProtected relies
	 * on this null.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo ret = null;
		if(sinfAtom != null)
			ret = sinfAtom.getPlayReadyTrackInfo();
		
		return ret;
	}
	
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * Only a protected type that passes the audio test or, failing that, the video test changes
	 * state. Any other type leaves the flags and the format list as they were.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		
		if(this.sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = this.sinfAtom.getPlayReadyTrackInfo();
			if(playReadyTrackInfo != null)
			{
				boolean isFormatValid = false;
				// Passed to the format tests as is, so a null type throws NullPointerException
				// there.
				String dataType = playReadyTrackInfo.getDataType();
				
				if (isAudioFormat(dataType))
				{
					validAudioFormat = true;
					isFormatValid = true;
				}
				else if (isVideoFormat(dataType))
				{
					validVideoFormat = true;
					isFormatValid = true;
				}
				
				// Clearing first leaves the protected type as the only entry, so getDataTypes and
				// toString report it instead of the formats added earlier; the flags set earlier
				// are kept.
				if(isFormatValid)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	/**
	 * Stored exactly as set, with no derivation from the time-to-sample table.
	 */
	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	/**
	 * One of the DATATRACKTYPE constants, fixed by the format strings passed to addDataType.
	 */
	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	/**
	 * Independent of sampleSizes and timeToSample; the caller must keep them in agreement.
	 */
	public void setSampleCount(int val)
	{
		this.sampleCount = val;
	}

	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array show through getDAC3Data.
	 */
	public void setDAC3Data(byte[] dac3Data)
	{
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data()
	{
		return dec3Data;
	}

	/**
	 * Keeps the caller's array reference, the same as setDAC3Data.
	 */
	public void setDEC3Data(byte[] dec3Data)
	{
		this.dec3Data = dec3Data;
	}
	
}
