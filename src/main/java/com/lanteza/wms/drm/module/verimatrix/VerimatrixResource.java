/*
 * Describes one key position of a stream resource for the cupertino or smooth type, and holds the
 * key material fetched for it. Equality compares name, position, channel and type, the same four
 * inputs that build the position id keying the prefetch cache. The key, location and smooth fields
 * are filled from a key server response.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;

import java.util.Objects;

public class VerimatrixResource
{
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH  = 2;		
	
	int resourceType = RESOURCE_TYPE_CUPERTINO;

	String resourceName = null;
	long   position = 0l;
	String channelName = null;
	
	byte[] key = null;
	String location = null;
	String locationBase = null;
	
	/**
	 * Milliseconds since the epoch of the last fetch or prefetch hit; it stays -1 until a key is
	 * stored.
	 */
	long   lastUsedTime = -1l;
	
	// smooth
	String keyId = null;
	String laUrl = null;
	String lauUrl = null;
	String auxiliaryText = null;
	
	public VerimatrixResource()
	{
	}
	
	public VerimatrixResource(String resourceName, long position, String channelName)
	{
		this.resourceName = resourceName;
		this.position = position;
		this.channelName = channelName;
		this.resourceType = RESOURCE_TYPE_CUPERTINO;
	}
	
	public VerimatrixResource(String resourceName, long position, String channelName, int resourceType)
	{
		this.resourceName = resourceName;
		this.position = position;
		this.channelName = channelName;
		this.resourceType = resourceType;
	}

	/**
	 * Null names and channels match each other through Objects.equals, and any argument that is
	 * not a VerimatrixResource gives false.
	 */
	public boolean equals(Object o)
	{
		boolean r = false;
		
		if (o instanceof VerimatrixResource)
		{
			VerimatrixResource v = (VerimatrixResource) o;
			r = (Objects.equals(this.resourceName, v.resourceName) &&
				 this.position == v.position && 
				 Objects.equals(this.channelName, v.channelName) &&
				 this.resourceType == v.resourceType);
		}
		
		return r;
	}

	/**
	 * Joins channel, resource and position with colons and ends with a type-specific suffix;
	 * channel ch1, resource r and position 5 give ch1:r:5: plus the suffix. The prefetch runner
	 * finds a cached key only when this and the instance form yield the same text.
	 */
	public static String getPositionId(String resourceName, long position, String channelName, int resourceType)
	{
		return channelName + ":" + resourceName + ":" + position + ":" + ((resourceType == RESOURCE_TYPE_SMOOTH) ? Base64.subSequence(-56 - -12, "'898,1") : Base64.subSequence(29 * 5, ""));
	}
	
	public String getPositionId()
	{
		return channelName + ":" + resourceName + ":" + position + ":" + ((resourceType == RESOURCE_TYPE_SMOOTH) ? Base64.subSequence(65 - 5, "") : Base64.subSequence(204 / 46, ""));
	}

	
}
