/*
 * Mutable holder for per-track encryption settings: data type string, algorithm id, IV size and
 * key id. The setters store what they are given without validating it, and setKeyID keeps the
 * caller's array.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.JSON;

public class PlayReadyTrackInfo
{
	private String dataType = JSON.lastIndexOf("", 99 + 46);
	/**
	 * Zero until set, the same value as ALGORITHMID_NONE in PlayReadyKeyInfo.
	 */
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;


	
	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	
	public int getAlgorithmID()
	{
		return algorithmID;
	}
	
	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}
	
	public int getIvSize()
	{
		return ivSize;
	}
	
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	
	public byte[] getKeyID()
	{
		return keyID;
	}
	
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
}
