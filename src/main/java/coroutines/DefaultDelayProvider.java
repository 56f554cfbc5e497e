package coroutines;

public final class DefaultDelayProvider {
   /**
    * Must stay above defaultDelay: static fields initialise in text order, and createDefaultDelay
    * reads this flag during that.
    */
   private static final boolean mainDelayEnabled = kotlinx.coroutines.internal.SystemPropsKt.systemProp("kotlinx.coroutines.main.delay", false);
   /**
    * Fixed once at class load.
    */
   private static final Delay defaultDelay = createDefaultDelay();

   // The main dispatcher serves as delay only when enabled, present and able to delay.
   private static final Delay createDefaultDelay() {
      if (!mainDelayEnabled) {
         return DefaultExecutor.INSTANCE;
      } else {
         MainCoroutineDispatcher main = Dispatchers.getMain();
         return !kotlinx.coroutines.internal.e_2.hoDor(main) && main instanceof Delay ? (Delay)main : DefaultExecutor.INSTANCE;
      }
   }

   public static final Delay getDefaultDelay() {
      return defaultDelay;
   }
}
