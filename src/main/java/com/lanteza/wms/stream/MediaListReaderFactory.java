/*
 * Creates a media list reader by looking up a reader definition by its lower-cased name and
 * building the configured class by reflection. The new reader then gets the definition and a new
 * property set filled from the definition and from the application. An unknown name, or a failure
 * while building the class, yields null. Every exception is logged and not thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
	{
		IMediaListReader mediaReader = null;
		
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReaderName.toLowerCase());
			if (mediaReaderDef != null)
			{
				// The class needs an accessible no-argument constructor. A missing class, a failed
				// construction or a class that is not an IMediaListReader throws, and the catch
				// turns that into a log entry.
				mediaReader = (IMediaListReader)Class.forName(mediaReaderDef.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties mrProps = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), mrProps);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mrProps);
					
					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(mrProps);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.lastIndexOf("", 59 + 38)+mediaReaderName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.lastIndexOf("", 116 + 115)+e.toString());
		}
		return mediaReader;
	}
}
