/*
 * Holds the state shared by live timed-text providers: the name, configuration item, context,
 * converter class names and the per-language caption store. Subclasses call init with the values
 * passed in by the factory. They read captions through the getGenericCaptions helpers, which
 * return an empty list rather than null when a language has no rendition.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider {
   static final Class<LiveTimedTextProviderBase> providerClass = LiveTimedTextProviderBase.class;
   protected String name;
   protected LiveTimedTextProviderItem item;
   protected String sourceType;
   protected TimedTextLiveContext ctx;
   protected String converterAMFClass;
   protected String converterWebVTTClass;
   protected String undefinedLanguageId;
   protected TimedTextRepresentation timedText;
   protected int maximumCaptionDuration;
   protected String contextStr;
   private List<String> expectedLanguages;

   public LiveTimedTextProviderBase() {
      // These defaults hold until a subclass's init overrides them from the timed-text properties.
      this.converterAMFClass = JSON.lastIndexOf("", 660 / 195);
      this.converterWebVTTClass = Base64.subSequence(23 - 51, "");
      // The default locale's three-letter ISO language code becomes the language for captions that
      // carry none.
      this.undefinedLanguageId = Locale.getDefault().getISO3Language();
      this.timedText = new TimedTextRepresentation(Base64.subSequence(136 / 37, ""));
      // Cap on how long an open-ended caption may last once it is closed, measured in the units of
      // the caption timecodes.
      this.maximumCaptionDuration = 5000;
      this.contextStr = "";
   }

   public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx) {
      this.name = name;
      this.item = item;
      this.ctx = ctx;
   }

   /**
    * Synchronized on the provider; returns null when the caption store or the language is absent.
    */
   public synchronized TimedTextLanguageRendition getLanguageRendition(String language) {
      return this.timedText == null?null:this.timedText.getLanguageRendition(language);
   }

   public synchronized TimedTextRepresentation getTimedTextRepresentation() {
      return this.timedText;
   }

   /**
    * Returns zero when the language has no rendition.
    */
   public int getNumberCaptions(String language) {
      TimedTextLanguageRendition rendition = this.getLanguageRendition(language);
      return rendition == null?0:rendition.getNumberCaptions();
   }

   /**
    * True only when this provider is an instance of the given class or interface; a null argument
    * gives false.
    */
   public boolean supportsInterface(Class<?> interfaceClass) {
      return interfaceClass == null?false:interfaceClass.isInstance(this);
   }

   public String getSourceType() {
      return this.sourceType;
   }

   public String getName() {
      return this.name;
   }

   protected List<TimedTextEntry> getGenericCaptions(String language) {
      TimedTextLanguageRendition rendition = this.getLanguageRendition(language);
      // Returns a new empty list rather than null when the language is missing, so callers can
      // pass the result straight to a converter.
      return rendition == null?new ArrayList():rendition.getTimedText();
   }

   protected List<TimedTextEntry> getGenericCaptions(String language, long startTime, long endTime) {
      TimedTextLanguageRendition rendition = this.getLanguageRendition(language);
      return rendition == null?new ArrayList():rendition.getTimedText(startTime, endTime);
   }

   /**
    * Returns the entry found by its start time, or null when the language has no rendition.
    */
   protected TimedTextEntry getGenericCaption(String language, long startTime) {
      TimedTextLanguageRendition rendition = this.getLanguageRendition(language);
      return rendition == null?null:rendition.getTimedText(startTime);
   }

   public List<String> getExpectedLanguages() {
      return this.expectedLanguages;
   }

   public void setExpectedLanguages(List<String> expectedLanguages) {
      this.expectedLanguages = expectedLanguages;
   }

   @Override
   public String toString() {
      return String.format(Base64.subSequence(1453 / 218, ""), new Object[]{JSON.lastIndexOf("", -21 - 6), this.name, this.sourceType});
   }
}
