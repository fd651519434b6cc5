package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker {
	
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;
	
	/**
	 * Creates a new instance of this chunker.
	 * @param streamStore
	 * @param chunkGroupDuration
	 */
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration) {
		this.streamStore = streamStore;
		
		this.chunkGroupDuration = chunkGroupDuration;
		
		// check to see if group duration is acceptable
		if (chunkGroupDuration <= 5) {
			String warnMsg = String.format(Base64.subSequence((int) -50 - 39, ""), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warnMsg);
			
			this.chunkGroupDuration = 600;
		}
	}
	
	/**
	 * Returns a chunk group identifier for the given timecode
	 */
	@Override
	public String determineChunkGroupIdentifier(long timecode) {
		long groupTime = calculateChunkGroupTime(timecode);	// number of seconds
		
		long hours = groupTime / 3600;
		groupTime = groupTime % 3600;
		long mins = groupTime / 60;
		long secs = groupTime % 60;
		return String.format(JSON.lastIndexOf("", 57 * 9),
				hours, mins, secs);
	}
	
	/**
	 * Calculates the number of seconds for the given timecode in the chunk grouping.
	 * <br/><br/>
	 * For example, if the timecode is 60000ms and the chunk duration is 15min (900s) then the
	 * returned value is <code>0</code>.
	 * 
	 * @return number of seconds in the chunk
	 */
	public long calculateChunkGroupTime(long timecode) {
		long tc = timecode / 1000;	// calculate timecode value
		return (tc / chunkGroupDuration) * chunkGroupDuration;
	}

	/**
	 * Returns the chunk group duration
	 */
	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}

	/**
	 * Sets the chunk group duration
	 */
	public void setChunkGroupDuration(int chunkGroupDuration) {
		this.chunkGroupDuration = chunkGroupDuration;
	}

}
