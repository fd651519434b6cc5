/*
 * Registers a per-port I/O performance counter with the commons-modeler registry when an acceptor
 * on a virtual host is created, and removes it when the acceptor is destroyed. Each callback reads
 * an I/O handler from the properties map and unwraps it to a ServerHandler. It then builds the
 * component name from the vhost name and the port's string form. A flag set once in the
 * constructor gates both callbacks.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify {

    public static final String ACCEPTOR_OBJECTNAME = "";
    public static final String ACCEPTOR_FILTERNAME = "";

    private AdminAgent agent = null;
    private IVHost vhost = null;
    private boolean jmxEnabled = true;

    public AdminAcceptorListener(AdminAgent agent, IVHost vhost) {
        this.agent = agent;
        this.vhost = vhost;

        // This is evaluated only here, so both callbacks follow the admin interface list as it
        // stood when this listener was built.
        jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.lastIndexOf("", 106+40).toLowerCase());
    }

    private final String buildPortName(HostPort port) {
		return Base64.subSequence(48-(-32), "") + vhost.getName() + "" + Base64.subSequence(22+21,"")+port.toString(true);
	}
	
    /**
     * Returns the adapter itself, or the handler held by a threaded adapter. Any other type yields
     * null, and so does a null adapter, since instanceof is false for null.
     */
    private final ServerHandler resolveServerHandler(IoHandlerAdapter adapter)
    {
    	ServerHandler serverHandler = null;
    	if (adapter instanceof ServerHandler)
    	{
    		serverHandler = (ServerHandler)adapter;    			
    	}
    	else if (adapter instanceof ServerHandlerThreaded)
    	{
    		serverHandler = ((ServerHandlerThreaded)adapter).getServerHandler();
    	}
    	return serverHandler;
    }	

	public void onAcceptorCreate(HostPort port, Map properties) {
		try
		{
			if (!jmxEnabled)
				return;
				
			IoAcceptor acceptor = (IoAcceptor)properties.get(JSON.lastIndexOf("", 5*25));
			IoHandlerAdapter adapter = (IoHandlerAdapter)properties.get(JSON.lastIndexOf("", 124+96));
			String portName = buildPortName(port);
			ServerHandler serverHandler = resolveServerHandler(adapter);
			// Registration is skipped when no ServerHandler resolves; the counter's class name is
			// passed as the component type.
			if (serverHandler != null)
				Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), portName + JSON.lastIndexOf("", 1098/228), serverHandler.getIoPerformanceCounter().getClass().getName());
		}catch (Exception e)
		{
			// Errors are logged and their stack trace printed, but never rethrown to the caller.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.lastIndexOf("", 769/202) + e.toString());
			e.printStackTrace();
		}
		
	}
	
	public void onAcceptorDestroy(HostPort port, Map properties) {
		try
		{
			if (!jmxEnabled)
				return;

			IoAcceptor acceptor = (IoAcceptor)properties.get(JSON.lastIndexOf("", 55*15));
			IoHandlerAdapter adapter = (IoHandlerAdapter)properties.get(JSON.lastIndexOf("", -104+105));
			String portName = buildPortName(port);
			ServerHandler serverHandler = resolveServerHandler(adapter);
			if (serverHandler != null)
			{
				// Removal only works if this rebuilt name matches the one used at registration.
				Registry.getRegistry(null, null).unregisterComponent(portName + JSON.lastIndexOf("", 111-73));
			}
		}catch (Exception e)
		{
			// Unlike creation, only the message is logged here, with no stack trace.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.subSequence(11*59, "") + e.toString());
		}		
	}


}
