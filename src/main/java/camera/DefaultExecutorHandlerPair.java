/*
 * Holds an executor and a handler as one immutable pair. Both must be non-null, and the two
 * getters hand them back.
 */
package camera;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * The value class behind ExecutorHandlerPair.create(); both parts are required.
 */
final class DefaultExecutorHandlerPair extends ExecutorHandlerPair {

    private final Executor executor;
    private final Handler handler;

    /**
     * A null part fails here with a NullPointerException naming it, not later when it is used.
     */
    DefaultExecutorHandlerPair(Executor executor, Handler handler) {
        this.executor = Objects.requireNonNull(executor, "Null executor");
        this.handler = Objects.requireNonNull(handler, "Null handler");
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }
}
