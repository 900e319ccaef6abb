// Stand-in for the SQLite entry writer whose bind-and-write lambda LeOperationDispatcher's default kind is.
package storage;

import query.Statement;

public class EntryWriter {
    public static final int KEY = 1;

    // The statement is bound by the caller; this stand-in has no database to step it on.
    public void write(Statement statement, String value) {
    }
}
