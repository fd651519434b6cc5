package com.lanteza.wms.stream;

import java.lang.reflect.Proxy;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.livepacketizer.DefaultLiveStreamPacketizerControl;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

/**
 * Test fixture: a VHost and a minimal application instance without a running server.
 * The real ApplicationInstance cannot be built here: its counters need the licence
 * data (MediaStreamBase.sinfo) that only a licensed server start fills in.
 * Hidden strings make every stream type / writer extension "", so "" is the key used.
 * As a started instance, it has the default live packetizer control and a handler thread pool.
 */
public class ClientlessAppFixture
{
	public final ThreadPool handlerThreadPool = new ThreadPool(null, "test");
	public final VHost vhost = new VHost("test") { public ThreadPool getHandlerThreadPool() { return handlerThreadPool; } };
	public final Application application = new Application("test", vhost);
	public final ModuleFunctions modFunctions = new ModuleFunctions();
	public final WMSProperties properties = new WMSProperties();
	public MediaStreamMap streams;
	public String storagePath = System.getProperty("java.io.tmpdir");
	public IHTTPStreamerApplicationContext httpStreamerContext;
	public final IApplicationInstance appInstance;

	public ClientlessAppFixture(String streamClass, String playClass)
	{
		handlerThreadPool.init(1);
		vhost.getStreamTypes().getStreamDefs().put("", new StreamItem("", streamClass, playClass));
		appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {IApplicationInstance.class}, (proxy, m, args) -> {
			switch (m.getName())
			{
				case "getVHost": return vhost;
				case "getApplication": return application;
				case "getHTTPStreamerApplicationContext": return httpStreamerContext;
				case "getStreams": return streams;
				case "getModFunctions": return modFunctions;
				case "getStreamStoragePath": return storagePath;
				case "getContextStr": return "test/default";
				case "getLiveStreamPacketizerControl": return new DefaultLiveStreamPacketizerControl();
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
			}
			Class<?> t = m.getReturnType();
			if (t == WMSProperties.class) return properties;
			if (t == boolean.class) return false;
			if (t == int.class) return 0;
			if (t == long.class) return 0L;
			if (t == double.class) return 0d;
			return null;
		});
		streams = new MediaStreamMap(appInstance);
	}
}
