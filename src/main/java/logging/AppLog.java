/*
 * Static entry point that hands out TaggedLogger instances, cached by tag set, and logs untagged
 * errors straight to the provider. On class load it resolves the provider and decides once whether
 * ERROR is enabled for the untagged case. It also seeds the cache with the default logger under
 * the set holding only null, so a null or empty tag maps to that same instance. getLogger turns
 * tags into an unmodifiable set key and stores new loggers with putIfAbsent, so concurrent callers
 * asking for the same tags share one logger.
 */
package logging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import logconfig.LogConfiguration;
import formatters.MessageFormatter;
import logprovider.LoggingProvider;
import logprovider.ProviderLookup;

public final class AppLog {
   private static final LoggingProvider logger;
   private static final boolean errorEnabled;
   private static final TaggedLogger defaultLogger;
   private static final ConcurrentMap<Set<String>, TaggedLogger> loggerCache;

   /**
    * Empty strings become null, so "" and null tags give the same key, and duplicates collapse
    * because the result is a set; for example ("a", "", null, "a") yields {a, null}.
    */
   private static Set<String> tagSet(String... tags) {
      HashSet result = new HashSet();
      String[] tagArray = tags;
      int count = tags.length;

      for(int index = 0; index < count; ++index) {
         String tag = tagArray[index];
         if(tag == null || tag.isEmpty()) {
            tag = null;
         }

         result.add(tag);
      }

      return Collections.unmodifiableSet(result);
   }

   public static TaggedLogger getLogger(String... tags) {
      // A null or zero-length array returns defaultLogger; getLogger("") also reaches it, because
      // tagSet turns that into {null}, the key seeded in the static block.
      if(tags != null && tags.length != 0) {
         Set key = tagSet(tags);
         ConcurrentMap cache = loggerCache;
         TaggedLogger cached = (TaggedLogger)cache.get(key);
         if(cached == null) {
            cached = new TaggedLogger(key);
            // If another thread stored a logger for this key first, putIfAbsent returns it and
            // that one is used instead, so each key keeps a single shared instance.
            TaggedLogger existing = (TaggedLogger)cache.putIfAbsent(key, cached);
            if(existing != null) {
               cached = existing;
            }
         }

         return cached;
      } else {
         return defaultLogger;
      }
   }

   public static TaggedLogger getLoggerByName(String name) {
      return name != null && !name.isEmpty()?getLogger(name):defaultLogger;
   }

   /**
    * Compares ordinals against the provider's minimum level for the untagged (null) case; a
    * minimum of WARN enables ERROR but not INFO.
    */
   private static boolean isLevelEnabled(LogLevel level) {
      return logger.getMinimumLevel(null).ordinal() <= level.ordinal();
   }

   public static void error(Throwable throwable) {
      if(errorEnabled) {
         logger.log(2, null, LogLevel.ERROR, throwable, null, null, null);
      }

   }

   public static void error(Object message) {
      if(errorEnabled) {
         logger.log(2, null, LogLevel.ERROR, null, null, message, null);
      }

   }

   static {
      new MessageFormatter(LogConfiguration.getFormatterSetting(), LogConfiguration.getFormatterOptions());
      logger = ProviderLookup.getProvider();
      isLevelEnabled(LogLevel.TRACE);
      isLevelEnabled(LogLevel.DEBUG);
      isLevelEnabled(LogLevel.INFO);
      isLevelEnabled(LogLevel.WARN);
      // Evaluated once at class load, so both error methods follow the level in effect at that
      // moment.
      errorEnabled = isLevelEnabled(LogLevel.ERROR);
      defaultLogger = new TaggedLogger((String)null);
      loggerCache = new ConcurrentHashMap();
      // Same key that tagSet produces for a null or empty tag.
      loggerCache.put(tagSet(new String[]{null}), defaultLogger);
   }
}
