/*
 * Dispatches each complete RTMP message of a client by its message type. Commands go to connect
 * handling, to call-result handling or to the application instance's module functions. Data
 * messages go to the client's stream with the message's source id. Shared object messages are
 * split into events for SharedObjectActions. Messages still missing bytes are skipped, and a
 * failure in one message is logged without stopping the rest.
 */
package com.lanteza.wms.request;

import java.util.Iterator;
import java.util.List;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

/**
 * Runs the complete RTMP messages a client sent: commands (connect, call results and the
 * methods of the application's modules), data messages of streams and shared object messages.
 */
public class RequestProcessFunctions
{
	/**
	 * Shared object event codes read from each event's first byte; other codes are ignored.
	 */
	public static final int SOEVENT_USE = 1;
	public static final int SOEVENT_RELEASE = 2;
	public static final int SOEVENT_REQUESTCHANGE = 3;
	public static final int SOEVENT_SENDMESSAGE = 6;
	public static final int SOEVENT_REQUESTREMOVE = 10;

	public static void processFunctions(IVHost vhost, Client client, List<RequestFunction> functions)
	{
		Iterator<RequestFunction> iter = functions.iterator();
		while (iter.hasNext())
		{
			RequestFunction function = iter.next();
			if (function.isPartial())
				continue;
			try
			{
				int type = function.getType();
				// Types 20/17 are AMF0/AMF3 commands, 18/15 data messages and 19/16 shared object
				// messages; any other type is passed over.
				if (type == 20 || type == 17)
					processCommand(vhost, client, function);
				else if (type == 18 || type == 15)
					processData(client, function);
				else if (type == 19 || type == 16)
					processSharedObject(client, function);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions[" + client.getClientId() + "]: " + e.toString());
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		if (params == null || params.size() < 1)
			return;
		AMFData methodData = params.get(0);
		// The first value must be of type 2, which is cast to String below as the method name;
		// otherwise the command is dropped.
		if (methodData == null || methodData.getType() != 2)
			return;
		String methodName = (String)methodData.getValue();

		// connect and call results are handled before the application instance check, so they also
		// run for a client without an instance.
		if (methodName.equals("connect"))
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}
		if (methodName.equals("_result") || methodName.equals("_error"))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		boolean handled = modFunctions.invoke(methodName, client, function, params);
		// Dotted names such as "chat.send" get a second try as component calls, only when no
		// module handled them and the dot is not the first character.
		if (!handled && methodName.indexOf('.') > 0)
			handled = modFunctions.invokeComponent(methodName, client, function, params);

		int src = function.getSrc();
		// A message on a stream channel also goes to that stream's callback whether or not a
		// module handled it; only unhandled calls with no stream are logged.
		if (src > 0)
		{
			IMediaStream stream = appInstance.getStreams().getStream(client, src);
			if (stream != null)
				stream.handleCallback(function);
		}
		else if (!handled)
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: no handler for " + methodName + " [" + client.getClientId() + "]");
	}

	private static void processData(Client client, RequestFunction function)
	{
		int src = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// Data messages without a positive stream id or an application instance are dropped.
		if (src <= 0 || appInstance == null)
			return;
		IMediaStream stream = appInstance.getStreams().getStream(client, src);
		if (stream != null)
			stream.handleCallback(function);
	}

	/**
	 * Shared object message: name, version, persistence flag, then events (type, length, data).
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		byte[] data = function.getData();
		int pos = 0;
		// An AMF3 shared object message (type 16) may start with a 0 format byte, which is skipped
		// as in RequestFunction.getMessage.
		if (function.getType() == 16 && data.length > 0 && data[0] == 0)
			pos = 1;
		if (data.length - pos < 2)
			return;

		int nameLen = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
		pos += 2;
		// After the 2 byte name length and the name come 4 skipped bytes, 4 flag bytes and 4 more
		// skipped bytes; flags with bit 0x02 set, such as 2 or 3, mark the object persistent.
		String soName = new String(data, pos, nameLen);
		pos += nameLen;
		pos += 4;
		int flags = readInt(data, pos);
		pos += 4;
		pos += 4;
		boolean isPersistent = (flags & 0x02) != 0 || flags == 2;

		// One context is shared by all events of this message.
		AMFDataContextDeserialize context = new AMFDataContextDeserialize();
		while (pos + 5 <= data.length)
		{
			int eventType = data[pos] & 0xff;
			int eventLen = readInt(data, pos + 1);
			pos += 5;
			// Each event has a 1 byte type and a 4 byte length; a negative or overrunning length
			// ends the loop and keeps the events already applied.
			if (eventLen < 0 || pos + eventLen > data.length)
				break;
			byte[] eventData = new byte[eventLen];
			System.arraycopy(data, pos, eventData, 0, eventLen);
			pos += eventLen;

			switch (eventType)
			{
				case SOEVENT_USE:
					SharedObjectActions.connect(client, soName, isPersistent, context);
					break;
				case SOEVENT_RELEASE:
					SharedObjectActions.disconnect(client, soName, isPersistent, context);
					break;
				case SOEVENT_REQUESTCHANGE:
				{
					// Change data: a 2 byte slot name length, the name, then the rest as the raw
					// value bytes.
					int slotLen = ((eventData[0] & 0xff) << 8) | (eventData[1] & 0xff);
					String slotName = new String(eventData, 2, slotLen);
					byte[] value = new byte[eventLen - 2 - slotLen];
					System.arraycopy(eventData, 2 + slotLen, value, 0, value.length);
					SharedObjectActions.setValue(client, soName, isPersistent, slotName, value, context);
					break;
				}
				case SOEVENT_SENDMESSAGE:
				{
					String handlerName = null;
					byte[] handlerParams = eventData;
					// When the data starts with 2, a 2 byte length and a string give the handler
					// name and the rest its parameters; otherwise the handler is null and all
					// bytes are parameters.
					if (eventLen >= 3 && eventData[0] == 2)
					{
						int handlerLen = ((eventData[1] & 0xff) << 8) | (eventData[2] & 0xff);
						handlerName = new String(eventData, 3, handlerLen);
						handlerParams = new byte[eventLen - 3 - handlerLen];
						System.arraycopy(eventData, 3 + handlerLen, handlerParams, 0, handlerParams.length);
					}
					SharedObjectActions.send(client, soName, isPersistent, handlerName, handlerParams, context);
					break;
				}
				case SOEVENT_REQUESTREMOVE:
				{
					int slotLen = ((eventData[0] & 0xff) << 8) | (eventData[1] & 0xff);
					String slotName = new String(eventData, 2, slotLen);
					SharedObjectActions.delete(client, soName, isPersistent, slotName, context);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Big-endian 4 byte integer at pos.
	 */
	private static int readInt(byte[] data, int pos)
	{
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}
}
