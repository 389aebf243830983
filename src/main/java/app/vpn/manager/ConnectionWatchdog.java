/*
 * Periodic check that connectWithType schedules for non-premium users. While connected, it posts
 * LimitReachedTask to the main thread if the daily traffic cap is exceeded, and otherwise if the
 * session time limit has passed.
 */
package app.vpn.manager;

public final class ConnectionWatchdog implements Runnable {

    public final VpnManager manager;

    public ConnectionWatchdog(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            boolean connected = manager.isConnected();
            if (connected) { //已连接
                boolean under = manager.checkTrafficCap();
                if (!under) {
                    manager.mainHandler.post(new LimitReachedTask(manager));
                } else {
                    boolean within = manager.checkTimeLimit();
                    if (!within) {
                        manager.mainHandler.post(new LimitReachedTask(manager));
                    }
                }

            }
        } catch (Exception e) {
            // The exception is caught so a failing run does not suppress later runs of the
            // fixed-rate schedule.
            e.printStackTrace();
        }
    }
}
