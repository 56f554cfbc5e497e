/*
 * Pairs int arrays with int positions into them. Each array ATTRS_X_N holds N values in ascending
 * order, and X, read as hexadecimal, equals its first value: ATTRS_7F04014B_2 starts with
 * 2130968907, which is 0x7F04014B. Each ATTRS_X_N_INDEX_K constant equals K, a position below N in
 * the array with the same X_N, so it only has meaning with that array. Adding, removing or
 * reordering an element changes the value at each later position and can change the array's name,
 * so an array and its index constants must be edited together.
 */
package app.ids;

/**
 * Has only static final members and no methods. The int constants are compile-time constants, so
 * Java copies their values into the code that reads them, and a changed value only takes effect
 * there once that code is recompiled. The arrays are not inlined this way; every reader shares the
 * one array object.
 */
public final class AttributeIds {

    /**
     * Position 14 of ATTRS_01010002_23 holds 2130968611. That array has 23 values, so its valid
     * positions run from 0 to 22; the constants for positions 14 to 22 are declared above those
     * for 0 to 13.
     */
    public static final int ATTRS_01010002_23_INDEX_14 = 14;

    /**
     * Selects 2130969356 from ATTRS_01010124_14, and each of that array's positions from 0 to 13
     * has a constant.
     */
    public static final int ATTRS_01010124_14_INDEX_7 = 7;

    /**
     * Selects 2130969431, the last of the five values in ATTRS_01010000_5. Only positions 0 and 4
     * of that array have constants, so no named position reaches the values at 1 to 3.
     */
    public static final int ATTRS_01010000_5_INDEX_4 = 4;

    public static final int ATTRS_01010002_23_INDEX_15 = 15;

    public static final int ATTRS_01010124_14_INDEX_8 = 8;

    public static final int ATTRS_01010002_23_INDEX_16 = 16;

    public static final int ATTRS_01010124_14_INDEX_9 = 9;

    /**
     * Selects 16842964, the first value of ATTRS_010100D4_3; each of its three positions, 0, 1 and
     * 2, has a constant.
     */
    public static final int ATTRS_010100D4_3_INDEX_0 = 0;

    public static final int ATTRS_01010002_23_INDEX_17 = 17;

    public static final int ATTRS_01010124_14_INDEX_10 = 10;

    public static final int ATTRS_010100D4_3_INDEX_1 = 1;

    public static final int ATTRS_01010002_23_INDEX_18 = 18;

    public static final int ATTRS_01010124_14_INDEX_11 = 11;

    public static final int ATTRS_010100D4_3_INDEX_2 = 2;

    public static final int ATTRS_01010002_23_INDEX_19 = 19;

    public static final int ATTRS_01010124_14_INDEX_12 = 12;

    public static final int ATTRS_01010002_23_INDEX_20 = 20;

    public static final int ATTRS_01010124_14_INDEX_13 = 13;

    /**
     * Selects 16842960 from ATTRS_010100D0_3. The same value sits at position 2 of
     * ATTRS_01010002_23 and at position 1 of ATTRS_0101000E_6, so a position belongs to one array
     * and cannot be reused with another array that shares values.
     */
    public static final int ATTRS_010100D0_3_INDEX_0 = 0;

    public static final int ATTRS_01010002_23_INDEX_21 = 21;

    /**
     * Picks 2130969445, the last value of ATTRS_01010142_4. The order in which index constants are
     * declared has no effect: positions 3, 2 and 1 are declared here and position 0 much further
     * down.
     */
    public static final int ATTRS_01010142_4_INDEX_3 = 3;

    public static final int ATTRS_01010142_4_INDEX_2 = 2;

    public static final int ATTRS_01010142_4_INDEX_1 = 1;

    /**
     * Picks 16843666 from ATTRS_01010034_7, whose seven values all lie between 16842804 and
     * 16843667.
     */
    public static final int ATTRS_01010034_7_INDEX_5 = 5;

    public static final int ATTRS_01010034_7_INDEX_4 = 4;

    public static final int ATTRS_01010034_7_INDEX_3 = 3;

