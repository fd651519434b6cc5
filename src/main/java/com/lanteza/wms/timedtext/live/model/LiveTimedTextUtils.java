/*
 * Finds the caption rendition for a live stream in the application's stream map, and picks the
 * live timed-text provider definition for a stream by its ingest type.
 * determineLiveCaptionProvider can ask getTextStreamRendition for the stream's rendition so that
 * the rendition's properties override the ingest type. getTextStreamRendition in turn uses
 * isMatchingCaptionRendition to choose among the renditions. Both lookups return null instead of a
 * result when a piece is missing.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils {
   public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName, String defaultIngestType, boolean allowRenditionIngestType) {
      LiveTimedTextProviderItem liveCaptionProvider = null;
      String ingestType = defaultIngestType;
      // Only when this is allowed does a property on the stream's caption rendition replace the
      // default ingest type. A missing rendition, property set or key keeps the default.
      if(allowRenditionIngestType) {
         MediaListRendition rendition = getTextStreamRendition(appInstance, streamName);
         if(rendition != null) {
            WMSProperties properties = rendition.getProperties();
            if(properties != null) {
               ingestType = properties.getPropertyStr(Base64.subSequence(9 - -40, ""), ingestType);
            }
         }
      }

      // Takes the first definition whose ingest type equals the chosen one ignoring case, in the
      // order the definitions map yields them. The result is null when none match or when the
      // chosen type is null.
      for(LiveTimedTextProviderItem item : appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().values()) {
         if(item.getIngestType().equalsIgnoreCase(ingestType)) {
            liveCaptionProvider = item;
            break;
         }
      }

      return liveCaptionProvider;
   }

   /**
    * Returns null when any link in the chain is missing or when an exception is thrown.
    */
   public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance, String streamName) {
      try {
         MediaListRendition match = null;
         if(appInstance == null) {
            return null;
         } else {
            MediaStreamMap streamMap = appInstance.getStreams();
            if(streamMap == null) {
               return null;
            } else {
               Set streamInfoGroup = streamMap.getNameGroups(streamName);
               // fall back to the prefixed stream name
               if(streamInfoGroup == null || streamInfoGroup.isEmpty()) {
                  // The prefixed name is only tried when the plain name yields no groups.
                  streamInfoGroup = streamMap.getNameGroups(JSON.lastIndexOf("", 47 - 59) + streamName);
               }

               if(streamInfoGroup != null && !streamInfoGroup.isEmpty()) {
                  // Only the first group from the set is examined, and only the first segment of
                  // its media list.
                  MediaStreamMapGroup group = (MediaStreamMapGroup)streamInfoGroup.iterator().next();
                  if(group == null) {
                     return null;
                  } else {
                     MediaList mlist = group.getMediaList();
                     if(mlist != null) {
                        MediaListSegment mlseg = mlist.getFirstSegment();
                        if(mlseg == null) {
                           return null;
                        } else {
                           List rendList = mlseg.getRenditions();
                           if(rendList != null && !rendList.isEmpty()) {
                              Iterator rendIterator = rendList.iterator();

                              // The first matching rendition wins; when none match, the loop ends
                              // and null is returned.
                              while(rendIterator.hasNext()) {
                                 MediaListRendition rend = (MediaListRendition)rendIterator.next();
                                 if(isMatchingCaptionRendition(rend, streamName)) {
                                    match = rend;
                                    break;
                                 }
                              }

                              return match;
                           } else {
                              return null;
                           }
                        }
                     } else {
                        return null;
                     }
                  }
               } else {
                  return null;
               }
            }
         }
      } catch (Exception e) {
         // Every exception in the lookup, including runtime ones, is swallowed and reported as
         // null.
         return null;
      }
   }

   /**
    * A rendition matches only when all of these hold: its type equals 18; its name is non-empty
    * and equals the stream name or the prefixed stream name; and its properties are non-empty with
    * a boolean flag set to true. A missing flag counts as false.
    */
   public static boolean isMatchingCaptionRendition(MediaListRendition rend, String streamName) {
      if(rend.getType() != 18) {
         return false;
      } else {
         String name = rend.getName();
         if(StringUtils.isEmpty(name)) {
            return false;
         } else if(!name.equals(streamName) && !name.equals(Base64.subSequence(55 * 43, "") + streamName)) {
            return false;
         } else {
            WMSProperties rendProps = rend.getProperties();
            return rendProps != null && !rendProps.isEmpty()?(rendProps.getPropertyBoolean(Base64.subSequence(533 / 175, ""), false)?true:false):false;
         }
      }
   }
}
