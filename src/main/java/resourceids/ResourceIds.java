/*
 * Declares integer resource id constants under names that carry their hexadecimal form, with no
 * behavior of its own.
 */
package resourceids;

// Resource ids, each named after its hexadecimal value.
public final class ResourceIds {

  /**
   * Each is a compile-time constant, so classes that use it keep the value they were built with
   * until rebuilt. Declaration order is not numeric order, so code needing ids in order must sort
   * them.
   */
  public static final int RES_7F1003DE = 2131755998;
  public static final int RES_7F1003DD = 2131755997;
  public static final int RES_7F1003DC = 2131755996;
  public static final int RES_7F1003E6 = 2131756006;
  public static final int RES_7F1003E5 = 2131756005;
  public static final int RES_7F1003E4 = 2131756004;
  public static final int RES_7F1003F3 = 2131756019;
  public static final int RES_7F1003F9 = 2131756025;
  public static final int RES_7F1003F1 = 2131756017;
  public static final int RES_7F1003F0 = 2131756016;
  public static final int RES_7F1003F8 = 2131756024;
  /**
   * Values from the lower band start here, and that band spans 2131755008 to 2131755074.
   */
  public static final int RES_7F100012 = 2131755026;
  public static final int RES_7F10001A = 2131755034;
  public static final int RES_7F100021 = 2131755041;
  public static final int RES_7F100031 = 2131755057;
  public static final int RES_7F10000E = 2131755022;
  public static final int RES_7F100019 = 2131755033;
  public static final int RES_7F100018 = 2131755032;
  public static final int RES_7F10000C = 2131755020;
  public static final int RES_7F100030 = 2131755056;
  public static final int RES_7F100020 = 2131755040;
  public static final int RES_7F10001F = 2131755039;
  public static final int RES_7F10002E = 2131755054;
  public static final int RES_7F10000A = 2131755018;
  public static final int RES_7F100038 = 2131755064;
  public static final int RES_7F100037 = 2131755063;
  public static final int RES_7F100036 = 2131755062;
  public static final int RES_7F10003F = 2131755071;
  public static final int RES_7F10003E = 2131755070;
  public static final int RES_7F10003D = 2131755069;
  /**
   * Declared among lower-band entries, yet it holds the smallest higher-band value, 2131755995.
   */
  public static final int RES_7F1003DB = 2131755995;
  public static final int RES_7F100042 = 2131755074;
  public static final int RES_7F100041 = 2131755073;
  public static final int RES_7F100040 = 2131755072;
  public static final int RES_7F1003E3 = 2131756003;
  public static final int RES_7F1003E2 = 2131756002;
  public static final int RES_7F1003E1 = 2131756001;
  /**
   * The higher band has gaps: 2131756000 here follows 2131755998 in RES_7F1003DE, and no constant
   * holds 2131755999.
   */
  public static final int RES_7F1003E0 = 2131756000;
  public static final int RES_7F1003F7 = 2131756023;
  public static final int RES_7F1003EF = 2131756015;
  public static final int RES_7F1003EE = 2131756014;
  public static final int RES_7F1003F6 = 2131756022;
  public static final int RES_7F1003F5 = 2131756021;
  public static final int RES_7F1003EB = 2131756011;
  public static final int RES_7F1003EA = 2131756010;
  public static final int RES_7F1003F4 = 2131756020;
  public static final int RES_7F100017 = 2131755031;
  public static final int RES_7F100015 = 2131755029;
  public static final int RES_7F100008 = 2131755016;
  public static final int RES_7F100025 = 2131755045;
  public static final int RES_7F10001E = 2131755038;
  public static final int RES_7F10001D = 2131755037;
  public static final int RES_7F100024 = 2131755044;
  public static final int RES_7F100002 = 2131755010;
  public static final int RES_7F100014 = 2131755028;
  public static final int RES_7F100013 = 2131755027;
  public static final int RES_7F100001 = 2131755009;
  public static final int RES_7F100023 = 2131755043;
  public static final int RES_7F10001C = 2131755036;
  public static final int RES_7F10001B = 2131755035;
  public static final int RES_7F100022 = 2131755042;
  /**
   * Holds the lowest value declared in the class, 2131755008.
   */
  public static final int RES_7F100000 = 2131755008;
  public static final int RES_7F100035 = 2131755061;
  public static final int RES_7F100034 = 2131755060;
  public static final int RES_7F100033 = 2131755059;
  public static final int RES_7F100032 = 2131755058;
  public static final int RES_7F10003C = 2131755068;
  public static final int RES_7F10003B = 2131755067;
  public static final int RES_7F10003A = 2131755066;
  /**
   * Last entry but not the largest, since the largest declared value is 2131756025 in
   * RES_7F1003F9.
   */
  public static final int RES_7F100039 = 2131755065;
}