    /**
     * Picks 2130968638 from ATTRS_01010034_21. Position 5 of the seven-value ATTRS_01010034_7,
     * whose name starts the same way, holds 16843666 instead, so the length part of the name must
     * match as well.
     */
    public static final int ATTRS_01010034_21_INDEX_5 = 5;

    public static final int ATTRS_01010034_21_INDEX_12 = 12;

    /**
     * Picks 16842926, the second value of ATTRS_01010057_127; the same value is position 0 of
     * ATTRS_010100AE_9.
     */
    public static final int ATTRS_01010057_127_INDEX_1 = 1;

    public static final int ATTRS_7F040035_8_INDEX_1 = 1;

    /**
     * Picks 2130969510 from ATTRS_01010057_127. The last ten positions of that array, 117 to 126,
     * hold the consecutive values 2130969506 to 2130969515.
     */
    public static final int ATTRS_01010057_127_INDEX_121 = 121;

    /**
     * The only position of the one-value ATTRS_7F04002B_1, which holds 2130968619.
     */
    public static final int ATTRS_7F04002B_1_INDEX_0 = 0;

    public static final int ATTRS_7F040035_8_INDEX_0 = 0;

    public static final int ATTRS_01010057_127_INDEX_0 = 0;

    public static final int ATTRS_01010034_21_INDEX_11 = 11;

    public static final int ATTRS_01010034_21_INDEX_4 = 4;

    public static final int ATTRS_01010034_21_INDEX_3 = 3;

    public static final int ATTRS_01010034_21_INDEX_10 = 10;

    public static final int ATTRS_01010057_127_INDEX_120 = 120;

    public static final int ATTRS_01010057_127_INDEX_119 = 119;

    /**
     * Position 126 is the last valid position in the 127-value ATTRS_01010057_127 and holds
     * 2130969515. A position of 127 would make the array read throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int ATTRS_01010057_127_INDEX_126 = 126;

    public static final int ATTRS_01010107_4_INDEX_3 = 3;

    public static final int ATTRS_7F040035_8_INDEX_7 = 7;

    public static final int ATTRS_7F040035_8_INDEX_6 = 6;

    public static final int ATTRS_010100AF_9_INDEX_6 = 6;

    public static final int ATTRS_010100AF_9_INDEX_5 = 5;

    public static final int ATTRS_010100AF_9_INDEX_4 = 4;

    public static final int ATTRS_010100D0_3_INDEX_1 = 1;

    /**
     * Picks 2130968863 from ATTRS_7F040040_29. The next position, 11, holds 2130968864 and has no
     * constant declared for it.
     */
    public static final int ATTRS_7F040040_29_INDEX_10 = 10;

    public static final int ATTRS_7F040040_29_INDEX_22 = 22;

    /**
     * Picks 2130969458, the last of the six values in ATTRS_7F040040_6. ATTRS_7F040040_29 has the
     * same first value, but its position 5 holds 2130968807, and 2130969458 sits at its position
     * 28.
     */
    public static final int ATTRS_7F040040_6_INDEX_5 = 5;

    public static final int ATTRS_7F040040_29_INDEX_9 = 9;

    public static final int ATTRS_7F040040_29_INDEX_20 = 20;

    public static final int ATTRS_7F040040_29_INDEX_17 = 17;

    public static final int ATTRS_7F040040_29_INDEX_7 = 7;

    public static final int ATTRS_7F040040_6_INDEX_4 = 4;

    public static final int ATTRS_010100B3_1_INDEX_0 = 0;

    public static final int ATTRS_7F040040_6_INDEX_3 = 3;

    public static final int ATTRS_7F040040_29_INDEX_3 = 3;

    public static final int ATTRS_010100AF_9_INDEX_7 = 7;

    /**
     * Picks 2130968698 from ATTRS_010100F2_8; each of that array's eight positions has a constant.
     */
    public static final int ATTRS_010100F2_8_INDEX_2 = 2;

    public static final int ATTRS_010100F2_8_INDEX_1 = 1;

    public static final int ATTRS_010100F2_8_INDEX_0 = 0;

    public static final int ATTRS_01010119_4_INDEX_1 = 1;

    public static final int ATTRS_010100F2_8_INDEX_7 = 7;

