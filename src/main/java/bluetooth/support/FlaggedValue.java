/*
 * Immutable pairing of a boolean flag with a string value.
 */
package bluetooth.support;

public final class FlaggedValue {
    public final boolean flag;
    public final String value;

    public FlaggedValue(boolean flag, String value) {
        this.flag = flag;
        this.value = value;
    }
}
