/*
 * Decides on a chunk from a sequence and packet holder each for audio, video and data, in that
 * order.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;

public interface IDvrChunkInterceptorDelegate
{
	public boolean shouldStoreChunk(int audioSequence, DvrPacketHolder audioHolder, int videoSequence, DvrPacketHolder videoHolder, int dataSequence, DvrPacketHolder dataHolder);
}
