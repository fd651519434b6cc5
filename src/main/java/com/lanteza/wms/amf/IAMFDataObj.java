package com.lanteza.wms.amf;

/**
 * Named-member AMF values (objects and mixed arrays).
 */
public interface IAMFDataObj
{
	public AMFData get(String key);

	/**
	 * AMFDataObj stores a null value as an AMF null item.
	 */
	public void put(String key, AMFData data);

	public void put(String key, String value);

	public AMFData remove(String key);
}
