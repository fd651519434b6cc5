/*
 * Declares one named slot of a shared object, holding AMF data set from an AMFData value or
 * serialized bytes, a last operation and client id, and a flush that writes with a prefix.
 */
package com.lanteza.wms.sharedobject;

import java.io.PrintWriter;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{

	public AMFData getData();

	public void setData(byte[] dataBytes);

	public void setData(byte[] dataBytes, AMFDataContextDeserialize context);

	public void setData(AMFData dataValue);

	public String getName();

	public void setName(String nameValue);

	/**
	 * The slot keeps its own version, which incSlotVersion changes, apart from the shared object
	 * version that setSoVersion stores.
	 */
	public int getSlotVersion();

	public void setSlotVersion(int versionValue);

	public void incSlotVersion();

	public int getSoVersion();

	public void setSoVersion(int versionValue);

	public int getLastOperation();

	public void setLastOperation(int operValue);

	public int getLastClientId();

	public void setLastClientId(int clientId);

	public void flush(PrintWriter writer, String prefix);
}
