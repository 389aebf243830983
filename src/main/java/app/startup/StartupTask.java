/*
 * Carries the context and initializer list that PriorityTask.run passes to
 * CoreUtilsKt.runAllAndClear when the task runs.
 */
package app.startup;

import android.content.Context;

import app.task.PriorityTask;

import java.util.List;

/**
 * 启动任务
 */

public class StartupTask extends PriorityTask {

    public final Context context;
    public final List initializers;

    public StartupTask(Context context, List initializers) {
        this.context = context;
        this.initializers = initializers;
    }
}
