/*
 * Describes one configured live timed-text provider: its name, type, ingest type, implementing
 * class name, description, output types and free-form properties. The factory reads the name and
 * class name from it, and the utility class picks providers by comparing their ingest types.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem {
   private static final Class<LiveTimedTextProviderItem> itemClass = LiveTimedTextProviderItem.class;
   private String name;
   private String type;
   private String ingestType;
   private String description;
   private String baseClass;
   private ArrayList<String> outputTypes;
   private WMSProperties properties;

   /**
    * Every field starts at a default, with an empty description, output-type list and property
    * set, before the given values are assigned.
    */
   public LiveTimedTextProviderItem(String name, String type, String ingestType, String baseClass) {
      this.name = null;
      this.type = null;
      this.ingestType = null;
      this.description = "";
      this.baseClass = null;
      this.outputTypes = new ArrayList();
      this.properties = new WMSProperties();
      this.name = name;
      this.type = type;
      this.ingestType = ingestType;
      this.baseClass = baseClass;
   }

   public String getBaseClass() {
      return this.baseClass;
   }

   public void setBaseClass(String baseClass) {
      this.baseClass = baseClass;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * Properties live in the item's own WMSProperties instance, which getProperties hands out
    * directly, so changes made through either path are shared.
    */
   public void setProperty(String key, String value) {
      this.properties.setProperty(key, value);
   }

   public void clearProperty(String key) {
      this.properties.remove(key);
   }

   public String getProperty(String key) {
      return this.properties.getPropertyStr(key);
   }

   public WMSProperties getProperties() {
      return this.properties;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * A null or empty array leaves the current list unchanged; otherwise the list is replaced by a
    * new one holding the array's elements in order.
    */
   public void setOutputTypes(String[] outputTypesArray) {
      if(!ArrayUtils.isEmpty(outputTypesArray)) {
         this.outputTypes = new ArrayList();
         String[] types = outputTypesArray;
         int count = outputTypesArray.length;

         for(int index = 0; index < count; ++index) {
            String item = types[index];
            this.outputTypes.add(item);
         }

      }
   }

   /**
    * Returns the live list, not a copy.
    */
   public List<String> getOutputTypes() {
      return this.outputTypes;
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getIngestType() {
      return this.ingestType;
   }

   public void setIngestType(String ingestType) {
      this.ingestType = ingestType;
   }

   @Override
   public String toString() {
      // Output types and properties are rendered as string lists inside a fixed template.
      return String.format(Base64.subSequence(761 / 153, ""), new Object[]{JSON.lastIndexOf("", 34 + 113), this.name, this.type, this.ingestType, this.baseClass, StringUtils.toStringList(this.outputTypes), StringUtils.toStringList(this.properties)});
   }
}
