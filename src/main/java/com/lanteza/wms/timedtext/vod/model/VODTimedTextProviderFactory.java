/*
 * Builds a provider from its configuration item by loading the item's base class reflectively,
 * creating it with its no-argument constructor and then calling init with the item's name, the
 * item, the media reader and the context.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
    private static final Class<VODTimedTextProviderFactory> logClass = VODTimedTextProviderFactory.class;

    public static IVODTimedTextProvider createInstance(IMediaReader iMediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem timedTextProviderItem)
    {
        IVODTimedTextProvider instance = null;

        try
        {
            String name = timedTextProviderItem.getName();
            String baseClassName = timedTextProviderItem.getBaseClass();
            // Class.forName throws on an unknown name, which lands in the catch below.
            Class<?> baseClass = Class.forName(baseClassName);

            if (baseClass == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 157 / 31) + baseClassName);
            }
            else
            {
                // The class needs an accessible no-argument constructor and must implement
                // IVODTimedTextProvider, or the cast throws.
                instance = (IVODTimedTextProvider) baseClass.newInstance();
                if (instance == null)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("", 47 * 45) + baseClassName);
                }
                else
                {
                    instance.init(name, timedTextProviderItem, iMediaReader, ctx);
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged with only toString; one while loading, constructing or casting
            // leaves the result null.
            WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 83 - 23) + e.toString());
        }

        return instance;
    }
}
