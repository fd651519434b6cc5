package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public int getChunkGroupDuration();
}
