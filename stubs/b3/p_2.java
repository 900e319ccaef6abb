// Stand-in for Play services' direct executor (TaskExecutors, obfuscated as b3.p_2): runs tasks inline.
package b3;

import java.util.concurrent.Executor;

public final class p_2 implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
