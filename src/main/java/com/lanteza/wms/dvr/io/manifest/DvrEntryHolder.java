/*
 * Plain mutable record of one parsed container-manifest entry. DvrManifestContainerParser fills it
 * from an element's attributes, and DvrManifestReader reads its public fields by type code.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder {
	public int index = 0;
	public int type = 0;
	public long start = 0L;
	public long stop = 0L;
	public int size = 0;
	public String path = null;

	public String audioCodec = null;
	public String videoCodec = null;
	
	public String metadata = null;
	
	public long dvrTime = 0L;
	public long packetTime = 0L;
	public long utcTime = 0L;
	public int chunkIndex = 0;
	
	public String name = null;
	public String encBase64 = null;
	
	/**
	 * Copies each argument into its field. chunkIndex comes before utcTime here, the reverse of
	 * the field order, so positional callers must keep this order.
	 */
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64) {
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}
	
	@Override
	public String toString() {
		// Puts every field on one line through a looked-up format string; the reader's warning for
		// an unknown type prints this.
		return String.format(Base64.subSequence(66 + 10, ""), index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}

}
