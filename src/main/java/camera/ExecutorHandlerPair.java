/*
 * Pairs an Executor with an Android Handler; create wraps both in a DefaultExecutorHandlerPair.
 */
package camera;

import android.os.Handler;

import java.util.concurrent.Executor;

public abstract class ExecutorHandlerPair {

    public static ExecutorHandlerPair create(Executor executor, Handler handler) {
        return new DefaultExecutorHandlerPair(executor, handler);
    }

    public abstract Executor getExecutor();

    public abstract Handler getHandler();

}
