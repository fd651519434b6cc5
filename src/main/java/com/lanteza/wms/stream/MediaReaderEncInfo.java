/*
 * Holds a stream's encryption method and its PlayReady decryption keys, indexed by the hex string
 * of each key's id.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo
{
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;

	private int encMethod = METHOD_NONE;
	
	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap<String, PlayReadyKeyInfo>();
	
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo keyInfo)
	{
		// Keys without an id are all stored under one fixed string, so a second key without an id
		// replaces the first; a repeated id also replaces the earlier entry.
		String key = JSON.lastIndexOf("", 29 * 39);
		byte[] keyId = keyInfo.getKeyId();
		if (keyId != null)
			key = BufferUtils.encodeHexString(keyId);
		
		playReadyKeys.put(key, keyInfo);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}
	
	/**
	 * With a null key it returns whichever entry the HashMap iterates first, which is predictable
	 * only when a single key is held. With no keys or an unknown key it returns null.
	 */
	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String key)
	{
		PlayReadyKeyInfo decryptor = null;
		if (key == null)
		{
			if (playReadyKeys.size() > 0)
				decryptor = playReadyKeys.values().iterator().next();
		}
		else
		{
			decryptor = playReadyKeys.get(key);
		}
		return decryptor;
	}
	
	public int getEncMethod() {
		return encMethod;
	}
	
	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}
}
