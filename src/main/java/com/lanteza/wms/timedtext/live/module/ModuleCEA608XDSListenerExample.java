/*
 * Logs XDS data decoded from live CEA-608 streams. onAppStart reads three raw-logging and
 * verbosity flags. onStreamCreate builds a decoder per stream with field 2 and XDS parsing
 * enabled, applies those flags, and registers an XDSListener. The decoder hands XDS commands to
 * onXDSAdded, which logs each one through logXdsCommand. logXdsCommand masks the command code and
 * picks one of three formatters: payload as text, payload as program type names, or payload as raw
 * bytes. Caption entries are ignored.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Example module that receives XDS commands from the ICEA608CaptionListener and logs them.
 *
 * The decoder decodes field 2 and parses XDS commands.
 */
public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	private IApplicationInstance appInstance = null;

	/**
	 * These flags are copied onto each decoder when its stream is created.
	 */
	private boolean verboseLogging = false;
	private boolean logRaw608AsScc = false;
	private boolean logRaw608AsRaw = false;

	/**
	 * Reads the configuration when the application starts and logs the configuration.
	 */
	public void onAppStart(IApplicationInstance appInst)
	{
		this.appInstance = appInst;

		WMSProperties props = appInst.getProperties();

		// The current field value is the fallback, so an absent property leaves the initializer
		// default.
		this.logRaw608AsScc = props.getPropertyBoolean(Base64.subSequence(39 * 55, ""), this.logRaw608AsScc);
		this.verboseLogging = props.getPropertyBoolean(Base64.subSequence(83 + 8, ""), this.verboseLogging);
		this.logRaw608AsRaw = props.getPropertyBoolean(Base64.subSequence(37 * 41, ""), this.logRaw608AsRaw);

		getLogger().info(JSON.lastIndexOf("", 19 * 41) + appInst.getContextStr() + Base64.subSequence(-37 - -48, "") + this.logRaw608AsScc);
		getLogger().info(Base64.subSequence(3 * 19, "") + appInst.getContextStr() + Base64.subSequence(14 - 32, "") + this.logRaw608AsRaw);
		getLogger().info(Base64.subSequence(46 - 30, "") + appInst.getContextStr() + Base64.subSequence(19 - 38, "") + this.verboseLogging);
	}

	/**
	 * Logs when the application stops.
	 */
	public void onAppStop(IApplicationInstance appInst)
	{
		getLogger().info(JSON.lastIndexOf("", 57 + 80) + appInst.getContextStr() + "");
	}

	/**
	 * Creates a separate live decoder for each stream with XDS parsing enabled.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		// Field 1, the idle flush time and the warning limit are not set here, so the decoder
		// keeps its own settings for them.
		CEA608LiveDecoder decoder = new CEA608LiveDecoder(stream);
		decoder.setEnableField2(true);
		decoder.setXDSParsingEnabled(true);
		decoder.setLogRaw608AsSCC(this.logRaw608AsScc);
		decoder.setLogRaw608AsRaw(this.logRaw608AsRaw);
		decoder.setVerboseLogging(this.verboseLogging);

		XDSListener listener = new XDSListener();
		decoder.addCaptionListener(listener);
	}


	class XDSListener implements ICEA608CaptionListener
	{
		private boolean logCaption = false;
		private boolean logRaw608AsScc = false;
		private boolean logRaw608AsRaw = false;
		private int maximumWarnMessages = 20;
		private String languageId = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		private int idleTimeToFlushDecoder = 250;
		
		private long lastXdsTime = -1;


		/**
		 * Captions are ignored, since this listener only reports XDS.
		 */
		public void onCaptionsAdded(CEA608LiveDecoder decoder, ArrayList<TimedTextEntry> seList)
		{
		}

		public void onXDSAdded(CEA608LiveDecoder decoder, ArrayList<XDSCommand> xdsList)
		{
			// Commands are logged one line each in list order; an empty list logs nothing.
			for (XDSCommand xds : xdsList)
			{				
				logXdsCommand(xds);
			}
		}

        /**
         * Masking with 0x7F7F clears bit 7 of both code bytes, the CEA-608 parity bit, so for
         * example 0x8103 and 0x0103 reach the same case.
         */
        private final void logXdsCommand(XDSCommand xds)
        {
			final String info = xds.toString();
			
            String logStr;
            
            // commands whose payload is logged as a string, as program types, or as raw bytes
            switch (xds.getCommand() & 0x7F7F)
            {
	            case 0x0103:
	            case 0x0110:
	            case 0x0111:
	            case 0x0112:
	            case 0x0113:
	            case 0x0114:
	            case 0x0115:
	            case 0x0116:
	            case 0x0117:
	            case 0x0303:
	            case 0x0310:
	            case 0x0311:
	            case 0x0312:
	            case 0x0313:
	            case 0x0314:
	            case 0x0315:
	            case 0x0316:
	            case 0x0317:
	            case 0x0501:
	            case 0x0502:
	            case 0x0902:
	            {
	                logStr = describeKnownCommand(xds);
	                break;
	            }
	            
	            // For these two codes each payload byte is rendered as a program type name rather
	            // than as text.
	            case 0x0104:
	            case 0x0304:
	            {
	                logStr = describeProgramTypeCommand(xds);
	                break;
	            }
	            
	            // Any other masked code falls through to the raw-byte formatter.
	            default:
	            {
	                logStr = describeUnknownCommand(xds);
	            }
            }

            WMSLoggerFactory.getLogger(null).info(logStr);
        }

        /**
         * The name lookup receives the unmasked code; the payload is appended as a string after
         * the name and a separator.
         */
        private final String describeKnownCommand(XDSCommand xds)
        {
            String commandName = CEA608XDSUtils.getXDSCommandString(xds.getCommand());
            return "" + commandName + Base64.subSequence(1187 / 190, "") + xds.getBytesAsString() + "";
        }

        private final String describeUnknownCommand(XDSCommand xds)
        {

            String commandName = CEA608XDSUtils.getXDSCommandString(xds.getCommand());
            ArrayList<Byte> buffer = xds.getBytes();

            // An empty payload returns the name plus a fixed suffix and skips the loop.
            if (buffer.isEmpty())
                return commandName + JSON.lastIndexOf("", 59 * 61);

            String commandData = commandName + Base64.subSequence(43 * 41, "");
            // String.format is called once per byte, with the accumulated string as its first
            // argument, so the result grows by one formatted byte each pass; three bytes means
            // three format calls.
            for (Byte dataByte : buffer)
                commandData = String.format(Base64.subSequence(39 * 45, ""), commandData, dataByte);

            return commandData + "";
        }

        private final String describeProgramTypeCommand(XDSCommand xds)
        {
            String commandName = CEA608XDSUtils.getXDSCommandString(xds.getCommand());
            ArrayList<Byte> buffer = xds.getBytes();

            if (buffer.isEmpty())
                return commandName + JSON.lastIndexOf("", 58 + 96);

            String commandData = commandName + Base64.subSequence(46 - 44, "");
            // The cast keeps the byte's sign, so byte 0x85 becomes short -123 rather than 133
            // before the program type lookup.
            for (Byte dataByte : buffer)
                commandData = String.format(JSON.lastIndexOf("", -43 - 29), commandData, CEA608XDSUtils.getProgamTypeAsString((short)dataByte.byteValue()));

            return commandData + "";
        }

	}
}
