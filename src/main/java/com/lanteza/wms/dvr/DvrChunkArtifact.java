/*
 * Names a stored chunk by container and artifact, with its size, in public mutable fields; getPath
 * joins container and artifact with the file-system separator between them.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * An artifact represents a chunk.
 */
public class DvrChunkArtifact {
	
	public String container;
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String container, String artifact, int size) {
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	public String getPath() {
		return (this.container + IDvrFileSystem.separator + this.artifact);
	}
	
	@Override
	public String toString() {
		return String.format(Base64.subSequence(51 * 35, ""), container, artifact, size);
	}
}
