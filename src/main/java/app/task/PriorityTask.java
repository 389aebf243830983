/*
 * A Runnable that lowers the current thread's priority, then drains and runs a StartupTask's
 * initializers. run casts this to StartupTask, so any other subclass fails with a
 * ClassCastException.
 */
package app.task;

import android.os.Process;

import app.startup.StartupTask;
import app.startup.CoreUtilsKt;

/**
 * 带优先级的任务
 */

public abstract class PriorityTask implements Runnable {

    @Override
    public void run() {
        Process.setThreadPriority(9);
        StartupTask task = ((StartupTask) this);
        CoreUtilsKt.runAllAndClear(task.context, task.initializers);
    }
}
