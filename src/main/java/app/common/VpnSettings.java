package app.common;

import android.content.Context;
import android.os.SystemClock;

/**
 * VPN 相关的用户设置
 */
public final class VpnSettings {

    /** The stored purchase flag; no path of the app sets it. */
    public static boolean isPremium() {
        return AppPrefs.getValue("app.vpn.premium", false);
    }

    /** Records the connection's start, in elapsedRealtime as VpnManager.checkTimeLimit reads it. */
    public static void resetStartTime() {
        AppPrefs.putValue("app.vpn.start.time", SystemClock.elapsedRealtime());
    }

    /** 0 automatic, 1 OpenVPN UDP, 2 OpenVPN TCP, 3 IKEv2, 4 Trojan. */
    public static int getProtocol(int def) {
        return AppPrefs.getValue("app.vpn.protocol", def);
    }

    /** The VIP time left, in seconds, as VipTimeTask saves it. */
    public static int getVipTime() {
        return AppPrefs.appContext.getSharedPreferences("vip.config", Context.MODE_PRIVATE).getInt("vip_time", 0);
    }
}
