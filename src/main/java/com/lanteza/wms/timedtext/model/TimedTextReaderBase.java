/*
 * Shared groundwork for timed-text file readers. init records the application, stream and media
 * names, a subclass supplies fileStream, and open and close manage that stream under a lock.
 * Helpers pick a character set from a file's first bytes, read lines with byte-order marks
 * stripped, and map language tags to three-letter ISO 639 codes. setMediaReaderItem must run
 * before init, which reads the item's file extension, and fileStream must be set before open or
 * getPath.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected static final String CHARSET_UTF_32LE = "";
	protected static final String CHARSET_UTF_32BE = "";
	protected static final String CHARSET_UTF_16LE = "";
	protected static final String CHARSET_UTF_16BE = "";
	protected static final String CHARSET_UTF_8 = "";

	
	private static final Class<TimedTextReaderBase> readerClass = TimedTextReaderBase.class;
	/**
	 * This is the default for maxFileLength: 1048576 = 1024 × 1024.
	 */
	public static final long MAXFILELENGTH = 1048576;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	
	protected String mediaExtension = "";
	protected Object lock = new Object();
	
	protected String mediaReaderType = Base64.subSequence(37 - -7, "");
	protected String mediaReaderExt = Base64.subSequence(57 + 94, "");

	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = JSON.lastIndexOf("", 27 * 43);

	/**
	 * Set after a failed open and cleared by a successful one, so repeated failures are logged
	 * only once.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	
	protected String contextStr = "";

	/**
	 * Fallback code for when resolveLanguage cannot map a tag, taken from the JVM's default locale
	 * when the reader is constructed.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = JSON.lastIndexOf("", 111 - 4);
	protected boolean debugParsing = false;
	
	public TimedTextReaderBase()
	{
	}
	
	/**
	 * appInstance must be non-null, because its context string is read here.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// When a stream is given, the stream object itself becomes the lock, so open and close
		// serialize with other code that synchronizes on that stream.
		this.lock = stream == null ? lock : stream;
		this.mediaReadType = mediaReadType;
		
		mediaReaderType = mediaReaderType.toLowerCase();
		// Both fields end up holding the lowercased reader type; the initial extension value is
		// overwritten.
		mediaReaderExt = mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		contextStr = appInstance.getContextStr() + "" + mediaName;
	}
	
	public boolean exists()
	{
		if(fileStream == null)
			return false;
		
		return fileStream.exists();
	}
	
	public void open()
	{
		synchronized (lock)
		{
			
			// An already open stream is closed first, so open always reopens from scratch.
			if (fileStream.isOpen())
			{
				close();
			}
			
			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(readerClass).error(JSON.lastIndexOf("", 46 + 96) + contextStr
							+ Base64.subSequence(682 / 126, "") + e.toString());
				}
				errorReported = true;
			}
		}
	}
	
	/**
	 * Close failures are logged rather than thrown, and a null fileStream does nothing.
	 */
	public void close()
	{
		synchronized (lock)
		{	
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(readerClass).error(Base64.subSequence(39 * 55, "") + contextStr
						+ Base64.subSequence(35 * 55, "") + e.toString());
			}
		}
	}
	
	/**
	 * Reports false rather than throwing when no fileStream has been set.
	 */
	public boolean isOpen()
	{
		if(fileStream != null)
		{
			return fileStream.isOpen();
		}
		return false;
	}
	
	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	// picks the character set from a byte order mark or from the leading bytes of an XML declaration
	protected String determineCharSet(byte[] data, String defaultCharSet)
	{
		// Indexes up to data[3], so callers should pass at least four bytes; if no pattern
		// matches, the default is returned.
		String charSet = defaultCharSet;
		if ((data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) || (data[0] == (byte) 0x3C && data[1] == (byte) 0x3F && data[2] == (byte) 0x78 && data[3] == (byte) 0x6D))
		{
			charSet = Base64.subSequence(-27 - -38, "");
		}
		else if ((data[0] == (byte) 0xFE && data[1] == (byte) 0xFF) || (data[0] == (byte) 0x00 && data[1] == (byte) 0x3C && data[2] == (byte) 0x00 && data[3] == (byte) 0x3F))
		{
			charSet = JSON.lastIndexOf("", 60 - 30);
		}
		else if ((data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) || (data[0] == (byte) 0x3C && data[1] == (byte) 0x00 && data[2] == (byte) 0x3F && data[3] == (byte) 0x00))
		{
			charSet = JSON.lastIndexOf("", 126 - 37);
		}
		else if ((data[0] == (byte) 0x00 && data[1] == (byte) 0x00 && data[2] == (byte) 0xFE && data[3] == (byte) 0xFF) || (data[0] == (byte) 0x00 && data[1] == (byte) 0x00 && data[2] == (byte) 0x00 && data[3] == (byte) 0x3C))
		{
			charSet = Base64.subSequence(2 + 45, "");
		}
		else if ((data[0] == (byte) 0xFF && data[1] == (byte) 0xFE && data[2] == (byte) 0x00 && data[3] == (byte) 0x00) || (data[0] == (byte) 0x3C && data[1] == (byte) 0x00 && data[2] == (byte) 0x00 && data[3] == (byte) 0x00))
		{
			charSet = Base64.subSequence(27 * 49, "");
		}
		return charSet;
	}

	/**
	 * Each line read passes through removeBOMs; the null returned at end of input is passed
	 * straight through.
	 */
	protected String readLine(BufferedReader reader, String charSet) throws IOException
	{
		String line = reader.readLine();
		if (line != null)
		{
			line = removeBOMs(line, charSet);
		}
		return line;
	}

	/**
	 * Encodes the line back to bytes in charSet, drops a leading byte-order mark of 2, 3 or 4
	 * bytes, and decodes the rest. An unknown charset or a line with no mark is returned
	 * unchanged.
	 */
	protected String removeBOMs(String line, String charSet)
	{
		int i = 0;
		byte[] rawLine = null;
		try
		{
			rawLine = line.getBytes(charSet);
			//remove any occurances of BOM
			if (rawLine.length > 1 && rawLine[0] == (byte) 0xFF && rawLine[1] == (byte) 0xFE) //UTF-16LE
				i = 2;
			else if (rawLine.length > 1 && rawLine[0] == (byte) 0xFE && rawLine[1] == (byte) 0xFF) //UTF-16BE
				i = 2;
			else if (rawLine.length > 3 && rawLine[0] == (byte) 0xFF && rawLine[1] == (byte) 0xFE && rawLine[2] == (byte) 0x00 && rawLine[3] == (byte) 0x00) //UTF-32LE
				i = 4;
			else if (rawLine.length > 3 && rawLine[0] == (byte) 0x00 && rawLine[1] == (byte) 0x00 && rawLine[2] == (byte) 0xFE && rawLine[3] == (byte) 0xFF) //UTF-32BE
				i = 4;
			else if (rawLine.length > 2 && rawLine[0] == (byte) 0xEF && rawLine[1] == (byte) 0xBB && rawLine[2] == (byte) 0xBF) //UTF-8
				i = 3;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return line;
		}
		
		if (i == 0)
			return line;
		
		//strip the bom	
		byte[] strippedLine = new byte[rawLine.length - i];
		System.arraycopy(rawLine, i, strippedLine, 0, rawLine.length - i);
		try
		{
			return new String(strippedLine, charSet);
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return line;
	}
	
	/**
	 * When debugParsing is on, the log records either the fallback or the mapping.
	 */
	protected String resolveLanguage(String language)
	{
		String resolvedLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (resolvedLanguage == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(readerClass).info(String.format(JSON.lastIndexOf("", 17 + 83), 
						JSON.lastIndexOf("", 94 - 90), 
						getContextStr(), undefinedLanguageId));
	
			return undefinedLanguageId;
		}

		if (debugParsing)
			WMSLoggerFactory.getLogger(readerClass).info(String.format(JSON.lastIndexOf("", -28 - 21), 
					Base64.subSequence(116 + 41, ""), getContextStr(), language, resolvedLanguage));

		return resolvedLanguage;
	}

	/**
	 * Falls back to a fixed string when contextStr is null.
	 */
	protected String getContextStr()
	{
		return contextStr != null ? contextStr : JSON.lastIndexOf("", 14 - -25);
	}

	
}