    public static final int ATTRS_01010002_23_INDEX_22 = 22;

    /**
     * Picks 16842901 from ATTRS_01010095_16. Positions 0 to 5 and 10 to 15 of that array have
     * constants, while 6 to 9 have none.
     */
    public static final int ATTRS_01010095_16_INDEX_0 = 0;

    public static final int ATTRS_010100D0_3_INDEX_2 = 2;

    public static final int ATTRS_01010095_16_INDEX_1 = 1;

    /**
     * Picks 16843052 from ATTRS_010100AE_9. Only positions 1, 5, 7 and 8 of that array are named,
     * so its first value, 16842926, has no constant here.
     */
    public static final int ATTRS_010100AE_9_INDEX_1 = 1;

    public static final int ATTRS_01010095_16_INDEX_2 = 2;

    public static final int ATTRS_010100AE_9_INDEX_5 = 5;

    public static final int ATTRS_01010095_16_INDEX_3 = 3;

    public static final int ATTRS_010100AE_9_INDEX_7 = 7;

    public static final int ATTRS_01010095_16_INDEX_4 = 4;

    public static final int ATTRS_010100AE_9_INDEX_8 = 8;

    public static final int ATTRS_01010095_16_INDEX_5 = 5;

    public static final int ATTRS_01010095_16_INDEX_10 = 10;

    /**
     * Picks 16843126 from ATTRS_01010176_3, where position 2 is named but position 1 is not. The
     * same value is position 1 of ATTRS_010100B2_5.
     */
    public static final int ATTRS_01010176_3_INDEX_0 = 0;

    public static final int ATTRS_01010095_16_INDEX_11 = 11;

    public static final int ATTRS_01010176_3_INDEX_2 = 2;

    public static final int ATTRS_01010095_16_INDEX_12 = 12;

    public static final int ATTRS_01010095_16_INDEX_13 = 13;

    /**
     * Picks 2130969213, the first of the two values in ATTRS_7F04027D_2.
     */
    public static final int ATTRS_7F04027D_2_INDEX_0 = 0;

    public static final int ATTRS_01010095_16_INDEX_14 = 14;

    public static final int ATTRS_7F04027D_2_INDEX_1 = 1;

    public static final int ATTRS_01010095_16_INDEX_15 = 15;

    /**
     * Picks 16842970 from ATTRS_010100DA_17, where each position from 0 to 16 has a constant. The
     * same value is position 1 of ATTRS_01010000_5.
     */
    public static final int ATTRS_010100DA_17_INDEX_0 = 0;

    /**
     * Picks 16842927 from ATTRS_010100AF_30, whose position 1, 16843072, has no constant. The
     * nine-value ATTRS_010100AF_9 begins with the same value but holds 16842948 at position 1.
     */
    public static final int ATTRS_010100AF_30_INDEX_0 = 0;

    public static final int ATTRS_010100DA_17_INDEX_1 = 1;

    public static final int ATTRS_010100AF_30_INDEX_2 = 2;

    public static final int ATTRS_010100DA_17_INDEX_2 = 2;

    public static final int ATTRS_010100AF_30_INDEX_3 = 3;

    public static final int ATTRS_010100DA_17_INDEX_3 = 3;

    public static final int ATTRS_010100AF_30_INDEX_4 = 4;

    public static final int ATTRS_010100DA_17_INDEX_4 = 4;

    public static final int ATTRS_010100AF_30_INDEX_5 = 5;

    public static final int ATTRS_010100AF_9_INDEX_8 = 8;

    public static final int ATTRS_010100DA_17_INDEX_5 = 5;

    public static final int ATTRS_010100AF_30_INDEX_6 = 6;

    public static final int ATTRS_010100DA_17_INDEX_6 = 6;

    public static final int ATTRS_010100AF_30_INDEX_7 = 7;

    public static final int ATTRS_010102AC_2_INDEX_0 = 0;

    public static final int ATTRS_010100DA_17_INDEX_7 = 7;

    public static final int ATTRS_010100AF_30_INDEX_8 = 8;

    public static final int ATTRS_010102AC_2_INDEX_1 = 1;

    public static final int ATTRS_010100DA_17_INDEX_8 = 8;

