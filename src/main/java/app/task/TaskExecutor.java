/*
 * Builds a thread pool with no core threads and no practical thread limit. A SynchronousQueue
 * holds no tasks, so each submission goes to an idle thread or starts a new one. Threads left idle
 * for 30 seconds exit. One shared instance is created in SingletonHolder the first time that class
 * is used. Threads come from PoolThreadFactory, which numbers pools and threads in their names.
 */
package app.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池
 */

final public class TaskExecutor {
    public ExecutorService executor;

    public TaskExecutor(BaseTask task) {
        // AbortPolicy rejects a submission only when no thread can be started, and with
        // Integer.MAX_VALUE as the maximum that is unlikely.
        executor = new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                30L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new TaskExecutor.PoolThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    public static class SingletonHolder {
        public static final TaskExecutor instance = new TaskExecutor(null);
    }



    public static class PoolThreadFactory implements ThreadFactory {
        /**
         * Static, so each new factory takes the next pool number.
         */
        public static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        public final AtomicInteger threadNumber = new AtomicInteger(1);
        public final ThreadGroup group;
        public final String namePrefix;


        @Override
        public Thread newThread(Runnable runnable) {
            // Names look like ThreadHelperPool-1-thread-1. A stack size of 0 leaves the stack size
            // to the platform.
            Thread thread = new Thread(this.group, runnable, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
            // A thread inherits daemon status from its creator, so it is reset here so pool
            // threads are always non-daemon.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }

            return thread;
        }

        public PoolThreadFactory() {
            SecurityManager securityManager = System.getSecurityManager();
            // Uses the security manager's thread group when there is one, otherwise the creating
            // thread's group.
            this.group = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.namePrefix = "ThreadHelperPool-" + POOL_NUMBER.getAndIncrement() + "-thread-";
        }
    }
}
