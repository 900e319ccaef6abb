// Stand-in for a library marker type (package renamed) of a metadata holder's target.
package work;

public interface WorkTarget {
}