    public static final int ATTRS_010100AF_30_INDEX_9 = 9;

    public static final int ATTRS_010100DA_17_INDEX_9 = 9;

    public static final int ATTRS_010100AF_30_INDEX_10 = 10;

    /**
     * Picks 16842766 from ATTRS_0101000E_6; in ATTRS_01010002_23 the same value is at position 1,
     * not 0.
     */
    public static final int ATTRS_0101000E_6_INDEX_0 = 0;

    public static final int ATTRS_010100DA_17_INDEX_10 = 10;

    public static final int ATTRS_010100AF_30_INDEX_11 = 11;

    public static final int ATTRS_0101000E_6_INDEX_1 = 1;

    public static final int ATTRS_010100DA_17_INDEX_11 = 11;

    public static final int ATTRS_010100AF_30_INDEX_12 = 12;

    public static final int ATTRS_0101000E_6_INDEX_2 = 2;

    public static final int ATTRS_010100DA_17_INDEX_12 = 12;

    /**
     * Picks 16843074, the first value of ATTRS_01010142_4, which is also position 2 of
     * ATTRS_01010124_14.
     */
    public static final int ATTRS_01010142_4_INDEX_0 = 0;

    public static final int ATTRS_01010119_4_INDEX_3 = 3;

    public static final int ATTRS_01010119_4_INDEX_2 = 2;

    public static final int ATTRS_01010034_7_INDEX_2 = 2;

    public static final int ATTRS_01010034_7_INDEX_1 = 1;

    public static final int ATTRS_01010034_7_INDEX_0 = 0;

    public static final int ATTRS_01010034_21_INDEX_18 = 18;

    public static final int ATTRS_01010034_21_INDEX_9 = 9;

    public static final int ATTRS_01010034_21_INDEX_2 = 2;

    public static final int ATTRS_01010034_21_INDEX_1 = 1;

    public static final int ATTRS_01010034_21_INDEX_8 = 8;

    public static final int ATTRS_01010034_21_INDEX_17 = 17;

    public static final int ATTRS_01010107_4_INDEX_2 = 2;

    public static final int ATTRS_01010057_127_INDEX_125 = 125;

    public static final int ATTRS_01010057_127_INDEX_118 = 118;

    public static final int ATTRS_01010057_127_INDEX_117 = 117;

    public static final int ATTRS_01010057_127_INDEX_124 = 124;

    public static final int ATTRS_01010107_4_INDEX_1 = 1;

    public static final int ATTRS_01010034_21_INDEX_14 = 14;

    public static final int ATTRS_01010034_21_INDEX_7 = 7;

    public static final int ATTRS_01010034_7_INDEX_6 = 6;

    public static final int ATTRS_01010034_21_INDEX_6 = 6;

    public static final int ATTRS_01010034_21_INDEX_13 = 13;

    public static final int ATTRS_01010107_4_INDEX_0 = 0;

    public static final int ATTRS_01010057_127_INDEX_123 = 123;

    public static final int ATTRS_01010057_127_INDEX_116 = 116;

    /**
     * Picks 2130969220 from ATTRS_01010057_127. It is the only named position from 2 to 115, so
     * most of that array's 127 values have no constant here.
     */
    public static final int ATTRS_01010057_127_INDEX_86 = 86;

    public static final int ATTRS_01010057_127_INDEX_122 = 122;

    public static final int ATTRS_7F040035_8_INDEX_5 = 5;

    public static final int ATTRS_7F040035_8_INDEX_4 = 4;

    public static final int ATTRS_7F040035_8_INDEX_3 = 3;

    public static final int ATTRS_7F040035_8_INDEX_2 = 2;

    public static final int ATTRS_010100AF_9_INDEX_3 = 3;

    public static final int ATTRS_010100AF_9_INDEX_2 = 2;

    public static final int ATTRS_010100AF_9_INDEX_1 = 1;

    /**
     * Picks 16842927 from ATTRS_010100AF_9, and each of its positions from 0 to 8 is named.
     */
    public static final int ATTRS_010100AF_9_INDEX_0 = 0;

    public static final int ATTRS_010100AF_30_INDEX_13 = 13;

