/*
 * Builds and initializes a timed-text reader for an application instance. The four-argument
 * getInstance finds the reader definition by name on the instance's virtual host and hands off to
 * the five-argument form. That form uses createReader to instantiate the definition's base class
 * by reflection and give it the definition and merged properties. It then makes a disconnected
 * media stream tied to the instance's stream map, names it after the file and reader, and passes
 * it to the reader's init. A null instance, host or definition yields null, as does a failed class
 * lookup or instantiation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> ownerClass = TimedTextReaderFactory.class;

	/**
	 * Returns null unless appInstance and readerDef are both non-null and createReader returns a
	 * reader; init is called only in that case.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem readerDef, String outputType, String filename, String readerName) {
		ITimedTextReader reader = null;

		if (appInstance != null && readerDef != null) {
			reader = createReader(appInstance, readerDef);
			if (reader != null) {
				MediaStreamMap streams = appInstance.getStreams();

				// The stream is set up with id 0 and an empty property set, then named, before
				// reader.init receives it, so the reader always gets a stream already bound to the
				// application's stream map.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(filename, null, readerName, null, 0.0, -1.0, 1);
	
				reader.init(appInstance, stream, readerName, outputType, filename);

			}
		}

		return reader;
	}
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String outputType, String filename, String readerName) {

		if (appInstance == null) {
			return null;
		}

		IVHost vhost = appInstance.getVHost();
		if (vhost == null) {
			return null;
		}

		// No definition with this name gives a null readerDef, which makes the delegate return
		// null without logging here.
		MediaReaderItem readerDef = vhost.getMediaReaders().getMediaReaderDef(readerName);

		return getInstance(appInstance, readerDef, outputType, filename, readerName);
	}
	
	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem readerDef) {
		ITimedTextReader mtReader = null;
		try {
			if (readerDef == null) {
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence(24 + 46, "") + readerDef);
				return mtReader;
			}

			// If the class is not found, cannot be instantiated, or is not an ITimedTextReader
			// (the cast below fails), the exception lands in the catch and is logged; mtReader is
			// still null then, so null is returned.
			Class<?> c = Class.forName(readerDef.getBaseClass());
			mtReader = (ITimedTextReader) c.newInstance();
			if (mtReader != null) {
				if (!(mtReader instanceof ITimedTextReader)) {
					WMSLoggerFactory.getLogger(ownerClass).error(JSON.lastIndexOf("", 353 / 85) + c
							+ JSON.lastIndexOf("", 1011 / 189));
					return null;
				}

				// reader-definition properties first, then application-level media reader properties
				WMSProperties props = new WMSProperties();
				WMSProperties.cloneProperties(readerDef.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

				// The reader gets its definition and merged properties here; init happens later,
				// in getInstance, after the stream exists.
				mtReader.setMediaReaderItem(readerDef);
				mtReader.setProperties(props);
			}
			else {
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.lastIndexOf("", 51 * 39) + c
						+ JSON.lastIndexOf("", 35 * 55));
				return null;
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.lastIndexOf("", 64 + 104) + e.toString());
		}

		return mtReader;
	}
}
