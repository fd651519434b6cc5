/*
 * Encryption details with a type, which can be cloned and serialized to bytes of a reported size.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public Object clone() throws CloneNotSupportedException;
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
}
