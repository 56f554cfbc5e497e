/*
 * Logger bound to a fixed set of tags that writes each message once for every tag enabled at that
 * level. The constructor asks the shared provider for each tag's minimum level. For every level it
 * keeps the subset of tags that pass, plus a flag that is true when that subset is nonempty. Each
 * logging method checks its flag, then makes one provider call per tag in its subset. Levels are
 * resolved only at construction, so a logger reflects the configuration in effect when it was
 * built.
 */
package logging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import logconfig.LogConfiguration;
import formatters.MessageFormatter;
import formatters.Formatter;
import logprovider.LoggingProvider;
import logprovider.ProviderLookup;

public final class TaggedLogger {
   private static final Formatter loggerFqcn = new MessageFormatter(LogConfiguration.getFormatterSetting(), LogConfiguration.getFormatterOptions());
   private static final LoggingProvider factory = ProviderLookup.getProvider();
   private final Set<String> traceTags;
   private final Set<String> debugTags;
   private final Set<String> infoTags;
   private final Set<String> warnTags;
   private final Set<String> errorTags;
   private final boolean debugEnabled;
   private final boolean infoEnabled;
   private final boolean warnEnabled;
   private final boolean errorEnabled;

   /**
    * The tag may be null; AppLog builds its untagged default logger this way.
    */
   TaggedLogger(String tag) {
      this(Collections.singleton(tag));
   }

   TaggedLogger(Set<String> tags) {
      Collections.unmodifiableSet(tags);
      this.traceTags = filterTagsByLevel(tags, LogLevel.TRACE);
      this.debugTags = filterTagsByLevel(tags, LogLevel.DEBUG);
      this.infoTags = filterTagsByLevel(tags, LogLevel.INFO);
      this.warnTags = filterTagsByLevel(tags, LogLevel.WARN);
      this.errorTags = filterTagsByLevel(tags, LogLevel.ERROR);
      this.traceTags.isEmpty();
      // These flags let each logging method return at once when no tag passes its level, without
      // creating an iterator.
      this.debugEnabled = !this.debugTags.isEmpty();
      this.infoEnabled = !this.infoTags.isEmpty();
      this.warnEnabled = !this.warnTags.isEmpty();
      this.errorEnabled = !this.errorTags.isEmpty();
   }

   /**
    * A tag passes when its minimum level's ordinal is at or below the requested one; a tag with
    * minimum INFO passes INFO, WARN and ERROR but not DEBUG.
    */
   private static boolean isTagEnabled(String tag, LogLevel level) {
      return factory.getMinimumLevel(tag).ordinal() <= level.ordinal();
   }

   /**
    * An empty input, or one where no tag passes, gives an empty set, which turns that level off
    * for this logger.
    */
   private static Set<String> filterTagsByLevel(Set<String> tags, LogLevel level) {
      HashSet result = new HashSet();
      Iterator iterator = tags.iterator();

      while(iterator.hasNext()) {
         String tag = (String)iterator.next();
         if(isTagEnabled(tag, level)) {
            result.add(tag);
         }
      }

      return Collections.unmodifiableSet(result);
   }

   /**
    * With tags {a, b} both enabled for WARN, the provider receives the message twice, once under
    * each tag.
    */
   public void warn(String message, Object... arguments) {
      if(this.warnEnabled) {
         Iterator iterator = this.warnTags.iterator();

         while(iterator.hasNext()) {
            String tag = (String)iterator.next();
            factory.log(2, tag, LogLevel.WARN, null, loggerFqcn, message, arguments);
         }
      }

   }

   public void info(String message, Object... arguments) {
      if(this.infoEnabled) {
         Iterator iterator = this.infoTags.iterator();

         while(iterator.hasNext()) {
            String tag = (String)iterator.next();
            factory.log(2, tag, LogLevel.INFO, null, loggerFqcn, message, arguments);
         }
      }

   }

   /**
    * Works like error but hands the same throwable to the provider in every per-tag call.
    */
   public void errorWithThrowable(Throwable throwable, String message, Object... arguments) {
      if(this.errorEnabled) {
         Iterator iterator = this.errorTags.iterator();

         while(iterator.hasNext()) {
            String tag = (String)iterator.next();
            factory.log(2, tag, LogLevel.ERROR, throwable, loggerFqcn, message, arguments);
         }
      }

   }

   public void error(String message, Object... arguments) {
      if(this.errorEnabled) {
         Iterator iterator = this.errorTags.iterator();

         while(iterator.hasNext()) {
            String tag = (String)iterator.next();
            factory.log(2, tag, LogLevel.ERROR, null, loggerFqcn, message, arguments);
         }
      }

   }

   public void debug(String message, Object... arguments) {
      if(this.debugEnabled) {
         Iterator iterator = this.debugTags.iterator();

         while(iterator.hasNext()) {
            String tag = (String)iterator.next();
            factory.log(2, tag, LogLevel.DEBUG, null, loggerFqcn, message, arguments);
         }
      }

   }
}
