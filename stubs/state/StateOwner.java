// Stand-in for a library type (package renamed), used only as a constructor parameter type.
package state;

public class StateOwner {
}
