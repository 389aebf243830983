/*
 * Runs every minute once scheduleVipCheck starts it. Each run takes 60 from the stored VIP time
 * and stops the connection when the time reaches zero.
 */
package app.vpn.manager;

import app.common.AppPrefs;
import app.common.VpnSettings;

/**
 * 定期更新VIP的使用时间
 */
public final class VipTimeTask implements Runnable {

    public final VpnManager manager;

    public VipTimeTask(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            int cur = VpnSettings.getVipTime();
            if (cur > 0) {
                // For example, a stored value of 45 becomes -15, is clamped to 0, is saved, and
                // then stops the connection.
                cur = cur - 60;
                if (cur < 0) {
                    cur = 0;
                }
                AppPrefs.saveValue(AppPrefs.appContext, "vip.config", "vip_time", cur);
                if (cur <= 0) {
                    manager.stopConnection(false);
                }
            } else {
                // When the time is already zero, each run stops the connection again.
                manager.stopConnection(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
