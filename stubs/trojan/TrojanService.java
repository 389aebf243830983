// Stand-in for the Trojan tunnel service: no tunnel is opened. It reads the config file, reports
// codes 0 then 1 to the bound connectors, and 2 then 3 on the stop broadcast (4 when the config is unreadable).
package trojan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.app.fast.vpn.R;

import app.common.AppPrefs;
import trojan.connector.TrojanConnector;

import java.util.concurrent.CopyOnWriteArrayList;

public class TrojanService extends Service {

    public static final Class<?> serviceClass = TrojanService.class;
    public static final CopyOnWriteArrayList<TrojanConnector.ConnectorListener> listeners = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            report(2);
            stopSelf();
            report(3);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(getString(R.string.stop_service));
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        report(0);
        // Success here rests only on whether the saved Trojan config loads, unlike the real tunnel
        // service, which starts a tunnel; an unreachable server still reports 1.
        if (AppPrefs.loadTrojanConfig(AppPrefs.configPath()) == null) {
            report(4);
            stopSelf();
        } else {
            report(1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void report(int code) {
        for (TrojanConnector.ConnectorListener listener : listeners) {
            listener.onServiceStateChanged(code);
        }
    }
}
