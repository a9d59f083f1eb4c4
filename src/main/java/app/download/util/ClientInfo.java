/*
 * Each getter reads its value again on every call, and nothing is cached. Several are aliases: the
 * API and report bases return getBaseUrl, the channel id returns the channel, and the client
 * version returns the host version. Changing one of these therefore changes its aliases too.
 */
package app.download.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lorretra.download.DownloadApplication;

import util.SystemUtils;

/**
 * The values every request and report carries: the market server's address, the channel, the host
 * (emulator) version, this app's version and the device's MAC.
 */
public class ClientInfo {
    /**
     * The market server's base URL, ending in "/".
     */
    public static String getBaseUrl() {
        return SystemUtils.getSystemProperty("persist.lorretra.baseurl", "http://localhost/");
    }

    public static String getApiBaseUrl() {
        return getBaseUrl();
    }

    public static String getReportBaseUrl() {
        return getBaseUrl();
    }

    public static String getChannel() {
        return SystemUtils.getChannel();
    }

    public static String getChannelId() {
        return getChannel();
    }

    public static String getHostVersion() {
        return SystemUtils.getSystemProperty("ro.lorretra.hostversion", "");
    }

    public static String getClientVersion() {
        return getHostVersion();
    }

    public static String getVersion() {
        // Version name of this app's own package, looked up through PackageUtils.
        return PackageUtils.getVersionName("com.lorretra.download");
    }

    public static String getMac() {
        WifiManager wifiManager = (WifiManager) DownloadApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        // When no WifiManager is available, the MAC comes back as an empty string.
        return wifiManager == null ? "" : wifiManager.getConnectionInfo().getMacAddress();
    }
}
