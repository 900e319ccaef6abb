// Stand-in for a library work item (package renamed) posted for a metadata holder; its library is unknown, so running it does nothing.
package actions;

import common.MetadataHolder;

public class WorkAction implements Runnable {
    public final int kind;
    public final MetadataHolder holder;

    public WorkAction(int kind, MetadataHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void run() {
    }
}
