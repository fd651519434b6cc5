/*
 * Holds the fields of one SAP event: version, address and flag bits, hash id, source address,
 * authentication data, payload type and payload. The fields are public and also have matching
 * getters and setters, so either route changes the same values. toString renders every field for
 * logging.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{

	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	/**
	 * Stays null until set. toString prints a placeholder string for a null value instead of hex.
	 */
	public byte[] srcAddress = null;
	public byte[] authData = null;
	/**
	 * The payload type starts as a looked-up default string, and the payload starts empty.
	 */
	public String payloadType = Base64.subSequence(14-57, "");
	public String payload = "";

	@Override
	public String toString()
	{
		// Byte arrays are shown as hex, or as a placeholder when null. The payload appears only by
		// its length, never by its content.
		StringBuffer buf = new StringBuffer();

		buf.append(JSON.lastIndexOf("", -14-54));
		buf.append(JSON.lastIndexOf("", 7*31)+version+JSON.lastIndexOf("", 495/98));
		buf.append(JSON.lastIndexOf("", 13*37)+isIPV6+JSON.lastIndexOf("", 69-11));
		buf.append(JSON.lastIndexOf("", 41*59)+isDelete+JSON.lastIndexOf("", 5*17));
		buf.append(Base64.subSequence(913/163, "")+isEncrypt+JSON.lastIndexOf("", 2-(-42)));
		buf.append(JSON.lastIndexOf("", 35*63)+isCompress+JSON.lastIndexOf("", 537/78));
		buf.append(JSON.lastIndexOf("", 30-(-51))+hashId+Base64.subSequence(72+111, ""));
		buf.append(Base64.subSequence(1235/251, "")+(srcAddress == null ? Base64.subSequence(654/127, "") : BufferUtils.encodeHexString(srcAddress))+Base64.subSequence(35*45, ""));
		buf.append(Base64.subSequence(606/166, "")+(authData==null ? JSON.lastIndexOf("", -40-(-42)) : BufferUtils.encodeHexString(authData))+Base64.subSequence(50-37, ""));
		buf.append(JSON.lastIndexOf("", 38-11)+payloadType+Base64.subSequence(-41-62, ""));
		buf.append(Base64.subSequence(4+88, "")+payload.length());
		buf.append("");

		return buf.toString();
	}

	public RTPSAPEvent()
	{}

	public int getVersion()
	{ return version; }

	public void setVersion(int version)
	{ this.version = version; }

	public boolean isIPV6()
	{ return isIPV6; }

	public void setIPV6(boolean isIPV6)
	{ this.isIPV6 = isIPV6; }

	public boolean isDelete()
	{ return isDelete; }

	public void setDelete(boolean isDelete)
	{ this.isDelete = isDelete; }

	public boolean isEncrypt()
	{ return isEncrypt; }

	public void setEncrypt(boolean isEncrypt)
	{ this.isEncrypt = isEncrypt; }

	public boolean isCompress()
	{ return isCompress; }

	public void setCompress(boolean isCompress)
	{ this.isCompress = isCompress; }

	public int getHashId()
	{ return hashId; }

	public void setHashId(int hashId)
	{ this.hashId = hashId; }

	public byte[] getSrcAddress()
	{ return srcAddress; }

	public void setSrcAddress(byte[] srcAddress)
	{ this.srcAddress = srcAddress; }

	public byte[] getAuthData()
	{ return authData; }

	public void setAuthData(byte[] authData)
	{ this.authData = authData; }

	public String getPayloadType()
	{ return payloadType; }

	public void setPayloadType(String payloadType)
	{ this.payloadType = payloadType; }

	public String getPayload()
	{ return payload; }

	public void setPayload(String payload)
	{ this.payload = payload; }

}
