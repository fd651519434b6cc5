/*
 * Builds a live timed-text provider by loading the class named in a provider item and creating it
 * with its no-argument constructor. It then calls init with the item's name, the item itself and
 * the context.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory {
   private static final Class<LiveTimedTextProviderFactory> factoryClass = LiveTimedTextProviderFactory.class;

   public static ILiveTimedTextProvider createInstance(TimedTextLiveContext ctx, LiveTimedTextProviderItem providerItem) {
      ILiveTimedTextProvider provider = null;

      // Any failure, such as an unknown class, a class that does not implement
      // ILiveTimedTextProvider, or a null item, is logged as an error and null is returned.
      try {
         String name = providerItem.getName();
         String baseClassStr = providerItem.getBaseClass();
         Class baseClass = Class.forName(baseClassStr);
         if(baseClass == null) {
            WMSLoggerFactory.getLogger(factoryClass).warn(JSON.lastIndexOf("", 30 + 110) + baseClassStr);
         } else {
            // The cast throws a ClassCastException, caught below, when the loaded class is not a
            // provider.
            provider = (ILiveTimedTextProvider)baseClass.newInstance();
            if(provider == null) {
               WMSLoggerFactory.getLogger(factoryClass).warn(JSON.lastIndexOf("", 7 * 33) + baseClassStr);
            } else {
               provider.init(name, providerItem, ctx);
            }
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(factoryClass).error(Base64.subSequence(35 - 7, "") + e.toString());
      }

      return provider;
   }
}
