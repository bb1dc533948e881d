/*
 * Callback base in which onError, unless overridden, reports success with null, and whose nested
 * WithResult lets a thread block until a result is set. Await stores whatever onSucceed receives,
 * so a default onError releases waiters with null. asRunnable wraps a task so that its completion
 * or exception is reported to this callback.
 */
package org.fenberex.dialmyapp.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ITypedCallback<T> {
    /**
     * Ignores every result; its raw type lets it be passed wherever any ITypedCallback is
     * expected.
     */
    public static ITypedCallback NOOP = new ITypedCallback() {
        @Override
        public void onSucceed(Object o) {}
    };

    /**
     * Override {@link Await#onError(int, String)}
     * to handle error result appropriately
     */
    public static class Await<T> extends WithResult<T, T> {
        public static final int TIMEOUT_SECONDS = 4;
        @Override
        public void onSucceed(T t) {
            setResult(t);
        }
    }

    abstract static public class WithResult<T, R> extends ITypedCallback<T> {
        private volatile R result;
        /**
         * A count of one means the first setResult releases every current and later await. Later
         * setResult calls still replace result but release nothing new.
         */
        private final CountDownLatch cdl = new CountDownLatch(1);

        public WithResult<T, R> setResult(R result) {
            this.result = result;
            cdl.countDown();
            return this;
        }

        /**
         * Waits with no time limit. nullResult comes back only on interruption, and the thread's
         * interrupt status is then left cleared.
         */
        public R await(R nullResult){
            try {
                cdl.await();
                return this.result;
            } catch (InterruptedException e) {
                return nullResult;
            }
        }

        /**
         * Returns nullResult on timeout as well as on interruption. A result that was set to null
         * comes back as null, which a caller cannot tell apart from a nullResult of null.
         */
        public R await(R nullResult, long timeout, TimeUnit timeUnit){
            try {
                if (cdl.await(timeout, timeUnit)) {
                    return this.result;
                }
            } catch (InterruptedException e) {
            }
            return nullResult;
        }
    }

    public abstract void onSucceed(T t);

    public void onError(int code, String message) {
        onSucceed(null);
    }

    /**
     * onSucceed(null) is inside the try, so an exception thrown by onSucceed itself also goes to
     * onError, with code 0.
     */
    public Runnable asRunnable(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                    onSucceed(null);
                } catch (Exception e) {
                    onError(0, e.getMessage());
                }
            }
        };
    }
}
