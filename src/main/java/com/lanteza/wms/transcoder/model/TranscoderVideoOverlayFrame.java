/*
 * Loads an overlay image from a file, or takes raw pixels, into a TranscoderNativeVideoFrame with
 * four bytes per pixel, along with its placement, opacity and enabled flag. The image path is
 * resolved once, expanding variables from the vhost and application, and is cached until the path
 * changes. isImageFileUpdated compares the file's modification time with the one saved by
 * loadImage, so a caller can poll it and then call loadImage with reload set. loadImage also
 * tracks a load state, so a run of failures is logged once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 此类是有关叠加层图片信息 { videoFrame, imagePath, lastModDate };
 */

public class TranscoderVideoOverlayFrame
{
	/**
	 * INIT before any attempt, then SUCCESS or FAILURE after each loadImage call; only changes
	 * between these states produce log lines.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;

	/**
	 * videoFrame.dstX
	 *         .dstY
	 *         .dstWidth
	 *         .dstHeight
	 *         .dstAlign
	 *         .fourcc
	 *         .width
	 *         .height
	 *         .stride
	 *         .frameStartOffset
	 *         .bytes - must be a byte[] with 4 bytes per pixel
	 * imagePath
	 * lastModDate
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	private String resolvedImagePath = null;
	public int opacity = 100;
	/**
	 * Starts at -1, so an existing file counts as updated until a successful load records its real
	 * time.
	 */
	public long lastModDate = -1;	// for file

	private Object lock = new Object();
	private boolean checkForUpdates = false;
	private boolean transparent = false;

