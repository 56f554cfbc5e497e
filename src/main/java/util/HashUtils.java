/*
 * Helpers for combining hash codes and comparing objects where null is allowed.
 */
package util;

public final class HashUtils {
   public static int hashCombine(int hash, Object value) {
      return combineHashes(hash, value != null?value.hashCode():0);
   }

   /**
    * Multiplies by 37 and adds; combineHashes(1, 5) gives 42, and int overflow wraps.
    */
   public static int combineHashes(int hash, int valueHash) {
      return hash * 37 + valueHash;
   }

   public static boolean equalsNullSafe(Object first, Object second) {
      return first == null?second == null:first.equals(second);
   }
}
