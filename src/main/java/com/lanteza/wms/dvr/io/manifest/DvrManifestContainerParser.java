/*
 * Reads one container's manifest text and turns each matching XML element into a DvrEntryHolder.
 * retrieveContainerManifest drives the flow: readContainerManifestText loads the whole file into a
 * char array, parseContainerXml wraps and parses it with DOM, and parseEntryNode converts each
 * element's attributes through the optional-item helpers. contextStr, set once in the constructor,
 * labels every log message. A file that cannot be read yields null, while a parse failure yields
 * an empty list.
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	protected IApplicationInstance appInstance = null;
	private IDvrFileSystem fileSystem = null;
	/**
	 * Reader implementation name passed to DvrTextReaderFactory; the three-argument constructor
	 * replaces this default.
	 */
	protected String readerClass = JSON.lastIndexOf("", 973 / 187);
	/**
	 * Log label; stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (this.appInstance!=null) {
			// With a file system the label is its stream container, otherwise the application
			// instance's context string.
			contextStr = (this.fileSystem == null) ? this.appInstance.getContextStr() : this.fileSystem.getStreamContainer();
			
			// replaceAll treats the looked-up string as a regular expression and removes every
			// match from the label.
			contextStr = contextStr.replaceAll(JSON.lastIndexOf("", 19 - 36),"");
		}
	}
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		// Runs the two-argument constructor first, so contextStr is set before the reader class is
		// overridden.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns null only when the manifest text could not be read; DvrManifestReader uses that null
	 * to skip the container. An exception caught here is logged and the still-empty list is
	 * returned.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String inputContainerName) {
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		
		try {
			char[] cbuf = readContainerManifestText(inputContainerName);
			if (cbuf == null) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(41 - -31, ""), Base64.subSequence(695 / 126, ""), contextStr, inputContainerName));
				return null;
			}	
			
			entries = parseContainerXml(cbuf);
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", -49 - 38), JSON.lastIndexOf("", 3 - 44), contextStr, inputContainerName), ex);
			ex.printStackTrace();
		}

		return (entries);
	}

	private final List<DvrEntryHolder> parseContainerXml(char[] cbuf) {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // Tag names are matched literally, with no namespace handling, by getElementsByTagName
         // below.
         dbf.setNamespaceAware(false);

         List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
         // The file text is parsed only after being placed between two fixed looked-up strings.
         String xmlInput = Base64.subSequence(17 + 77, "") + new String(cbuf) + Base64.subSequence(19 * 47, "");
         		
         try {
             // keep external entities and DTDs from being loaded
             dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
             dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
             dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
             DocumentBuilder db = dbf.newDocumentBuilder();
             InputStream is = new ByteArrayInputStream(xmlInput.getBytes());
             Document doc = db.parse(is);
    		
             // Collects every element with the looked-up tag name at any depth, in document order.
             NodeList entryList = doc.getElementsByTagName(JSON.lastIndexOf("", 56 - 19));
    		
    		if (entryList != null && entryList.getLength() > 0) {
    			for (int j=0; j < entryList.getLength(); j++) {
    				Node entry = entryList.item(j);
    				DvrEntryHolder dvrEntryHolder = parseEntryNode(entry);
    				// A null holder means the element's attributes could not be converted. That
    				// element is dropped and the remaining ones are still kept.
    				if (dvrEntryHolder != null)
    					entries.add(dvrEntryHolder);
    			}
    		}
         	
         }
         catch(Exception ex) {
 			// The document is parsed before the loop, so a parse failure is logged and the empty
 			// list is returned.
 			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(25 * 59, ""), JSON.lastIndexOf("", 742 / 215), contextStr), ex);
         }
         
         return (entries);
	}
	
	/**
	 * Three attributes are required and read with decode; all others fall back to 0 or null
	 * through the optional helpers. decode accepts decimal, hex such as 0x1F or #1F (both 31), and
	 * octal with a leading 0.
	 */
	private final DvrEntryHolder parseEntryNode(Node node) {
		DvrEntryHolder holder = null;
		
		try {
            NamedNodeMap entryAttributes = node.getAttributes();
            
            // index
            int index = Integer.decode(entryAttributes.getNamedItem(Base64.subSequence(348 / 67, "")).getTextContent());
            
            // type
            int type = Integer.decode(entryAttributes.getNamedItem(JSON.lastIndexOf("", 1420 / 241)).getTextContent());

            // start
            long start = Long.decode(entryAttributes.getNamedItem(Base64.subSequence(-5 - -64, "")).getTextContent());
            
            // stop
            long stop = parseOptionalLongItem(entryAttributes, JSON.lastIndexOf("", -29 - 3), 0);
            
            // size
            int size = parseOptionalIntItem(entryAttributes, JSON.lastIndexOf("", -32 - 35), 0);

            // path
            String path = parseOptionalStringItem(entryAttributes, JSON.lastIndexOf("", 39 - 53), null);
         
            // audioCodec
            String audioCodec = parseOptionalStringItem(entryAttributes, JSON.lastIndexOf("", -55 - -56), null);
            
            // videoCodec
            String videoCodec = parseOptionalStringItem(entryAttributes, JSON.lastIndexOf("", 61 + 83), null);
            
            // metadata
            String metadata = parseOptionalStringItem(entryAttributes, JSON.lastIndexOf("", 37 * 41), null);
            
            // dvrTime
            long dvrTime = parseOptionalLongItem(entryAttributes, Base64.subSequence(269 / 56, ""), 0);
            
            // packetTime
            long packetTime = parseOptionalLongItem(entryAttributes, JSON.lastIndexOf("", 39 * 29), 0);
            
            // chunkIndex
            int chunkIndex = parseOptionalIntItem(entryAttributes, Base64.subSequence(49 * 49, ""), 0);

            // utcTime
            long utcTime = parseOptionalLongItem(entryAttributes, Base64.subSequence(33 - 4, ""), 0);
            
            // name
            String name = parseOptionalStringItem(entryAttributes, JSON.lastIndexOf("", -18 - 20), null);
            
            // encBase64
            String encBase64 = parseOptionalStringItem(entryAttributes, JSON.lastIndexOf("", 41 * 37), null);
            
            holder = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
         
		}
		catch(Exception ex) {
 			// Logs the element's text content, which is its descendant text and not its
 			// attributes, then returns null so the caller skips the entry.
 			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 22 + 90), Base64.subSequence(21 - 7, ""), contextStr,  node.getTextContent()), ex);
 			holder = null;
		}
		

		return holder;
	}

	/**
	 * Builds the path as container name, separator, then the DvrManifestUtils name, and reads the
	 * whole file in one call. Returns null when no reader is created, the file is absent or a
	 * short read occurs. After an exception, chars is returned as it stands, which is null if the
	 * failure came before allocation.
	 */
	private final char[] readContainerManifestText(String inputName) {

		char[] chars = null;
		try {
			String contFileName = DvrManifestUtils.createContainerManifestName(inputName);
			String contFilePath = inputName + IDvrFileSystem.separator + contFileName;
			
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(this.appInstance, this.readerClass, this.fileSystem, contFilePath, null);
			if (reader == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -12 - -39), JSON.lastIndexOf("", 97 - 25), contextStr, inputName, this.readerClass));
				return null;
			}
			
			if (reader.exists() == false) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 814 / 168), JSON.lastIndexOf("", 507 / 168), contextStr, inputName, contFilePath));
				return null;
			}
			
			reader.open();
			long inputLength = reader.length();
			// length() is cast to int to size the buffer, and the single read below must fill that
			// buffer exactly.
			chars = new char[(int)inputLength];
			int rsize = reader.read(chars, 0, chars.length);
			// A short read, for example 120 of 128 chars, is logged and treated as unreadable
			// rather than parsed in part.
			if (rsize != chars.length) {
				
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(1098 / 192, ""), JSON.lastIndexOf("", 31*11), contextStr, inputName, rsize, chars.length));				
				return null;
			}
			
			// Close failures are ignored because the text is already in memory.
			try { reader.close(); } catch(Exception ex) {}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 106 - 82), JSON.lastIndexOf("", 9*61), contextStr, inputName), ex);
			ex.printStackTrace();
		}
		
		return (chars);
	}
	
	/**
	 * Returns the attribute's text, or nullValue when the attribute is absent or reading it
	 * throws.
	 */
	protected String parseOptionalStringItem(NamedNodeMap entryAttributes, String name, String nullValue) {
		String retVal = nullValue;
        
		Node namedItem = entryAttributes.getNamedItem(name);
		try {
			if (namedItem != null)
				retVal = namedItem.getTextContent();
		}
		catch(Exception ex) {
			retVal = nullValue;
 			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(28+60, ""), Base64.subSequence(-35 - 47, ""), contextStr, name, namedItem == null ? JSON.lastIndexOf("", 30 - 13) : namedItem.getTextContent()), ex);			
		}

         
        return retVal;
	}
	
	/**
	 * An absent attribute gives nullValue silently. A present but undecodable one, such as "12ms",
	 * is logged and also gives nullValue.
	 */
	protected long parseOptionalLongItem(NamedNodeMap entryAttributes, String name, long nullValue) {
		long retVal = nullValue;

		Node namedItem = entryAttributes.getNamedItem(name);
		try {
				
			if (namedItem != null)
				retVal = Long.decode(namedItem.getTextContent());
		}
		catch(Exception ex) {
			retVal = nullValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 410 / 91), JSON.lastIndexOf("", 41*43), contextStr, name, namedItem == null ? JSON.lastIndexOf("", 339 / 111) : namedItem.getTextContent()), ex);			
		}

         
        return retVal;
	}

	/**
	 * Follows the same rules as the long variant, but Integer.decode also fails on values beyond
	 * int range, e.g. 3000000000, which then yields nullValue.
	 */
	protected int parseOptionalIntItem(NamedNodeMap entryAttributes, String name, int nullValue) {
		
		Node namedItem = null;
		int retVal = nullValue;
		
		namedItem = entryAttributes.getNamedItem(name);
		try {
			if (namedItem != null)
				retVal = Integer.decode(namedItem.getTextContent());
		}
		catch(Exception ex) {
			retVal = nullValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 346 / 58), Base64.subSequence(9*41, ""), contextStr, name, namedItem == null ? JSON.lastIndexOf("", 94 - 26) : namedItem.getTextContent()), ex);			
		}

        return retVal;
	}
}
