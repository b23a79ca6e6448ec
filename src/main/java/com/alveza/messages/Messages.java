/*
 * Looks up display strings by key in .properties bundles whose base names are listed one per line
 * in the /messages.txt resource. The static initializer reads that list; the first translate call
 * loads each listed bundle, preferring a locale-suffixed file when a suffix is set, into one
 * shared table. Lookups fall back to the key itself when no bundle defines it.
 */
package com.alveza.messages;

import com.alveza.util.ArrayBackedList;
import com.alveza.util.KeyValueConfig;
import com.alveza.util.Logger;
import com.alveza.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Messages {
   /**
    * Bundle base names from the list resource; empty when the list could not be read.
    */
   private static String[] messageFiles;
   static String resourcePath;
   private static boolean loaded;
   private static String localeSuffix;
   private static KeyValueConfig properties;

   public static String translate(String key) {
      // Bundles load once, on the first lookup; loaded is set even if some files were missing, so
      // they are not tried again.
      if (!loaded) {
         for (int i = 0; i < messageFiles.length; i++) {
            loadBundle(messageFiles[i]);
         }
         loaded = true;
      }
      String value = properties.get(key);
      // A missing key comes back unchanged, e.g. translate("X.1") returns "X.1" when no bundle
      // defines it.
      if (value != null) {
         key = value;
      }
      return key;
   }

   public static void loadBundle(String bundleName) {
      // try the locale specific bundle first, then the default one
      if (!loadFile(new StringBuffer().append(bundleName).append(localeSuffix == null ? "" : "_" + localeSuffix).toString())) {
         // With localeSuffix null the first attempt already used the plain name, so a missing file
         // is looked up twice.
         loadFile(bundleName);
      }
   }

   private static boolean loadFile(String bundleName) {
      String fileName = bundleName + ".properties";
      // Names without a leading '/' resolve relative to this class's package.
      InputStream input = Messages.class.getResourceAsStream(fileName);
      if (input == null) {
         return false;
      }
      KeyValueConfig bundle = new KeyValueConfig();
      try {
         bundle.load(input);
         // Entries are merged only after the whole file has parsed, so a read error adds nothing
         // from that file.
         properties.putAll(bundle);
         if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug(new StringBuffer().append("Messages.load:").append(bundleName).toString()).newLine();
         }
      } catch (IOException e) {
         System.out.println(new StringBuffer().append("loadFile : ").append(e.getMessage()).toString());
         return false;
      } finally {
         try {
            input.close();
         } catch (IOException e) {
         }
      }
      return true;
   }

   static {
      resourcePath = "/messages.txt";
      loaded = false;
      localeSuffix = null;
      properties = new KeyValueConfig();
      InputStreamReader reader = null;
      try {
         // If the list resource is absent, getResourceAsStream returns null, the reader
         // constructor throws, and the catch leaves messageFiles empty.
         InputStream input = Messages.class.getResourceAsStream(resourcePath);
         reader = new InputStreamReader(input);
         ArrayBackedList lines = new ArrayBackedList();
         String line;
         do {
            line = StreamUtil.readLine(reader);
            if (line == null) {
               break;
            }
            lines.addLast(line);
         } while (true);
         messageFiles = (String[])lines.toArray(new String[lines.size()]);
         for (int i = 0; i < messageFiles.length; i++) {
            if (Logger.instance.isInfoEnabled()) {
               Logger.instance.info(new StringBuffer().append("messages file:").append(messageFiles[i]).toString()).newLine();
            }
         }
      } catch(Exception e) {
         messageFiles = new String[0];
         System.out.println(new StringBuffer().append("static : ").append(e.getMessage()).toString());
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
            }
         }
      }
   }
}
