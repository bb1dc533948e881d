/*
 * Keeps a queue of tasks and, at most, one drain of it running on the application's executor.
 * execute appends a task and starts a drain only if none is running. The drain polls until the
 * queue is empty and clears running under the same lock. Delayed tasks join the queue only when
 * their delay has passed.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.AppAware;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Runs its tasks one after another on the shared executor, in the order they were given.
 */
public class Actor extends AppAware {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private boolean running;

    public Actor(BaseApplication application, String name) {
        super(application, name);
    }

    /**
     * The form BaseApplication.inject creates for an Actor field, such as a plugin's executor.
     */
    public Actor(Context context) {
        super(context, "Actor");
    }

    @Override
    public void execute(final Runnable runnable) {
        synchronized (tasks) {
            tasks.add(runnable);
            // A running drain will pick this task up; starting a second drain would let two tasks
            // run at once.
            if (running)
                return;
            running = true;
        }
        application.execute(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        });
    }

    @Override
    public void executeDelayed(final Runnable runnable, long delay, TimeUnit unit) {
        // The wait happens on the shared executor and the task enters the queue only afterwards,
        // so delayed tasks run in the order they fall due.
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                execute(runnable);
            }
        }, delay, unit);
    }

    private void drain() {
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
                if (next == null) {
                    // running is cleared under the same lock as the empty check, so a racing
                    // execute either gets its task taken by this loop or starts a new drain.
                    running = false;
                    return;
                }
            }
            // A task that throws is logged and the rest of the queue still runs.
            try {
                next.run();
            } catch (Throwable t) {
                logError(t);
            }
        }
    }
}
