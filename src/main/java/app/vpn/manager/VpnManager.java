/*
 * Singleton that sits in front of the concrete VPN connections and forwards VpnConnection calls to
 * whichever one is active. init fills activeConnection from the connections array and skips that
 * while the array is null. connectWithType picks and starts a connection, scheduling
 * ConnectionWatchdog for non-premium users, and stopConnection cancels the watchdog and
 * disconnects. refreshServers zips the server list with the Trojan config under a 5 minute timeout
 * that clearServerUpdate ends. Periodic tasks run on single-thread executors and post UI work
 * through mainHandler.
 */
package app.vpn.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sino.app.anyvpn.data.VpnType;

import app.lib.bus.AppEventBus;
import app.analytics.Analytics;
import app.vpn.connection.VpnConnection;
import app.vpn.connection.VpnConnectionDefaults;
import app.common.AppPrefs;
import app.common.ServerInfo;
import app.vpn.core.ServerList;
import app.vpn.core.ServerListLoader;
import app.vpn.core.TrojanConfig;
import app.vpn.core.TrojanConfigLoader;
import app.common.VpnSettings;
import app.vpn.model.ServerReportRequest;
import app.vpn.model.ServerReportResponse;
import app.vpn.ui.server.ServerPanel;

import androidx.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.observable.ObservableFromCallable;
import io.reactivex.internal.operators.observable.ObservableOnErrorNext;
import io.reactivex.internal.operators.observable.ObservableZip;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Description: Vpn连接
 */
public final class VpnManager implements VpnConnection, VpnConnection.VpnConnectionListener {

    public static VpnManager INSTANCE = new VpnManager();
    /**
     * Handles are kept so that a new schedule or a stop can remove the earlier task. A
     * ScheduledFuture from these executors is the queued task itself, which is why the cast to
     * Runnable works with remove.
     */
    public ScheduledFuture connectionCheckTask, vipCheckTask;
    public static String tag;
    /**
     * Each executor has one thread, so runs of the watchdog never overlap with each other, and the
     * same holds for runs of the VIP timer.
     */
    public ScheduledThreadPoolExecutor checkExecutor = new ScheduledThreadPoolExecutor(1);
    public ScheduledThreadPoolExecutor vipExecutor = new ScheduledThreadPoolExecutor(1);
    public Context appContext;
    public VpnConnection activeConnection;
    /**
     * Takes the argument passed to stopConnection and is cleared by connectWithType.
     */
    public boolean manualDisconnect = false;
    /**
     * Counts today's cap hits. Each hit raises the checkTrafficCap threshold by 200 MiB, and the
     * count resets when a new day starts.
     */
    public int capExceededCount = 0;
    /**
     * When false, connectWithType returns without doing anything.
     */
    public boolean enabled = true;

    /**
     * Indexed by connectionFor: 0 for OpenVPN, 1 for IKEv2, 2 for Trojan.
     */
    public VpnConnection[] connections;

    /**
     * True while a refresh runs, which makes refreshServers refuse until clearServerUpdate resets
     * it.
     */
    public boolean serverFetching = false;

    /**
     * Remembered even when no connection is active, so connectWithType can attach it to a newly
     * chosen connection.
     */
    public ServerPanel currentServer;
    public Handler mainHandler;
    public static ServiceConnection boundConnection;
    public boolean pending;
    public ScheduledThreadPoolExecutor executor;
    public long lastPollTime = -1;
    /**
     * Elapsed-realtime milliseconds of the last server report; -1 means no report has been made
     * yet.
     */
    public long lastServerFetchTime = -1;

