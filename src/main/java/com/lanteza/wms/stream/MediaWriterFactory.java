/*
 * Creates a media writer for a stream. It looks up the writer definition by lower-cased name,
 * builds its class by reflection, and then gives the writer the definition and the stream as its
 * parent. Unknown names are logged and yield null. Exceptions are logged, not thrown, and the
 * result is null unless the writer was already built.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
    // use this factory to create a media writer based on the media writer list
    public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriterName, IMediaStream stream)
    {
        IMediaWriter retObj = null;
        
        try
        {
            // A null name throws here; the catch logs it and null is returned.
            MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(mediaWriterName.toLowerCase());
            if (mediaWriterDef != null)
            {
                retObj = (IMediaWriter) Class.forName(mediaWriterDef.getBaseClass()).newInstance();
                if (retObj != null)
                {
                    retObj.setMediaWriterItem(mediaWriterDef);
                    retObj.setParent(stream);
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.lastIndexOf("", -23 - 31) + mediaWriterName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.lastIndexOf("", 696 / 224) + e.toString());
        }
        return retObj;
    }
}
