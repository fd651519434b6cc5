/*
 * Marker type for an inbound UDP binding; declares no methods.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
}