    public static final int ATTRS_7F040040_29_INDEX_15 = 15;

    public static final int ATTRS_7F040040_29_INDEX_14 = 14;

    public static final int ATTRS_7F040040_29_INDEX_2 = 2;

    public static final int ATTRS_7F040040_6_INDEX_2 = 2;

    public static final int ATTRS_7F040040_29_INDEX_28 = 28;

    public static final int ATTRS_7F040040_29_INDEX_27 = 27;

    public static final int ATTRS_7F040040_6_INDEX_0 = 0;

    public static final int ATTRS_7F040040_29_INDEX_1 = 1;

    public static final int ATTRS_7F040040_29_INDEX_13 = 13;

    public static final int ATTRS_7F040040_29_INDEX_12 = 12;

    public static final int ATTRS_7F040040_29_INDEX_0 = 0;

    public static final int ATTRS_7F040040_29_INDEX_26 = 26;

    public static final int ATTRS_7F040040_29_INDEX_25 = 25;

    public static final int ATTRS_0101013F_1_INDEX_0 = 0;

    /**
     * Picks 2130969008, the second value of ATTRS_7F04014B_2.
     */
    public static final int ATTRS_7F04014B_2_INDEX_1 = 1;

    public static final int ATTRS_7F04014B_2_INDEX_0 = 0;

    public static final int ATTRS_010100F2_8_INDEX_6 = 6;

    public static final int ATTRS_010100F2_8_INDEX_5 = 5;

    public static final int ATTRS_010100F2_8_INDEX_4 = 4;

    public static final int ATTRS_010100F2_8_INDEX_3 = 3;

    public static final int ATTRS_0101000E_6_INDEX_3 = 3;

    public static final int ATTRS_010100DA_17_INDEX_13 = 13;

    public static final int ATTRS_010100AF_30_INDEX_14 = 14;

    public static final int ATTRS_0101000E_6_INDEX_4 = 4;

    public static final int ATTRS_010100DA_17_INDEX_14 = 14;

    public static final int ATTRS_010100AF_30_INDEX_15 = 15;

    public static final int ATTRS_0101000E_6_INDEX_5 = 5;

    public static final int ATTRS_010100DA_17_INDEX_15 = 15;

    public static final int ATTRS_010100AF_30_INDEX_16 = 16;

    public static final int ATTRS_010100DA_17_INDEX_16 = 16;

    public static final int ATTRS_010100AF_30_INDEX_17 = 17;

    /**
     * Picks 16842754 from ATTRS_01010002_23; each position from 0 to 22 of that array has a
     * constant.
     */
    public static final int ATTRS_01010002_23_INDEX_0 = 0;

    public static final int ATTRS_010100AF_30_INDEX_18 = 18;

    public static final int ATTRS_01010002_23_INDEX_1 = 1;

    /**
     * Picks 16842930 from ATTRS_010100B2_5. Its last value, 2130969243, is also position 22 of
     * ATTRS_7F040040_29 and position 17 of ATTRS_010100AF_30.
     */
    public static final int ATTRS_010100B2_5_INDEX_0 = 0;

    public static final int ATTRS_010100AF_30_INDEX_19 = 19;

    public static final int ATTRS_01010002_23_INDEX_2 = 2;

    public static final int ATTRS_010100B2_5_INDEX_1 = 1;

    public static final int ATTRS_010100AF_30_INDEX_20 = 20;

    public static final int ATTRS_01010002_23_INDEX_3 = 3;

    public static final int ATTRS_010100B2_5_INDEX_2 = 2;

    public static final int ATTRS_010100AF_30_INDEX_21 = 21;

    public static final int ATTRS_01010002_23_INDEX_4 = 4;

    public static final int ATTRS_010100B2_5_INDEX_3 = 3;

    public static final int ATTRS_010100AF_30_INDEX_22 = 22;

    public static final int ATTRS_01010002_23_INDEX_5 = 5;

    public static final int ATTRS_010100B2_5_INDEX_4 = 4;

    public static final int ATTRS_010100AF_30_INDEX_23 = 23;

    public static final int ATTRS_01010002_23_INDEX_6 = 6;

