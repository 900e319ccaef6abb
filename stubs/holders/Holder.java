// Stand-in for an R8-merged library holder of one value.
package holders;

public class Holder {
    public Object value;
}
