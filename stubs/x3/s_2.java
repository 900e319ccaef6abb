// Stand-in for the obfuscated status type that SkinStartupHelper.onEvent receives (x3.s_2); no member is used.
package x3;

public class s_2 {
}
