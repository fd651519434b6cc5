/*
 * Loads the DVR primary manifest. retrieveManifest reads a fixed-name file through a text reader
 * built by DvrTextReaderFactory. parseMainManifest wraps that text and parses it as XML with
 * external entities and external DTD loading turned off. It then copies a version attribute and
 * six typed properties into a DvrManifestHolder. Failures yield null rather than throwing: read
 * failures are logged, parse failures are not.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Reader class name handed to DvrTextReaderFactory; the three-argument constructor replaces
	 * this default.
	 */
	protected String readerClass = Base64.subSequence(51 * 63, "");
	/**
	 * Context string of the application instance, used only in log messages; it stays empty when
	 * no instance is given.
	 */
	protected String contextStr = "";
	
	private IDvrFileSystem fileSystem = null;
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}
	
	/**
	 * Runs the two-argument constructor first, so the given reader class replaces the default
	 * after the context string is set.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Reads the text of the given manifest file.
	 */
	private final char[] readManifestText(String filename)
	{
		IDvrTextReader reader = null;
		char[] manifestText = null;
		try
		{
			// A null result is logged together with readerClass and makes this method return null.
			reader = DvrTextReaderFactory.createInstance(appInstance, this.readerClass, fileSystem, filename, null);
			if (reader != null)
			{
				// A missing file is only a warning; the method returns null without opening the
				// reader.
				if (!reader.exists())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -26 - 10), Base64.subSequence(49 * 45, ""), contextStr, filename));
					return null;
				}

				reader.open();

				// The whole file is read in one call into an array sized from reader.length(),
				// cast to int.
				manifestText = new char[(int) reader.length()];
				int rlen = reader.read(manifestText, 0, manifestText.length);
				// A short read, for example 800 of 1000 chars, counts as failure and returns null
				// rather than partial text.
				if (rlen != manifestText.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(76 - 64, ""), JSON.lastIndexOf("", 47 * 31), contextStr, rlen, manifestText.length));
					return null;
				}

				// Close failures are ignored because the text has already been fully read.
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
				}
				reader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-13 + 124, ""), Base64.subSequence(262 / 38, ""), contextStr, readerClass));
				return null;
			}
		}
		catch (Exception ex)
		{
			// After an exception the method still returns manifestText, which is null unless the
			// array was already allocated.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(15 + 115, ""), Base64.subSequence(115 + 10, ""), filename), ex);
			ex.printStackTrace();
		}
		
		return manifestText;
	}

	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder dvrManifest = null;
		try
		{
			String manifestFileName = JSON.lastIndexOf("", 18 + 30);
			// read the manifest file
			char[] manifestText = readManifestText(manifestFileName);
			// Null text comes from a missing file, a missing reader, a short read or an early
			// exception; each ends in an error log and a null result.
			if (manifestText != null)
			{
				dvrManifest = parseMainManifest(manifestText);
				return dvrManifest;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 44 + 99), JSON.lastIndexOf("", 1002 / 175)));
				return null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(604 / 177, ""), Base64.subSequence(6 - 5, "")), ex);
			ex.printStackTrace();
		}
		return dvrManifest;
	}
	
	protected DvrManifestHolder parseMainManifest(char[] manifestText)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		try
		{
			// Turning off external general and parameter entities and external DTD loading stops
			// the parser from fetching resources named in the manifest. A parser that rejects a
			// feature name keeps its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
			// parser does not support these features
		}
		DocumentBuilder db;
		DvrManifestHolder dvrManifestHolder = null;
		// The file text is placed between a fixed prefix and suffix, and the combined string is
		// what gets parsed.
		String manifestStr = JSON.lastIndexOf("", 670 / 110) + new String(manifestText) + Base64.subSequence(1105 / 162, "");
		try
		{
			// parse the manifest
			db = dbf.newDocumentBuilder();
			// getBytes() encodes with the platform default charset before the XML parser reads the
			// bytes.
			Document manifest = db.parse(new ByteArrayInputStream(manifestStr.getBytes()));

			NodeList mainlist = manifest.getElementsByTagName(Base64.subSequence(-3 + 22, ""));
			// If no element with this tag name exists, no holder is created and null is returned.
			if (mainlist != null && mainlist.getLength() > 0)
			{
				Node wmsDvrManifestNode = mainlist.item(0);

				// A missing version attribute makes getNamedItem return null; the resulting
				// NullPointerException is caught below, so the method returns null.
				String dvrManifestVersion = wmsDvrManifestNode.getAttributes().getNamedItem(JSON.lastIndexOf("", 1 - 2)).getNodeValue();
				dvrManifestHolder = new DvrManifestHolder(dvrManifestVersion);

				readBooleanProperty(manifest, dvrManifestHolder, Base64.subSequence(13 * 31, ""));
				readBooleanProperty(manifest, dvrManifestHolder, Base64.subSequence(4 + 57, ""));
				// Only this boolean may be absent from the manifest; when it is, false is stored.
				readBooleanPropertyWithDefault(manifest, dvrManifestHolder, JSON.lastIndexOf("", 55 * 23), false);
				readIntProperty(manifest, dvrManifestHolder, JSON.lastIndexOf("", 36 - 10));
				readLongProperty(manifest, dvrManifestHolder, Base64.subSequence(63 * 49, ""));
				readLongProperty(manifest, dvrManifestHolder, JSON.lastIndexOf("", 184 / 57));
			}
		}
		catch (Exception e)
		{
			// Any parse or property failure discards the partly filled holder, and nothing is
			// logged here.
			dvrManifestHolder = null;
		}
		return dvrManifestHolder;
	}

	private final void readBooleanProperty(Document manifest, DvrManifestHolder dvrManifestHolder, String property)
	{
		NodeList recordedList = manifest.getElementsByTagName(property);
		if (recordedList != null)
		{
			// DOM returns an empty NodeList, not null, for a missing tag, so item(0) is null and
			// getTextContent throws. The caught exception makes parseMainManifest return null, so
			// this element is required.
			Node nRecorded = recordedList.item(0);
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other text
			// gives false.
			boolean isV3 = Boolean.parseBoolean(nRecorded.getTextContent());
			dvrManifestHolder.setProperty(property, isV3);
		}
	}

	private final void readBooleanPropertyWithDefault(Document manifest, DvrManifestHolder dvrManifestHolder, String property, boolean defaultValue)
	{
		NodeList recordedList = manifest.getElementsByTagName(property);
		// Checking the length, unlike readBooleanProperty, lets an absent element store
		// defaultValue instead of failing the parse.
		if (recordedList.getLength() < 1)
		{
			dvrManifestHolder.setProperty(property, defaultValue);
		}
		else
		{
			Node nRecorded = recordedList.item(0);
			boolean isV3 = Boolean.parseBoolean(nRecorded.getTextContent());
			dvrManifestHolder.setProperty(property, isV3);
		}
	}

	private final void readIntProperty(Document manifest, DvrManifestHolder dvrManifestHolder, String property)
	{
		NodeList recordedList = manifest.getElementsByTagName(property);
		if (recordedList != null)
		{
			Node nRecorded = recordedList.item(0);
			// Non-numeric or out-of-range text throws NumberFormatException, which also voids the
			// whole manifest.
			int intValue = Integer.parseInt(nRecorded.getTextContent());
			dvrManifestHolder.setProperty(property, intValue);
		}
	}

	private final void readLongProperty(Document manifest, DvrManifestHolder dvrManifestHolder, String property)
	{
		NodeList recordedList = manifest.getElementsByTagName(property);
		if (recordedList != null)
		{
			Node nRecorded = recordedList.item(0);
			// Same rule as readIntProperty: a missing element or unparsable text makes the whole
			// parse return null.
			long longValue = Long.parseLong(nRecorded.getTextContent());
			dvrManifestHolder.setProperty(property, longValue);
		}
	}
}
