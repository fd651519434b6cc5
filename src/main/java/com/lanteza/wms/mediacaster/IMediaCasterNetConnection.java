/*
 * Gives access to the NetConnection held by an implementing media caster.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();
}