    /**
     * @Description: 构造方法
     */
    public VpnManager() {
        this.executor = new ScheduledThreadPoolExecutor(1);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Stores the application context and initializes every connection with it only on the first
     * call. Each call then makes the first connection that reports connected the active one. If
     * none is connected and none was active before, it falls back to the protocol default.
     */
    @Override
    public void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            if (connections == null) return;

            for (VpnConnection conn : connections) {
                conn.init(appContext);
            }
        }
        if (connections == null) return;
        for (VpnConnection conn : connections) {
            boolean connected = conn.isConnected();
            if (connected) {
                this.activeConnection = conn;
                break;
            }
        }
        if (this.activeConnection == null) {
            this.activeConnection = this.pickDefaultConnection();
        }
    }

    /**
     * Having no active connection counts as idle.
     */
    @Override
    public boolean isIdle() {
        return activeConnection == null || this.activeConnection.isIdle();
    }

    @Override
    public boolean isConnected() {
        return activeConnection != null && activeConnection.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return this.activeConnection != null && this.activeConnection.isConnecting();
    }

    /**
     * Reports state 0 when no connection is active.
     */
    @Override
    public int getState() {
        return this.activeConnection != null ? activeConnection.getState() : 0;
    }

    /**
     * Null servers are ignored. With an active connection, the server is attached, this manager
     * registers as listener, and the server takes the name of the repository's current server, if
     * there is one.
     */
    @Override
    public void attachServer(ServerPanel serverBean) {
        if (serverBean == null) return;
        currentServer = serverBean;
        if (activeConnection != null) {
            this.activeConnection.attachServer(this.currentServer);
            this.activeConnection.addListener(this);
            ServerInfo vipServer = ServerRepository.INSTANCE.getCurrentServer();
            if (vipServer != null) {
                this.currentServer.setServerName(vipServer.getName());
            }
        }
    }

    /**
     * Connects with the connection chosen by pickDefaultConnection.
     */
    @Override
    public void connect() {
        this.connectWithType(null);
    }

    @Override
    public void addListener(VpnConnectionListener listener) {
        VpnConnectionDefaults.addListener(this, listener);
    }

    /**
     * Same as stopConnection(false), so manualDisconnect ends up false.
     */
    @Override
    public void disconnect() {
        this.stopConnection(false);
    }

    /**
     * Only pauses the active connection; the watchdog stays scheduled.
     */
    @Override
    public void pause() {
        if (activeConnection != null) {
            activeConnection.pause();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (activeConnection != null) {
            this.activeConnection.onActivityResult(request, result, data);
        }
    }

    /**
     * 检查流量是否满足限额要求
     *
     * @return true为满足要求，false为超过流量
     */
    public boolean checkTrafficCap() {
        // first is when today's tracking began; current is the running received-byte total from
        // AppPrefs, which is compared with the baseline stored at the start of the day.
        long first = AppPrefs.getValue("app.first.used.time", 0L).longValue();
        long current = AppPrefs.getTotalRxBytes();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();
        // Last millisecond of today in local time: midnight + 86,399,999 ms.
        long tomorrow = today + TimeUnit.HOURS.toMillis(24L) - 1;

        // The first-use time falls inside today only if tracking already started today. Otherwise
        // the else branch starts a new day.
        boolean validFirst = first >= today && first <= tomorrow;
        if (validFirst) {
            long bytes = AppPrefs.getValue("app.today.rx.data", 0L).longValue();
            long limit = AppPrefs.getValue("app.vpn.limit.cap", 5 * 1024 * 1024 * 1024L).longValue();
            // The default limit is 5 GiB (5,368,709,120 bytes). After two cap hits today the
            // threshold is 5 GiB + 400 MiB, so each hit allows another 200 MiB before the watchdog
            // reports again.
            if (current - bytes >= limit + capExceededCount * 200 * 1024 * 1024L) {
                Bundle params = new Bundle();
                params.putLong("rx", limit);
                Analytics analytics = Analytics.Holder.INSTANCE;
                if (analytics.tracker != null) {
                    analytics.tracker.logEvent("vpn_limit_cap", params);
                }
                capExceededCount += 1;
                return false;
            }
        } else {
            // New day: the hit counter resets, and the current byte total and current time become
            // today's baseline.
            capExceededCount = 0;
            AppPrefs.putValue("app.first.used.time", System.currentTimeMillis());
            AppPrefs.putValue("app.today.rx.data", current);
        }
        return true;
    }


    /**
     * 检查当前连接运行时长是否满足连接要求
     *
     * @return true为满足要求，false为超过连接时长
     */
    public boolean checkTimeLimit() {
        // The start time is compared with elapsedRealtime, which counts from boot, so a stored
        // value above now means the device has rebooted since it was saved.
        long start = AppPrefs.getValue("app.vpn.start.time", 0L).longValue();
        long now = SystemClock.elapsedRealtime();

        if (start > now) {//用户手机重启
            VpnSettings.resetStartTime();
        }

        int limit = AppPrefs.getValue("app.vpn.limit.time", 180).intValue(); //默认3小时
        // With the default 180 minutes, a session times out once more than 10,800,000 ms have
        // passed since the start, that is from 10,800,001 ms on.
        boolean timeout = (now - start - limit * 60 * 1000) > 0;
        if (timeout) {
            Bundle params = new Bundle();
            params.putInt("time", AppPrefs.getValue("app.vpn.limit.time", 180).intValue());
            FirebaseAnalytics firebaseAnalytics = Analytics.Holder.INSTANCE.tracker;
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("vpn_limit_time", params);
            }
            return false;
        }

        return true;
    }

    /**
     * 执行连接
     *
     * @param type vpn协议类型
     */
    public void connectWithType(VpnType type) {
        // Does nothing when disabled or offline. Otherwise a connect clears manualDisconnect and
        // resets the start time through VpnSettings.
        if (!enabled || !AppPrefs.isNetworkAvailable()) {
            return;
        }
        manualDisconnect = false;
        VpnSettings.resetStartTime();
        if (!VpnSettings.isPremium()) {
            // The watchdog only runs for limited users. It first runs after 5 minutes, then every
            // 5 minutes. A watchdog left by an earlier connect is removed first, so only one runs.
            if (connectionCheckTask != null) {
                checkExecutor.remove((Runnable) connectionCheckTask);
            }
            connectionCheckTask = checkExecutor.scheduleAtFixedRate(new ConnectionWatchdog(this), 5, 5, TimeUnit.MINUTES);
        }
        // A null type uses the protocol setting. Switching connections pauses the old one and
        // wires the new one to currentServer and to this manager as listener; keeping the same
        // connection skips that wiring.
        VpnConnection newConnection = (type == null) ? this.pickDefaultConnection() : this.connectionFor(type);
        if (this.activeConnection != newConnection) {

            if (this.activeConnection != null) {
                this.activeConnection.pause();
            }

            this.activeConnection = newConnection;

            this.activeConnection.attachServer(currentServer);
            this.activeConnection.addListener(this);
        }
        // connect runs on a new thread, so this method returns before the connection is
        // established.
        new Thread(new ConnectTask(this)).start();
    }

    /**
     * 停止启动
     * @param isPause
     */
    public void stopConnection(boolean isPause) {
        // Cancels the watchdog before disconnecting. The VIP timer is cancelled separately through
        // cancelVipCheck.
        if (connectionCheckTask != null) {
            checkExecutor.remove((Runnable) connectionCheckTask);
        }
        connectionCheckTask = null;

        if (activeConnection != null) {
            activeConnection.disconnect();
        }
        // disconnect() and VipTimeTask both pass false here.
        manualDisconnect = isPause;
    }

    /**
     * 刷新服务器列表
     */
    @SuppressLint("CheckResult")
    public boolean refreshServers(final ConnectCallback callback) {
        // Returns false while a refresh is running or a VPN is connected. Otherwise it marks the
        // refresh as started and returns true before any result arrives.
        if (serverFetching || isConnected()) {
            return false;
        }
        serverFetching = true;
        // Safety timeout: if the refresh has not ended within 5 minutes, this message calls
        // clearServerUpdate. Its what code 11324 lets clearServerUpdate remove it when the refresh
        // ends first.
        Message msg = Message.obtain(this.mainHandler, this::clearServerUpdate);
        msg.what = 11324;
        this.mainHandler.sendMessageDelayed(msg, 5 * 60 * 1000L);  //5分钟
        // 同时拉取服务器列表与Trojan配置，Trojan配置失败时使用空配置
        String[] serverUrls = {"https://mirror-a.example/serverlistV2.php",
                "https://mirror-b.example/serverlistV2.php", "https://mirror-c.example/serverlistV2.php"};
        ServerListLoader serverListLoader = new ServerListLoader(serverUrls);
        Observable serverListObservable = new ObservableFromCallable<>(serverListLoader).subscribeOn(Schedulers.io());
        String[] trojanUrls = {"https://mirror-d.example/troserverlist.php"};
        TrojanConfigLoader trojanConfigLoader = new TrojanConfigLoader(trojanUrls);
        // The Trojan branch goes through TrojanCertMapper, which may download and store a newer
        // certificate before emitting.
        Observable trojanObservable = new ObservableFromCallable<>(trojanConfigLoader).flatMap(new TrojanCertMapper(this));
        Observable emptyTrojan = Observable.just(TrojanConfig.emptyData);
        Objects.requireNonNull(emptyTrojan, "next is null");
        Function emptyTrojanSupplier = Functions.justFunction(emptyTrojan);
        // A failure anywhere in the Trojan branch becomes TrojanConfig.emptyData, so a Trojan
        // failure alone does not fail the zip.
        Observable trojanWithFallback = new ObservableOnErrorNext<>(trojanObservable, emptyTrojanSupplier, false).subscribeOn(Schedulers.io());
        BiFunction zipper = (BiFunction<ServerList, TrojanConfig, Pair>) Pair::new;
        Objects.requireNonNull(serverListObservable, "source1 is null");
        Objects.requireNonNull(trojanWithFallback, "source2 is null");
        Function zipFunction = Functions.toFunction(zipper);
        int bufferSize = Flowable.bufferSize();
        ObservableSource[] sources = {serverListObservable, trojanWithFallback};
        ObjectHelper.verifyPositive(bufferSize, "bufferSize");
        // Zip combines the server list and the Trojan config into one Pair for
        // ServerRefreshHandler. Errors go to ConfigErrorHandler, which ends the refresh on the
        // main thread.
        new ObservableZip<>(sources, null, zipFunction, bufferSize, false)
                .subscribe(new ServerRefreshHandler(this, callback), new ConfigErrorHandler(this, callback), Functions.EMPTY_ACTION, Functions.emptyConsumer());
        return true;
    }

    /**
     * Maps the protocol setting, default 0, to a connection: 1 gives OpenVPN UDP, 2 OpenVPN TCP, 3
     * IKEv2 and 4 Trojan, and any other value OpenVPN UDP.
     */
    public final VpnConnection pickDefaultConnection() {
        VpnType defaultType = VpnType.OPEN_VPN_UDP;

        switch (VpnSettings.getProtocol(0)) {

            // Setting 0 follows the current server: protocol ordinal 1 gives IKEv2, and any other
            // ordinal keeps OpenVPN UDP.
            case 0:
                defaultType = VpnType.OPEN_VPN_UDP;
                if (currentServer != null) {
                    int tp = currentServer.getProtocolInfo().protocol.ordinal();
                    if (tp == 1) {
                        defaultType = VpnType.IKEV2_VPN;
                    } else if (tp == 0) {
                        defaultType = VpnType.OPEN_VPN_UDP;
                    }
                }
                break;
            case 1:
                defaultType = VpnType.OPEN_VPN_UDP;
                break;
            case 2:
                defaultType = VpnType.OPEN_VPN_TCP;
                break;
            case 3:
                defaultType = VpnType.IKEV2_VPN;
                break;
            case 4:
                defaultType = VpnType.TROJAN;
                break;
        }

        return this.connectionFor(defaultType);
    }

    /**
     * Both OpenVPN types share connections[0]. IKEv2 and Trojan need the array to have at least
     * three entries.
     */
    public final VpnConnection connectionFor(VpnType type) {
        if (type == VpnType.IKEV2_VPN) {
            return this.connections[1];
        } else if (type == VpnType.TROJAN) {
            return this.connections[2];
        } else {
            return this.connections[0];
        }
    }

    /**
     * Only VIP servers start the timer. VipTimeTask first runs after 1 minute and then every
     * minute, replacing any earlier timer.
     */
    public void scheduleVipCheck(ServerInfo info) {
        if (info != null && info.isbVip()) {
            if (vipCheckTask != null) {
                vipExecutor.remove((Runnable) vipCheckTask);
            }
            vipCheckTask = vipExecutor.scheduleAtFixedRate(new VipTimeTask(this), 1, 1, TimeUnit.MINUTES);
        }
    }

    /**
     * Removes the queued VIP timer from its executor.
     */
    public void cancelVipCheck(ServerInfo info) {
        if (vipCheckTask != null && vipExecutor != null) {
            vipExecutor.remove((Runnable) vipCheckTask);
        }
    }

    /**
     * Passed from refreshServers to its result and error handlers.
     */
    public interface ConnectCallback {

    }

    /**
     * Ends a refresh from any path: it drops the pending timeout message, allows the next
     * refreshServers, and posts the repository's current server as the update_server event.
     * Failures from the event bus are swallowed.
     */
    public final void clearServerUpdate() {
        this.mainHandler.removeMessages(11324);
        this.serverFetching = false;
        try {
            AppEventBus.INSTANCE.post("update_server", ServerRepository.INSTANCE.getCurrentServer());
        } catch (Throwable e) {
        }
    }

    /**
     * Copies the repository's current server name onto currentServer when both exist, then ends
     * the refresh.
     */
    public static void updateServerInfo(VpnManager vm) {
        ServerInfo vipServer = ServerRepository.INSTANCE.getCurrentServer();
        if (vm.currentServer != null && vipServer != null) {
            vm.currentServer.setServerName(vipServer.getName());
        }
        vm.clearServerUpdate();
    }


    // 上报服务器列表
    public static void fetchServerList(VpnManager vm) {
        // Posts the servers from getServers(4) to s/serversV2 unless reporting is disabled, at
        // most once per hour of elapsed realtime. The response is ignored and errors are only
        // logged.
        if (AppPrefs.isReportDisabled()) {
            return;
        }

        long curTime = SystemClock.elapsedRealtime();
        // For example, a report at 1,000,000 ms blocks further reports until 4,600,000 ms. The
        // time is recorded before posting, so a failed post still waits the full hour.
        if (vm.lastServerFetchTime != -1 && curTime - vm.lastServerFetchTime < 60 * 60 * 1000) { //至少间隔1小时
            return;
        }
        vm.lastServerFetchTime = curTime;
        ServerReportRequest.Data bean = new ServerReportRequest.Data();
        ArrayList<ServerInfo> servers = ServerRepository.INSTANCE.getServers(4);

        ArrayList<ServerReportRequest.ServerItem> list = new ArrayList();
        // With no servers, bean.servers stays unset and the request is still sent.
        if (!servers.isEmpty()) {
            for (ServerInfo s : servers) {
                list.add(ServerReportRequest.ServerItem.parse(s));
            }
            bean.servers = list;
        }
        AppPrefs.post("s/serversV2", new ServerReportRequest(bean), ServerReportResponse.class).subscribe(ConfigResponseHandler.INSTANCE, ErrorLogger.INSTANCE);
    }

    /**
     * Unbinds through the application context and ignores failures such as a connection that is
     * not bound. boundConnection is cleared only when it is this same connection.
     */
    public static void unbindService(Context context, ServiceConnection connection) {
        try {
            context.getApplicationContext().unbindService(connection);
        } catch (Throwable e) {
        }
        if (boundConnection == connection) {
            boundConnection = null;
        }
    }

}
