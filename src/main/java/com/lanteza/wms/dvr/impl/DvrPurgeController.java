/*
 * Keeps the base purge controller's behaviour and adds a toString that formats its window size,
 * current DVR time and last and next purge times behind a fixed prefix.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
    /**
     * The prefix is passed as the first format argument in toString.
     */
    private static final Object prefix = Base64.subSequence(10 - -31, "");

    @Override
    public void init(IDvrStreamStore streamStore)
    {
        super.init(streamStore);
    }

    @Override
    public String toString()
    {
        return String.format(
                Base64.subSequence(2 + 50, ""),
                prefix, super.dvrWindowSize, super.currentDvrTime, super.lastDvrTimePurgeOccurred,
                super.lastPurgeTime, super.nextPurgeTime);
    }
}
