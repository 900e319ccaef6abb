/*
 * Builds string keys that all start with "dim-2-" and group them under two nested classes. The
 * third segment tells the groups apart: "1-" for DimBaseKeys, "2-" for the first three DimSubKeys
 * fields, and "3-" for the public ones. Each key is a concatenation worked out once, when its
 * class initializes, not a compile-time constant.
 */
package com.igexin.push.g;

public final class DimKeys {
    /**
     * Not final, so changing this later leaves keys that were already built unchanged. When a
     * nested class reads it, DimKeys initializes first, so the keys never start with null.
     */
    static String prefix = "dim-2-";

    public static final class DimBaseKeys {
        /**
         * Every base key becomes "dim-2-1-" plus its own suffix. These fields are package-private,
         * so only code in com.igexin.push.g can read them.
         */
        static String prefix1 = prefix + "1-";
        /**
         * Example: "dim-2-1-" plus "1-1" gives "dim-2-1-1-1".
         */
        static String key_1_1 = prefix1 + "1-1";
        static String key_1_2 = prefix1 + "1-2";
        static String key_1_3 = prefix1 + "1-3";
        static String key_1_4 = prefix1 + "1-4";
        static String key_2_1 = prefix1 + "2-1";
        static String key_2_2 = prefix1 + "2-2";
        static String key_2_3 = prefix1 + "2-3";
        static String key_2_4 = prefix1 + "2-4";
        static String key_3_1 = prefix1 + "3-1";
        static String key_4_1 = prefix1 + "4-1";
        static String key_5_1 = prefix1 + "5-1";
        static String key_6_1 = prefix1 + "6-1";
        static String key_6_2 = prefix1 + "6-2";
        static String key_6_3 = prefix1 + "6-3";
        static String key_6_4 = prefix1 + "6-4";
        static String key_7_1 = prefix1 + "7-1";
        static String key_8_1 = prefix1 + "8-1";
        static String key_9_1 = prefix1 + "9-1";
        /**
         * The two-digit parts are concatenated as they are, so "10-1" gives "dim-2-1-10-1".
         */
        static String key_10_1 = prefix1 + "10-1";
        static String key_11_1 = prefix1 + "11-1";
        static String key_12_1 = prefix1 + "12-1";
        static String key_13_1 = prefix1 + "13-1";
        static String key_14_1 = prefix1 + "14-1";
        static String key_15_1 = prefix1 + "15-1";
        static String key_16_1 = prefix1 + "16-1";
        static String key_16_2 = prefix1 + "16-2";
        static String key_17_1 = prefix1 + "17-1";
        static String key_17_2 = prefix1 + "17-2";
        static String key_17_3 = prefix1 + "17-3";
        static String key_17_4 = prefix1 + "17-4";
        static String key_18_1 = prefix1 + "18-1";
        static String key_18_2 = prefix1 + "18-2";
        static String key_18_3 = prefix1 + "18-3";
        static String key_18_4 = prefix1 + "18-4";
        static String key_19_1 = prefix1 + "19-1";
        static String key_20_1 = prefix1 + "20-1";
        static String key_21_1 = prefix1 + "21-1";
        static String key_21_2 = prefix1 + "21-2";
        static String key_21_3 = prefix1 + "21-3";
        static String key_21_4 = prefix1 + "21-4";
        static String key_22_1 = prefix1 + "22-1";
    }


    public final  static  class  DimSubKeys{
        /**
         * The "2-" segment keeps these keys apart from the base keys. For example, key_2_1_1 is
         * "dim-2-2-1-1", while DimBaseKeys.key_2_1 is "dim-2-1-2-1".
         */
        static String subPrefix = prefix+"2-";
        static String key_2_1_1 = subPrefix +"1-1";
        static String key_2_2_1 = subPrefix +"2-1";
        static String key_2_3_1 = subPrefix +"3-1";
        // the "3-" keys are built directly on the shared prefix
        public static String key_3_1_1 = prefix+"3-1-1";
        public static String key_3_1_2 = prefix+"3-1-2";
        public static String key_3_2_1 = prefix+"3-2-1";
        public static String key_3_2_2 = prefix+"3-2-2";
        public static String key_3_3_1 = prefix+"3-3-1";
        public static String key_3_3_2 = prefix+"3-3-2";
        public static String key_3_4_1 = prefix+"3-4-1";
        public static String key_3_4_2 = prefix+"3-4-2";
        public static String key_3_5_1 = prefix+"3-5-1";
        public static String key_3_5_2 = prefix+"3-5-2";
        public static String key_3_6_1 = prefix+"3-6-1";
        public static String key_3_6_2 = prefix+"3-6-2";
        public static String key_3_7_1 = prefix+"3-7-1";
        public static String key_3_7_2 = prefix+"3-7-2";
        public static String key_3_8_1 = prefix+"3-8-1";
        public static String key_3_8_2 = prefix+"3-8-2";
        public static String key_3_9_1 = prefix+"3-9-1";
        public static String key_3_9_2 = prefix+"3-9-2";
        public static String key_3_10_1 = prefix+"3-10-1";
        public static String key_3_10_2 = prefix+"3-10-2";
        public static String key_3_11_1 = prefix+"3-11-1";
        public static String key_3_11_2 = prefix+"3-11-2";
        /**
         * Gives "dim-2-3-13-1".
         */
        public static String key_3_13_1 = prefix+"3-13-1";
        public static String key_3_13_2 = prefix+"3-13-2";
    }
}
