/*
 * Callback that receives raw bytes read from a media caster's source.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterDataReceiver
{
	public void addData(byte[] buffer, int offset, int length);
}
