package app.task;

/**
 * 基础任务
 */

public abstract class BaseTask implements Runnable {
}
