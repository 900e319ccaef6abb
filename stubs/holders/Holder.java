// Stand-in for a library holder of one value.
package holders;

public class Holder {
    public Object value;
}
