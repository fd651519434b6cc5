/*
 * Creates a media reader: it looks up the definition by lower-cased name, builds its class by
 * reflection, attaches the definition and a merged property set, and then notifies the application
 * instance. Unknown names are logged and return null. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReaderName.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaReader = (IMediaReader)Class.forName(mediaReaderDef.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties mrProps = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), mrProps);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mrProps);
					
					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(mrProps);
					
					// The notification comes after the reader is configured. If this call throws,
					// the exception is logged and the reader that is already built is still
					// returned.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.lastIndexOf("", 117 + 67)+mediaReaderName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.lastIndexOf("", -41 - -3)+e.toString());
		}
		return mediaReader;
	}
}
