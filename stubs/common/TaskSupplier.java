// Stand-in for a Play-services task body (package renamed) whose result completes a task.
package common;

public interface TaskSupplier {
    Object produce() throws Exception;
}
