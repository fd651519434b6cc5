/*
 * Accepts an overlay frame under an integer overlay id.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame);
}
