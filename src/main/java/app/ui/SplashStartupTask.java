/*
 * Startup step for the splash screen. It hashes each signing certificate of the app, passes the
 * Base64 hash through the native encryptor and logs the encoded result. It then checks the
 * network. Without a network it shows a toast and finishes the activity three seconds later; with
 * one it calls startNext to continue startup.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.blinkt.openvpn.core.NativeUtils;
import com.sino.app.anyvpn.ui.SplashActivity;

import app.common.AppPrefs;
import app.lib.EncodeUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SplashStartupTask implements Runnable {
    public final SplashActivity activity;

    public SplashStartupTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 密钥哈希
        String packageName = activity.getPackageName();
        try {
            PackageInfo info = AppPrefs.appContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Each signature gets its own SHA digest. A failure in the native step is swallowed
            // for that signature alone, so the loop goes on to the next one.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                try {
                    byte[] encoded = NativeUtils.encryptData(key.getBytes());
                    String encrypt = EncodeUtils.encode(encoded);
                    Log.d("KeyHash:", encrypt);
                } catch (Throwable e) {
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }

        // The network check runs whether or not hashing failed, because both catch blocks fall
        // through to it.
        if (!AppPrefs.isNetworkAvailable()) {
            Toast.makeText(activity, "Error: Please open network!", Toast.LENGTH_LONG).show();
            // The three-second delay keeps the toast visible before the activity closes.
            activity.rootView.postDelayed(() -> {
                activity.finish();
            }, 3000);
        } else {
            activity.startNext();
        }
    }
}
