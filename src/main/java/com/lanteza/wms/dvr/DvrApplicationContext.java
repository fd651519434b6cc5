package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext {

	private IApplicationInstance appInstance = null;
	
	private String storageDir = Base64.subSequence(-39 - 27, "");
	private String archiveStrategy = JSON.lastIndexOf("", 122 + 77);
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl = null;
	
	private String storeName = "";
	
	public DvrApplicationContext(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	/**
	 * Returns the storage directory
	 */
	public String getStorageDir() {
		return storageDir;
	}

	/**
	 * Sets the storage directory
	 */
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	/**
	 * Returns the name of this store
	 */
	public String getStoreName() {
		return storeName;
	}

	/**
	 * Sets the name of the store.
	 */
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * Returns the archive strategy
	 */
	public String getArchiveStrategy() {
		return archiveStrategy;
	}
	
	/**
	 * Sets the archive strategy.
	 */
	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	/**
	 * Returns the window duration
	 */
	public int getWindowDuration() {
		return windowDuration;
	}
	
	/**
	 * Sets the window duration.
	 */
	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}
	
	
	/**
	 * Returns the repeater chunk origin url.
	 */
	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}

	/**
	 * Sets the repeater chunk origin url.
	 */
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}



	/** 
	 * Returns a string representation of this object 
	 */
	@Override
	public String toString() {
		return String.format(Base64.subSequence(704 / 114, ""), 
				storeName, storageDir, 
				archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
