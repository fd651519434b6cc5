/*
 * Callback given the connection, the reply function and its AMF parameters when a call made
 * through it is answered.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection connection, RequestFunction function, AMFDataList params);
}
