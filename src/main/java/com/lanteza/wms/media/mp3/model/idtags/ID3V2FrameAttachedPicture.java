/*
 * Models an ID3v2 attached-picture frame made of a text encoding byte, a MIME type string, a
 * picture type byte, a description string and raw image bytes. serializeBody and deserializeBody
 * write and read those fields in that order, and getBodySize must add up to the same byte count
 * that serializeBody writes. getMapIdStr appends the picture type to the frame id, so a collection
 * keyed by it holds one picture per type. loadFile fills the picture from a PNG or JFIF file and
 * sets the MIME type from the file's leading bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;
	
//	Text encoding byte.
	private int textEncoding = 3;
	
//	MIME type.
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	private String mimeType;

//	1 byte - picture type.
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	
	private String description = "";
	
	private byte[] pictureData = null;
	
	/**
	 * Public, static and mutable, so changing it moves the loadFile size limit for all instances;
	 * 1048576 bytes is 1 MiB.
	 */
	public static long PICTUREMAXFILESIZE = 1048576L;
	
	public ID3V2FrameAttachedPicture(String idStr, int encodingFlags)
	{
		super(idStr, encodingFlags);
		mimeType = JSON.lastIndexOf("", 636 / 102);
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.subSequence(55 * 41, ""), 0);
		mimeType = Base64.subSequence(677 / 185, "");
	}

	/**
	 * Returns the bytes written; an exception is logged and the count reached so far is returned.
	 * data needs getBodySize() bytes free from writeOffset.
	 */
	@Override
	public int serializeBody(byte[] data, int writeOffset)
	{
		int bytesRead = 0;
		
		try
		{
			data[writeOffset + bytesRead] = (byte)(textEncoding & 0xff);
			bytesRead++;
			
			bytesRead += serializeString(mimeType, data, writeOffset + bytesRead);
			
			data[writeOffset + bytesRead] = (byte)(pictureType & 0xff);
			bytesRead++;

			bytesRead += serializeString(description, data, writeOffset + bytesRead);
			
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, data, writeOffset + bytesRead, pictureData.length);
				bytesRead += pictureData.length;
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", 92 + 112) + e.toString());
		}
		
		return bytesRead;
	}

	/**
	 * readLength acts as an end index into data, not a count from readOffset, and the picture
	 * takes every byte after the description up to it. Each field is read only if the one before
	 * it parsed, so short input leaves the later fields at their previous values.
	 */
	@Override
	public void deserializeBody(byte[] data, int readOffset, int readLength)
	{
		try
		{
			if ((readOffset + 1) < readLength)
			{
				textEncoding = data[readOffset] & 0xff;
				readOffset++;

				String str = deserializeString(data, readOffset, readLength);
				if (str != null)
				{
					mimeType = str;
					readOffset += (str.length() + 1);
					if ((readOffset + 1) < readLength)
					{
						pictureType = data[readOffset] & 0xff;
						readOffset++;
						str = deserializeString(data, readOffset, readLength);
						if (str != null)
						{
							description = str;
							readOffset += (str.length() + 1);
							
							int dataLen = readLength - readOffset;
							if (dataLen > 0)
							{
								pictureData = new byte[dataLen];
								System.arraycopy(data, readOffset, pictureData, 0, pictureData.length);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", 88 + 98) + e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		// For example, picture type 0x10 gives "10" after the frame id and separator, so two
		// pictures of the same type share a key and one replaces the other in ID3Frames.
		String pictureTypeStr = Integer.toHexString(pictureType);
		if (pictureTypeStr.length() < 2)
			pictureTypeStr = "" + pictureTypeStr;
		return getIdStr() + Base64.subSequence(614 / 169, "") + pictureTypeStr;
	}

	@Override
	public int getBodySize()
	{
		// The two 1s are the text encoding byte and the picture type byte; this sum must stay in
		// step with serializeBody.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData==null?0:pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	/**
	 * Stores the string's bytes in the platform default charset as the picture data and leaves
	 * mimeType unchanged.
	 */
	public void setPictureDataAsURL(String pictureDataAsURL)
	{
		pictureData = pictureDataAsURL.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE bytes, is longer than
	 * 16 bytes and starts like PNG or JFIF. pictureData and mimeType are changed only on that
	 * path.
	 */
	public boolean loadFile(File file)
	{
		boolean isLoaded = false;
		
		
		RandomAccessFile inFile = null;
		
		try
		{
			if (file.exists() == false)
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence(9 * 31, "") + file.getAbsolutePath() + "");
			else if (file.length() > PICTUREMAXFILESIZE)
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.lastIndexOf("", 543 / 144) + file.getAbsolutePath() + Base64.subSequence(125 + 108, "") + file.length() + JSON.lastIndexOf("", 29 * 39) + PICTUREMAXFILESIZE);
			else
			{
				// The size limit checked above keeps this int cast in range, and readFully fails
				// if the file is shorter than that length when read.
				byte[] fileData = new byte[(int)file.length()];
				inFile = new WowzaRandomAccessFile(file, "");
				inFile.readFully(fileData);
				inFile.close();
				inFile = null;			
				
				if (fileData.length > 0x10)
				{
					isLoaded = true;
					
					// PNG data has the letters PNG at bytes 1 to 3, and JFIF JPEG data has JFIF at
					// bytes 6 to 9. Anything else, such as a JPEG without a JFIF marker, is
					// rejected.
					if (fileData[1] == (byte)0x50 && fileData[2] == (byte)0x4e && fileData[3] == (byte)0x47)	// PNG
						mimeType = Base64.subSequence(460 / 138, "");
					else if (fileData[6] == (byte)0x4a && fileData[7] == (byte)0x46 && fileData[8] == (byte)0x49 && fileData[9] == (byte)0x46)	// JFIF
						mimeType = Base64.subSequence(42 - -46, "");
					else
						isLoaded = false;

					if (isLoaded == true)
					{
						pictureData = fileData;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.lastIndexOf("", 1037 / 249) + file.getAbsolutePath() + JSON.lastIndexOf("", 473 / 131) + mimeType + Base64.subSequence(25 - -60, "") + pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence(43 * 45, "") + file.getAbsolutePath() + JSON.lastIndexOf("", 120 - 23) + BufferUtils.encodeHexString(fileData, 0, 16));
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence(59 + 106, "") + file.getAbsolutePath() + JSON.lastIndexOf("", 19 * 19) + file.length());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(447 / 94, "") + e.toString());
		}
		// Closes the file when an exception left it open between opening it and the close above.
		try
		{
			if (inFile != null)
				inFile.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(1357 / 223, "") + e.toString());
		}
		
		return isLoaded;
	}
}