    public static final int ATTRS_010100AF_30_INDEX_24 = 24;

    public static final int ATTRS_01010002_23_INDEX_7 = 7;

    public static final int ATTRS_01010124_14_INDEX_0 = 0;

    public static final int ATTRS_010100AF_30_INDEX_25 = 25;

    public static final int ATTRS_01010002_23_INDEX_8 = 8;

    public static final int ATTRS_01010124_14_INDEX_1 = 1;

    public static final int ATTRS_010100AF_30_INDEX_26 = 26;

    public static final int ATTRS_01010002_23_INDEX_9 = 9;

    public static final int ATTRS_01010124_14_INDEX_2 = 2;

    public static final int ATTRS_010100AF_30_INDEX_27 = 27;

    public static final int ATTRS_01010002_23_INDEX_10 = 10;

    public static final int ATTRS_01010124_14_INDEX_3 = 3;

    public static final int ATTRS_010100AF_30_INDEX_28 = 28;

    public static final int ATTRS_01010002_23_INDEX_11 = 11;

    public static final int ATTRS_01010124_14_INDEX_4 = 4;

    public static final int ATTRS_010100AF_30_INDEX_29 = 29;

    public static final int ATTRS_01010002_23_INDEX_12 = 12;

    public static final int ATTRS_01010124_14_INDEX_5 = 5;

    public static final int ATTRS_01010002_23_INDEX_13 = 13;

    public static final int ATTRS_01010124_14_INDEX_6 = 6;

    public static final int ATTRS_01010000_5_INDEX_0 = 0;

    /**
     * The values 2130968805 to 2130968810 sit at positions 3 to 8 here. The same six values sit at
     * positions 5 to 10 of ATTRS_010100AF_30.
     */
    public static final int[] ATTRS_7F040040_29 = {2130968640, 2130968647, 2130968648, 2130968805, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968846, 2130968863, 2130968864, 2130968888, 2130968973, 2130968979, 2130968985, 2130968986, 2130968989, 2130969007, 2130969020, 2130969135, 2130969198, 2130969243, 2130969251, 2130969252, 2130969345, 2130969348, 2130969448, 2130969458};

    public static final int[] ATTRS_010100B3_1 = {16842931};

    public static final int[] ATTRS_0101013F_1 = {16843071};

    /**
     * Shares its first two values, 2130968640 and 2130968647, and its last, 2130969458, with
     * ATTRS_7F040040_29. Positions 2 to 5 hold different values from the same positions in that
     * array.
     */
    public static final int[] ATTRS_7F040040_6 = {2130968640, 2130968647, 2130968767, 2130968973, 2130969348, 2130969458};

    public static final int[] ATTRS_7F04014B_2 = {2130968907, 2130969008};

    public static final int[] ATTRS_010100F2_8 = {16842994, 2130968697, 2130968698, 2130969124, 2130969125, 2130969195, 2130969303, 2130969305};

    public static final int[] ATTRS_01010119_4 = {16843033, 2130969324, 2130969446, 2130969447};

    public static final int[] ATTRS_01010142_4 = {16843074, 2130969443, 2130969444, 2130969445};

    /**
     * Its first value, 16842804, also opens ATTRS_01010034_21, but none of its other six values
     * appears in that array.
     */
    public static final int[] ATTRS_01010034_7 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    /**
     * Ends with 2130968952, 2130968961, 2130969387 and 2130969421 at positions 15, 16, 19 and 20;
     * ATTRS_01010095_16 holds the same four values at positions 12 to 15.
     */
    public static final int[] ATTRS_01010034_21 = {16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968872, 2130968873, 2130968874, 2130968875, 2130968877, 2130968878, 2130968879, 2130968880, 2130968930, 2130968952, 2130968961, 2130969042, 2130969118, 2130969387, 2130969421};

