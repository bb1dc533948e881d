package camera;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * The value class behind ExecutorHandlerPair.create().
 */
final class DefaultExecutorHandlerPair extends ExecutorHandlerPair {

    private final Executor executor;
    private final Handler handler;

    DefaultExecutorHandlerPair(Executor executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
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
