/*
 * Static helpers built on the application context that init stores: typed reads and writes of the
 * "app_prefs" preferences, blocking HTTP through fetch with an optional system-property redirect
 * of the API base, RxJava wrapping of JSON posts, and reading of the Trojan config file and the
 * encrypted stored password. init must run before getValue, putValue, the path helpers, deviceInfo
 * or isNetworkAvailable, because they read appContext. fetch is the one network path: post,
 * CertDownloader, MirrorLoader and RemoteConfigLoader all call it, so its timeouts and status rule
 * apply to each of them.
 */
package app.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;

import com.blinkt.openvpn.core.NativeUtils;

import app.lib.EncodeUtils;
import app.lib.json.JsonUtils;
import app.vpn.model.TrojanCert;
import app.vpn.prefs.SharedPrefsStore;

import io.github.trojan_gfw.igniter.TrojanConfig;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 全局工具：应用上下文、偏好设置、网络请求与 Trojan 配置文件
 */
public final class AppPrefs {

    /** System property naming the API base (scheme and host) that replaces the one in the app's URLs. */
    public static final String API_BASE_PROPERTY = "app.api.base";
    /**
     * Relative API paths are appended directly to this value by post and RemoteConfigLoader, so it
     * ends with a slash and those paths must not start with one.
     */
    public static final String API_BASE = "https://mirror-a.example/";
    public static final String settingsUri = "content://com.app.fast.vpn.settings/settings";

    /**
     * Holds the application context rather than an activity, so keeping it in a static field does
     * not keep a screen alive; null until init runs.
     */
    public static Context appContext;
    /**
     * Base Trojan settings built by init; null until then.
     */
    public static TrojanConfig trojanConfig;

