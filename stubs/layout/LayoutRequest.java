// Stand-in for a library layout request (package renamed): owner is the object whose view is laid out.
package layout;

public class LayoutRequest {
    public Object owner;
}
