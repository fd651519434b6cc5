/*
 * Decodes live CEA-608 captions per stream and writes each caption's text back into that same
 * stream as an AMF data message. onAppStart copies application properties into the module's
 * fields. onStreamCreate then builds a decoder through createDecoder, which applies those fields,
 * and registers a ClosedCaptionStreamHandler that carries the language, track and caption-logging
 * settings. The decoder calls the handler's onCaptionsAdded, which wraps each entry's text in an
 * OnTextData and hands it to sendTextDataMessage to build and push the message. Decoders and
 * handlers copy the fields when they are created, so the fields must be loaded before streams are
 * created.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Module that decodes live CEA-608 captions from each stream and sends the caption text
 * back into the stream as onTextData data messages.
 */
public class ModuleCEA608ToOnTextData extends ModuleBase
{
	private IApplicationInstance appInstance = null;
	
	/**
	 * Default language is the JVM default locale's three-letter ISO 639-2 code, sent with every
	 * caption message unless configured.
	 */
	private String languageId = Locale.getDefault().getISO3Language();
	/**
	 * Track number attached to every outgoing caption message.
	 */
	private int trackNumber = 99;
	private int maximumWarnMessages = 20;
	private int pendingCount = 0;
	private boolean enableField1 = true;
	private boolean enableField2 = true;
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean logRaw608AsScc = false;
	private boolean logRaw608AsRaw = false;
	/**
	 * Passed unchanged to each decoder's setIdleTimeToFlushDecoder.
	 */
	private int idleTimeToFlushDecoder = 250;
	
	/**
	 * Reads the configuration when the application starts and logs the configuration. 
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties props = appInstance.getProperties();
		
		// Each read passes the field's current value as the fallback, so the field initializers
		// act as defaults when a property is absent.
		this.logCaption = props.getPropertyBoolean(Base64.subSequence(1025 / 193, ""), this.logCaption);
		this.logRaw608AsScc = props.getPropertyBoolean(Base64.subSequence(-41 - 8, ""), this.logRaw608AsScc);
		this.verboseLogging = props.getPropertyBoolean(Base64.subSequence(774 / 252, ""), this.verboseLogging);
		this.logRaw608AsRaw = props.getPropertyBoolean(JSON.lastIndexOf("", -44 - 31), this.logRaw608AsRaw);
		this.languageId = props.getPropertyStr(JSON.lastIndexOf("", 27 * 15), this.languageId);
		this.trackNumber = props.getPropertyInt(JSON.lastIndexOf("", 33 * 59), this.trackNumber);
		this.maximumWarnMessages = props.getPropertyInt(JSON.lastIndexOf("", 1203 / 202), this.maximumWarnMessages);
		this.enableField1 = props.getPropertyBoolean(Base64.subSequence(27 * 47, ""), this.enableField1);
		this.enableField2 = props.getPropertyBoolean(JSON.lastIndexOf("", 23 - -22), this.enableField2);
		this.idleTimeToFlushDecoder = props.getPropertyInt(JSON.lastIndexOf("", 932 / 184), this.idleTimeToFlushDecoder);
		
		// Logging happens after all reads, so each line shows the effective value, prefixed with
		// the application context.
		getLogger().info(JSON.lastIndexOf("", 33 - -61) + appInstance.getContextStr() + JSON.lastIndexOf("", 1019 / 245) + this.languageId);
		getLogger().info(JSON.lastIndexOf("", 1071 / 176) + appInstance.getContextStr() + Base64.subSequence(269 / 59, "") + this.trackNumber);
		getLogger().info(JSON.lastIndexOf("", 31 - -37) + appInstance.getContextStr() + Base64.subSequence(49 * 19, "") + this.enableField1 + "" + this.enableField2);
		getLogger().info(JSON.lastIndexOf("", 72 + 84) + appInstance.getContextStr() + JSON.lastIndexOf("", 766 / 227) + this.idleTimeToFlushDecoder);
		getLogger().info(Base64.subSequence(1648 / 247, "") + appInstance.getContextStr() + Base64.subSequence(40 + 120, "") + this.logRaw608AsScc);
		getLogger().info(Base64.subSequence(9 + 57, "") + appInstance.getContextStr() + Base64.subSequence(517 / 77, "") + this.logRaw608AsRaw);
		getLogger().info(JSON.lastIndexOf("", 59 * 15) + appInstance.getContextStr() + JSON.lastIndexOf("", 21 * 59) + this.verboseLogging);
		getLogger().info(Base64.subSequence(49 - -59, "") + appInstance.getContextStr() + Base64.subSequence(10 + 35, "") + this.maximumWarnMessages);
	}
	
	/**
	 * Logs when the application stops.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence(1571 / 231, "") + appInstance.getContextStr() + "");
	}
	
	/**
	 * Builds a decoder bound to the stream and copies the module settings onto it. XDS parsing
	 * stays off, and the handler's onXDSAdded does nothing with XDS results. It is protected, so a
	 * subclass can change how the decoder is set up.
	 */
	protected CEA608LiveDecoder createDecoder(IMediaStream stream)
	{
		CEA608LiveDecoder decoder = new CEA608LiveDecoder(stream);
		decoder.setEnableField1(this.enableField1);
		decoder.setEnableField2(this.enableField2);
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(this.idleTimeToFlushDecoder);
		decoder.setLogRaw608AsSCC(this.logRaw608AsScc);
		decoder.setLogRaw608AsRaw(this.logRaw608AsRaw);
		decoder.setVerboseLogging(this.verboseLogging);
		decoder.setMaximumWarnMessages(this.maximumWarnMessages);
		return decoder;
	}
	
