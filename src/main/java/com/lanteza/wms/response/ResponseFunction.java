/*
 * Builds one outgoing RTMP message and writes it as chunks. A create method picks the message type
 * and starts the payload, either an AMF value list or prebuilt bytes; addBody and setBody append
 * or place further values, and setSrc and setTimecode fill the header. write() turns the payload
 * into bytes, splits it into chunkSize pieces behind a type 0 header and one-byte type 3
 * continuation headers, and sends any raw bytes ahead of it. The object encoding taken from the
 * client or connection decides between AMF0 and AMF3 for both the body and the message type.
 */
package com.lanteza.wms.response;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

/**
 * One RTMP message the server sends: a command (AMF body), a data or shared-object message or
 * raw bytes, written to the connection as RTMP chunks.
 */
public class ResponseFunction
{
	/**
	 * Object encoding from the client or connection: 3 means AMF3 and anything else AMF0. It
	 * chooses the body serialization and, when a message is created, the command or shared-object
	 * type.
	 */
	private int objectEncoding = 0;
	/**
	 * When set, bodies are serialized as AMF0 whatever the client uses. Call setForceAMF0 before
	 * createDefaultMessage, because that method reads the encoding once to choose type 17 or 20.
	 */
	private boolean forceAMF0 = false;
	/**
	 * Response object of the media stream; its id becomes the chunk stream id when write is asked
	 * to use the stream channel.
	 */
	private AMFObj respObj = null;

	/**
	 * Chunk stream id used unless the stream channel is requested; it is 3 by default.
	 */
	private int retAMFNumber = 3;
	/**
	 * Message stream id, which the type 0 header carries little-endian.
	 */
	private int src = 0;
	/**
	 * RTMP message type id. It stays 20 (AMF0 command) until a create method or setType changes
	 * it.
	 */
	private int type = 20;
	private long timecode = 0;

	/**
	 * AMF values serialized in order to build the payload when messageBytes is not set.
	 */
	private AMFDataList body = null;
	/**
	 * Prebuilt payload; when present it replaces the serialized body entirely.
	 */
	private byte[] messageBytes = null;
	/**
	 * Bytes written ahead of the chunked message with no header of their own.
	 */
	private ByteArrayOutputStream rawBytes = null;

	public boolean doBreak = false;

	public ResponseFunction(IClient client)
	{
		if (client != null)
			this.objectEncoding = client.getObjectEncoding();
	}

	public ResponseFunction(IClient client, AMFObj respObj)
	{
		this(client);
		this.respObj = respObj;
	}

	public ResponseFunction(IMediaStream stream)
	{
		// Takes the client's encoding and the stream's data response object. A null stream
		// therefore leaves AMF0 and no stream channel.
		this(stream == null ? null : stream.getClient(), stream == null ? null : stream.getRespAMFDataObj());
	}

	public ResponseFunction(IMediaStream stream, AMFObj respObj)
	{
		this(stream == null ? null : stream.getClient(), respObj);
	}

	public ResponseFunction(INetConnection netConnection)
	{
		if (netConnection != null)
			this.objectEncoding = netConnection.getObjectEncoding();
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	private int getBodyEncoding()
	{
		return forceAMF0 ? 0 : objectEncoding;
	}

	/**
	 * Command message: name, transaction id and a null command object; the caller adds the rest.
	 */
	public void createDefaultMessage(String name, double callId)
	{
		// 17 is the AMF3 command type and 20 the AMF0 one. For example, a client with encoding 3
		// and no forceAMF0 gets 17.
		type = getBodyEncoding() == 3 ? 17 : 20;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(callId));
		body.add(new AMFDataItem());
	}

	public void createDefaultMessage(String name, int callId)
	{
		createDefaultMessage(name, (double)callId);
	}

