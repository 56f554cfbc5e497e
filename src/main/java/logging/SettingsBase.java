/*
 * Reads string settings from a map, trimming each value, and parses booleans from them.
 */
package logging;

import java.util.Map;

public abstract class SettingsBase implements RecordSink {
   private final Map<String, String> settings;

   public SettingsBase(Map<String, String> settings) {
      this.settings = settings;
   }

   public String getString(String key) {
      String str = this.settings.get(key);
      // A missing key yields null; otherwise surrounding whitespace is removed, so " a " becomes
      // "a".
      return str == null ? null : str.trim();
   }

   public boolean getBoolean(String key) {
      // Null or missing gives false; " TRUE " trims to "TRUE" and gives true.
      return Boolean.parseBoolean(this.getString(key));
   }
}