    /**
     * Two values below 2130968578 fill positions 0 and 1, and larger values follow, from
     * 2130968578 at position 2 up to 2130969515 at position 126. Position 71 holds 2130968985,
     * which is also position 15 of ATTRS_7F040040_29.
     */
    public static final int[] ATTRS_01010057_127 = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968614, 2130968615, 2130968616, 2130968617, 2130968618, 2130968633, 2130968673, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968700, 2130968701, 2130968723, 2130968730, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968786, 2130968787, 2130968794, 2130968818, 2130968860, 2130968861, 2130968862, 2130968865, 2130968867, 2130968882, 2130968883, 2130968885, 2130968886, 2130968887, 2130968985, 2130969002, 2130969120, 2130969121, 2130969122, 2130969123, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969220, 2130969221, 2130969222, 2130969242, 2130969244, 2130969259, 2130969261, 2130969262, 2130969263, 2130969286, 2130969287, 2130969288, 2130969289, 2130969315, 2130969316, 2130969355, 2130969398, 2130969400, 2130969401, 2130969402, 2130969404, 2130969405, 2130969406, 2130969407, 2130969415, 2130969416, 2130969460, 2130969461, 2130969462, 2130969463, 2130969492, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515};

    public static final int[] ATTRS_7F04002B_1 = {2130968619};

    public static final int[] ATTRS_01010107_4 = {16843015, 2130968695, 2130968702, 2130968703};

    public static final int[] ATTRS_7F040035_8 = {2130968629, 2130968630, 2130968654, 2130968772, 2130968876, 2130968965, 2130969314, 2130969433};

    /**
     * Positions 0 to 4 hold values below 16843049 and positions 5 to 8 hold larger ones. The value
     * 2130968864 at position 5 is also position 11 of ATTRS_7F040040_29.
     */
    public static final int[] ATTRS_010100AF_9 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968864, 2130968866, 2130969166, 2130969299};

    public static final int[] ATTRS_010102AC_2 = {16843436, 16843437};

    public static final int[] ATTRS_0101000E_6 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    /**
     * Positions 0 to 12 hold values from 16842754 to 16843375, and positions 13 to 22 hold values
     * from 2130968591 to 2130969465.
     */
    public static final int[] ATTRS_01010002_23 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968621, 2130968804, 2130968995, 2130968996, 2130969203, 2130969298, 2130969465};

    public static final int[] ATTRS_010100AE_9 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969249, 2130969343};

    public static final int[] ATTRS_01010176_3 = {16843126, 16843465, 2130969211};

    public static final int[] ATTRS_7F04027D_2 = {2130969213, 2130969219};

    public static final int[] ATTRS_010100DA_17 = {16842970, 16843039, 16843296, 16843364, 2130968760, 2130968795, 2130968855, 2130968967, 2130968997, 2130969043, 2130969256, 2130969257, 2130969284, 2130969285, 2130969344, 2130969352, 2130969498};

    public static final int[] ATTRS_010100B2_5 = {16842930, 16843126, 16843131, 16843362, 2130969243};

    public static final int[] ATTRS_01010124_14 = {16843044, 16843045, 16843074, 2130969302, 2130969318, 2130969353, 2130969354, 2130969356, 2130969437, 2130969438, 2130969439, 2130969469, 2130969474, 2130969475};

    /**
     * Positions 6 to 9 hold 16843105 to 16843108, the only run in this array with no index
     * constant.
     */
    public static final int[] ATTRS_01010095_16 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968952, 2130968961, 2130969387, 2130969421};

    /**
     * With 30 values this is the largest array after ATTRS_01010057_127. Its position 11,
     * 2130969135, is also position 20 of ATTRS_7F040040_29.
     */
    public static final int[] ATTRS_010100AF_30 = {16842927, 16843072, 2130968696, 2130968768, 2130968769, 2130968805, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130969135, 2130969136, 2130969159, 2130969167, 2130969196, 2130969197, 2130969243, 2130969345, 2130969346, 2130969347, 2130969448, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969455, 2130969456, 2130969457};

    public static final int[] ATTRS_01010000_5 = {16842752, 16842970, 2130969215, 2130969218, 2130969431};

    public static final int[] ATTRS_010100D4_3 = {16842964, 2130968649, 2130968650};

    /**
     * The second and third values, 16842994 and 16842995, differ by one, and 16842994 is also the
     * first value of ATTRS_010100F2_8.
     */
    public static final int[] ATTRS_010100D0_3 = {16842960, 16842994, 16842995};
}
