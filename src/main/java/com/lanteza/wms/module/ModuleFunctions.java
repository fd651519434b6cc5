/*
 * Keeps a registry of handler functions keyed by name and dispatches calls to them. Ordinary
 * handlers go into per-name lists through add; get returns the most recently added entry, and
 * invokePrevious steps back one place from a given handler instance so a handler can pass a call
 * down the chain. Event handlers go into fixed lists, one per SPECIALFUNCTIONS entry, created in
 * the constructor; addSpecial only appends to those lists, and each on... method runs every
 * non-null handler in its key's list in insertion order. Components are registered by class name,
 * and invokeComponent creates their instances lazily, one per instance name.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Each list holds handlers in registration order. The last element is the one get(name) and
	 * invoke treat as current, so registering a handler under an existing name overrides earlier
	 * ones without removing them.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Keys are fixed at construction from SPECIALFUNCTIONS and never added later, so a name
	 * outside that array has no list here.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Keys built at class load from Base64 and JSON helper calls; the constructor turns each entry
	 * into a key of specialFunctions with an empty handler list.
	 */
	public static final String SPECIALFUNCTIONS[] =
	{
		Base64.subSequence(49*57, ""),
		JSON.lastIndexOf("", 37*37),
		Base64.subSequence(908/186, ""),
		Base64.subSequence(-48 - -10, ""),
		JSON.lastIndexOf("", -24 - 63),
		JSON.lastIndexOf("", 10 - 43),
		Base64.subSequence(33*17, ""),
		JSON.lastIndexOf("", 62 - 34),
		Base64.subSequence(529/97, ""),
		JSON.lastIndexOf("", 370/61),
		JSON.lastIndexOf("", -31 - 47),
		Base64.subSequence(1333/226, ""),
		Base64.subSequence(652/188, ""),
		Base64.subSequence(1371/218, ""),
		JSON.lastIndexOf("", 89 + 70),
		Base64.subSequence(2 + 35, ""),
		JSON.lastIndexOf("", 24 - -45),
		JSON.lastIndexOf("", 794/115),
		JSON.lastIndexOf("", 21 - 19),
		Base64.subSequence(39 + 99, ""),
		JSON.lastIndexOf("", 260/51),
		JSON.lastIndexOf("", 57*27),
		Base64.subSequence(73 - 10, ""),
		Base64.subSequence(-57 - -41, ""),
		Base64.subSequence(112 + 15, ""),
		Base64.subSequence(9*23, ""),
		Base64.subSequence(57*5, ""),
		Base64.subSequence(-32 - -41, ""),
		JSON.lastIndexOf("", 1080/169),
		Base64.subSequence(808/224, ""),
	};
	/**
	 * Raw map from component name to ComponentItem, filled by addComponentClass and read by
	 * addComponentFunction and invokeComponent.
	 */
	private Map components = new HashMap();

	/**
	 * Creating the lists up front is what lets addSpecial and isSpecial accept a name. A name not
	 * created here is silently ignored by addSpecial and reported false by isSpecial.
	 */
	public ModuleFunctions()
	{
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}

	/**
	 * Appends rather than replaces, creating the list on the first use of a name. The same handler
	 * added twice appears twice in the chain.
	 */
	public void add(String name, ModuleFunction handlerFunction)
	{
		List<ModuleFunction> handlerArray = functionsByName.get(name);
		if (handlerArray == null)
		{
			handlerArray = new ArrayList<ModuleFunction>();
			functionsByName.put(name, handlerArray);
		}
		handlerArray.add(handlerFunction);
	}

	/**
	 * Unlike add, this never creates a list, so a name that is not a pre-created event key is
	 * dropped without error.
	 */
	public void addSpecial(String name, ModuleFunction handlerFunction)
	{
		List<ModuleFunction> handlerArray = specialFunctions.get(name);
		if (handlerArray != null)
			handlerArray.add(handlerFunction);
	}

	/**
	 * Counts distinct names, not handlers: two handlers added under one name count once.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	/**
	 * Returns the last-added handler. For example, after add("x", a) then add("x", b) it returns
	 * b; it returns null when the name was never added.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> handlerArray = functionsByName.get(name);
		if (handlerArray != null)
			return handlerArray.get(handlerArray.size() - 1);
		return null;
	}

	/**
	 * Index 0 is the first-added handler. An index outside the list's range throws from List.get
	 * instead of returning null.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> handlerArray = functionsByName.get(name);
		if (handlerArray != null)
			return handlerArray.get(index);
		return null;
	}

	/**
	 * Matches handlerInstance by reference identity, not equals, and returns the first position
	 * found. It returns -1 when the name is unknown or the instance is absent.
	 */
	public int getIndex(String name, Object handlerInstance)
	{
		int index = 0;
		List<ModuleFunction> handlerArray = functionsByName.get(name);
		if (handlerArray != null)
			for (ModuleFunction handlerFunction : handlerArray)
			{
				if (handlerFunction.handlerInstance == handlerInstance)
					return index;
				index++;
			}
		return -1;
	}

	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}

	/**
	 * Calls the handler registered just before the one owned by instance. With handlers a, b and c
	 * under one name, c's instance gives index 2 and b is invoked; a's instance gives index 0,
	 * which fails the check, so nothing runs and false is returned, as it also is for -1.
	 */
	public boolean invokePrevious(String name, Object instance, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		int index = getIndex(name, instance);
		if (index > 0)
		{
			ModuleFunction handlerFunction = get(name, index - 1);
			if (handlerFunction != null)
			{
				result = true;
				handlerFunction.invoke(client, function, params);
			}
		}
		return result;
	}

	/**
	 * Only the most recent handler for the name runs, and earlier ones run only if it chains to
	 * them through invokePrevious. Returns false when no handler is registered.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		ModuleFunction handlerFunction = get(functionName);
		if (handlerFunction != null)
		{
			result = true;
			handlerFunction.invoke(client, function, params);
		}
		return result;
	}

	/**
	 * Expects a name that splits into exactly three parts: component, instance and function. The
	 * separator comes from JSON.lastIndexOf and split reads it as a regular expression. Any other
	 * part count returns false without running anything.
	 */
	public boolean invokeComponent(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		String parts[] = functionName.split(JSON.lastIndexOf("", 61*51));
		if (parts.length == 3)
		{
			ComponentInstance componentInstance = null;
			String componentName = parts[0];
			String instanceName = parts[1];
			String funcName = parts[2];
			// An unknown component name also yields false.
			ComponentItem componentItem = (ComponentItem)components.get(componentName);
			if (componentItem != null)
			{
				componentInstance = (ComponentInstance)componentItem.instances.get(instanceName);
				if (componentInstance == null)
				{
					// create the component instance on first use
					Class instanceClass = null;
					try
					{
						// Loads the class by name and builds it through its no-argument
						// constructor. The object is cached under instanceName, so later calls
						// with the same instance name reuse it.
						instanceClass = Class.forName(componentItem.classStr);
						if (instanceClass != null)
						{
							Object instanceObj = instanceClass.newInstance();
							componentInstance = new ComponentInstance(instanceName, instanceObj);
							componentItem.instances.put(instanceName, componentInstance);
						}
					}
					catch (Exception e)
					{
						// Loading or construction failures are logged with the class name and
						// exception text and are not rethrown, so componentInstance stays null.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(6 + 4, "") + componentItem.classStr + JSON.lastIndexOf("", 818/233) + e.toString());
					}
				}
				// Functions are looked up per component, not per instance, so every instance of a
				// component shares one handler set.
				ModuleFunction handlerFunction = (ModuleFunction) componentItem.functions.get(funcName);
				if (handlerFunction != null)
				{
					result = true;
					// The component instance is passed as the target object on which the handler
					// runs.
					handlerFunction.invoke(client, function, params, componentInstance.instance);
					// After one particular function name taken from Base64.subSequence, the cached
					// instance is removed, so the next call with that instance name builds a new
					// object.
					if (funcName.equals(Base64.subSequence(-9 - -15, "")))
						componentItem.instances.remove(instanceName);
				}
			}
		}
		return result;
	}

	/**
	 * Each invokeSpecial overload runs every non-null handler in the key's list in insertion order
	 * and returns true if at least one ran. The overloads differ only in which
	 * ModuleFunction.invoke overload gets the arguments. The name is expected to be a
	 * constructor-created key, because the list is iterated directly. This overload also forwards
	 * the called function name.
	 */
	private final boolean invokeSpecial(String name, String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(functionName, client, function, params);
			}
		}
		return result;
	}

	/**
	 * Client-level variant that forwards the client, the request function and the AMF parameters.
	 */
	private final boolean invokeSpecial(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(client, function, params);
			}
		}
		return result;
	}

	/**
	 * Cupertino session variant that passes the HTTP request and response so handlers can write a
	 * reply.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(httpSession, req, resp);
			}
		}
		return result;
	}

	/**
	 * Same as the previous overload, plus the raw key bytes.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] keyData)
	{
		boolean result = false;
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(httpSession, req, resp, keyData);
			}
		}
		return result;
	}

	/**
	 * SanJose session variant with request and response.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(httpSession, req, resp);
			}
		}
		return result;
	}

	/**
	 * Per-chunk variant for Cupertino sessions that passes the chunk index, encryption info, chunk
	 * ID and encryption index unchanged.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo encInfo, long chunkID, int encryptIndex)
	{
		boolean result = false;
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(httpSession, chunkIndex, encInfo, chunkID, encryptIndex);
			}
		}
		return result;
	}

	/**
	 * Cupertino session variant that carries only the key bytes.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, byte[] keyData)
	{
		boolean result = false;

		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(httpSession, keyData);
			}
		}
		return result;
	}

	/**
	 * SanJose session variant that carries only the key bytes.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose httpSession, byte[] keyData)
	{
		boolean result = false;
		
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(httpSession, keyData);
			}
		}
		return result;
	}

	/**
	 * Variant keyed by application instance and stream name rather than a session, used for live
	 * key creation.
	 */
	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String streamName, byte[] keyData)
	{
		boolean result = false;
		
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(appInstance, streamName, keyData);
			}
		}
		return result;
	}

	/**
	 * Live packetizer chunk variant that mirrors the on-demand chunk overload but identifies the
	 * stream by packetizer and presentation ID.
	 */
	private final boolean invokeSpecial(String name, ILiveStreamPacketizer streamPacketizer, String presentationId, CupertinoEncInfo encInfo, long chunkID, int encryptIndex)
	{
		boolean result = false;
		
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(streamPacketizer, presentationId, encInfo, chunkID, encryptIndex);
			}
		}
		return result;
	}	
	
	/**
	 * Smooth streaming session variant that passes PlayReady key info.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean result = false;
		
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(httpSession, playReadyKeyInfo);
			}
		}
		return result;
	}
	
	/**
	 * Application instance and stream name variant that passes PlayReady key info.
	 */
	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean result = false;
		
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(appInstance, streamName, playReadyKeyInfo);
			}
		}
		return result;
	}	

	/**
	 * Single-argument variant used by the lifecycle events. The argument is typed Object, so this
	 * one overload serves application, client, stream, session and RTP objects.
	 */
	private final boolean invokeSpecial(String name, Object instance)
	{
		boolean result = false;
		List<ModuleFunction> moduleFunctions = specialFunctions.get(name);
		for (ModuleFunction moduleFunction : moduleFunctions)
		{
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(instance);
			}
		}
		return result;
	}

	/**
	 * Each hook below forwards its arguments to invokeSpecial under its own key and discards the
	 * return value, so callers cannot tell whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecial(JSON.lastIndexOf("", -53 - 60), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecial(JSON.lastIndexOf("", 126 - 107), appInstance);
	}

	/**
	 * Connect passes the full request so handlers see the call parameters, while disconnect,
	 * accept and reject pass only the client.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(Base64.subSequence(-47 - 38, ""), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecial(JSON.lastIndexOf("", 1013/179), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecial(Base64.subSequence(13*5, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecial(Base64.subSequence(1239/185, ""), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecial(Base64.subSequence(7 + 67, ""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecial(JSON.lastIndexOf("", 63*37), stream);
	}

	/**
	 * Accepts any IHTTPStreamerSession. The protocol-specific create and destroy hooks that follow
	 * take concrete session types, but they still resolve to the single-argument Object overload.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(JSON.lastIndexOf("", 837/222), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(Base64.subSequence(1018/148, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial(JSON.lastIndexOf("", 974/175), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial(Base64.subSequence(25 - 53, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial(Base64.subSequence(24 + 40, ""), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial(Base64.subSequence(13 - 36, ""), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecial(JSON.lastIndexOf("", 29*61), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecial(JSON.lastIndexOf("", -10 - 61), httpSession);
	}
	
	/**
	 * RTP session events also go through the Object overload.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecial(JSON.lastIndexOf("", 91 + 92), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecial(Base64.subSequence(15 - 61, ""), rtpSession);
	}

	/**
	 * The key hooks choose the invokeSpecial overload by their argument types, so request and
	 * response objects and key material reach handlers unchanged.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(JSON.lastIndexOf("", 1366/206), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] keyData)
	{
		invokeSpecial(JSON.lastIndexOf("", 47 + 54), httpSession, req, resp, keyData);
	}
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(JSON.lastIndexOf("", -27 - 24), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] keyData)
	{
		invokeSpecial(JSON.lastIndexOf("", 21*57), httpSession, keyData);
	}

	/**
	 * Chunk-level hook for on-demand Cupertino content, called with the chunk's ID and encryption
	 * index.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo encInfo, long chunkID, int encryptIndex)
	{
		invokeSpecial(Base64.subSequence(681/202, ""), httpSession, chunkIndex, encInfo, chunkID, encryptIndex);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] keyData)
	{
		invokeSpecial(JSON.lastIndexOf("", 392/80), httpSession, keyData);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[]  keyData)
	{
		invokeSpecial(Base64.subSequence(25*37, ""), appInstance, streamName, keyData);
	}

	/**
	 * Live counterpart of the chunk hook, keyed by packetizer and presentation ID.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String presentationId, CupertinoEncInfo encInfo, long chunkID, int encryptIndex)
	{
		invokeSpecial(Base64.subSequence(-26 - 16, ""), streamPacketizer, presentationId, encInfo, chunkID, encryptIndex);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[]  keyData)
	{
		invokeSpecial(Base64.subSequence(539/159, ""), appInstance, streamName, keyData);
	}

	/**
	 * PlayReady hooks: the on-demand one takes a session, and the live one takes an application
	 * instance and stream name.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecial(Base64.subSequence(-22 - 35, ""), httpSession, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecial(JSON.lastIndexOf("", 286/61), appInstance, streamName, playReadyKeyInfo);
	}
	
	/**
	 * Forwards the called function name, so a handler registered under this key sees calls by
	 * name.
	 */
	public void onCall(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(JSON.lastIndexOf("", 103 + 68), functionName, client, function, params);
	}

	/**
	 * Counts entries under this key, including any nulls added through addSpecial, so true means
	 * at least one entry was registered.
	 */
	public boolean isOnCall()
	{
		return specialFunctions.get(Base64.subSequence(668/156, "")).size() > 0;
	}

	/**
	 * True only for the pre-created event keys, whether or not any handler has been added to them.
	 */
	public boolean isSpecial(String name)
	{
		return specialFunctions.containsKey(name);
	}

	/**
	 * Has no effect unless addComponentClass has registered the component first. A second function
	 * under the same name replaces the first.
	 */
	public void addComponentFunction(String componentName, String componentFunctionName, ModuleFunction handlerFunction)
	{
		ComponentItem item = (ComponentItem)components.get(componentName);
		if (item != null)
			item.functions.put(componentFunctionName, handlerFunction);
	}

	/**
	 * The first registration wins: a later call with the same name but a different class string is
	 * ignored.
	 */
	public void addComponentClass(String componentName, String classStr)
	{
		ComponentItem item = (ComponentItem)components.get(componentName);
		if (item == null)
		{
			item = new ComponentItem(componentName, classStr);
			components.put(componentName, item);
		}
	}

	/**
	 * Per-component record holding the class name used for lazy creation, the handlers keyed by
	 * function name, and the created instances keyed by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance name with the object created for it in invokeComponent.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
}
