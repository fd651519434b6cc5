/*
 * Turns caption messages carried in ingested AMF data packets into live timed-text entries, and
 * serves them back out as AMF or WebVTT data sets. init reads overrides from the application's
 * timed-text properties and then builds the two converters. It must run before any output method,
 * because each of those returns null while its converter is null. onIngestDataPacket parses each
 * packet, pulls out the caption text and language, and hands an open-ended entry to
 * addGenericCaption, which closes the previous caption of that language. purgeCaptions drops
 * finished entries, and the output methods read the per-language renditions inherited from the
 * base class.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.Iterator;
import java.util.List;

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT {
   static final Class<LiveCaptionProviderOnTextData> thisClass = LiveCaptionProviderOnTextData.class;
   /**
    * Identifier that the first element of an ingested AMF list must match, ignoring case, before
    * the packet is treated as a caption; init may replace it from the timed-text properties.
    */
   protected String amfIDString = JSON.lastIndexOf("", 1129 / 181);
   protected ITimedTextAMFConverter converterAmf;
   protected ITimedTextWebVTTConverter converterWebVTT;
   /**
    * When true, addGenericCaption gives the previous open-ended caption of a language a closing
    * time before the new caption is stored.
    */
   protected boolean adjustCaptionEndTimes = true;
   /**
    * Turns on one info log line for every caption received; init sets it from the timed-text
    * properties.
    */
   private boolean debugLogging = false;

   @Override
   public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx) {
      super.init(name, item, ctx);
      // Without a context or an application instance, no properties are read and the base-class
      // defaults remain in place.
      if(ctx != null && ctx.appInstance != null) {
         WMSProperties ttProps = ctx.appInstance.getTimedTextProperties();
         this.contextStr = ctx.appInstance.getContextStr();
         this.undefinedLanguageId = ttProps.getPropertyStr(Base64.subSequence(-14 - 25, ""), this.undefinedLanguageId);
         this.converterAMFClass = ttProps.getPropertyStr(JSON.lastIndexOf("", 588 / 101), this.converterAMFClass);
         this.converterAMFClass = ttProps.getPropertyStr(Base64.subSequence(-7 - 14, ""), this.converterAMFClass);
         this.converterWebVTTClass = ttProps.getPropertyStr(Base64.subSequence(174 / 52, ""), this.converterWebVTTClass);
         this.converterWebVTTClass = ttProps.getPropertyStr(Base64.subSequence(66 + 33, ""), this.converterWebVTTClass);
         this.maximumCaptionDuration = ttProps.getPropertyInt(JSON.lastIndexOf("", 63 - 17), this.maximumCaptionDuration);
         this.debugLogging = ttProps.getPropertyBoolean(JSON.lastIndexOf("", -22 - -49), this.debugLogging);
         this.debugLogging = ttProps.getPropertyBoolean(Base64.subSequence(413 / 132, ""), this.debugLogging);
         this.amfIDString = ttProps.getPropertyStr(Base64.subSequence(22 - -49, ""), this.amfIDString);
      }

      // The converters are built even when no properties were read, using the default class names.
      // A null result makes the matching output methods return null.
      this.converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, this.converterAMFClass);
      this.converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, this.converterWebVTTClass);
   }

   /**
    * Appends a caption to the rendition for its language, creating and registering that rendition
    * the first time the language is seen.
    */
   public void addGenericCaption(String language, TimedTextEntry caption) {
      TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(language);
      if(rendition == null) {
         rendition = new TimedTextLanguageRendition(language);
         this.timedText.addLanguageRendition(language, rendition);
      }

      if(this.adjustCaptionEndTimes) {
         TimedTextEntry prev = rendition.getLastTimedText();
         if(prev != null) {
            long trueEndTime = prev.getStartTime();
            // give an open-ended previous caption an end time before the new caption starts
            if(prev.getEndTime() <= trueEndTime) {
               // Example with maximumCaptionDuration 5000: a previous caption at 10000 followed by
               // one at 12000 gets the end min(15000, 11999) = 11999. If the next caption is at
               // 30000 instead, the end is 15000. The end stays one tick before the new start so
               // the two entries do not overlap.
               long adjustedEndTime = Math.min(trueEndTime + (long)this.maximumCaptionDuration, caption.getStartTime() - 1L);
               // A new entry is added with the previous caption's start time and text and the
               // computed end time.
               rendition.addTimedText(new TimedTextEntry(trueEndTime, adjustedEndTime, prev.getText()));
            }
         }
      }

      rendition.addTimedText(caption);
   }

   /**
    * Removes every caption, in every language, that ended before time. Only entries returned for
    * the range 0 to time - 1 are checked, and of those, entries whose end is at or after time are
    * kept. Example with time 10000: an entry from 8000 to 9500 is removed, while one from 9000 to
    * 12000 stays.
    */
   public void purgeCaptions(long time) {
      if(this.timedText != null) {
         List<String> languageList = this.timedText.getLanguageKeys();
         if(languageList != null && !languageList.isEmpty()) {
            Iterator langIterator = languageList.iterator();

            while(langIterator.hasNext()) {
               String language = (String)langIterator.next();
               TimedTextLanguageRendition rend = this.timedText.getLanguageRendition(language);
               List<TimedTextEntry> timedTextEntries = rend.getTimedText(0L, time - 1L);
               if(timedTextEntries != null && !timedTextEntries.isEmpty()) {
                  Iterator captionsToDelete = timedTextEntries.iterator();

                  while(captionsToDelete.hasNext()) {
                     TimedTextEntry ttEntry = (TimedTextEntry)captionsToDelete.next();
                     if(ttEntry.getEndTime() < time) {
                        Long startTime = Long.valueOf(ttEntry.getStartTime());
                        // Entries are removed by their start time.
                        rend.removeTimedText(startTime.longValue());
                     }
                  }
               }
            }

         }
      }
   }

   public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language) {
      // Returns null when no AMF converter was created; otherwise the language's whole caption
      // list is run through the converter.
      if(this.converterAmf == null) {
         return null;
      } else {
         List<TimedTextEntry> genericTimedText = this.getGenericCaptions(language);
         this.converterAmf.convertTimedTextToAMF(this.timedText, language, genericTimedText);
         return new TimedTextLanguageRenditionAMF(language);
      }
   }

   /**
    * Only captions inside startTime..endTime are converted. A language with no rendition hands an
    * empty list to the converter.
    */
   public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime) {
      if(this.converterAmf == null) {
         return null;
      } else {
         List<TimedTextEntry> genericTimedText = this.getGenericCaptions(language, startTime, endTime);
         List timedText = this.converterAmf.convertTimedTextToAMF(this.timedText, language, genericTimedText);
         return new TimedTextAMFDataSet(timedText);
      }
   }

   /**
    * Same flow as getTimedTextAMF, but through the WebVTT converter.
    */
   public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime) {
      if(this.converterWebVTT == null) {
         return null;
      } else {
         List<TimedTextEntry> genericTimedText = this.getGenericCaptions(language, startTime, endTime);
         List timedText = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, genericTimedText);
         return new TimedTextWebVTTDataSet(timedText);
      }
   }

   public void onIngestDataPacket(AMFPacket dataPacket) {
      byte[] buffer = dataPacket.getData();
      // Packets with no buffer, or with a size of two bytes or less, are ignored.
      if(buffer != null && dataPacket.getSize() > 2) {
         int startPos = 0;
         // A leading zero byte is skipped, and the AMF list is parsed from the rest of the buffer.
         if(buffer[0] == 0) {
            ++startPos;
         }

         AMFDataList amfdl = new AMFDataList(buffer, startPos, buffer.length - startPos);
         // Needs at least two list elements, with the first read as a string equal to amfIDString
         // ignoring case. Element 1 is then read as the object that holds the caption fields.
         if(amfdl.size() > 1 && (amfdl.get(0).getType() == 2 || amfdl.get(1).getType() == 3) && amfdl.getString(0).equalsIgnoreCase(this.amfIDString)) {
            AMFDataObj amfo = amfdl.getObject(1);
            AMFDataItem messageItem = (AMFDataItem)amfo.get(Base64.subSequence(18 - 25, ""));
            if(messageItem != null) {
               String captionText = messageItem.toString();
               // The language falls back to undefinedLanguageId when the object carries no
               // language item.
               String language = this.undefinedLanguageId;
               AMFDataItem languageItem = (AMFDataItem)amfo.get(JSON.lastIndexOf("", 9 * 31));
               if(languageItem != null) {
                  language = languageItem.toString();
               }

               if(this.debugLogging) {
                  WMSLoggerFactory.getLogger((Class)null).info(Base64.subSequence(-56 - -42, "") + this.getContextLabel() + Base64.subSequence(17 + 22, "") + messageItem.toString());
               }

               // Start and end are both the packet's absolute timecode. This makes the entry
               // open-ended, so the next caption in the same language closes it in
               // addGenericCaption.
               this.addGenericCaption(language, new TimedTextEntry(dataPacket.getAbsTimecode(), dataPacket.getAbsTimecode(), captionText));
            }
         }
      }

   }

   /**
    * Returns the application instance's context string, or an empty string when either the context
    * or its application instance is null.
    */
   private final String getContextLabel() {
      return this.ctx == null?"":(this.ctx.getAppInstance() == null?"":this.ctx.getAppInstance().getContextStr());
   }

   @Override
   public String toString() {
      // Formats a fixed label, the provider name and the source type into a fixed template.
      return String.format(JSON.lastIndexOf("", 206 / 36), new Object[]{JSON.lastIndexOf("", 902 / 157), this.name, this.sourceType});
   }
}