	/**
	 * Creates a separate live decoder for each stream and attaches a caption handler to it.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		// The decoder and handler are kept only as locals here; neither is stored on the module.
		CEA608LiveDecoder decoder = createDecoder(stream);
		// The handler gets its own copies of logCaption, languageId and trackNumber, so later
		// changes to the module fields do not reach existing handlers.
		ClosedCaptionStreamHandler captionHandler = new ClosedCaptionStreamHandler();
		captionHandler.setLogCaption(this.logCaption);
		captionHandler.setLanguageID(this.languageId);
		captionHandler.setTrackNumber(this.trackNumber);
		decoder.addCaptionListener(captionHandler);
	}

	/**
	 * Receives decoded captions and sends each one to the stream as a data message holding
	 * the caption text, the language ID and the track number.
	 */
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		/**
		 * These defaults match the module's, but onStreamCreate always overwrites them through the
		 * setters.
		 */
		private boolean logCaption = false;
		private String languageId = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		/**
		 * Each non-null entry produces exactly one message, and null entries are skipped. Text
		 * that StringUtils.isEmpty reports as empty is replaced by "", so a message with empty
		 * text is still sent.
		 */
		public void onCaptionsAdded(CEA608LiveDecoder decoder, ArrayList<TimedTextEntry> seList)
		{
			// One try surrounds the whole loop, so an exception thrown here stops the remaining
			// entries of this batch. Send failures are caught inside sendTextDataMessage and do
			// not end the loop.
			try
			{
				for (TimedTextEntry timedTextEntry : seList)
				{
					if(timedTextEntry == null)
						continue;
					
					String cea608Text = timedTextEntry.getText();
					if(StringUtils.isEmpty(cea608Text))
						cea608Text = "";
					
					IMediaStream stream = decoder.getStream();
					
					if(this.logCaption)
					{
						// The regex "\n" matches a literal newline, so the caption logs on one
						// line; for example, "HELLO\nWORLD" logs as "HELLOWORLD".
						String message = cea608Text.replaceAll("\n", "");
						getLogger().info(String.format(JSON.lastIndexOf("", 5 * 37), JSON.lastIndexOf("", -37 - -8), stream.getContextStr(), message));
					}
					
					OnTextData data = new OnTextData(cea608Text);
					sendTextDataMessage(stream, data);
				}
			}
			catch (Exception e)
			{
				getLogger().error(JSON.lastIndexOf("", 1431 / 221) + e.toString(), e);
				e.printStackTrace();
			}

		}

		/**
		 * XDS results are ignored by this handler.
		 */
		public void onXDSAdded(CEA608LiveDecoder decoder, ArrayList<XDSCommand> xdsList)
		{
		}

		/**
		 * Puts three entries into one AMF object (caption text, language ID and track number) and
		 * sends it directly on the stream. It then asks the concrete MediaStream to process its
		 * send-direct messages. The cast requires the stream to be a MediaStream; a
		 * ClassCastException is caught below like any other failure.
		 */
		public void sendTextDataMessage(IMediaStream stream, OnTextData data)
		{
			try
			{
				AMFDataObj amfData = new AMFDataObj();
				amfData.put(JSON.lastIndexOf("", 68 + 95), new AMFDataItem(data.text));
				amfData.put(JSON.lastIndexOf("", 25 + 116), new AMFDataItem(this.languageId));
				amfData.put(JSON.lastIndexOf("", 31 - 32), new AMFDataItem(this.trackNumber));

				stream.sendDirect(Base64.subSequence(13 - 15, ""), amfData);
				((MediaStream) stream).processSendDirectMessages();
			}
			catch (Exception e)
			{
				// Errors are logged with the stream context and not rethrown.
				getLogger().error(Base64.subSequence(-44 + 101, "") + stream.getContextStr() + Base64.subSequence(35 * 55, "") + e.toString(), e);
				e.printStackTrace();
			}
		}
		
		public String getLanguageID()
		{
			return this.languageId;
		}

		public void setLanguageID(String lang)
		{
			this.languageId = lang;
		}

		public int getTrackNumber()
		{
			return this.trackNumber;
		}

		public void setTrackNumber(int track)
		{
			this.trackNumber = track;
		}
		
		public boolean isLogCaption()
		{
			return logCaption;
		}

		public void setLogCaption(boolean logCaption)
		{
			this.logCaption = logCaption;
		}
	}
	
	/**
	 * Holds only the caption text; sendTextDataMessage reads the package-private field directly.
	 */
	class OnTextData
	{
		String text = "";
		
		public OnTextData(String text)
		{
			this.text = text;
		}
	}


}