	/**
	 * Data message carrying a status event by name.
	 */
	public void createPlayStatusMessage(String name)
	{
		// 18 is the AMF0 data message type; more values can follow the name through addBody.
		type = 18;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSeekMessage(String name)
	{
		type = 18;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSOMessage(byte[] msgBytes, int objectEncoding)
	{
		// 16 and 19 are the AMF3 and AMF0 shared-object types. The bytes are sent as given, so the
		// encoding argument only picks the type.
		type = objectEncoding == 3 ? 16 : 19;
		messageBytes = msgBytes;
	}

	public void createBroadcastMessage(java.nio.ByteBuffer data)
	{
		createBroadcastMessage(ByteBuffer.wrap(data));
	}

	public void createBroadcastMessage(ByteBuffer data)
	{
		// Copies the remaining bytes and then restores the position, so the caller's buffer reads
		// the same afterwards; type is left as it was.
		int pos = data.position();
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		data.position(pos);
		messageBytes = bytes;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Pads with empty items so an index past the end works. For example, setBody(4, x) on a
		// 3-item body adds a filler at index 3 and then puts x at 4.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	/**
	 * Bytes that are already a complete RTMP packet and are written as they are.
	 */
	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	private byte[] getPayload()
	{
		if (messageBytes != null)
			return messageBytes;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			// AMF3 command and data payloads (types 17 and 15) get one zero byte before the AMF
			// values; other types do not.
			if (type == 17 || type == 15)
				dos.write(0);
			if (body != null)
			{
				int encoding = getBodyEncoding();
				for (int i = 0; i < body.size(); i++)
				{
					AMFData item = body.get(i);
					// Null entries are skipped rather than written as AMF null.
					if (item != null)
						item.serialize(dos, encoding);
				}
			}
			dos.flush();
		}
		catch (Exception e)
		{
		}
		return bos.toByteArray();
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message as RTMP chunks (chunk size chunkSize); with useStreamChannel the chunk
	 * stream of the media stream's response header is used.
	 * 
	 * @return the number of bytes written
	 */
	public int write(OutputStream out, boolean useStreamChannel, int chunkSize)
	{
		int bytesWritten = 0;
		try
		{
			// Raw bytes go out first, unchunked. If no message was created, the call ends there
			// and returns only their length.
			if (rawBytes != null)
			{
				byte[] raw = rawBytes.toByteArray();
				out.write(raw);
				bytesWritten += raw.length;
				if (body == null && messageBytes == null)
					return bytesWritten;
			}

			// A non-positive chunk size falls back to 128, the RTMP default; a zero would
			// otherwise make the chunk loop never advance.
			if (chunkSize <= 0)
				chunkSize = 128;

			int channel = retAMFNumber;
			if (useStreamChannel && respObj != null)
				channel = respObj.getId();

			byte[] payload = getPayload();
			long ts = timecode;
			// Timestamps that do not fit the 24-bit field, and negative ones, are sent as 0xffffff
			// followed by a 4-byte extended timestamp.
			boolean extendedTs = ts >= 0xffffffL || ts < 0;

			ByteArrayOutputStream bos = new ByteArrayOutputStream(payload.length + 32);
			writeBasicHeader(bos, 0, channel);
			int tsField = extendedTs ? 0xffffff : (int)ts;
			bos.write((tsField >> 16) & 0xff);
			bos.write((tsField >> 8) & 0xff);
			bos.write(tsField & 0xff);
			// 24-bit big-endian length of the whole payload, not of the first chunk.
			bos.write((payload.length >> 16) & 0xff);
			bos.write((payload.length >> 8) & 0xff);
			bos.write(payload.length & 0xff);
			bos.write(type & 0xff);
			// The message stream id is the only little-endian field of the header.
			bos.write(src & 0xff);
			bos.write((src >> 8) & 0xff);
			bos.write((src >> 16) & 0xff);
			bos.write((src >> 24) & 0xff);
			if (extendedTs)
				writeInt(bos, (int)ts);

			// Splits the payload into chunkSize pieces. For example, 300 bytes at 128 become 128,
			// 128 and 44, with a type 3 header before the second and third pieces; an empty
			// payload writes the header alone.
			int pos = 0;
			while (true)
			{
				int len = Math.min(chunkSize, payload.length - pos);
				bos.write(payload, pos, len);
				pos += len;
				if (pos >= payload.length)
					break;
				writeBasicHeader(bos, 3, channel);
				// Continuation chunks repeat the extended timestamp whenever the first header used
				// one.
				if (extendedTs)
					writeInt(bos, (int)ts);
			}

			byte[] bytes = bos.toByteArray();
			out.write(bytes);
			bytesWritten += bytes.length;
		}
		catch (Exception e)
		{
		}
		// On an exception the count written so far is returned.
		return bytesWritten;
	}

	private static void writeInt(ByteArrayOutputStream bos, int value)
	{
		bos.write((value >> 24) & 0xff);
		bos.write((value >> 16) & 0xff);
		bos.write((value >> 8) & 0xff);
		bos.write(value & 0xff);
	}

	/**
	 * Basic header: ids below 64 fit in one byte with the format in the top two bits. Ids 64 to
	 * 319 add a byte of id-64, so 300 gives 0x00, 236. Larger ids use marker 1 and id-64
	 * little-endian, so 400 gives 0x01, 80, 1.
	 */
	private static void writeBasicHeader(ByteArrayOutputStream bos, int fmt, int channel)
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
