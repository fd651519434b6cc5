/*
 * Takes an overlay image frame keyed by an integer overlay id.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame overlayFrame);
}
