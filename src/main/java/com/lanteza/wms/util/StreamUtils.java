/*
 * Serves two separate jobs. loadConfigFile reads stream type definitions from an XML file into a
 * StreamList. directOutput and packetOutput encode one media message as RTMP chunks. The AMFObj
 * passed to directOutput holds per chunk stream state: its id, new flag and last absolute timecode
 * decide between a full and a delta header. After a successful write, the message's timecode,
 * type, size and source id are stored back on it, so the next call on that chunk stream can send a
 * delta.
 */
package com.lanteza.wms.util;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

public class StreamUtils
{
	/**
	 * Loads the stream types (Streams/Stream elements with Name, ClassBase, ClassPlay,
	 * Description and Properties) of a Streams.xml file.
	 */
	public static void loadConfigFile(StreamList streamList, String xmlFile)
	{
		WMSLoggerFactory.getLogger(StreamUtils.class).debug("StreamUtils.loadConfigFile: " + xmlFile);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The parser is configured not to load external general or parameter entities
			// referenced from the file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDoc = db.parse(xmlFile);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			String streamDefExpr = "/Root/Streams/Stream";
			if (xmlDoc == null)
				return;

			Element rootNode = xmlDoc.getDocumentElement();
			XPathExpression expr = xpath.compile(streamDefExpr);
			XPathExpression propertyListExpr = xpath.compile("Properties/Property");
			// The path is absolute, so only Stream elements under a Root/Streams element at the
			// top of the document are found, whatever context node is passed.
			NodeList streamNodeList = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
			if (streamNodeList == null)
			{
				WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile: " + xmlFile + ": nothing at " + streamDefExpr);
				return;
			}
			for (int i = 0; i < streamNodeList.getLength(); i++)
			{
				Node streamNode = streamNodeList.item(i);
				Element e = (Element)streamNode;
				Node nameNode = XMLUtils.getNodeByTagName(e, "Name");
				Node baseNode = XMLUtils.getNodeByTagName(e, "ClassBase");
				Node playNode = XMLUtils.getNodeByTagName(e, "ClassPlay");
				// Name and ClassBase are required, and an entry missing either is skipped
				// silently; a missing ClassPlay is passed as null.
				if (nameNode == null || baseNode == null)
					continue;

				String name = XMLUtils.getNodeValue(nameNode);
				StreamItem streamItem = new StreamItem(name, XMLUtils.getNodeValue(baseNode), playNode == null ? null : XMLUtils.getNodeValue(playNode));
				Node descNode = XMLUtils.getNodeByTagName(e, "Description");
				if (descNode != null)
					streamItem.setDescription(XMLUtils.getNodeValue(descNode));
				WMSProperties props = streamItem.getProperties();
				NodeList propNodeList = (NodeList)propertyListExpr.evaluate(streamNode, XPathConstants.NODESET);
				if (propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList, props);
				// Entries are keyed by name, so a later Stream with the same Name replaces an
				// earlier one.
				streamList.getStreamDefs().put(name, streamItem);
				WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
			}
		}
		catch (Exception e)
		{
			// Definitions stored before an exception remain in streamList; the rest of the file is
			// not read.
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile: " + xmlFile + ": " + e.toString());
		}
	}

	/**
	 * Writes one media message as RTMP chunks on the chunk stream of amfObj.
	 * 
	 * @param data message body (null for an empty message)
	 * @param packetHeader {type, size, timecode}
	 * @param absTimecode true: the timecode is absolute (full header), else it is relative to the last message of the chunk stream
	 * @return the number of bytes written
	 */
	public static int directOutput(byte[] data, int[] packetHeader, boolean absTimecode, int src, OutputStream out, AMFObj amfObj, byte[] chunkBuffer, int chunkSize)
	{
		int type = packetHeader[0];
		// The payload length is the smaller of the header size and the data length; null data
		// gives a message of size 0 with no payload bytes.
		int size = data == null ? 0 : Math.min(packetHeader[1], data.length);
		// The timecode is treated as unsigned 32-bit, so an int header value of -1 becomes
		// 4294967295.
		long timecode = packetHeader[2] & 0xFFFFFFFFL;
		int channel = amfObj == null ? 5 : amfObj.getId();
		// A non-positive chunk size falls back to 128 bytes per chunk.
		if (chunkSize <= 0)
			chunkSize = 128;

		long tsField = timecode;
		// A full header is used for absolute timecodes, for a missing or new chunk stream, or when
		// the delta would be negative. For example, last 4000 and now 5000 sends a delta of 1000,
		// while now 3000 falls back to a full header carrying 3000.
		boolean fullHeader = absTimecode || amfObj == null || amfObj.isNew();
		if (!fullHeader)
		{
			tsField = timecode - amfObj.getAbsTimecode();
			if (tsField < 0)
			{
				fullHeader = true;
				tsField = timecode;
			}
		}
		// A field of 0xFFFFFF or more does not fit the 3-byte slot. The slot then holds 0xFFFFFF
		// and the real value follows as 4 extra bytes.
		boolean extendedTs = tsField >= 0xffffffL;

		int bytesWritten = 0;
		try
		{
			// The whole message is built in memory and written with a single call. If building
			// fails, nothing reaches out and the chunk stream state is left unchanged.
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(size + 32);
			// Type 0 (full) carries the message stream id; type 1 (delta) omits it, and its
			// timestamp field holds the delta.
			writeBasicHeader(bos, fullHeader ? 0 : 1, channel);
			int ts = extendedTs ? 0xffffff : (int)tsField;
			bos.write((ts >> 16) & 0xff);
			bos.write((ts >> 8) & 0xff);
			bos.write(ts & 0xff);
			bos.write((size >> 16) & 0xff);
			bos.write((size >> 8) & 0xff);
			bos.write(size & 0xff);
			bos.write(type & 0xff);
			if (fullHeader)
			{
				// The source id is written least significant byte first, unlike the other header
				// fields.
				bos.write(src & 0xff);
				bos.write((src >> 8) & 0xff);
				bos.write((src >> 16) & 0xff);
				bos.write((src >> 24) & 0xff);
			}
			// The extended timestamp is written big-endian after the message header and repeated
			// after each continuation header.
			if (extendedTs)
				writeInt(bos, (int)tsField);

			int pos = 0;
			// The payload is split into chunks of at most chunkSize bytes, with a type 3 header
			// before each one after the first. For example, 300 bytes at chunk size 128 gives
			// chunks of 128, 128 and 44, with two continuation headers.
			while (pos < size)
			{
				int len = Math.min(chunkSize, size - pos);
				bos.write(data, pos, len);
				pos += len;
				if (pos < size)
				{
					writeBasicHeader(bos, 3, channel);
					if (extendedTs)
						writeInt(bos, (int)tsField);
				}
			}
			byte[] bytes = bos.toByteArray();
			out.write(bytes);
			bytesWritten = bytes.length;

			// This stored state is what the next call reads to decide between a delta and a full
			// header.
			if (amfObj != null)
			{
				amfObj.setAbsTimecodeLong(timecode);
				amfObj.setType(type);
				amfObj.setSize(size);
				amfObj.setSrc(src);
				amfObj.setNew(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.directOutput: " + e.toString());
		}
		return bytesWritten;
	}

	/**
	 * Writes a media packet of stream with timecode as RTMP chunks on the chunk stream of obj.
	 * 
	 * @return the number of bytes written
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj obj, byte[] workBuffer, int chunkSize, boolean referenceWrite)
	{
		byte[] data = packet.getData();
		// The timecode is cut to its low 32 bits for the header; directOutput reads them back as
		// unsigned. For example, 0x100000005 becomes 5.
		int[] packetHeader = new int[] { packet.getType(), data == null ? 0 : packet.getSize(), (int)(timecode & 0xFFFFFFFFL) };
		return directOutput(data, packetHeader, false, stream.getSrc(), out, obj, workBuffer, chunkSize);
	}

	private static void writeInt(java.io.ByteArrayOutputStream bos, int value)
	{
		bos.write((value >> 24) & 0xff);
		bos.write((value >> 16) & 0xff);
		bos.write((value >> 8) & 0xff);
		bos.write(value & 0xff);
	}

	/**
	 * Chunk stream ids below 64 fit in one byte with the format. For example, id 3 with format 1
	 * gives 0x43. Ids from 64 to 319 use a second byte holding id minus 64. Larger ids use two
	 * bytes of id minus 64, low byte first; for example, 400 gives 80 and then 1.
	 */
	private static void writeBasicHeader(java.io.ByteArrayOutputStream bos, int fmt, int channel)
	{
		if (channel < 64)
			bos.write(((fmt & 0x03) << 6) | channel);
		else if (channel < 320)
		{
			bos.write((fmt & 0x03) << 6);
			bos.write(channel - 64);
		}
		else
		{
			bos.write(((fmt & 0x03) << 6) | 1);
			bos.write((channel - 64) & 0xff);
			bos.write(((channel - 64) >> 8) & 0xff);
		}
	}
}
