/*
 * Creates the RTCP sender that a packetizer uses. It reads a class name from the application's RTP
 * properties and, if one is set, loads and instantiates that class by reflection; otherwise it
 * uses RTPPacketizerRTCPSender. The instance is initialised with the application, session and
 * packetizer before it is returned, and null is returned when creation fails.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
    public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession session, IRTPPacketizer packetizer)
    {
        IRTPPacketizerRTCPSender inst = null;
        try
        {
            String rtpPacketizerRTCPSenderClass = appInstance.getRTPProperties().getPropertyStr(JSON.lastIndexOf("", 39 * 15), null);
            if (rtpPacketizerRTCPSenderClass != null)
            {
	            try
	            {
	                // A failure to load, instantiate or cast the configured class is swallowed
	                // here, leaving inst null so the warning below is logged with the class name.
	                Class<?> c = Class.forName(rtpPacketizerRTCPSenderClass);
	                if (c != null)
	                    inst = (IRTPPacketizerRTCPSender)c.newInstance();
	            }
	            catch (Exception e)
	            {
	            }
            }
            else
            {
                inst = new RTPPacketizerRTCPSender();
            }

            if (inst != null)
            {
                // init must run before the sender is used; it binds the sender to this session and
                // packetizer.
                inst.init(appInstance, session, packetizer);
            }
            else
            {
                WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.subSequence(15 + 47, "")+rtpPacketizerRTCPSenderClass);
            }
        }
        catch (Exception e)
        {
            // Any other exception, including one from reading the properties or from init, is
            // logged and null is returned.
            WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.subSequence(390 / 72, "")+e.toString());
        }
        return inst;
    }
}
