// Stand-in for the status type that SkinStartupHelper.onEvent receives; its library is unknown and no member is used.
package x3;

public class s_2 {
}