    /**
     * appContext is assigned first because cacertPath, called below, reads it.
     */
    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
        TrojanConfig config = new TrojanConfig();
        // The local listener is loopback on port 1081; the remote address, port, password and SNI
        // are left unset here.
        config.localAddr = "127.0.0.1";
        config.localPort = 1081;
        config.caCertPath = cacertPath();
        config.cipherList = "ECDHE-ECDSA-AES128-GCM-SHA256:ECDHE-RSA-AES128-GCM-SHA256:ECDHE-ECDSA-CHACHA20-POLY1305";
        config.tls13CipherList = "TLS_AES_128_GCM_SHA256:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_256_GCM_SHA384";
        trojanConfig = config;
    }

    /** True when the activity's theme is translucent or floating, where Android 8.0 refuses a fixed orientation. */
    public static boolean isOrientationLocked(Context ctx) {
        // Index 0 and index 1 of the TypedArray follow the order of this attribute array, and a
        // true value in either one counts.
        TypedArray a = ctx.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        boolean locked = a.getBoolean(0, false) || a.getBoolean(1, false);
        // recycle returns the TypedArray to the framework, so it must come after both reads.
        a.recycle();
        return locked;
    }

    public static void navigateTo(Context ctx, Class<?> cls) {
        Intent intent = new Intent(ctx, cls);
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so application and service contexts get the flag.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * A null Boolean fails every instanceof test in putValue and is stored as the string "null".
     */
    public static void putFlag(String key, Boolean value) {
        putValue(key, value);
    }

    public static void openStore(Context ctx, String pkg) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    public static Intent buildMailIntent(String to, String subject, String body) {
        // SENDTO with a mailto URI limits the handlers to mail apps; the caller must start the
        // intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static String deviceInfo() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE
                + "\nApp: " + appContext.getPackageName();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or a network that is not connected all
        // give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Both paths sit in the app's private files directory; init puts this one into the base
     * config.
     */
    public static String cacertPath() {
        return new File(appContext.getFilesDir(), "cacert.pem").getPath();
    }

    public static String configPath() {
        return new File(appContext.getFilesDir(), "config.json").getPath();
    }

    /** Reads the config file that TrojanVpnController writes; null when it is missing or unreadable. */
    public static TrojanConfig loadTrojanConfig(String path) {
        // try-with-resources closes the file even when parsing fails.
        try (InputStream in = new FileInputStream(path)) {
            // Any failure from here on, such as a missing file, bad JSON or a required key that is
            // absent, is caught below and gives null.
            JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            JSONObject ssl = json.getJSONObject("ssl");
            TrojanConfig config = new TrojanConfig();
            config.localAddr = json.getString("local_addr");
            config.localPort = json.getInt("local_port");
            // optString turns a missing remark into an empty string instead of failing.
            config.remoteServerRemark = json.optString("remote_server_remark");
            config.remoteAddr = json.getString("remote_addr");
            config.remotePort = json.getInt("remote_port");
            // Only the first password in the array is kept.
            config.password = json.getJSONArray("password").getString(0);
            config.enableIpv6 = json.getBoolean("enable_ipv6");
            config.verifyCert = ssl.getBoolean("verify");
            config.caCertPath = ssl.getString("cert");
            config.cipherList = ssl.getString("cipher");
            config.tls13CipherList = ssl.getString("cipher_tls13");
            config.sni = ssl.getString("sni");
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opened in private mode, while loadTrojanCert opens the same file in multi-process mode.
     */
    private static SharedPreferences prefs() {
        return SharedPrefsStore.open(appContext, false).prefs;
    }

    /** Reads a preference, converting a stored number to the default's type. */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(String key, T def) {
        // getAll lets one lookup return whatever type was stored, and the branches below then
        // convert it to the default's type.
        Object value = prefs().getAll().get(key);
        if (value == null) {
            return def;
        } else if (def instanceof Long) {
            return (T) Long.valueOf(((Number) value).longValue());
        } else if (def instanceof Integer) {
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        // For other default types the cast is unchecked, so a type mismatch fails only where the
        // caller uses the result.
        return (T) value;
    }

    public static void putValue(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        // Integer, Long and Boolean keep their types. Anything else, such as a Double 1.5 or a
        // null, is stored as its string form, "1.5" or "null".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    public static void saveValue(Context ctx, String file, String key, int value) {
        // Writes to its own named file, not to the shared app_prefs file.
        ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static long getTotalRxBytes() {
        // The count covers the whole device since boot, not just this app; TrafficStats returns -1
        // where this is unsupported.
        return TrafficStats.getTotalRxBytes();
    }

    /** Set by the remote config (RemoteConfigMapper stores its keys as preferences). */
    public static boolean isReportDisabled() {
        // False when the key was never stored.
        return getValue("app.vpn.report.disable", false);
    }

    /** The Trojan password that CertSaver stored encrypted; null when there is none. */
    public static TrojanCert loadTrojanCert(Context ctx) {
        try {
            // Multi-process mode reloads the file when another process has changed it, so a value
            // written there is seen here.
            String stored = SharedPrefsStore.open(ctx, true).prefs.getString("local_trojan_cert", null);
            if (stored == null) {
                return null;
            }
            // The stored text goes through Base64 decoding, then NativeUtils.decryptData, then
            // Gson. Invalid Base64 throws IllegalArgumentException, which the catch below turns
            // into null like any other Throwable.
            byte[] json = NativeUtils.decryptData(EncodeUtils.decode(stored));
            return JsonUtils.fromJson(new String(json, StandardCharsets.UTF_8), TrojanCert.class);
        } catch (Throwable e) {
            return null;
        }
    }

    /** POSTs the body as JSON to the API and parses the answer, on the io scheduler. */
    public static <T> Observable<T> post(String path, Object body, Class<T> cls) {
        // fromCallable does no work until subscription; the request then runs on an io thread, and
        // results arrive there unless the subscriber adds observeOn. If Gson returns null, for
        // example for an empty body, RxJava 2 reports it as an error.
        return Observable.fromCallable(() -> JsonUtils.fromJson(fetch(API_BASE + path, JsonUtils.toJson(body)), cls))
                .subscribeOn(Schedulers.io());
    }

    /** Points a URL of the app at the API base named by the system property; unset, the URL stays. */
    public static String apiUrl(String url) {
        String base = System.getProperty(API_BASE_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
    }

    /** GET, or POST of a JSON body when one is given; returns the answer's text. */
    public static String fetch(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl(url)).openConnection();
        // Connecting and reading each time out after 10 seconds, so an unreachable mirror fails
        // instead of hanging.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // Without a body the connection stays a GET.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 throws, including other 2xx codes; the message shows the
            // URL as it was before apiUrl rewrote it.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after success and failure alike and releases the connection.
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end of the stream. With a 4096-byte buffer it does not return 0,
        // so the loop ends only at the end of the stream.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
