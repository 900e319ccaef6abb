// Stand-in for a SQLite program statement as the bind-and-write lambda uses it.
package query;

public interface Statement {
    void bind(int index, String value);
}
