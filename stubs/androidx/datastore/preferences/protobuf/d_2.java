// Stand-in for R8's string-concatenation outlines (obfuscated as androidx.datastore.preferences.protobuf.d_2).
package androidx.datastore.preferences.protobuf;

public final class d_2 {
    public static String b(int value, String prefix) {
        return prefix + value;
    }

    public static String e(String first, String second) {
        return first + second;
    }

    public static String h(StringBuilder sb, long value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }
}
