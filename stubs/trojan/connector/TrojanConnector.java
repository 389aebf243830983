// Stand-in for the Trojan tunnel's service connector: binds in-process to the TrojanService stand-in.
package trojan.connector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import trojan.TrojanService;
import trojan.ipc.TrojanInstance;

public class TrojanConnector {

    public interface ConnectorListener {
        /** The bound service, delivered on the main thread as a real binding is. */
        void onServiceConnected(TrojanInstance service);

        /** A service state code: 0 starting, 1 started, 2 stopping, 3 stopped, 4 failed. */
        void onServiceStateChanged(int state);
    }

    private ConnectorListener listener;

    public TrojanConnector(boolean listenTraffic) {
    }

    public void bind(Context context, ConnectorListener listener) {
        this.listener = listener;
        TrojanService.listeners.addIfAbsent(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onServiceConnected(new TrojanInstance()));
    }

    public void unbind(Context context) {
        TrojanService.listeners.remove(listener);
    }
}
