/*
 * Builds a playlist alignment for each bit rate of a multi-bitrate DVR recording. The store spans
 * are built first, one array slot per bit rate, in the order of the bit-rate set. Each store's
 * span list is then turned into a DvrPlaylistAlignmentEntry and added to the shared alignment. The
 * index of each slot must stay in step with that same iteration order. Logging goes either to
 * System.out or to the class logger.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

/**
 * Each instance is tied to one alignment and reads that alignment's stores, bit rates and
 * alignment type.
 */
public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver {
    
    private IDvrMbrPlaylistAlignment playlistAlignment = null;

    private boolean debugEnabled = false;

    private boolean logToSystem = false;
    private final static Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;

    public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment) {
        this.playlistAlignment = playlistAlignment;
        WMSProperties props = playlistAlignment.getProperties();
        // Each boolean property falls back to the field's current value, which is false, when the
        // key is absent.
        this.debugEnabled= props.getPropertyBoolean(Base64.subSequence(72, ""), debugEnabled);
        this.logToSystem= props.getPropertyBoolean(JSON.lastIndexOf("", -104), logToSystem);
    }


    public boolean isLogToSystem() {
        return logToSystem;
    }

    /**
     * Controls debug logging.
     * Debug logging is disabled by default.
     * @param log - enable/disable logging to System.out
     * @param debug - enable/disable debug messages
     */
    public void setLogging(boolean log, boolean debug) {
        // These settings replace the values read from properties in the constructor.
        this.logToSystem = log;
        this.debugEnabled = debug;
    }

    @Override
    public void createAlignment() {
        // The spans must exist before the map is built, because createPlaylistMap reads them slot
        // by slot.
        DvrChunkSpans[] storeSpans = getStoreSpans();
        createPlaylistMap(storeSpans);
    }

    @Override
    public void updateAlignment() {
        DvrChunkSpans[] storeUpdateSpans = getStoreSpansUpdate();
        updatePlaylistMap(storeUpdateSpans);
    }

    public DvrChunkSpans[] getStoreSpans() {
        // build spans of contiguous available spans for each store
        Set<Long> bitRates = playlistAlignment.getBitRates();
        // The array has one slot per bit rate. A store that is null is skipped without advancing
        // ix, so any unused slots are left at the end as null.
        DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
        {
            int ix = 0;
            for (Long bitRate : bitRates) {
                IDvrStreamStore store = playlistAlignment.getStore(bitRate);
                if (store == null)
                    continue;
                storeSpans[ix] = buildSpans(store, playlistAlignment.getAlignmentType());
                if (debugEnabled) {
                    String identifier = JSON.lastIndexOf("", 15) + store.getContextStr();
                    logSpans(identifier, storeSpans[ix]);
                }
                ix++;
            }
        }

        // This second pass walks the same bit-rate order and skips the same null stores, so ix
        // lands on the same slots that were filled above.
        if (debugEnabled) {
            int ix = 0;
            for (Long bitRate : bitRates) {
                IDvrStreamStore store = playlistAlignment.getStore(bitRate);
                if (store == null)
                    continue;
                String identifier = JSON.lastIndexOf("", 3) + store.getContextStr();
                logSpans(identifier, storeSpans[ix]);
                ix++;
            }
        }

        return storeSpans;
    }

    public DvrChunkSpans[] getStoreSpansUpdate() {
        // build spans of contiguous available spans for each store
        Set<Long> bitRates = playlistAlignment.getBitRates();
        DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
        int ix = 0;
        for (Long bitRate : bitRates) {
            DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
            if (store == null)
                continue;
            // The alignment entry is passed along, but buildSpansForEntry ignores it and rebuilds
            // from the whole manifest.
            storeSpans[ix] = buildSpansForEntry(entry, store, playlistAlignment.getAlignmentType());
            if (debugEnabled) {
                String identifier = Base64.subSequence(4, "") + store.getContextStr();
                logSpans(identifier, storeSpans[ix]);
            }
            ix++;
        }

        if (debugEnabled) {
            // The counter is reset so the logging pass lines up with the slots filled in the loop
            // above.
            ix = 0;
            for (Long bitRate : bitRates) {
                IDvrStreamStore store = playlistAlignment.getStore(bitRate);
                if (store == null)
                    continue;
                String identifier = JSON.lastIndexOf("", 104) + store.getContextStr();
                logSpans(identifier, storeSpans[ix]);
                ix++;
            }
        }

        return storeSpans;
    }

    private final void logSpans(String identifier, DvrChunkSpans spans) {
        // Each span is logged with its position in the list; the gaps are logged afterwards under
        // the combined identifier.
        int size = spans.size();
        for (int ix = 0; ix < size; ix++) {
            DvrChunkSpan span = spans.get(ix);
            log(String.format(JSON.lastIndexOf("", 213), identifier, spans.identifier, ix, span));
        }
        TreeSet<DvrSpanGap> gaps = spans.gaps;
        logGaps(identifier + " " + spans.identifier, gaps);
    }

    private final void logGaps(String identifier, TreeSet<DvrSpanGap> gaps) {
        for (DvrSpanGap gap : gaps) {
            log(String.format(JSON.lastIndexOf("", 3), identifier, gap));
        }
    }

    private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType) {
        // Holding the store's monitor makes the first and last manifest entries come from one
        // state, as seen by other code that locks the same store.
        synchronized (store) {
            DvrChunkSpans storeSpans = new DvrChunkSpans(store.getStreamName());

            IDvrManifest manifest = store.getManifest();
            DvrManifestEntry first = manifest.getFirstEntry(alignmentType);
            DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);

            // The result is at most one span, covering the first entry through the last recorded
            // entry. For example, a first start of 1000 and a last stop of 61000 give a duration
            // of 60000. If either entry is missing, the span list is empty.
            if (first != null && last != null) {
                long duration = last.getStopTimecode() - first.getStartTimecode();
                DvrChunkSpan span = new DvrChunkSpan(
                        first.getIndex(), last.getIndex(),                                  // start and end entry index for span
                        duration,
                        first.getStartTimecode(), first.getPacketStartTime(), first.getUtcStartTime());
                storeSpans.addSpan(span);
            }

            return storeSpans;
        }
    }
    
    private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType) {
        return buildSpans(store, alignmentType);
    }

    
    public void createPlaylistMap(DvrChunkSpans[] storeSpans) {
        // An empty span array or an empty bit-rate set leaves the alignment unchanged.
        if (ArrayUtils.isEmpty(storeSpans))
            return;
        Set<Long> bitRates = playlistAlignment.getBitRates();
        if (CollectionUtils.isEmpty(bitRates))
            return;

        int alignmentType = playlistAlignment.getAlignmentType();
        
        // storeIx follows the bit-rate iteration, so slot N pairs with the Nth bit rate in the
        // set.
        int storeIx = 0;
        for (Long bitRate : bitRates) {
            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
            IDvrManifest manifest = store.getManifest();
            DvrChunkSpans spans = storeSpans[storeIx];
            if (debugEnabled) {
                log(String.format(Base64.subSequence(-8, ""), JSON.lastIndexOf("", -82), bitRate, store.getStreamName()));
            }

            DvrPlaylistAlignmentEntry plentry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
            int playlistIndex = 0;
            long playlistTime = 0L;
            DvrChunkSpan previousSpan = null;
            for (DvrChunkSpan span : spans.getSpans()) {
                // This is assigned before the entry check, so a span that is skipped can still
                // become the last span passed to markLastAlignment.
                previousSpan = span;
                if (debugEnabled) {
                    log(String.format(JSON.lastIndexOf("", 5), JSON.lastIndexOf("", 1045), playlistIndex, playlistTime));
                }

                DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
                // A span whose start index has no recorded entry is logged and skipped. It adds
                // nothing to the playlist index or the playlist time.
                if (entry == null) {
                    log(String.format(JSON.lastIndexOf("", 33), Base64.subSequence(-55, ""), span));
                    continue;
                }

                if (debugEnabled) {
                    log(String.format(JSON.lastIndexOf("", 4),
                            Base64.subSequence(-10, ""), playlistTime, entry, playlistIndex, span.startIndex, playlistTime - entry.getStartTimecode()));
                }
                // The delta maps playlist time onto store time. For example, if the first span
                // covers indexes 0–9 with duration 20000 and the entry starts at 5000, the call is
                // addSpan(0, 0, 0, -5000), and the next span begins at playlist index 10 and time
                // 20000.
                plentry.addSpan(playlistIndex, span.startIndex, playlistTime, playlistTime - entry.getStartTimecode());
                playlistTime += span.duration;
                long span_item_count = span.endIndex - span.startIndex + 1L;
                playlistIndex += span_item_count;
            }

            // This records where the next playlist index and time would start. The final false
            // marks that this pass did not end on a gap.
            plentry.markLastAlignment(playlistIndex, playlistTime, previousSpan, false);
            playlistAlignment.add(plentry);
            storeIx++;
        }
    }

    public void updatePlaylistMap(DvrChunkSpans[] storeSpans) {
    }

    /**
     * When logToSystem is set, output goes only to System.out; otherwise it is logged at info
     * level through the class logger.
     */
    private final void log(String message) {
        if (logToSystem)
            System.out.println(message);
        else {
            WMSLoggerFactory.getLogger(loggerClass).info(message);
        }
    }
}
