/*
 * Receives an encoded packet holder handed on for sorting.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder);
}
