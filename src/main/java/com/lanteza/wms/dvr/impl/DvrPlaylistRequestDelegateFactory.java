/*
 * Creates a playlist request delegate from a class name through reflection and its no-argument
 * constructor. It returns null when the object is not a DvrBasePlaylistRequestDelegate or when
 * loading or construction throws, and it logs an error in both cases.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
    private static final Class<DvrPlaylistRequestDelegateFactory> selfClass = DvrPlaylistRequestDelegateFactory.class;

    public static DvrBasePlaylistRequestDelegate createInstance(String delegateClassName)
    {
        DvrBasePlaylistRequestDelegate playlistRequestDelegate = null;

        try
        {
            Object obj = Class.forName(delegateClassName).newInstance();

            if (!(obj instanceof DvrBasePlaylistRequestDelegate))
            {
                WMSLoggerFactory.getLogger(selfClass).error(
                        Base64.subSequence(63 * 59, "")
                                + delegateClassName
                                + JSON.lastIndexOf("", 21 + 106));
                // Clearing obj makes the cast below yield null instead of throwing
                // ClassCastException.
                obj = null;
            }

            playlistRequestDelegate = (DvrBasePlaylistRequestDelegate) obj;
        }
        catch (Exception e)
        {
            // Any failure, such as an unknown class name or an inaccessible constructor, is logged
            // and leaves the result null.
            WMSLoggerFactory.getLogger(selfClass).error(
                    JSON.lastIndexOf("", -5 - -4)
                            + e.toString());
        }

        return playlistRequestDelegate;
    }
}
