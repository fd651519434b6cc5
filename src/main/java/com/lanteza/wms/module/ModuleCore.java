/*
 * Handles stream-control commands from connected clients. Each public handler takes the client,
 * the request and its AMF parameter list, and reads its arguments from index 3 on. Most handlers
 * find the client's stream in the application instance's MediaStreamMap by the request's source
 * id, then change stream state or queue a reply. Replies go back either through sendResult or as
 * ResponseFunction objects, each carrying an AMFDataObj status body, added to the client's
 * ResponseFunctions queue. Stream names from publish, play, the FC commands and the length queries
 * all pass through ModuleUtils.decodeStreamExtension and then a session/query split. play and
 * play2 route to three private helpers chosen by a numeric transition code, and most per-stream
 * changes run inside synchronized(stream).
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Uses getAppInstance, sendResult, getParamString, getParamBoolean and getLogger from ModuleBase.
 * Every handler here is static except getStreamBitrate, which is an instance method.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Takes the next stream index for this client from the application's MediaStreamMap and
	 * creates the stream (third argument true). It then stores the index as the client's last
	 * stream id and returns it as the call result. The info event is logged only when a stream
	 * exists and the client is still connected; the id is stored and returned even when getStream
	 * yields null.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamid = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamid, true);
		if (stream != null && client.isConnected())
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(44 - -13, ""), "", 200, Base64.subSequence(116 + 103, "") + client.getStreamType() + JSON.lastIndexOf("", 58 - -60) + streamid);
		}
		((Client)client).setLastStreamId(streamid);

		// Later handlers such as play, publish and seek find their stream through
		// function.getSrc(), so the id returned here is the key that links them to this stream.
		sendResult(client, params, streamid);
	}
	
	/**
	 * Recreates a stream at an id the caller chooses. Param 3, if numeric, is truncated to an int;
	 * a missing, non-numeric or non-positive value leaves the id at 0 and nothing happens. Any
	 * existing stream at that id is closed and removed first, so the new stream starts with none
	 * of the old one's state. Unlike createStream, no result is sent.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamid = 0;
		if (params.size()>=4)
		{
			AMFData indData = params.get(3);
			if (indData.getType() == 0) // number
			{
				// intValue truncates, so a value of 3.7 selects stream 3.
				streamid = ((Double) indData.getValue()).intValue();
			}
		}
				
		if (streamid > 0)
		{
			IMediaStream stream = streams.getStream(client, streamid);
			if (stream != null)
			{				
				((Client)client).closeOpenStream(stream);
				streams.removeStream(client, streamid);
			}
			
			// Passing true asks the map to create the stream at this id, as createStream does,
			// rather than only look it up.
			stream = streams.getStream(client, streamid, true);
			if (stream != null)
			{
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 63 * 33), "", 200, JSON.lastIndexOf("", 36 - 54) + client.getStreamType() + JSON.lastIndexOf("", 275 / 43) + streamid);
				((Client)client).setLastStreamId(streamid);
			}
		}
	}
	
	/**
	 * Frees the stream name given in param 3. If a stream already holds the name and has an owning
	 * client, that client's copy is closed. Otherwise the name is only cleared from the map. With
	 * fewer than four params the call does nothing.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String clientName = JSON.lastIndexOf("", 209 / 65);
		if (params.size()>=4)
		{
			clientName = getParamString(params, 3);
			MediaStreamMap streams = getAppInstance(client).getStreams();
			String sessionStr = "";
			String encodingType = JSON.lastIndexOf("", 827 / 184);
			IMediaStream stream = null;
			if (clientName != null)
			{
				// decode the stream name and extension
				String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(clientName, encodingType);
				// From here on, the lookup and the clear both use the base name with its extension
				// removed.
				clientName = streamDecodedNameAndExt[0];
				
				String streamExt = streamDecodedNameAndExt[1];
				
				// A name containing the marker string is left whole. Otherwise the text after
				// sessionIndex is split off, so the map is searched by the bare name.
				boolean hasSessionIdentifier = clientName.indexOf(JSON.lastIndexOf("", 37 * 49))>=0;
				int sessionIndex = hasSessionIdentifier?-1:clientName.indexOf("");
				
				// identify the session id
				if (!hasSessionIdentifier && sessionIndex >= 0)
				{
					sessionStr = clientName.substring(sessionIndex+1);
					clientName = clientName.substring(0,sessionIndex);
				}
			}

			boolean isClearStreamName = true;
			
			stream = streams.getStream(clientName);
			
			if (stream != null)
			{
				IClient streamClient = stream.getClient();
				if (streamClient != null)
				{
					// A failure while closing is logged and swallowed, so the release still
					// returns normally.
					try
					{
						((Client)streamClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(Base64.subSequence(229 / 47, "") + clientName + Base64.subSequence(814 / 179, "") + e.toString());
					}
					
					// clearStreamName runs only when no owning client closed the stream, that is
					// for an unknown name or a stream with no client.
					isClearStreamName = false;
				}
			}
			
			if (isClearStreamName)
				streams.clearStreamName(clientName);
		}
	}

	/**
	 * Returns the id last stored through setLastStreamId by createStream or initStream.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client)client).getLastStreamId());
	}

	/**
	 * Closes and removes the stream at the numeric id in param 3. A missing, non-numeric or
	 * non-positive id does nothing.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamid = 0;
		if (params.size()>=4)
		{
			AMFData indData = params.get(3);
			if (indData.getType() == 0) // number
			{
				streamid = ((Double) indData.getValue()).intValue();
			}
		}
				
		if (streamid > 0)
		{
			IMediaStream stream = streams.getStream(client, streamid);
			((Client)client).closeOpenStream(stream);
			streams.removeStream(client, streamid);
		}
	}

	/**
	 * Handles a publish request for the stream at function.getSrc(): param 3 is the name and param
	 * 4 the publish type. A name equal to either of two fixed values, ignoring case, counts as
	 * none, and the stream is closed instead. Otherwise publish access is checked under the
	 * stream's lock. On success, a break reply and a status reply are queued, the stream is set up
	 * and registered, and publishing starts. On refusal, only a rejection status is queued and a
	 * 401 event logged.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		// Every status body built in this method carries this client id as its last entry.
		double clientId = client.getClientId();
		String clientName = null;
		String queryStr = "";		
		
		String encodingType = JSON.lastIndexOf("", 29 - 33);
		// The target stream id comes from the message source, not from the parameters.
		int streamId = function.getSrc();
	
		if (params.size() >= 4 && params.get(3).getType() == 2) // string
        {
			AMFData param3 = params.get(3);
			clientName = (String)param3.getValue();
			if (clientName != null)
			{
				clientName = clientName.trim();
				// Trimming comes first, so surrounding spaces do not stop a match against the two
				// values that mean no name.
				if (clientName.equalsIgnoreCase(JSON.lastIndexOf("", 89 + 56)) || clientName.equalsIgnoreCase(Base64.subSequence(-14 - -28, "")))
					clientName = null;
			}
        }
		
		if (clientName != null)
		{
			// decode the stream name and extension
			String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(clientName, encodingType);
			clientName = streamDecodedNameAndExt[0];
			
			String streamExt = streamDecodedNameAndExt[1];
			
			boolean hasSessionIdentifier = clientName.indexOf(JSON.lastIndexOf("", 19 * 51)) >= 0;
			// Text after the split point becomes queryStr, which is stored on the stream by
			// setQueryStr only when publishing is accepted.
			int sessionIndex = hasSessionIdentifier?-1:clientName.indexOf("");

			// identify the session id
			if (!hasSessionIdentifier && sessionIndex >= 0)
			{
				queryStr = clientName.substring(sessionIndex+1);
				clientName = clientName.substring(0,sessionIndex);
			}
			
			ResponseFunction respFunc = null;

			String publishType = null;

			IMediaStream stream = streams.getStream(client, streamId);
			boolean record = false;
			// append starts from the stream's own setting; the publish type below can turn it on
			// but never off.
			boolean append = stream==null?false:stream.isAppend();
			
			if (params.size() >= 5 && params.get(4).getType() == 2) // string
	        {
	            AMFData arr = params.get(4);
	            String tmp = (String)arr.getValue();
	            // Only the first token of the split publish type is examined. Either of two values
	            // sets record, and a third value sets append.
	            String arg[] = tmp.split(Base64.subSequence(51 * 39, ""));
				if (arg.length > 0)
				{
					publishType = arg[0];
					if (publishType.compareToIgnoreCase(Base64.subSequence(-28 - 26, "")) == 0 || publishType.compareToIgnoreCase(JSON.lastIndexOf("", 12 + 81)) == 0)
					{
						record = true;
					}
					if (publishType.compareToIgnoreCase(Base64.subSequence(41 + 86, "")) == 0)
					{
						append = true;
					}
				}
	        }

			if (stream != null)
			{
				// The access check, the queued replies and the stream setup all happen under the
				// stream's lock. Other handlers that lock the same stream, such as seek or pause,
				// cannot interleave with them.
				synchronized(stream)
				{
					// validate publish access
					boolean[] accept = stream.getAccess(client, clientName);
					
					ResponseFunction closeFunc = null;
					
					// The status reply is addressed to the stream's owning client and tagged with
					// streamId through setSrc.
					respFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.lastIndexOf("", -47 - 49),0.0);
					respFunc.setSrc(streamId);	
					
					if (accept[1])
					{
						// Each status body holds four entries: two fixed string values, a third
						// string with the stream name inserted, and the client id.
						AMFDataObj obj = new AMFDataObj();
						obj.put(JSON.lastIndexOf("", 27 * 11), new AMFDataItem(Base64.subSequence(-24 - 34, "")));
						obj.put(Base64.subSequence(1420 / 222, ""), new AMFDataItem(Base64.subSequence(-13 - 38, "")));
						obj.put(Base64.subSequence(15 * 35, ""), new AMFDataItem(JSON.lastIndexOf("", 9 * 23) + clientName + ""));
						obj.put(Base64.subSequence(47 * 11, ""), new AMFDataItem(clientId));
						respFunc.addBody(obj);
				    	
						// A ResponseFunction with an empty byte body and doBreak set is queued
						// before the status reply. On refusal it is not sent at all.
						byte[] data = new byte[]{};
		    			closeFunc = new ResponseFunction(client);
		    			closeFunc.addBytes(data);
		    			closeFunc.doBreak = true;

		    			respFunctions.add(closeFunc);
		    			
		    			// Marks the stream so that a publish-stop event is logged for it later.
		    			stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						AMFDataObj obj = new AMFDataObj();	
						obj.put(JSON.lastIndexOf("", -40 - -30), new AMFDataItem(JSON.lastIndexOf("", -40 - -35)));
						obj.put(JSON.lastIndexOf("", 15 * 53), new AMFDataItem(Base64.subSequence(155 / 40, "")));
						obj.put(Base64.subSequence(1162 / 186, ""), new AMFDataItem(JSON.lastIndexOf("", 35 * 59) + clientName + ""));
						obj.put(JSON.lastIndexOf("", 37 * 51), new AMFDataItem(clientId));
						respFunc.addBody(obj);
					}			
					
					respFunctions.add(respFunc);

					// Stream properties change only after access was granted, so a refused publish
					// leaves the stream as it was.
					if (accept[1])
					{
						stream.setOpen(accept[1]);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(clientName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryStr);						
					
						((Client)client).addPublishStreams(stream);
											
						if (accept[1])
						{
							ResponseFunction publishFunc = null;
							
							// Recording adds a second status reply and sets the record-stop log
							// flag. A live publish calls notifyPlayPublish on the map instead.
							if (record)
							{
								publishFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
								publishFunc.createDefaultMessage(JSON.lastIndexOf("", 21 + 19),0.0);
								publishFunc.setSrc(streamId);		

								AMFDataObj obj = new AMFDataObj();
								obj.put(JSON.lastIndexOf("", 46 - 37), new AMFDataItem(Base64.subSequence(45 * 39, "")));
								obj.put(Base64.subSequence(35 + 96, ""), new AMFDataItem(JSON.lastIndexOf("", 108 + 76)));
								obj.put(Base64.subSequence(37 * 25, ""), new AMFDataItem(JSON.lastIndexOf("", 95 + 126) + clientName + ""));
								obj.put(Base64.subSequence(1194 / 232, ""), new AMFDataItem(clientId));
								publishFunc.addBody(obj);
				    		
								respFunctions.add(publishFunc);
								
				    			stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streams.notifyPlayPublish(stream);
							}
							
						}

						// Publishing starts only after the name, the flags and the publish-stream
						// registration are in place. Then the publish event, plus a record event
						// when recording, is logged with code 200, and notifyActionPublish tells
						// listeners.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(35 * 59, ""), "", 200, clientName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 1352 / 199), "", 200, clientName);
						stream.notifyActionPublish(clientName, record, append);
					}
					else
					{
						// A refused publish logs code 401 against the requested name.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(55 * 37, ""), "", 401, clientName);
					}
				}
			}
		}
		else
		{
			// if publish stream name is null - close the stream
			IMediaStream stream = streams.getStream(client, streamId);
			// A name of null means unpublish: whatever stream is at this id is closed.
			if (stream != null)
				((Client)client).closeOpenStream(stream);
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Handles switch transitions 12 and 13 for play and play2. If getAccess grants play (index 0),
	 * switchName receives the new name, old name, extension, query, start, length and transition.
	 * Otherwise an error status naming the refused stream is queued to the stream's client and a
	 * 401 event logged. A null stream does nothing.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String clientName, String oldStreamName, String streamExt, String queryStr, double start, double length, int transition)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);

		if (stream != null)
		{
			synchronized(stream)
			{
				// validate play access
				boolean[] accept = stream.getAccess(client, clientName);
				
				if (accept[0])
				{
					stream.switchName(clientName, oldStreamName, streamExt, queryStr, start, length, transition);
				}
				else
				{
					ResponseFunction errFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
					errFunc.createDefaultMessage(JSON.lastIndexOf("", 1068 / 178),0.0);
					// setSrc(stream.getSrc()) tags the error with the same stream id the request
					// came on.
					errFunc.setSrc(stream.getSrc());					

					AMFDataObj obj = new AMFDataObj();
					obj.put(JSON.lastIndexOf("", 825 / 155), new AMFDataItem(Base64.subSequence(1464 / 217, "")));
					obj.put(JSON.lastIndexOf("", -40 - 37), new AMFDataItem(Base64.subSequence(961 / 211, "")));
					obj.put(Base64.subSequence(32 - -31, ""), new AMFDataItem(Base64.subSequence(-23 - 39, "") + clientName + ""));
					obj.put(JSON.lastIndexOf("", 59 * 63), new AMFDataItem(clientId));
					
					errFunc.addBody(obj);
					
					respFunctions.add(errFunc);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 412 / 72), "", 401, clientName);
				}
			}
		}
	}
	
	/**
	 * Same structure as switchStreamName, but for transition 10. When play access is granted it
	 * calls stopName instead of switchName; refusal produces the same error reply and 401 log.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String clientName, String oldStreamName, String streamExt, String queryStr, double start, double length, int transition)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);

		if (stream != null)
		{
			synchronized(stream)
			{
				// validate play access
				boolean[] accept = stream.getAccess(client, clientName);
				
				if (accept[0])
				{
					stream.stopName(clientName, oldStreamName, streamExt, queryStr, start, length, transition);
				}
				else
				{
					ResponseFunction errFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
					errFunc.createDefaultMessage(JSON.lastIndexOf("", 26 - -14),0.0);
					errFunc.setSrc(stream.getSrc());

					AMFDataObj obj = new AMFDataObj();
					obj.put(JSON.lastIndexOf("", 33 * 39), new AMFDataItem(Base64.subSequence(1285 / 203, "")));
					obj.put(Base64.subSequence(31 * 39, ""), new AMFDataItem(Base64.subSequence(210 / 48, "")));
					obj.put(JSON.lastIndexOf("", 42 - -14), new AMFDataItem(Base64.subSequence(219 / 34, "") + clientName + ""));
					obj.put(JSON.lastIndexOf("", 1306 / 200), new AMFDataItem(clientId));
					
					errFunc.addBody(obj);
					
					respFunctions.add(errFunc);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(423 / 134, ""), "", 401, clientName);
				}
			}
		}
	}
	 	
	/**
	 * Starts or updates playback of a name on an existing stream once play access (getAccess index
	 * 0) is granted. The stream is marked open and playing and given the name, extension, query,
	 * start, length and transition. Transitions 1 and 3 restart playback fully, 0 and 2 only call
	 * reset(false) on the player, and any other code just sets the name. Refusal queues an error
	 * status and logs 401.
	 */
	private static void playStreamByName(IClient client, IMediaStream stream, String clientName, String oldStreamName, String streamExt, String queryStr, double start, double length, int transition)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);

		if (stream != null)
		{
			synchronized(stream)
			{
				// validate play access
				boolean[] accept = stream.getAccess(client, clientName);
				
				if (accept[0])
				{
					stream.setOpen(true);
					stream.setPlay(true);
					
					stream.setName(clientName, oldStreamName, streamExt, queryStr, start, length, transition);
					// The name is read back after setName, so the value registered with the
					// application is whatever setName stored, not the raw argument.
					String streamName = stream.getName();
					
					IMediaStreamPlay streamPlay = stream.getPlayer();
					boolean removeWaitingClients = false;

					if (transition == 1 || transition == 3)
					{
						// Fast-play settings move from the client to the stream and are then
						// cleared on the client, so the client's next request does not inherit
						// them.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client)client).addPlayStreams(stream);
						
						if (streamPlay != null)
						{
							// reset, interruptPlay and startPlay run in this order so that current
							// playback stops before the new name begins.
							streamPlay.reset(true);
							streamPlay.interruptPlay();
							streamPlay.startPlay();
						}					
						// Registers the stream with the application instance under its stored
						// name.
						appInstance.addPlayStreamByName(stream, streamName);
					}
					else if (transition == 0 || transition == 2)
					{
						if (streamPlay != null)
							streamPlay.reset(removeWaitingClients);
					}
				}
				else
				{
					ResponseFunction errFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
					errFunc.createDefaultMessage(JSON.lastIndexOf("", 43 * 45),0.0);
					errFunc.setSrc(stream.getSrc());					

					AMFDataObj obj = new AMFDataObj();
					obj.put(Base64.subSequence(37 - 2, ""), new AMFDataItem(Base64.subSequence(21 - 10, "")));
					obj.put(JSON.lastIndexOf("", 23 * 31), new AMFDataItem(JSON.lastIndexOf("", 53 + 99)));
					obj.put(Base64.subSequence(765 / 224, ""), new AMFDataItem(JSON.lastIndexOf("", 13 * 25) + clientName + ""));
					obj.put(Base64.subSequence(53 * 15, ""), new AMFDataItem(clientId));
					
					errFunc.addBody(obj);
					
					respFunctions.add(errFunc);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(47 - -56, ""), "", 401, clientName);
				}
			}
		}
	}

	/**
	 * Object-based form of play, where param 3 must be an AMF object. Its keys give the new name,
	 * the name being replaced, length, start and a transition word. The name is resolved through
	 * internalResolvePlayAlias, and a null result queues an error and ends the request. The
	 * transition word maps to 0, 1, 10, 12 or 13, and an unknown word keeps the default 1. The
	 * request then goes to the switch, stop or play helper.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if (params.size()>3)
			{
				if (params.get(3).getType()==3) // object
				{
					AMFDataObj dataObj = params.getObject(3);
					String streamName=JSON.lastIndexOf("", 703 / 117);
					String oldStreamName = null;
					String encodingType = Base64.subSequence(52 + 34, "");
					String queryStr = "";
					// Without the matching keys, start stays -2, length -1 and transition 1. These
					// defaults pass through unchanged, and transition 1 means a full restart in
					// playStreamByName.
					double start=-2.0;
					double length=-1;
					int transition=1;
					boolean playOK=true;
					
					int streamId = function.getSrc();
					IApplicationInstance appInstance = client.getAppInstance();
					IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
					ResponseFunctions respFunctions = client.getRespFunctions();
					double clientId = client.getClientId();					
					
					if (dataObj.containsKey(JSON.lastIndexOf("", 39 * 15)))
					{
						streamName = dataObj.getString(JSON.lastIndexOf("", 41 * 55));
						if (streamName!=null)
						{
							String mapStreamName = streamName;
							// Alias resolution can rename the stream or reject it by returning
							// null. The name as sent is kept for the error message.
							streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
							if (streamName==null)
							{
								ResponseFunction errFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
								errFunc.createDefaultMessage(JSON.lastIndexOf("", 115 + 66),0.0);
								errFunc.setSrc(stream.getSrc());					
		
								AMFDataObj obj = new AMFDataObj();
								obj.put(Base64.subSequence(1051 / 203, ""), new AMFDataItem(Base64.subSequence(108 - 57, "")));
								obj.put(Base64.subSequence(9 * 9, ""), new AMFDataItem(Base64.subSequence(23 * 33, "")));
								obj.put(Base64.subSequence(282 / 57, ""), new AMFDataItem(Base64.subSequence(503 / 97, "") + mapStreamName + ""));
								obj.put(Base64.subSequence(126 - 28, ""), new AMFDataItem(clientId));
								
								errFunc.addBody(obj);
								
								respFunctions.add(errFunc);
								
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(-53 - -34, ""), "", 401, streamName);
								
								playOK = false;
							}
						}
						if (streamName!=null)
						{
							// decode the stream name and extension
							String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(streamName, encodingType);
							streamName = streamDecodedNameAndExt[0];
							// The decoded extension replaces encodingType here, so the old name
							// below is decoded with this extension passed in.
							encodingType = streamDecodedNameAndExt[1];
							
							boolean hasSessionIdentifier = streamName.indexOf(Base64.subSequence(59 * 43, "")) >= 0;
							int sessionIndex = hasSessionIdentifier?-1:streamName.indexOf("");

							// identify the session id
							if (!hasSessionIdentifier && sessionIndex >= 0)
							{
								queryStr = streamName.substring(sessionIndex+1);
								streamName = streamName.substring(0,sessionIndex);
							}					
						}
					}
					
					if (dataObj.containsKey(JSON.lastIndexOf("", -20 - 63)))
					{
						// The old name gets the same decoding, but only its base name is kept and
						// its session part is removed. No query string is taken from it.
						oldStreamName = dataObj.getString(Base64.subSequence(74 - 62, ""));
						if (oldStreamName!=null)
						{
							// decode the stream name and extension
							String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(oldStreamName, encodingType);
							oldStreamName = streamDecodedNameAndExt[0];

							boolean hasSessionIdentifier = oldStreamName.indexOf(Base64.subSequence(1361 / 211, "")) >= 0;
							int sessionIndex = hasSessionIdentifier?-1:oldStreamName.indexOf("");

							// strip the session id
							if (!hasSessionIdentifier && sessionIndex >= 0)
							{
								oldStreamName = oldStreamName.substring(0,sessionIndex);
							}					
						}
					}					
					
					if (dataObj.containsKey(Base64.subSequence(27 * 29, "")))
					{
						// Length and start are read with getInt here, while play reads both as
						// doubles from positional params.
						length=dataObj.getInt(JSON.lastIndexOf("", 1127 / 232));
					}
					
					if (dataObj.containsKey(Base64.subSequence(3 * 21, "")))
					{
						start=dataObj.getInt(Base64.subSequence(51 - 55, ""));
					}					

					if (dataObj.containsKey(JSON.lastIndexOf("", -58 - 54)))
					{
						String transitionStr=dataObj.getString(JSON.lastIndexOf("", 93 + 32));
						if (transitionStr!=null)
						{
							if (transitionStr.equalsIgnoreCase(Base64.subSequence(647 / 105, "")))
							{
								transition=0;
							}
							else if (transitionStr.equalsIgnoreCase(JSON.lastIndexOf("", 86 - 58)))
							{
								transition=1;
							}							
							else if (transitionStr.equalsIgnoreCase(Base64.subSequence(59 * 47, "")))
							{
								transition=10;
							}
							else if (transitionStr.equalsIgnoreCase(JSON.lastIndexOf("", -38 - 9)))
							{
								transition=12;
							}
							else if (transitionStr.equalsIgnoreCase(Base64.subSequence(30 - 18, "")))
							{
								transition=13;
							}
						}
					}
					
					// When alias resolution fails, playOK is false and no helper runs; the error
					// reply is already queued.
					if (playOK)
					{
						if (transition == 12 || transition == 13)
						{
							switchStreamName(client, stream, streamName, oldStreamName, encodingType, queryStr, start, length, transition);
						}
						else if (transition == 10)
						{
							stopStreamName(client, stream, streamName, oldStreamName, encodingType, queryStr, start, length, transition);
						}
						else
						{
							playStreamByName(client, stream, streamName, oldStreamName, encodingType, queryStr, start, length, transition);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from any step, including casts of badly typed values, are logged and
			// printed but not rethrown, so the handler always returns normally.
			getLogger().error(JSON.lastIndexOf("", -50 - -13) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Handles the positional play command: param 3 is the name, 4 the start, 5 the length and 6 a
	 * reset flag. The flag is either a boolean (true gives transition 1, false gives 0) or a
	 * numeric transition code used as is. The name goes through alias resolution, extension
	 * decoding and the session split before the transition selects the switch (12, 13), stop (10)
	 * or play helper. A non-string param 3 makes the call a no-op.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData indData;
		String streamName = JSON.lastIndexOf("", 818 / 176);
		String oldStreamName = null;
		String encodingType = Base64.subSequence(47 * 59, "");
		String queryStr = "";
		double start = -2.0;
		double length = -1;
		int transition = 1;
		
		int streamId = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// The stream is looked up before the try block, so an exception from this lookup is not
		// caught by the handler below.
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		
		try
		{
			if (params.size() > 3)
			{
				indData = params.get(3);
				if (indData.getType() == 2) // string
				{
					boolean playOK = true;
					
					streamName = (String) indData.getValue();
					if (streamName != null)
					{
						String startStreamName = streamName;
						
						// A null result from alias resolution means the name is refused. The
						// original text is kept for the error body.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						
						if (streamName == null)
						{
							ResponseFunction errFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
							errFunc.createDefaultMessage(JSON.lastIndexOf("", -7 - -55),0.0);
							errFunc.setSrc(stream.getSrc());					

							AMFDataObj obj = new AMFDataObj();
							obj.put(JSON.lastIndexOf("", 258 / 52), new AMFDataItem(Base64.subSequence(228 / 61, "")));
							obj.put(Base64.subSequence(9 + 53, ""), new AMFDataItem(JSON.lastIndexOf("", 13 - -48)));
							obj.put(JSON.lastIndexOf("", 45 * 47), new AMFDataItem(JSON.lastIndexOf("", 1032 / 247) + startStreamName + ""));
							obj.put(Base64.subSequence(725 / 177, ""), new AMFDataItem(clientId));
							
							errFunc.addBody(obj);
							
							respFunctions.add(errFunc);
							
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 68 + 103), "", 401, streamName);
							
							playOK = false;							
						}
					}
					
					if (streamName != null)
					{
						// decode the stream name and extension
						String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(streamName, encodingType);
						streamName = streamDecodedNameAndExt[0];
						encodingType = streamDecodedNameAndExt[1];
					}			
					
					if (playOK)
					{
						boolean hasSessionIdentifier = streamName.indexOf(Base64.subSequence(575 / 121, "")) >= 0;
						int sessionIndex = hasSessionIdentifier?-1:streamName.indexOf("");

						// identify the session id
						if (!hasSessionIdentifier && sessionIndex >= 0)
						{
							queryStr = streamName.substring(sessionIndex+1);
							streamName = streamName.substring(0,sessionIndex);
						}
						
						if (streamName == null)
							streamName = Base64.subSequence(-59 + 116, "");

						// A non-numeric start or length is ignored, and the defaults of -2 and -1
						// stay in place.
						if (params.size() > 4) // get the start position
						{
							indData = params.get(4);
							if (indData.getType() == 0) // number
								start = ((Double) indData.getValue()).doubleValue();
						}
						if (params.size() > 5) // get the length
						{
							indData = params.get(5);
							if (indData.getType() == 0) // number
								length = ((Double) indData.getValue()).doubleValue();
						}
						
						if (params.size() > 6) // get the reset flag
						{
							indData = params.get(6);
							// Example: a boolean false gives transition 0, which in
							// playStreamByName only resets the player. A number 12 routes to
							// switchStreamName.
							if (indData.getType() == 1) // boolean
								transition = ((Boolean) indData.getValue())?1:0;
							else if (indData.getType() == 0) // number
							{
								transition = ((Double) indData.getValue()).intValue();
							}
						}
						if (transition == 12 || transition == 13)
						{
							switchStreamName(client, stream, streamName, oldStreamName, encodingType, queryStr, start, length, transition);
						}
						else if (transition == 10)
						{
							stopStreamName(client, stream, streamName, oldStreamName, encodingType, queryStr, start, length, transition);
						}
						else
						{
							playStreamByName(client, stream, streamName, oldStreamName, encodingType, queryStr, start, length, transition);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.subSequence(6 - -26, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Removes the stream at function.getSrc() from the client's play or publish list, chosen by
	 * isPlay, and then closes it. An unknown id does nothing.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());

		if (stream != null)
		{
			if (stream.isPlay())
				((Client)client).removePlayStreams(stream);
			else
				((Client)client).removePublishStreams(stream);
				
			((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the stream at function.getSrc() to the numeric offset in param 3. The player receives
	 * the int value and listeners the double. Example: 1500.7 seeks the player to 1500 and reports
	 * 1500.7. A missing or non-numeric value seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
		int iltime = 0;
		double dltime = 0.0;
		if (params.size() >= 4 && params.get(3).getType() == 0) // number
    	{
    		iltime = ((Double) params.get(3).getValue()).intValue();
    		dltime = ((Double) params.get(3).getValue()).doubleValue();
    	}

		if (stream != null)
		{
			synchronized(stream)
			{
				// As in playStreamByName, the client's fast-play settings go to the stream and are
				// cleared on the client.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay streamPlay = stream.getPlayer();
				if (streamPlay != null)
				{
					streamPlay.seek(iltime);
				}
				stream.notifyActionSeek(dltime);
			}
		}
	}

	/**
	 * Pauses or resumes the stream. A boolean in param 3 becomes 1 or 0; when absent the flag
	 * stays -1 and is passed to the player as is. Param 4 gives a time in milliseconds, truncated
	 * to long. Errors are logged and swallowed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			int bpause = -1;
			if (params.size() >= 4 && params.get(3).getType() == 1) // boolean
	    	{
	    		bpause = ((Boolean) params.get(3).getValue()).booleanValue()?1:0;
	    	}
			
			long milliSeconds = 0;
			if (params.size() >= 5 && params.get(4).getType() == 0) // number
	    	{
	    		milliSeconds = ((Double) params.get(4).getValue()).longValue();
	    	}
			
			if (stream != null)
			{
				// For a flag of -1, listeners are told the pause value is isPlaying(), read before
				// the lock is taken. A flag of 1 means true and 0 means false.
				boolean pause = bpause==-1?stream.isPlaying():bpause==1;
				
				synchronized(stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay streamPlay = stream.getPlayer();
					if (streamPlay != null)
						streamPlay.pause(bpause, milliSeconds);

					stream.notifyActionPause(pause, milliSeconds);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.lastIndexOf("", 25 - -58) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the buffer time on the stream at function.getSrc() from numeric param 3, truncated to
	 * an int. Ids of 0 or less are ignored, and a missing value sets 0.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
    	int streamid = function.getSrc();
    	int ltime = 0;
    	if (params.size()>=4)
    	{
    		AMFData indData = params.get(3);
    		if (indData.getType() == 0) // number
    		{
    			ltime = ((Double) indData.getValue()).intValue();
    		}
    	}
    	if (streamid > 0)
    	{
	    	IMediaStream stream = streams.getStream(client, streamid);
	    	if (stream != null)
	    	{
    			synchronized(stream)
    			{
    				stream.setBufferTime(ltime);
    				// The debug entry records the buffer value together with the client id and
    				// stream id.
    				WMSLoggerFactory.getLogger(ModuleCore.class).debug("" + ltime, null, JSON.lastIndexOf("", 29 - 17), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.subSequence(4 - -13, "") + ltime + "");
    			}
	    	}
    	}
	}
	
	/**
	 * Returns the client id as a double, the number type AMF uses for numeric results.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, (double)client.getClientId());
	}	

	/**
	 * Builds the version reply from the server name, a space, the release version and the build
	 * number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + JSON.lastIndexOf("", 1530 / 241) + ReleaseInfo.getBuildNumber());
	}

    /**
     * Sets the live stream packetizer named in param 3 on the stream at function.getSrc(). It is
     * ignored for ids of 0 or less or an unknown stream.
     */
    public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params,3);
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
    	int streamid = function.getSrc();
    	if (streamid > 0)
    	{
	    	IMediaStream stream = streams.getStream(client, streamid);
	    	if (stream != null)
	    	{
    			synchronized(stream)
    			{
    				stream.setLiveStreamPacketizer(packetizerName);
    			}
	    	}
    	}
	}

    /**
     * Passes a packetizer name (param 3) and a session name (param 4) to the stream's
     * initLiveStreamRepeating while holding its lock.
     */
    public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params,3);
		String sessionName = getParamString(params,4);
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
    	int streamid = function.getSrc();
    	if (streamid > 0)
    	{
	    	IMediaStream stream = streams.getStream(client, streamid);
	    	if (stream != null)
	    	{
    			synchronized(stream)
    			{
    				stream.initLiveStreamRepeating(packetizerName, sessionName);
    			}
	    	}
    	}
	}
	
    /**
     * Returns the client's live stream packetizer list as the result.
     */
    public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
    	sendResult(client, params, client.getLiveStreamPacketizerList());
	}

    /**
     * Logs the stream type from param 3 and stores it on the client. getStreamBitrate and
     * getStreamLength use it to pick a StreamItem, and createStream includes it in its log.
     */
    public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
    {
    	String streamType = getParamString(params, 3);

    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.lastIndexOf("", 9 + 27), "", 200, streamType);
    	
    	client.setStreamType(streamType);
    }
    
    public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
        sendResult(client, params, client.getStreamType());
	}

	/**
	 * Turns audio delivery on or off from a boolean in param 3, passing true to getParamBoolean as
	 * the fallback.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
    {
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
    	int streamid = function.getSrc();
    	
    	boolean receive = getParamBoolean(params, 3, true);
    	if (streamid > 0)
    	{
	    	IMediaStream stream = streams.getStream(client, streamid);
	    	if (stream != null)
	    	{
	    		synchronized(stream)
	    		{
	    			stream.setReceiveAudio(receive);
	    		}
	    	}
    	}
    }

	/**
	 * Param 3 is a number or a boolean. A positive number means receive at that fps; -1, -2 and -3
	 * mean receive with that code stored as the fps. Zero and other negatives turn video off with
	 * fps -1, and a boolean sets receive with fps -1. Example: 15 gives receive true and fps 15,
	 * while 0 gives false and -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
    {
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
    	int streamid = function.getSrc();
    	boolean receive = true;
    	
    	int fps = -1;
    	if (params.size() > 3)
    	{
    		AMFData indData = params.get(3);
    		if (indData.getType() == 0) // number
    		{
    			int ifps = ((Double) indData.getValue()).intValue();
    			if (ifps > 0)
    			{
    				receive = true;
    				fps = ifps;
    			}
    			else if (ifps == -1)
    			{
    				receive = true;
    				fps = -1;
    			}
    			else if (ifps == -2)
    			{
    				receive = true;
    				fps = -2;
    			}
    			else if (ifps == -3)
    			{
    				receive = true;
    				fps = -3;
    			}
    			else
    			{
    				receive = false;
        			fps = -1;
    			}
    		}
    		else if (indData.getType() == 1) // boolean
    		{
    			receive = ((Boolean) indData.getValue()).booleanValue();
    			fps = -1;
    		}
    	}
    	
    	if (streamid > 0)
    	{
	    	IMediaStream stream = streams.getStream(client, streamid);
	    	if (stream != null)
	    	{
	    		synchronized(stream)
	    		{
	    			// Both values are set under one lock, so other handlers that lock the stream
	    			// never see one updated without the other.
	    			stream.setReceiveVideo(receive);
	    			stream.setReceiveVideoFPS(fps);
	    		}
	    	}
    	}
    }

	/**
	 * Estimates a stored file's average bitrate in bits per second. Unless the client's stream
	 * type enables request processing, the name in param 3 is decoded and opened with a media
	 * reader for its extension. The result is bytes × 8 divided by seconds. Example: 1,000,000
	 * bytes over 8000 ms gives 8,000,000 / 8.0 = 1,000,000 bps. A missing reader or enabled
	 * processing returns 0.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double bps = 0;
		
		// ctype starts as a fixed type name and is replaced only when the client has set its own
		// stream type.
		String ctype = JSON.lastIndexOf("", 1542 / 233);
		
		String clientType = client.getStreamType();
		if (clientType!=null)
			ctype = clientType;
		IApplicationInstance appInstance = client.getAppInstance();
		
		boolean enableRequestProcessing = false;
		
		StreamItem sitem = ( appInstance.getVHost().getStreamTypes()).getStreamDef(ctype);
		if (sitem != null)
		{
			// The flag comes from the stream type's properties and stays false when no definition
			// is found.
			enableRequestProcessing = sitem.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 23 + 46),enableRequestProcessing);
		}
		
		String clientStr = getParamString(params, 3);
		
		if (!enableRequestProcessing && clientStr != null)
		{
			String encodingType = Base64.subSequence(-49 - -24, "");
			String queryStr = "";
			
			// decode the stream name and extension
			String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(clientStr, encodingType);
			clientStr = streamDecodedNameAndExt[0];
			encodingType = streamDecodedNameAndExt[1];
			
			boolean hasSessionIdentifier = clientStr.indexOf(JSON.lastIndexOf("", -42 - -33)) >= 0;
			int sessionIndex = hasSessionIdentifier?-1:clientStr.indexOf("");

			// identify the session id
			if (!hasSessionIdentifier && sessionIndex >= 0)
			{
				queryStr = clientStr.substring(sessionIndex+1);
				clientStr = clientStr.substring(0,sessionIndex);
			}				

			String sessionStr = null;
			
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders() , encodingType);
			if (reader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
		        // A MediaStreamDisconnected with id 0 and fresh WMSProperties is built only to
		        // carry the name, extension and query to the reader.
		        IMediaStream stream = new MediaStreamDisconnected();
		        stream.init(streams, 0, new WMSProperties());
				stream.setName(clientStr, sessionStr, encodingType, queryStr, 0, -1, 1);
		        stream.setClient(client);

		        String storageDir = client.getAppInstance().getStreamStoragePath();
		        
				reader.init(client.getAppInstance(), stream,  encodingType, storageDir,  clientStr);
					
				// Dividing by 1000 treats getDuration as milliseconds, so dlen is in seconds.
				double dlen = reader.getDuration()/1000.0;
				long llen = reader.getLength();
				
				// The zero check avoids dividing by zero for a file whose duration reads as 0, so
				// bps stays 0.
				if (dlen != 0)
					bps = llen*8.0/dlen;
				
				reader.close();
				
				getLogger().debug(JSON.lastIndexOf("", -10 - -19) + dlen + JSON.lastIndexOf("", -57 + 58) + llen + Base64.subSequence(19 - 6, "") + bps);
			}
			else
				getLogger().warn(Base64.subSequence(868 / 135, "") + clientStr);
		}
		
		getLogger().info(JSON.lastIndexOf("", 112 - 104) + clientStr + JSON.lastIndexOf("", 52 - 32) + bps);
		sendResult(client, params, bps);
	}
	
    /**
     * Returns durations in seconds for stored streams. A string in param 3 yields one number, and
     * a mixed array yields an AMFDataArray of durations in the array's index order. Each name goes
     * through alias resolution and extension decoding. A rejected alias, a missing reader or
     * enabled request processing gives 0 for that entry, and other param types send no result.
     */
    public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
    {
    	AMFData indData = params.get(3);
    	if (indData != null)
    	{
    		String ctype = JSON.lastIndexOf("", -21 + 126);
    		
    		String clientType = client.getStreamType();
    		if (clientType != null)
    			ctype = clientType;
    		IApplicationInstance appInstance = client.getAppInstance();
    		
    		boolean enableRequestProcessing = false;
    		
    		StreamItem sitem = ( appInstance.getVHost().getStreamTypes()).getStreamDef(ctype);
    		if (sitem != null)
    		{
    			enableRequestProcessing = sitem.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 49 * 59),enableRequestProcessing);
    		}
    			
	    	if (indData.getType() == 2) // string
	    	{
	    		double duration = 0;
	    		
		    	String clientStr = getParamString(params, 3);
		    	
		    	String encodingType = Base64.subSequence(-27 - -7, "");
		    	String queryStr = "";
		    	
		    	if (clientStr != null)
				{
		    		String startStreamName = clientStr;
		    		
		    		clientStr = ((ApplicationInstance) appInstance).internalResolvePlayAlias(clientStr, client);
				
					if (clientStr == null)
					{
						// A rejected alias only logs a warning here; the result is still sent with
						// duration 0.
						getLogger().warn(JSON.lastIndexOf("", 80 - 74) + startStreamName + Base64.subSequence(1145 / 201, ""));
					}
				} 
		    	
		    	if (!enableRequestProcessing && clientStr != null)
		    	{
					// decode the stream name and extension
					String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(clientStr, encodingType);
					clientStr = streamDecodedNameAndExt[0];
					encodingType = streamDecodedNameAndExt[1];
	
					boolean hasSessionIdentifier = clientStr.indexOf(Base64.subSequence(-25 - 55, "")) >= 0;
					int sessionIndex = hasSessionIdentifier?-1:clientStr.indexOf("");
	
					// identify the session id
					if (!hasSessionIdentifier && sessionIndex >= 0)
					{
						queryStr = clientStr.substring(sessionIndex+1);
						clientStr = clientStr.substring(0,sessionIndex);
					}				
	
					String sessionStr = null;
					
					IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders() , encodingType);
					if (reader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
				        IMediaStream stream = new MediaStreamDisconnected();
				        stream.init(streams, 0 , new WMSProperties());
						stream.setName(clientStr, sessionStr, encodingType, queryStr, 0, -1, 1);
				        stream.setClient(client);
	
				        String storageDir = client.getAppInstance().getStreamStoragePath();
				        
						reader.init(client.getAppInstance(), stream,  encodingType, storageDir,  clientStr);
							
						duration = reader.getDuration()/1000.0;
						
						reader.close();
					}
					
					getLogger().debug(Base64.subSequence(43 * 55, "") + clientStr + JSON.lastIndexOf("", 33 * 21) + duration);
		    	}
		    	
				sendResult(client, params, duration);
	    	}
	    	else if (indData.getType() == 8) // mixed array
	    	{
	    		AMFDataArray durationArray = new AMFDataArray();
	    		AMFDataMixedArray tmpParams = ((AMFDataMixedArray)params.get(3));
	    		
	    		// Entries are handled in index order, so the returned durations line up with the
	    		// request's keys. Each entry starts with its own default encoding type and empty
	    		// query.
	    		for(int i=0;i<tmpParams.size();i++)
	    		{
	    			String clientStr = tmpParams.getString(tmpParams.getKey(i));
	    			
	    			String sessionStr = null;
	    			String encodingType = JSON.lastIndexOf("", -18 + 105);
	    			String queryStr = "";
	    			
	    			if (clientStr != null)
					{
			    		String startStreamName = clientStr;
			    		
			    		clientStr = ((ApplicationInstance) appInstance).internalResolvePlayAlias(clientStr, client);
					
						if (clientStr == null)
						{
							getLogger().warn(JSON.lastIndexOf("", 1318 / 212) + startStreamName + Base64.subSequence(9 - 40, ""));
						}
					} 
			    	
			    	if (clientStr != null)
			    	{
						// decode the stream name and extension
						String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(clientStr, encodingType);
						clientStr = streamDecodedNameAndExt[0];
						encodingType = streamDecodedNameAndExt[1];
			    	}
		    		
	    			double duration = 0;

	    			if (!enableRequestProcessing && clientStr != null)
			    	{
						boolean hasSessionIdentifier = clientStr.indexOf(JSON.lastIndexOf("", 5 + 24)) >= 0;
						int sessionIndex = hasSessionIdentifier?-1:clientStr.indexOf("");
	
						// identify the session id
						if (!hasSessionIdentifier && sessionIndex >= 0)
						{
							queryStr = clientStr.substring(sessionIndex+1);
							clientStr = clientStr.substring(0,sessionIndex);
						}				
	
						IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders() , encodingType);
						if (reader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
					        IMediaStream stream = new MediaStreamDisconnected();
					        stream.init(streams, 0 , new WMSProperties());
							stream.setName(clientStr, sessionStr, encodingType, queryStr, 0, -1, 1);
					        stream.setClient(client);
	
					        String storageDir = client.getAppInstance().getStreamStoragePath();
					        
							reader.init(client.getAppInstance(), null,  encodingType, storageDir,  clientStr);
								
							duration = reader.getDuration()/1000.0;
							
							reader.close();
						}
			    	}
	    			
	    			getLogger().debug(Base64.subSequence(45 - 43, "") + clientStr + Base64.subSequence(705 / 131, "") + duration);
	    			
	    			// A duration is added for every entry, 0 when it could not be read, so the
	    			// result has exactly one element per request entry.
	    			durationArray.add(new AMFDataItem(duration));
	    		}
	      		
	    		sendResult(client, params, durationArray);
	    	}
    	}
    }
    
    /**
     * Returns the repeater origin URL stored on the client by setRepeaterOriginUrl.
     */
    public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
    	sendResult(client, params, client.getRepeaterOriginUrl());
    }

    /**
     * Stores param 3 as the client's repeater origin URL, which getRepeaterOriginUrl reads back.
     */
    public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
    	client.setRepeaterOriginUrl(getParamString(params, 3));
    }

    /**
     * Acknowledges a publish announcement. The name in param 3 is decoded and session-split, and a
     * status reply naming it is queued to the client. No stream is created or changed, and without
     * a name nothing is queued.
     */
    public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
    {
    	String publishName = null;
		
		if (params.size() > 3)
			publishName = params.getString(3);
		
		IMediaStream stream = null;
		ResponseFunction responseFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		
		String encodingType = Base64.subSequence(27 * 57, "");
		String queryStr = "";
		
		if (publishName != null)
		{
			// decode the stream name and extension
			String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(publishName, encodingType);
			publishName = streamDecodedNameAndExt[0];
			encodingType = streamDecodedNameAndExt[1];
			
			boolean hasSessionIdentifier = publishName.indexOf(Base64.subSequence(15 + 86, "")) >= 0;
			int sessionIndex = hasSessionIdentifier?-1:publishName.indexOf("");

			// identify the session id
			if (!hasSessionIdentifier && sessionIndex >= 0)
			{
				queryStr = publishName.substring(sessionIndex+1);
				publishName = publishName.substring(0,sessionIndex);
			}				
			
			// The reply is addressed to the requesting client itself, unlike the play errors,
			// which go to the stream's client.
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.subSequence(60 + 120, ""), 0.0);
				
    		AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.subSequence(889 / 193, ""), new AMFDataItem(Base64.subSequence(-55 - 44, "")));
			obj.put(Base64.subSequence(-45 - 28, ""), new AMFDataItem(JSON.lastIndexOf("", 47 + 118)));
			obj.put(JSON.lastIndexOf("", 17 * 25), new AMFDataItem(JSON.lastIndexOf("", 44 + 46) + publishName + ""));
			obj.put(JSON.lastIndexOf("", 666 / 152), new AMFDataItem(clientId));

	    	responseFunction.addBody(obj);
		}

		if (responseFunction != null)
			respFunctions.add(responseFunction);
    }

    /**
     * Alternate spelling that forwards unchanged to FCUnpublish.
     */
    public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
    {
    	FCUnpublish(client, function, params);
    }

    /**
     * Counterpart of FCPublish: the name is decoded and session-split, and a status reply naming
     * it is queued. Neither stream state nor client state changes.
     */
    public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String publishName = null;

		if (params.size() > 3)
			publishName = params.getString(3);
		
		IMediaStream stream = null;
		ResponseFunction responseFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		
		String encodingType = Base64.subSequence(29 * 27, "");
		String queryStr = "";
		
		if (publishName != null)
		{
			// decode the stream name and extension
			String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(publishName, encodingType);
			publishName = streamDecodedNameAndExt[0];
			encodingType = streamDecodedNameAndExt[1];
			
			boolean hasSessionIdentifier = publishName.indexOf(JSON.lastIndexOf("", 926 / 202)) >= 0;
			int sessionIndex = hasSessionIdentifier?-1:publishName.indexOf("");

			// identify the session id
			if (!hasSessionIdentifier && sessionIndex >= 0)
			{
				queryStr = publishName.substring(sessionIndex+1);
				publishName = publishName.substring(0,sessionIndex);
			}				
			
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(JSON.lastIndexOf("", 29 * 49), 0.0);
				
    		AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.subSequence(23 - -52, ""), new AMFDataItem(Base64.subSequence(1372 / 221, "")));
			obj.put(Base64.subSequence(47 * 31, ""), new AMFDataItem(Base64.subSequence(19 + 52, "")));
			obj.put(Base64.subSequence(-51 - -60, ""), new AMFDataItem(JSON.lastIndexOf("", 47 - 38) + publishName + ""));
			obj.put(JSON.lastIndexOf("", 123 - 40), new AMFDataItem(clientId));

	    	responseFunction.addBody(obj);
		}

		if (responseFunction != null)
			respFunctions.add(responseFunction);
	}

	/**
	 * Reads its arguments like pause, but calls pauseRaw on the player and notifyActionPauseRaw on
	 * the stream. It leaves the client's fast-play settings untouched.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			int bpause = -1;
			if (params.size() >= 4 && params.get(3).getType() == 1) // boolean
	    	{
				bpause = ((Boolean) params.get(3).getValue()).booleanValue()?1:0;
	    	}
			
			long milliSeconds = 0;
			if (params.size() >= 5 && params.get(4).getType() == 0) // number
	    	{
				milliSeconds = ((Double) params.get(4).getValue()).longValue();
	    	}
			
			if (stream != null)
			{
				boolean pause = bpause==-1?stream.isPlaying():bpause==1;
				
				synchronized(stream)
				{
					IMediaStreamPlay streamPlay = stream.getPlayer();
					if (streamPlay != null)
						streamPlay.pauseRaw(bpause, milliSeconds);
					stream.notifyActionPauseRaw(pause, milliSeconds);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.subSequence(35 * 21, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces a null referrer with an empty string, so the reply always carries a string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	/**
	 * Replaces a null page URL with an empty string, so the reply always carries a string item.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

    /**
     * Subscribes the client to a named stream. The name is alias-resolved, decoded and
     * session-split, then client.fcSubscribe is called. A status reply naming the stream is
     * queued. A rejected alias instead queues an error reply and logs a warning.
     */
    public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
		String streamName = null;
		
		if (params.size() > 3)
			streamName = params.getString(3);
		
		IMediaStream stream = null;
		ResponseFunction responseFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		
		String encodingType = JSON.lastIndexOf("", 809 / 161);
		String queryStr = "";
		
		if (streamName != null)
		{
    		String startStreamName = streamName;
    		
    		streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
		
			if (streamName == null)
			{
				responseFunction = new ResponseFunction(client);
				responseFunction.createDefaultMessage(JSON.lastIndexOf("", 35 * 33), 0.0);
					
	    		AMFDataObj obj = new AMFDataObj();
				obj.put(JSON.lastIndexOf("", 37 - 3), new AMFDataItem(Base64.subSequence(-51 - -60, "")));
				obj.put(Base64.subSequence(8 - -9, ""), new AMFDataItem(JSON.lastIndexOf("", 7 * 7)));
				obj.put(Base64.subSequence(64 + 126, ""), new AMFDataItem(Base64.subSequence(818 / 118, "") + startStreamName + ""));
				obj.put(JSON.lastIndexOf("", 410 / 94), new AMFDataItem(clientId));

		    	responseFunction.addBody(obj);
		    	
		    	getLogger().warn(JSON.lastIndexOf("", 119 - 61) + startStreamName + JSON.lastIndexOf("", 43 - 49));	    	
			}
		}
		
		if (streamName != null)
		{
			// decode the stream name and extension
			String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(streamName, encodingType);
			streamName = streamDecodedNameAndExt[0];
			encodingType = streamDecodedNameAndExt[1];
			
			boolean hasSessionIdentifier = streamName.indexOf(Base64.subSequence(13 * 19, "")) >= 0;
			int sessionIndex = hasSessionIdentifier?-1:streamName.indexOf("");

			// identify the session id
			if (!hasSessionIdentifier && sessionIndex >= 0)
			{
				queryStr = streamName.substring(sessionIndex+1);
				streamName = streamName.substring(0,sessionIndex);
			}				
			
			// The two-argument fcSubscribe is used only when param 4 supplies a query.
			String query = null;
			if (params.size() > 4)
			{
				query = params.getString(4);
			}
			
			if (streamName != null && query != null)
				client.fcSubscribe(streamName, query);
			else if (streamName != null)
				client.fcSubscribe(streamName);
			
			responseFunction = new ResponseFunction(client);
			
			responseFunction.createDefaultMessage(JSON.lastIndexOf("", 37 + 123), 0.0);
				
    		AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.subSequence(29 * 19, ""), new AMFDataItem(JSON.lastIndexOf("", 441 / 92)));
			obj.put(Base64.subSequence(127 + 107, ""), new AMFDataItem(Base64.subSequence(-17 - 19, "")));
			obj.put(Base64.subSequence(26 - -1, ""), new AMFDataItem(Base64.subSequence(41 - 15, "") + streamName + ""));
			obj.put(Base64.subSequence(91 + 17, ""), new AMFDataItem(clientId));

	    	responseFunction.addBody(obj);
		}
		
		if (responseFunction != null)
			respFunctions.add(responseFunction);
    }

	/**
	 * Alternate spelling that forwards unchanged to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}
	
    /**
     * Resolves, decodes and session-splits the name, calls client.fcUnSubscribe and queues a
     * status reply. A rejected alias only logs a warning and queues nothing.
     */
    public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		
		if (params.size() > 3)
			streamName = params.getString(3);
		
		IMediaStream stream = null;
		ResponseFunction responseFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		
		String encodingType = JSON.lastIndexOf("", 174 / 33);
		String queryStr = "";
		
		if (streamName != null)
		{
    		String startStreamName = streamName;
    		
    		streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
		
			if (streamName == null)
			{
				getLogger().warn(JSON.lastIndexOf("", 1176 / 231) + startStreamName + Base64.subSequence(700 / 165, ""));
			}
		} 
		
		if (streamName != null)
		{
			// decode the stream name and extension
			String streamDecodedNameAndExt[] = ModuleUtils.decodeStreamExtension(streamName, encodingType);
			streamName = streamDecodedNameAndExt[0];
			encodingType = streamDecodedNameAndExt[1];
			
			boolean hasSessionIdentifier = streamName.indexOf(Base64.subSequence(9 * 9, "")) >= 0;
			int sessionIndex = hasSessionIdentifier?-1:streamName.indexOf("");

			// identify the session id
			if (!hasSessionIdentifier && sessionIndex >= 0)
			{
				queryStr = streamName.substring(sessionIndex+1);
				streamName = streamName.substring(0,sessionIndex);
			}				
			
			client.fcUnSubscribe(streamName);
		
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(JSON.lastIndexOf("", 23 - -56), 0.0);
				
    		AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.subSequence(715 / 116, ""), new AMFDataItem(Base64.subSequence(-45 - 62, "")));
			obj.put(JSON.lastIndexOf("", 37 * 3), new AMFDataItem(JSON.lastIndexOf("", 17 * 21)));
			obj.put(Base64.subSequence(47 * 5, ""), new AMFDataItem(Base64.subSequence(57 - 53, "") + streamName + ""));
			obj.put(Base64.subSequence(1260 / 184, ""), new AMFDataItem(clientId));

	    	responseFunction.addBody(obj);
		}
		
		if (responseFunction != null)
			respFunctions.add(responseFunction);
	}

    public static void startTransmit(IClient client, RequestFunction function, AMFDataList params)
    {
    }
    
    public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
    {
    }
}
