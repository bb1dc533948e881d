package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SharedExecutor extends Subsystem {
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            return new SharedExecutor.NamedThread(runnable);
        }
    };
    public static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue();
    public final AtomicInteger runningTaskCount = new AtomicInteger();
    public final Set<Runnable> runningTasks = Collections.synchronizedSet(new HashSet());
    public final ExecutorService executor;
    public final ScheduledExecutorService scheduler;
    public final PowerManager.WakeLock wakeLock;
    public final Handler mainHandler;

    public SharedExecutor(Context context) {
        super(context, "SharedExecutor");
        this.executor = new ThreadPoolExecutor(8, 128, 1L, TimeUnit.SECONDS, workQueue, threadFactory);
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.mainHandler = new Handler(this.application.getMainLooper());
        this.wakeLock = this.application.getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SharedExecutor Lock");
    }

    public void destroy() {
        this.awaitIdle();
        this.executor.shutdown();

        try {
            this.executor.awaitTermination(1L, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            ;
        }

    }

    public void awaitIdle() {
        if (BaseApplication.IS_TEST && this.runningTaskCount.get() != 0) {
            Iterator iterator = runningTasks.iterator();
            while (iterator.hasNext()){
                logInfo("Await: " + ((TrackedTask)iterator.next()).task);
            }
        }

        while (this.runningTaskCount.get() != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                ;
            }
        }

    }

    public void execute2(Runnable runnable) {
        this.executor.execute(this.wrapTask(runnable));
    }

    public void schedule(final Runnable runnable, long delayAmount, TimeUnit units) {
        final SharedExecutor.TrackedTask task = this.wrapTask(runnable);
        this.scheduler.schedule(new Runnable() {
            public void run() {
                SharedExecutor.this.executor.execute(task);
            }
        }, delayAmount, units);
    }

    public TrackedTask wrapTask(Runnable runnable) {
        return runnable instanceof SharedExecutor.TrackedTask ? (SharedExecutor.TrackedTask) runnable : new SharedExecutor.TrackedTask(runnable);
    }

    public ExecutorService getExecutorService() {
        return this.executor;
    }

    public void runOnUiThread(Runnable runnable) {
        this.mainHandler.post(this.wrapTask(runnable));
    }

    public void runOnUiThreadDelayed(Runnable runnable, long delayAmount, TimeUnit units) {
        this.mainHandler.postDelayed(this.wrapTask(runnable), units.toMillis(delayAmount));
    }

    public class TrackedTask implements Runnable {
        public final Runnable task;

        public void run() {
            try {
                this.task.run();
            } catch (Throwable t) {
                SharedExecutor.this.logError("Unhandled in SharedExecutor", t);
            } finally {
                int remaining = SharedExecutor.this.runningTaskCount.decrementAndGet();
                if (BaseApplication.IS_TEST) {
                    SharedExecutor.this.logInfo("SharedExecutor--: " + remaining + " tasks: " + this.task);
                }

                if (remaining == 0) {
                    SharedExecutor.this.wakeLock.release();
                    if (BaseApplication.IS_TEST) {
                        SharedExecutor.this.logInfo("SharedExecutor - empty");
                    }
                }

            }

        }

        public String toString() {
            return this.task.toString();
        }

        public TrackedTask(Runnable wrapped) {
            int remaining = SharedExecutor.this.runningTaskCount.incrementAndGet();
            if (BaseApplication.IS_TEST) {
                SharedExecutor.this.logInfo("SharedExecutor++: " + remaining + " tasks: " + wrapped);
            }

            if (remaining == 1) {
                if (BaseApplication.IS_TEST) {
                    SharedExecutor.this.logInfo("SharedExecutor - not empty");
                }

                SharedExecutor.this.wakeLock.acquire();
            }

            this.task = wrapped;
        }
    }

    public static class NamedThread extends Thread {
        public static final AtomicInteger threadCount = new AtomicInteger(1);

        public NamedThread(Runnable r) {
            super(r, "SharedExecutor #" + threadCount.getAndIncrement());
        }
    }
}