	private int loadState = LOADSTATE_INIT;

	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			resolvedImagePath = null;
			transparent = false;
		}
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			resolvedImagePath = null;
			this.opacity = opacity;
			transparent = false;
			// An opacity of zero or less marks the overlay transparent before any image is read; a
			// later load keeps it so, because every scaled alpha then comes out at zero or below.
			if (this.opacity <= 0)
				transparent = true;
		}
	}

	public TranscoderVideoOverlayFrame(int width, int height, byte[] bytes)
	{
		synchronized(lock)
		{
			// Raw pixels are used as given: bytes must hold width*height*4 bytes, the stride is
			// width*4 (1280 for 320 pixels), and the destination size defaults to the source size.
			// No image path is set, so loadImage does not replace these pixels.
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(bytes);
			videoFrame.setStride(width << 2);
			videoFrame.setFrameStartOffset(0L);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}

	public boolean isGood()
	{
		synchronized(lock)
		{
			return videoFrame.hasBytes();
		}
	}

	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			String _resolvedImagePath = this.resolvedImagePath;
			// The first call fixes the resolved path; later calls return the cached value even for
			// a different appInstance, until setImagePath clears it.
			if (_resolvedImagePath == null)
			{
				_resolvedImagePath = this.imagePath;
                if(_resolvedImagePath.indexOf("")>=0) {
                    // expand environment variables in the configured path
                    Map<String, String> props = new HashMap<String, String>();
                    // Values come from the vhost name and home path when a vhost exists, and from
                    // the application and instance names.
                    IVHost vhost = appInstance.getVHost();
                    if(vhost != null) {
                        props.put(Base64.subSequence(43 * 15, ""), vhost.getName());
                        props.put(JSON.lastIndexOf("", -23 + 109), vhost.getHomePath());
                    }

                    props.put(Base64.subSequence(-21 - -5, ""), appInstance.getApplication().getName());
                    if(this != null)
                        props.put(JSON.lastIndexOf("", -48 - -43), appInstance.getName());
                    _resolvedImagePath = SystemUtils.expandEnvironmentVariables(_resolvedImagePath,props);
                }

			    this.resolvedImagePath = _resolvedImagePath;
			}
			return _resolvedImagePath;
		}
	}

	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		// Stays false when no path is set, the file is missing, or an exception occurs; exceptions
		// are logged, not thrown.
		boolean isUpdated = false;

		try
		{
			synchronized (lock)
			{
				if (imagePath != null)
				{
					String imgPath = resolveImagePath(appInstance);
					File imgFile = new File(imgPath);

					if (imgFile.exists())
					{
						isUpdated = imgFile.lastModified() != lastModDate;
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("", 124 + 29)+ex.toString());
		}
		return isUpdated;
	}

	public boolean loadImage(IApplicationInstance appInstance, boolean reload)
	{
		boolean result = false;
		String imgPath = null;
		String errorMessage = null;

		try
		{
			synchronized (lock)
			{
				// Decodes only when a reload is asked for or no pixels are held yet; otherwise
				// result stays false and the state handling below treats the call as a failed
				// load.
				if ((reload || !videoFrame.hasBytes()) && imagePath != null)
				{
					imgPath = resolveImagePath(appInstance);
					File imgFile = new File(imgPath);

					if (!imgFile.exists())
						errorMessage = JSON.lastIndexOf("", 49 * 25);
					else
					{
						// ImageIO.read returns null when no installed reader accepts the file,
						// which is reported with its own error text.
						BufferedImage image = ImageIO.read(imgFile);

						if (image == null)
							errorMessage = JSON.lastIndexOf("", 47 - -55);
						else
						{
							// Saved as soon as decoding succeeds, so isImageFileUpdated treats
							// this file version as seen even if the conversion below throws.
							lastModDate = imgFile.lastModified();

							int width = image.getWidth();
							int height = image.getHeight();

							// Four bytes per pixel in row order; multiplication binds tighter than
							// the shift, so 320x240 needs 320*240<<2 = 307200 bytes.
							byte[] bytes = new byte[width * height << 2];
							boolean isAlphaZero = true;

							int i = 0;

							for (int y = 0; y < height; y++)
							{
								for (int x = 0; x < width; x++)
								{
									int rgba = image.getRGB(x, y);

									// getRGB returns a packed ARGB int, so each pixel is written
									// as blue, green, red, then alpha.
									bytes[(i << 2)+0] = (byte)(rgba & 0xff);
									bytes[(i << 2)+1] = (byte)((rgba >> 8) & 0xff);
									bytes[(i << 2)+2] = (byte)((rgba >> 16) & 0xff);

									int alpha = (rgba >> 24) & 0xff;

									// Opacity scales each alpha: alpha 200 at opacity 50 becomes
									// 100, while at 100 or more the alpha is kept.
									if (opacity < 100)
										alpha = alpha * opacity / 100;
									if (alpha > 0)
										isAlphaZero = false;

									bytes[(i << 2)+3] = (byte)alpha;
									i++;
								}
							}

							// An image with no pixels leaves the previous transparent flag as it
							// was.
							if (i > 0)
							{
								transparent = isAlphaZero;
							}
							// A destination size set earlier is kept; only an unset one (zero or
							// less) takes the image size.
							if (videoFrame.getDstWidth() <= 0)
								videoFrame.setDstWidth(width);
							if (videoFrame.getDstHeight() <= 0)
								videoFrame.setDstHeight(height);

							videoFrame.setFourcc(1095911234L);
							videoFrame.setBytes(bytes);
							videoFrame.setStride(width << 2);
							videoFrame.setFrameStartOffset(0L);
							videoFrame.setWidth(width);
							videoFrame.setHeight(height);

							result = true;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			errorMessage = ex.toString();
		}

		if (result)
		{
			// A success after a failure logs an info line with the path; other successes log
			// nothing.
			switch (loadState)
			{
				case LOADSTATE_FAILURE:
					WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.subSequence(108 + 80, "") + imgPath + Base64.subSequence(64 + 90, ""));
					break;
			}
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			switch (loadState)
			{
				// Only the first failure after INIT or SUCCESS logs a warning with the path and
				// error, using a generic message when none was set; later failures stay silent
				// until a success.
				case LOADSTATE_INIT:
				case LOADSTATE_SUCCESS:
					if (errorMessage == null)
						errorMessage = Base64.subSequence(82 - 23, "");
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.lastIndexOf("", 24 - -10) + imgPath + JSON.lastIndexOf("", 19 - -34) + errorMessage);
					break;
			}
			loadState = LOADSTATE_FAILURE;
		}

		return result;
	}

	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			resolvedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}

	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	/**
	 * Returns whether the image is fully transparent
	 */
	public boolean isTransparent()
	{
		return transparent;
	}
}
