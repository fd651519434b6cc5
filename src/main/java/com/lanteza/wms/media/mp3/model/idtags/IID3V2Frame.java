package com.lanteza.wms.media.mp3.model.idtags;

/**
 * A frame that reports its size and map key and writes itself into a byte array.
 */
public interface IID3V2Frame
{
	/**
	 * @return the key the frame is stored under in ID3Frames
	 */
	public String getMapIdStr();

	/**
	 * @return the frame size including its header
	 */
	public int getSize();

	/**
	 * @return the number of bytes written
	 */
	public int serialize(byte[] bytes, int start);
}
