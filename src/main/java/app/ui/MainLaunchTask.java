/*
 * Task that opens MainActivity from the splash screen. It skips the navigation when the splash
 * activity is already finishing, so a splash that has closed does not launch the home screen.
 */
package app.ui;

import com.sino.app.anyvpn.ui.SplashActivity;
import com.sino.app.anyvpn.ui.home.MainActivity;

import app.common.AppPrefs;

public final class MainLaunchTask implements Runnable {

    public final SplashActivity activity;

    public MainLaunchTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.isFinishing()) {
            AppPrefs.navigateTo(activity, MainActivity.class);
        }
    }
}
