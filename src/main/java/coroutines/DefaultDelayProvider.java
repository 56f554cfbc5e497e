/*
 * Chooses, once at class initialisation, the Delay used by default. The main dispatcher is used
 * when the system property enables it, that dispatcher is present and it implements Delay;
 * otherwise DefaultExecutor is used.
 */
package coroutines;

import kotlinx.coroutines.DefaultExecutor;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

public final class DefaultDelayProvider {
   /**
    * Read once. An absent property counts as false, which leaves DefaultExecutor as the delay.
    */
   private static final boolean mainDelayEnabled = kotlinx.coroutines.internal.SystemPropsKt.systemProp("kotlinx.coroutines.main.delay", false);
   private static final Delay defaultDelay = createDefaultDelay();

   // The main dispatcher serves as delay only when enabled, present and able to delay.
   private static final Delay createDefaultDelay() {
      if (!mainDelayEnabled) {
         return DefaultExecutor.INSTANCE;
      } else {
         MainCoroutineDispatcher main = Dispatchers.getMain();
         return !kotlinx.coroutines.internal.MainDispatchersKt.isMissing(main) && main instanceof Delay ? (Delay)main : DefaultExecutor.INSTANCE;
      }
   }

   public static final Delay getDefaultDelay() {
      return defaultDelay;
   }
}
