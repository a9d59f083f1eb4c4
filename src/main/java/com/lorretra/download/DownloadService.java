/*
 * Runs as a started Android service that turns intent commands into app downloads, updates,
 * ad-link opens and drag-and-drop installs. onStartCommand branches on the intent action and hands
 * work to DownloadTask and UpdateTask runnables on a shared pool of three threads. The tasks are
 * tracked in static maps keyed by package name: the active maps hold submitted tasks, and the all
 * maps keep paused tasks so they can be restarted. Events the tasks post through EventBus arrive
 * in sendEvent and are forwarded over AIDL to the market and launcher services bound in
 * bindServices. onCreate must register the receivers and start the bindings before commands
 * arrive, and onDestroy undoes both.
 */
package com.lorretra.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorretra.download.bean.AppBean;
import com.lorretra.download.bean.AppInfo;
import com.lorretra.download.bean.DefaultDownloadBean;
import com.lorretra.download.bean.DownloadInfo;
import com.lorretra.download.bean.PointEventUtils;
import com.lorretra.download.bean.XAPKManifest;
import com.lorretra.download.core.DownloadTask;
import com.lorretra.download.event.DownloadMessageEvent;
import com.lorretra.download.receiver.PackageInstallReceiver;

import app.config.Codes;
import app.download.DeviceUtils;
import app.download.DownloadInfoDao;
import app.download.InstallTask;
import app.download.UpdateDownloader;
import app.download.UpdateTask;

import network.ApiUrlBuilder;
import network.AppRequests;
import network.HttpHelper;

import com.google.gson.reflect.TypeToken;

import app.download.util.FileDeleter;
import util.NetworkUtils;
import app.download.util.PackageUtils;
import app.download.util.PrefsUtils;
import util.SystemUtils;
import app.download.util.ToastUtils;
import app.download.util.XapkManifestParser;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadService extends Service {
    private String sdcardPath = Environment.getExternalStorageDirectory() + "/";
    /**
     * Tasks currently submitted to downloadExecutor, keyed by package name, or by the app's from
     * value for the adurl pseudo-package. Pause and cancel remove entries here, and hasTask looks
     * only at this map. The map is static, so other classes and later service instances see the
     * same entries.
     */
    public static ConcurrentHashMap<String, DownloadTask> activeTasks = new ConcurrentHashMap<>();
    /**
     * Every DownloadTask created by startDownload, including paused ones. startAllDownloads
     * re-enqueues from here. Entries leave only on cancel, delete-all, or the REMOVE_TASK
     * broadcast.
     */
    public static ConcurrentHashMap<String, DownloadTask> allTasks = new ConcurrentHashMap<>();
    /**
     * Update-task counterpart of activeTasks, filled by startUpdate and checked by hasTask(name,
     * true).
     */
    public static ConcurrentHashMap<String, UpdateTask> activeUpdateTasks = new ConcurrentHashMap<>();
    /**
     * Update-task counterpart of allTasks, so paused updates can be resumed by startAllDownloads.
     */
    public static ConcurrentHashMap<String, UpdateTask> allUpdateTasks = new ConcurrentHashMap<>();
    /**
     * At most three downloads or updates run at once, and further tasks wait in the pool's queue.
     * The pool is static, so every instance of the service shares it.
     */
    private static ExecutorService downloadExecutor = Executors
            .newFixedThreadPool(3);
    /**
     * Package names with an install under way or a download dispatched. MEMU_INSTALL refuses a
     * second drop of a package already listed here. remove deletes one occurrence per call.
     */
    public static ArrayList<String> installingPackages = new ArrayList<>();
    /**
     * Package names already announced with the predraginstall broadcast or dispatched for
     * download. A second preinstall request for a listed package only records its icon path, and
     * dispatchDownload skips listed packages.
     */
    public static ArrayList<String> pendingPackages = new ArrayList<>();
    /**
     * Package name to the icon path given with MEMU_PREINSTALL, handed to FileDeleter.deleteMapped
     * when an install is refused or fails.
     */
    public static Map<String, String> preinstallIconPaths = new HashMap<>();
    /**
     * Last AppInfo dispatched for each key, written at the end of dispatchDownload but not when it
     * returns early.
     */
    public static Map<String, AppInfo> appInfoCache = new HashMap<>();
    /**
     * Built in a field initializer, so it uses the looper of the thread creating the service. It
     * is passed to tasks and FileDeleter.
     */
    private Handler mainHandler = new Handler();
    private DownloadEventReceiver eventReceiver;
    /**
     * AIDL proxy of the market app's service. It is set in marketConnection and is null until
     * connected or after a disconnect, and sendEvent skips it while null.
     */
    private DownloadAidlInterface marketBinder;
    /**
     * AIDL proxy of the launcher's service, managed by launcherConnection in the same way as
     * marketBinder.
     */
    private DownloadAidlInterface launcherBinder;

    public DownloadService() {
    }

    /**
     * Hashes the bytes of src in the platform default charset and returns 32 lowercase hex
     * characters. A null src throws inside the try, so null is returned, just as when the MD5
     * algorithm is unavailable.
     */
    public static String md5Hex(String src) {
        StringBuilder stringBuilder = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bs = digest.digest(src.getBytes());
            stringBuilder = new StringBuilder(40);
            int length = bs.length;

            for (int index = 0; index < length; ++index) {
                byte b = bs[index];
                // Masking converts the signed byte to 0..255, so a byte of -1 becomes 255 and
                // prints as "ff" rather than a negative value.
                int i = b & 255;
                // Values below 16 have a zero high nibble and get a leading "0", so byte 10 prints
                // as "0a" and every byte uses two characters.
                if (i >> 4 == 0) {
                    stringBuilder.append("0").append(Integer.toHexString(i));
                } else {
                    stringBuilder.append(Integer.toHexString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder != null ? stringBuilder.toString() : null;
    }

    private ServiceConnection marketConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stores the proxy so sendEvent can forward events to the market app.
            DownloadService.this.marketBinder = DownloadAidlInterface.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DownloadService.this.marketBinder = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding to this service is not supported, so clients must drive it through startService
        // intents handled in onStartCommand.
        return null;
    }

    private ServiceConnection launcherConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stores the launcher proxy and, on API 24 and later, replays sendPreDownloadBroadcast
            // for every task in allTasks, so tasks created before the connection are announced
            // again.
            DownloadService.this.launcherBinder = DownloadAidlInterface.Stub.asInterface(iBinder);
            if (Build.VERSION.SDK_INT >= 24) {
                for (DownloadTask task : allTasks.values()) {
                    if (task != null) {
                        sendPreDownloadBroadcast(task.getAppInfo());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DownloadService.this.launcherBinder = null;
        }
    };

    /**
     * Returns the first launcher-category activity whose package has the lorretra launcher prefix,
     * in the order queryIntentActivities returns them. Without a match it falls back to the fixed
     * launcher2 name, so bindServices always gets a package.
     */
    private static String getLauncherPackage() {
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        PackageManager pm = DownloadApplication.getAppContext().getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo app = apps.get(i);
            String packageName = app.activityInfo.packageName;
            if (packageName.startsWith("com.lorretra.launcher")) {
                return packageName;
            }
        }
        return "com.lorretra.launcher2";
    }

    private static boolean isAndroidIdEmpty() {
        return TextUtils.isEmpty(getAndroidId());
    }

    private static boolean isCipInvalid() {
        // The value "-1" from DownloadApplication marks an unknown client IP, and replaceCip then
        // drops the placeholder instead of filling it.
        return DownloadApplication.getClientIp().equals("-1");
    }

    private static boolean isTextEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    private static boolean isGaidInvalid() {
        // The advertising id uses the same "-1" marker for unknown, checked by replaceGaid.
        return DownloadApplication.getAdvertisingId().equals("-1");
    }

    /**
     * Runs when Wi-Fi reports connected. A stored record with status 5 whose file is complete goes
     * straight to installation, and every other record is downloaded again through startDownload,
     * which skips packages already active. A null entry ends the loop, so records after it are not
     * processed.
     */
    private void resumeStoredDownloads() {
        List<DownloadInfo> downloadInfoList = DownloadInfoDao.getInstance().queryAll();
        for (DownloadInfo info : downloadInfoList) {
            if (info == null) return;
            if (info.getStatus() == 5) {
                if (PackageUtils.isFileComplete(info)) {
                    startInstallTask(info);
                } else {
                    startDownload(toAppInfo(info), info.getDownloadFrom());
                }
                continue;
            }
            startDownload(toAppInfo(info), info.getDownloadFrom());
        }
    }

    /**
     * Only the active maps are searched, so a paused task that sits only in allTasks does not
     * count and can be started again. The scan gives the same answer as containsKey.
     */
    private boolean hasTask(String packageName, boolean isUpdate) {
        if (isUpdate) {
            for (Map.Entry<String, UpdateTask> entry : activeUpdateTasks.entrySet()) {
                if (entry.getKey().equals(packageName)) {
                    return true;
                }
            }
        } else {
            for (Map.Entry<String, DownloadTask> entry : activeTasks.entrySet()) {
                if (entry.getKey().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isNumeric(String str) {
        // The pattern allows zero or more digits and must match the whole string, so "123" matches
        // and "12a" does not.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    private void openDownloadCenter() {
        // Reuses the market app's launch intent and swaps its action for the download-center
        // action. FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a
        // service, not an activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(
                "com.lorretra.market");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setAction("market.intent.action.DOWNLOAD_CENTER");
        startActivity(intent);
    }


    /**
     * REMOVE_TASK drops the package from all four task maps without pausing or cancelling the task
     * objects. A Wi-Fi connected state triggers resumeStoredDownloads.
     */
    class DownloadEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("download.intent.action.REMOVE_TASK".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("packageName");
                // A missing or empty package name is ignored, because no map key can match it.
                if (packageName == null || packageName.length() == 0) return;
                for (Map.Entry<String, DownloadTask> entry : activeTasks
                        .entrySet()) {
                    if (entry.getKey().equals(packageName)) {
                        // Removing from a ConcurrentHashMap while iterating its entry set does not
                        // throw, and the break stops after the single matching key.
                        activeTasks.remove(entry.getKey());
                        break;
                    }
                }
                for (Map.Entry<String, DownloadTask> entry : allTasks
                        .entrySet()) {
                    if (entry.getKey().equals(packageName)) {
                        allTasks.remove(entry.getKey());
                        break;
                    }
                }
                for (Map.Entry<String, UpdateTask> entry : allUpdateTasks
                        .entrySet()) {
                    if (entry.getKey().equals(packageName)) {
                        allUpdateTasks.remove(entry.getKey());
                        break;
                    }
                }
                for (Map.Entry<String, UpdateTask> entry : activeUpdateTasks
                        .entrySet()) {
                    if (entry.getKey().equals(packageName)) {
                        activeUpdateTasks.remove(entry.getKey());
                        break;
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Reacts only to the CONNECTED state, so disconnect and connecting events do
                // nothing.
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    resumeStoredDownloads();
                }
            }
        }

    }

    /**
     * Pauses every active download and update and removes them from the active maps. The tasks
     * stay in the all maps, where startAllDownloads can find them. Removing during iteration works
     * because ConcurrentHashMap iterators are weakly consistent.
     */
    private void pauseAllDownloads(String downloadFrom) {
        for (Map.Entry<String, DownloadTask> entry : activeTasks
                .entrySet()) {
            DownloadTask task = entry.getValue();
            task.pause(downloadFrom);
            activeTasks.remove(entry.getKey());
        }
        for (Map.Entry<String, UpdateTask> entry : activeUpdateTasks
                .entrySet()) {
            UpdateTask updateTask = entry.getValue();
            updateTask.pause(downloadFrom);
            activeUpdateTasks.remove(entry.getKey());
        }
    }

    /**
     * Reads the uniform_id column of the first row served at the oaid path of the id provider, the
     * row onCreate writes. It returns null when the provider is missing, the cursor is empty, or
     * any exception occurs, and the cursor is always closed in finally.
     */
    public static String getOaid(Context context) {
        Uri partnerUri = Uri.parse("content://com.lorretra.download.idprovider/oaid");//设置内容提供者的URI
        Cursor c = null;
        try {
            c = context.getContentResolver().query(partnerUri, null, null, null, null);
            String oaid;
            if (c != null && c.moveToFirst()) {
                oaid = c.getString(c.getColumnIndex("uniform_id"));//通过列名来获取对应的数据项
                return oaid;
            }
        } catch (Exception ex) {
            // 数据库等其他异常
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    private void downloadSystemApp(final String packageName){
        // Runs on a new thread, and startDownload is called from that thread once the URL is
        // built.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apkName = "";
                // Only these three package names map to an APK name, and any other package leaves
                // apkName empty and the method returns.
                if (packageName.equals("com.android.contacts")) {
                    apkName = "Contacts";
                }
                else if (packageName.equals("com.android.calendar")) {
                    apkName = "Calendar";
                }
                else if (packageName.equals("com.android.gallery3d")) {
                    apkName = "Gallery2";
                }
                if (apkName.equals("")) return;
                // The query carries the APK file name, the OS release, the CPU ABI (x86 when the
                // property is unset) and the channel, and resolveUrl may rewrite the result. An
                // empty result cancels the download.
                String downloadUrl = ApiUrlBuilder.getBaseUrl() + "name=" + apkName + ".apk&version=" + Build.VERSION.RELEASE + "&arch=" + SystemUtils.getSystemProperty("ro.product.cpu.abi", "x86") + "&channel=" + SystemUtils.getChannel();
                downloadUrl = ApiUrlBuilder.resolveUrl(downloadUrl);
                if (TextUtils.isEmpty(downloadUrl)) return;
                // A placeholder AppInfo with id "-1", size "0" and no icon or screenshots, queued
                // with download source "download".
                AppInfo appInfo = new AppInfo();
                appInfo.setModule("auto-download");
                appInfo.setApkSize("0");
                appInfo.setDownloadTimes("1000");
                appInfo.setDownloadUrl(downloadUrl);
                appInfo.setFrom("lorretra");
                appInfo.setIconUrl(null);
                appInfo.setId("-1");
                appInfo.setName(apkName);
                appInfo.setPackageName(packageName);
                appInfo.setScreenshotsUrl(null);
                appInfo.setVersionCode("1.0.0");
                startDownload(appInfo, "download");
            }
        }).start();
    }

    /**
     * Restarts tasks in the all maps whose status is 1 or -1. Each one is resumed, put back in its
     * active map under the info's package name, and handed to the executor again, so the same
     * runnable object is re-executed.
     */
    private void startAllDownloads(String downloadFrom) {
        for (Map.Entry<String, DownloadTask> entry : allTasks
                .entrySet()) {
            if (entry.getValue().getStatus() == 1
                    || entry.getValue().getStatus() == -1) {
                DownloadTask task = entry.getValue();
                task.resume(downloadFrom);
                activeTasks.put(entry.getValue().getInfo()
                        .getPackageName(), entry.getValue());
                downloadExecutor.execute(entry.getValue());
            }
        }
        for (Map.Entry<String, UpdateTask> entry : allUpdateTasks
                .entrySet()) {
            if (entry.getValue().getStatus() == 1
                    || entry.getValue().getStatus() == -1) {
                UpdateTask task = entry.getValue();
                task.resume(downloadFrom);
                activeUpdateTasks.put(entry.getValue()
                        .getInfo().getPackageName(), entry.getValue());
                downloadExecutor.execute(entry.getValue());
            }
        }
    }

    private void startDownload(AppInfo info,
                               String downloadFrom) {
        // The key is the package name, except for the adurl pseudo-package, where the from value
        // becomes the key. sendPreDownloadBroadcast and dispatchDownload compute the key the same
        // way.
        String packageName = info.getPackageName();
        if (!packageName.equals("com.lorretra.adurl")) {
            packageName = info.getPackageName();
        } else {
            packageName = info.getFrom();
        }
        // A package already in activeTasks is not queued twice. A paused one is not in that map,
        // so it gets a new DownloadTask that replaces the old one in allTasks.
        if (!hasTask(packageName, false)) {

            info.setDownloadFrom(downloadFrom);
            try {
                String downloadUrl = info.getDownloadUrl();
                String oaid = getOaid(DownloadService.this);
                String imei = DeviceUtils.getImei(DownloadService.this);
                String androidId = getAndroidId();
                String requestId = DeviceUtils.generateSessionId(info.getPackageName(), DownloadService.this);
                if (!TextUtils.isEmpty(downloadUrl)) {
                    // Fills the memu_imei, memu_oaid, memu_androidid and memu_requestid
                    // placeholders in the URL with device values, and a missing oaid becomes an
                    // empty string. If any lookup or replacement throws, the catch leaves the URL
                    // unchanged.
                    downloadUrl = downloadUrl.replace("memu_imei", imei).replace("memu_oaid", oaid == null ? "" : oaid).replace("memu_androidid", androidId).
                            replace("memu_requestid", requestId);
                }
                info.setDownloadUrl(downloadUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The announcement goes out before the task is queued, and sendPreDownloadBroadcast
            // skips it if the package already has a launcher activity.
            sendPreDownloadBroadcast(info);
            DownloadTask task = new DownloadTask(info, mainHandler);
            activeTasks.put(packageName, task);
            allTasks.put(packageName, task);
            downloadExecutor.submit(task);
        }
    }

    /**
     * Rebuilds the AppInfo from the stored record and goes through startDownload, so the
     * active-task check and URL substitution apply again. Without a stored record it does nothing.
     */
    private void resumeDownload(String packageName, String downloadFrom) {
        DownloadInfo downloadInfo = DownloadInfoDao.getInstance().queryByPackageName(packageName);
        if (downloadInfo == null) return;
        startDownload(toAppInfo(downloadInfo), downloadFrom);
    }

    /**
     * Copies the stored record field by field. Size and download count are left null.
     */
    public static AppInfo toAppInfo(DownloadInfo downloadInfo) {
        AppInfo info = new AppInfo();
        info.setId(downloadInfo.getAppId());
        info.setName(downloadInfo.getName());
        info.setIconUrl(downloadInfo.getIconUrl());
        info.setDownloadUrl(downloadInfo.getDownloadUrl());
        info.setPackageName(downloadInfo.getPackageName());
        info.setApkSize(null);
        info.setDownloadTimes(null);
        info.setFrom(downloadInfo.getAppFrom());
        info.setVersionName(downloadInfo.getVersionName());
        info.setVersionCode(downloadInfo.getVersionCode());
        info.setModule(downloadInfo.getModule());
        info.setUserName(downloadInfo.getUserName());
        info.setDownloadFrom(downloadInfo.getDownloadFrom());
        return info;
    }

    private void downloadMemuApp(String memu) {
        // The command is "id:from:module" or "id:from". For example "12:store:box" gives id 12,
        // source store and module box, and an empty part keeps the default. Any other part count
        // leaves the whole string as the id. split drops trailing empty parts, so "12::" yields
        // one part and the id stays "12::".
        String[] infos = memu.split(":");
        String appId = memu;
        String from = "官方";
        String module = "launcher-messagebox";
        if (infos.length == 3) {
            if (!TextUtils.isEmpty(infos[0])) {
                appId = infos[0];
            }
            if (!TextUtils.isEmpty(infos[1])) {
                from = infos[1];
            }
            if (!TextUtils.isEmpty(infos[2])) {
                module = infos[2];
            }
        } else if (infos.length == 2) {
            if (!TextUtils.isEmpty(infos[0])) {
                appId = infos[0];
            }
            if (!TextUtils.isEmpty(infos[1])) {
                from = infos[1];
            }
        }
        final String finalModule = module;
        // Fetches the app detail asynchronously. On success the first listed app gets the module
        // and goes through dispatchDownload, while an empty list, an unsuccessful response or a
        // failure does nothing.
        AppRequests.fetchAppDetail(appId, from, module, new Callback<AppBean>() {
            @Override
            public void onResponse(Call<AppBean> call, Response<AppBean> response) {
                if (response.isSuccessful()) {
                    AppBean bean = response.body();
                    List<AppInfo> apps = bean.getApps();
                    if (apps == null || apps.size() == 0) return;
                    apps.get(0).setModule(finalModule);
                    dispatchDownload(apps.get(0), finalModule);
                }
            }

            @Override
            public void onFailure(Call<AppBean> call, Throwable t) {

            }
        });
    }

    /**
     * Synchronized on the service instance, so concurrent callers create and start install tasks
     * one at a time.
     */
    private synchronized void startInstallTask(DownloadInfo info) {
        InstallTask task = new InstallTask(info, mainHandler, false);
        task.start();
    }

    /**
     * Pauses the matching download and update and removes them only from the active maps, so
     * resumeDownload or startAllDownloads can pick them up later.
     */
    private void pauseDownload(String packageName, String downloadFrom) {
        for (Map.Entry<String, DownloadTask> entry : activeTasks.entrySet()) {
            if (entry.getKey().equals(packageName)) {
                DownloadTask task = entry.getValue();
                task.pause(downloadFrom);
                activeTasks.remove(entry.getKey());
            }
        }
        for (Map.Entry<String, UpdateTask> entry : activeUpdateTasks.entrySet()) {
            if (entry.getKey().equals(packageName)) {
                UpdateTask updateTask = entry.getValue();
                updateTask.pause(downloadFrom);
                activeUpdateTasks.remove(entry.getKey());
            }
        }
    }

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ToastUtils.show(DownloadService.this, getString(R.string.xyaz_ad_no_open));
                    break;
                case 2:
                    String url = (String) msg.obj;
                    try {
                        Uri uri = Uri.parse(url.trim());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        messageHandler.sendEmptyMessage(1);
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * When the URL's authority is one specific tracking host and the advertising id is known,
     * "&unid=" plus the id is appended. For example "...?a=1" with id "abc" becomes
     * "...?a=1&unid=abc".
     */
    private void openUrl(final String url) {
        String urlTemp = url;
        if ("tracking.applift.com".equals(Uri.parse(urlTemp).getAuthority()) && !"-1".equals(DownloadApplication.getAdvertisingId())) {
            urlTemp = urlTemp + "&unid=" + DownloadApplication.getAdvertisingId();
        }

        // In direct mode the URL is opened with ACTION_VIEW. Otherwise it is fetched and only the
        // Location header of the response is opened.
        if (SystemUtils.shouldOpenDirectly()) {
            try {
                Uri uri = Uri.parse(urlTemp.trim());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                messageHandler.sendEmptyMessage(1);
                e.printStackTrace();
            }
        } else {
            HttpHelper.get(this, urlTemp, new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(1);
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    // A missing Location header defaults to "" and shows the failure toast. A
                    // present one is sent to messageHandler as message 2, because this callback
                    // does not run on the handler's looper.
                    String location = response.header("Location", "");
                    if (location.equals("")) {
                        messageHandler.sendEmptyMessage(1);
                    } else {
                        Message message = messageHandler.obtainMessage();
                        message.what = 2;
                        message.obj = location;
                        messageHandler.sendMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Works like startDownload, but only when the network is available, and otherwise only shows a
     * toast. The key is always the package name, and there is no URL placeholder substitution and
     * no pre-download broadcast.
     */
    private void startUpdate(AppInfo info, String downloadFrom) {
        if (NetworkUtils.isNetworkAvailable(DownloadApplication.getAppContext())) {
            if (!hasTask(info.getPackageName(), true)) {
                info.setDownloadFrom(downloadFrom);
                UpdateTask task = new UpdateTask(info, mainHandler);
                activeUpdateTasks.put(info.getPackageName(), task);
                allUpdateTasks.put(info.getPackageName(), task);
                downloadExecutor.submit(task);
            }
        } else {
            ToastUtils.show(DownloadApplication.getAppContext(), DownloadApplication.getAppContext().getString(R.string.network_error_text));
        }
    }

    private void updateMarket(String downloadUrl) {
        // Runs on its own thread rather than the pool, so it never waits behind queued downloads.
        UpdateDownloader updater = new UpdateDownloader(downloadUrl);
        new Thread(updater).start();
    }

    private void openAdUrl(String adUrl, String requestId) {
        // Placeholders are filled in a fixed order: advertising id, device, OS version, client IP,
        // then Android id. Each replace method handles only the first occurrence of its marker.
        adUrl = replaceAndroidId(replaceCip(replaceOsVersion(replaceDevice(replaceGaid(adUrl)))));
        // A literal {click_id} token takes precedence, and every occurrence becomes the request
        // id. Otherwise the &memu_clickid= marker rule applies.
        if (adUrl.contains("{click_id}")) {
            adUrl = adUrl.replace("{click_id}", requestId);
        } else {
            adUrl = replaceClickId(adUrl, requestId);
        }
        openUrl(adUrl);

    }

    /**
     * The marker "&memu_androidid=NAME" means append NAME=androidId. The segment from the marker
     * to the next "&" is cut out, and "&NAME=" plus the id is added at the end of the URL. If NAME
     * or the id is empty, the segment is just dropped. For example "h?a=1&memu_androidid=aid&b=2"
     * becomes "h?a=1&b=2&aid=" plus the id.
     */
    private static String replaceAndroidId(String adUrl) {
        if (adUrl.contains("&memu_androidid=")) {
            int position = adUrl.indexOf("&memu_androidid=");
            // The search starts one past the marker's own "&", so it finds the start of the
            // following parameter, or -1 when the marker segment runs to the end of the URL.
            int finalPosition = adUrl.indexOf("&", position + 1);
            String paramString;
            if (finalPosition == -1) {
                String str = adUrl.substring(position);
                paramString = "";
                // 16 is the length of "&memu_androidid=", so a marker with no name leaves
                // paramString empty and the segment is removed.
                if (str.trim().length() > 16) {
                    paramString = str.substring(16);
                }
                if (paramString.trim().length() != 0 && !isAndroidIdEmpty()) {
                    adUrl = adUrl.substring(0, position) + "&" + paramString + "=" + getAndroidId();
                } else {
                    adUrl = adUrl.substring(0, position);
                }
            } else {
                String str = adUrl.substring(position, finalPosition);
                paramString = "";
                if (str.trim().length() > 16) {
                    paramString = str.substring(16);
                }
                if (paramString.trim().length() != 0 && !isAndroidIdEmpty()) {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition) + "&" + paramString + "=" + getAndroidId();
                } else {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition);
                }
            }
        }
        return adUrl;
    }

    /**
     * Same marker rule as replaceAndroidId, with the client IP as value and the 10-character
     * marker "&memu_cip=". For example "&memu_cip=ip" becomes "&ip=" plus the address at the end
     * of the URL, unless the IP is "-1".
     */
    private static String replaceCip(String adUrl) {
        if (adUrl.contains("&memu_cip=")) {
            int position = adUrl.indexOf("&memu_cip=");
            int finalPosition = adUrl.indexOf("&", position + 1);
            String str, paramString;
            if (finalPosition == -1) {
                str = adUrl.substring(position);
                paramString = "";
                if (str.trim().length() > 10) {
                    paramString = str.substring(10);
                }
                if (paramString.trim().length() != 0 && !isCipInvalid()) {
                    adUrl = adUrl.substring(0, position) + "&" + paramString + "=" + getCip();
                } else {
                    adUrl = adUrl.substring(0, position);
                }
            } else {
                str = adUrl.substring(position, finalPosition);
                paramString = "";
                if (str.trim().length() > 10) {
                    paramString = str.substring(10);
                }
                if (paramString.trim().length() != 0 && !isCipInvalid()) {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition) + "&" + paramString + "=" + getCip();
                } else {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition);
                }
            }
        }
        return adUrl;
    }

    /**
     * Same marker rule with the request id and the 14-character "&memu_clickid=". It is used only
     * when the URL has no {click_id} token, and an empty request id drops the segment.
     */
    private static String replaceClickId(String adUrl, String requestId) {
        if (adUrl.contains("&memu_clickid=")) {
            int position = adUrl.indexOf("&memu_clickid=");
            int finalPosition = adUrl.indexOf("&", position + 1);
            String str, paramString;
            if (finalPosition == -1) {
                str = adUrl.substring(position);
                paramString = "";
                if (str.trim().length() > 14) {
                    paramString = str.substring(14);
                }
                if (paramString.trim().length() != 0 && !isTextEmpty(requestId)) {
                    adUrl = adUrl.substring(0, position) + "&" + paramString + "=" + requestId;
                } else {
                    adUrl = adUrl.substring(0, position);
                }
            } else {
                str = adUrl.substring(position, finalPosition);
                paramString = "";
                if (str.trim().length() > 14) {
                    paramString = str.substring(14);
                }
                if (paramString.trim().length() != 0 && !isTextEmpty(requestId)) {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition) + "&" + paramString + "=" + requestId;
                } else {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition);
                }
            }
        }
        return adUrl;
    }

    /**
     * Same marker rule with the ro.product.device property, using the 10-character "&memu_dev=".
     * Spaces in the device name become hyphens, so "my dev" is sent as "my-dev".
     */
    private static String replaceDevice(String adUrl) {
        if (adUrl.contains("&memu_dev=")) {
            String device = SystemUtils.getSystemProperty("ro.product.device", "");
            if (!TextUtils.isEmpty(device)) {
                device = device.replaceAll(" ", "-");
            }
            int position = adUrl.indexOf("&memu_dev=");
            int finalPosition = adUrl.indexOf("&", position + 1);
            String str, paramString;
            if (finalPosition == -1) {
                str = adUrl.substring(position);
                paramString = "";
                if (str.trim().length() > 10) {
                    paramString = str.substring(10);
                }
                if (paramString.trim().length() != 0 && !TextUtils.isEmpty(device)) {
                    adUrl = adUrl.substring(0, position) + "&" + paramString + "=" + device;
                } else {
                    adUrl = adUrl.substring(0, position);
                }
            } else {
                str = adUrl.substring(position, finalPosition);
                paramString = "";
                if (str.trim().length() > 10) {
                    paramString = str.substring(10);
                }
                if (paramString.trim().length() != 0 && !TextUtils.isEmpty(device)) {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition) + "&" + paramString + "=" + device;
                } else {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition);
                }
            }
        }
        return adUrl;
    }

    /**
     * Same marker rule with the advertising id, using the 11-character "&memu_gaid=". The segment
     * is dropped when the id is "-1".
     */
    private static String replaceGaid(String adUrl) {
        if (adUrl.contains("&memu_gaid=")) {
            int position = adUrl.indexOf("&memu_gaid=");
            int finalPosition = adUrl.indexOf("&", position + 1);
            String str, paramString;
            if (finalPosition == -1) {
                str = adUrl.substring(position);
                paramString = "";
                if (str.trim().length() > 11) {
                    paramString = str.substring(11);
                }
                if (paramString.trim().length() != 0 && !isGaidInvalid()) {
                    adUrl = adUrl.substring(0, position) + "&" + paramString + "=" + getGaid();
                } else {
                    adUrl = adUrl.substring(0, position);
                }
            } else {
                str = adUrl.substring(position, finalPosition);
                paramString = "";
                if (str.trim().length() > 11) {
                    paramString = str.substring(11);
                }
                if (paramString.trim().length() != 0 && !isGaidInvalid()) {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition) + "&" + paramString + "=" + getGaid();
                } else {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition);
                }
            }
        }
        return adUrl;
    }

    /**
     * Announces a pending download with the package name, title and icon URL, keyed the same way
     * as startDownload. It is sent only when the package has no launcher activity, so an
     * installed, launchable app is never announced.
     */
    private void sendPreDownloadBroadcast(AppInfo info) {
        String packageName;
        if (!info.getPackageName().equals("com.lorretra.adurl")) {
            packageName = info.getPackageName();
        } else {
            packageName = info.getFrom();
        }
        List<ResolveInfo> apps = queryLauncherActivities(DownloadService.this, packageName);
        if (apps.size() == 0) {
            Intent intent = new Intent();
            intent.setAction("com.micrvovirt.predownload");
            Bundle bundle = new Bundle();
            bundle.putString("packagename", packageName);
            bundle.putString("title", info.getName());
            bundle.putString("iconurl", info.getIconUrl());
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    /**
     * Same marker rule with ro.build.version.release, and pointer is the 12-character length of
     * "&memu_osver=". For example "&memu_osver=osv&x=1" is cut out and "&osv=" plus the release is
     * appended after "&x=1".
     */
    private static String replaceOsVersion(String adUrl) {
        if (adUrl.contains("&memu_osver=")) {
            int pointer = 12;
            String versionNumber = SystemUtils.getSystemProperty("ro.build.version.release", "");
            int position = adUrl.indexOf("&memu_osver=");
            int finalPosition = adUrl.indexOf("&", position + 1);
            String paramString = "";
            if (finalPosition == -1) {
                String str = adUrl.substring(position);
                if (str.trim().length() > pointer) {
                    paramString = str.substring(pointer);
                }
                if (paramString.trim().length() != 0 && !TextUtils.isEmpty(versionNumber)) {
                    adUrl = adUrl.substring(0, position) + "&" + paramString + "=" + versionNumber;
                } else {
                    adUrl = adUrl.substring(0, position);
                }
            } else {
                String str = adUrl.substring(position, finalPosition);
                paramString = "";
                if (str.trim().length() > pointer) {
                    paramString = str.substring(pointer);
                }
                if (paramString.trim().length() != 0 && !TextUtils.isEmpty(versionNumber)) {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition) + "&" + paramString + "=" + versionNumber;
                } else {
                    adUrl = adUrl.substring(0, position) + adUrl.substring(finalPosition);
                }
            }
        }
        return adUrl;
    }


    /**
     * Binds by action to the market package and to whichever launcher package getLauncherPackage
     * finds. Each bind has its own try, so a failure for one still lets the other bind.
     * BIND_AUTO_CREATE starts the remote service if it is not running.
     */
    private void bindServices() {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.lorretra.market");
            intent.setAction("com.lorretra.download.IDownloadAidlInterface");
            bindService(intent, marketConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Intent intent = new Intent();
            intent.setPackage(DownloadService.getLauncherPackage());
            intent.setAction("com.lorretra.download.IDownloadAidlInterface");
            bindService(intent, launcherConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the package's update task first with true on the active entry and then with false on
     * the all-map entry, which may be the same object. It then sends the remove broadcast and does
     * the same for the download task. Finally it drops the package from the install and pending
     * lists. Each loop stops at the first match because map keys are unique.
     */
    private void cancelDownload(String packageName, String downloadFrom) {
        for (Map.Entry<String, UpdateTask> entry : activeUpdateTasks
                .entrySet()) {
            if (entry.getKey().equals(packageName)) {
                UpdateTask task = entry.getValue();
                task.cancel(downloadFrom, true);
                activeUpdateTasks.remove(entry.getKey());
                break;
            }
        }
        for (Map.Entry<String, UpdateTask> entry : allUpdateTasks
                .entrySet()) {
            if (entry.getKey().equals(packageName)) {
                UpdateTask task = entry.getValue();
                task.cancel(downloadFrom, false);
                allUpdateTasks.remove(entry.getKey());
                break;
            }
        }

        sendRemoveBroadcast(packageName);

        for (Map.Entry<String, DownloadTask> entry : activeTasks.entrySet()) {
            if (entry.getKey().equals(packageName)) {
                DownloadTask task = entry.getValue();
                task.cancel(downloadFrom, true);
                activeTasks.remove(entry.getKey());
                break;
            }
        }
        for (Map.Entry<String, DownloadTask> entry : allTasks.entrySet()) {
            if (entry.getKey().equals(packageName)) {
                DownloadTask task = entry.getValue();
                task.cancel(downloadFrom, false);
                allTasks.remove(entry.getKey());
                break;
            }
        }
        installingPackages.remove(packageName);
        pendingPackages.remove(packageName);
    }

    /**
     * Bit mask for checkSocialLoginApps. It adds 1 when the first login package is missing and 2
     * for the second, so both missing gives 3. The method resets it to 0 before returning.
     */
    int loginAppFlags = 0;

    // Also downloads QQ and/or WeChat when the game needs them for login
    private void checkSocialLoginApps(AppInfo info, final String downloadFrom) {
        // The first package is needed when its flag is "1" or when the app's from value equals the
        // specific source label checked here. The second is needed only when its flag is "1". A
        // package that is already installed is not fetched and adds nothing to the mask.
        String isQQLogin = SystemUtils.getQqLoginFlag(info.getPackageName());
        String isWXLogin = SystemUtils.getWxLoginFlag(info.getPackageName());
        if ("1".equals(isQQLogin) || "应用宝".equals(info.getFrom())) {
            if (!PackageUtils.isInstalled("com.tencent.mobileqq")) {
                loginAppFlags += 1;
                // Fetches the package's download record asynchronously and, when it has an app
                // module, queues it through startDownload with the same downloadFrom and module
                // auto-download. Failures are ignored.
                AppRequests.fetchAppInfo("com.tencent.mobileqq", new Callback<DefaultDownloadBean>() {
                    @Override
                    public void onResponse(Call<DefaultDownloadBean> call, Response<DefaultDownloadBean> response) {
                        if (response.isSuccessful()) {
                            DefaultDownloadBean.AppModule module = response.body().getApp();
                            if (module != null) {
                                AppInfo info = new AppInfo();
                                info.setModule("auto-download");
                                info.setApkSize(module.getSize());
                                info.setDownloadTimes(module.getDownloadTimes());
                                info.setDownloadUrl(module.getDownload());
                                info.setFrom(module.getFrom());
                                info.setIconUrl(module.getIcon());
                                info.setId(module.getId());
                                info.setName(module.getName());
                                info.setPackageName(module.getPackagename());
                                info.setScreenshotsUrl(module.getScreenshots());
                                info.setVersionCode(module.getVersion());
                                startDownload(info, downloadFrom);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DefaultDownloadBean> call, Throwable t) {

                    }
                });

            }
        }
        if ("1".equals(isWXLogin)) {
            if (!PackageUtils.isInstalled("com.tencent.mm")) {
                loginAppFlags += 2;
                AppRequests.fetchAppInfo("com.tencent.mm", new Callback<DefaultDownloadBean>() {
                    @Override
                    public void onResponse(Call<DefaultDownloadBean> call, Response<DefaultDownloadBean> response) {
                        if (response.isSuccessful()) {
                            DefaultDownloadBean.AppModule module = response.body().getApp();
                            if (module != null) {
                                AppInfo info = new AppInfo();
                                info.setModule("auto-download");
                                info.setApkSize(module.getSize());
                                info.setDownloadTimes(module.getDownloadTimes());
                                info.setDownloadUrl(module.getDownload());
                                info.setFrom(module.getFrom());
                                info.setIconUrl(module.getIcon());
                                info.setId(module.getId());
                                info.setName(module.getName());
                                info.setPackageName(module.getPackagename());
                                info.setScreenshotsUrl(module.getScreenshots());
                                info.setVersionCode(module.getVersion());
                                startDownload(info, downloadFrom);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DefaultDownloadBean> call, Throwable t) {

                    }
                });
            }
        }
        // The toast is chosen from the mask, so both missing gives 1 + 2 = 3 and the combined
        // message. It appears as soon as the requests are sent, before their results are known.
        if (loginAppFlags == 1) {
            ToastUtils.show(getApplicationContext(), "登录游戏需要QQ,已同步帮您下载");
        } else if (loginAppFlags == 2) {
            ToastUtils.show(getApplicationContext(), "登录游戏需要微信,已同步帮您下载");
        } else if (loginAppFlags == 3) {
            ToastUtils.show(getApplicationContext(), "登录游戏需要QQ和微信,已同步帮您下载");
        }
        loginAppFlags = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers with EventBus, so task events reach sendEvent. The receiver filter covers
        // REMOVE_TASK and Wi-Fi state changes.
        eventReceiver = new DownloadEventReceiver();
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("download.intent.action.REMOVE_TASK");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(eventReceiver, filter);
        bindServices();
        packageInstallReceiver = new PackageInstallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package: data URI, and the filter only
        // matches them when this scheme is declared.
        intentFilter.addDataScheme("package");
        registerReceiver(packageInstallReceiver, intentFilter);
        // The last IMEI seen is kept in preferences. If no IMEI can be read, setup ends here. If
        // the IMEI is new or differs from the stored one, the stored value is replaced and both
        // provider rows are deleted and written again with freshly generated ids, so getOaid then
        // returns the new value.
        String imeidata = PrefsUtils.getString(getApplicationContext(), "imeidata", "");
        if (TextUtils.isEmpty(DeviceUtils.getImei(getApplicationContext())))
            return;
        if (TextUtils.isEmpty(imeidata) || !DeviceUtils.getImei(getApplicationContext()).equals(imeidata)) {
            PrefsUtils.putString(DownloadService.this, "imeidata", DeviceUtils.getImei(DownloadService.this));
            Uri oaidUri = Uri.parse("content://com.lorretra.download.idprovider/oaid");//设置内容提供者的URI
            getContentResolver().delete(oaidUri, null, null);
            Uri udidUri = Uri.parse("content://com.lorretra.download.idprovider/udid");//设置内容提供者的URI
            getContentResolver().delete(udidUri, null, null);
            ContentValues oaidValues = new ContentValues();
            oaidValues.put("uniform_id", DeviceUtils.generateRandomId(getApplicationContext()));
            getContentResolver().insert(oaidUri, oaidValues);
            ContentValues udidValues = new ContentValues();
            udidValues.put("uniform_id", DeviceUtils.generateDeviceId(getApplicationContext()));
            getContentResolver().insert(udidUri, udidValues);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only receivers that onCreate actually created, then drops the EventBus
        // subscription and both bindings.
        if (eventReceiver != null) {
            unregisterReceiver(eventReceiver);
        }
        if (packageInstallReceiver != null) {
            unregisterReceiver(packageInstallReceiver);
        }
        EventBus.getDefault().unregister(this);
        unbindService(marketConnection);
        unbindService(launcherConnection);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Binds again if either proxy is missing, so a crashed or restarted peer is reconnected on
        // the next command.
        ensureBound();
        // A null intent, which the system can pass when it restarts the service, skips every
        // action.
        if (intent != null) {
            if ("download.intent.action.START_DOWNLOAD".equals(intent.getAction())) {
                String infoJson = intent.getStringExtra("app_info");
                Gson gson = new Gson();
                AppInfo info = gson.fromJson(infoJson, AppInfo.class);
                String downloadFrom = intent.getStringExtra("download_from");
                // The JSON is parsed with Gson. An AppInfo without a name is ignored, and one with
                // a name is downloaded along with any login apps it needs.
                if (info.getName() != null) {
                    startDownload(info, downloadFrom);
                    checkSocialLoginApps(info, downloadFrom);
                }
            } else if ("download.intent.action.PAUSE_DOWNLOAD".equals(intent
                    .getAction())) {
                String packageName = intent.getStringExtra("packageName");
                String downloadFrom = intent.getStringExtra("download_from");
                pauseDownload(packageName, downloadFrom);
            } else if ("download.intent.action.report_change_hou".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("pkgName");
                AppRequests.reportHeader(PointEventUtils.getClickHeader("", Codes.secondCode, packageName,
                        "", "0", "0", "-2", ""));
            } else if ("download.intent.action.RESUME_DOWNLOAD".equals(intent
                    .getAction())) {
                String packageName = intent.getStringExtra("packageName");
                String downloadFrom = intent.getStringExtra("download_from");
                resumeDownload(packageName, downloadFrom);
            } else if ("download.intent.action.CANCEL_DOWNLOAD".equals(intent
                    .getAction())) {
                String packageName = intent.getStringExtra("packageName");
                String downloadFrom = intent.getStringExtra("download_from");
                cancelDownload(packageName, downloadFrom);
            } else if ("download.intent.action.DELETE_ALL_DOWNLOAD".equals(intent.getAction())) {
                String downloadFrom = intent.getStringExtra("download_from");
                deleteAllDownloads(downloadFrom);
            } else if ("download.intent.action.PAUSE_ALL_DOWNLOAD".equals(intent.getAction())) {
                String downloadFrom = intent.getStringExtra("download_from");
                pauseAllDownloads(downloadFrom);
            } else if ("download.intent.action.START_ALL_DOWNLOAD".equals(intent.getAction())) {
                String downloadFrom = intent.getStringExtra("download_from");
                startAllDownloads(downloadFrom);
            } else if ("download.intent.action.UPDATE_MARKET".equals(intent.getAction())) {
                String downloadurl = intent.getStringExtra("downloadurl");
                updateMarket(downloadurl);
            } else if ("download.intent.action.UPDATE_APK".equals(intent.getAction())) {
                String infoJson = intent.getStringExtra("update_info");
                Gson gson = new Gson();
                AppInfo info = gson.fromJson(infoJson, AppInfo.class);
                String downloadFrom = intent.getStringExtra("download_from");
                if (info.getName() != null) {
                    startUpdate(info, downloadFrom);
                }
            } else if ("download.intent.action.UPDATE_NOTIFICATION".equals(intent.getAction())) {
                String infoJson = intent.getStringExtra("update_info");
                Gson gson = new Gson();
                // Parses a JSON list of AppInfo, opens the download center, then starts an update
                // for each entry with a name.
                List<AppInfo> infos = gson.fromJson(infoJson, new TypeToken<List<AppInfo>>() {
                }.getType());
                String downloadFrom = intent.getStringExtra("download_from");
                openDownloadCenter();
                for (int i = 0; i < infos.size(); i++) {
                    if (infos.get(i).getName() != null) {
                        startUpdate(infos.get(i), downloadFrom);
                    }
                }
            } else if ("download.intent.action.MEMU_DOWNLOAD".equals(intent.getAction())) {
                String memu = intent.getStringExtra("memu");
                downloadMemuApp(memu);
            } else if ("download.intent.action.MEMU_PREINSTALL".equals(intent.getAction())) {
                String memu = intent.getStringExtra("memu");
                // A non-empty memu extra makes this action behave like MEMU_DOWNLOAD and return,
                // and the remaining extras are ignored.
                if (!TextUtils.isEmpty(memu)) {
                    downloadMemuApp(memu);
                    return super.onStartCommand(intent, flags, startId);
                }
                String packageName = intent.getStringExtra("packageName");
                String iconPath = intent.getStringExtra("iconPath");
                String appName = intent.getStringExtra("appName");
                String enableInstall = intent.getStringExtra("enableInstall");
                String versionCode = intent.getStringExtra("versionCode");
                // Only the exact text "true" enables installation. Anything else shows the
                // not-compatible toast, records the icon path and deletes it through FileDeleter.
                if (!TextUtils.isEmpty(enableInstall) && "true".equals(enableInstall)) {
                    if (!TextUtils.isEmpty(packageName)) {
                        // Computed before the duplicate check and sent as isUpdate, true when the
                        // package is already installed on the device.
                        boolean isUpdate = PackageUtils.isInstalled(packageName);
                        for (int i = 0; i < pendingPackages.size(); i++) {
                            // A repeated request for a pending package only updates its icon path
                            // and sends no second broadcast.
                            if (packageName.equals(pendingPackages.get(i))) {
                                preinstallIconPaths.put(packageName, iconPath);
                                return super.onStartCommand(intent, flags, startId);
                            }
                        }
                        pendingPackages.add(packageName);

                        Intent preinstallIntent = new Intent();
                        preinstallIntent.setAction("com.micrvovirt.predraginstall");
                        Bundle bundle = new Bundle();
                        bundle.putString("packageName", packageName);
                        bundle.putString("iconPath", iconPath);
                        bundle.putString("appName", appName);
                        bundle.putBoolean("isUpdate", isUpdate);
                        preinstallIntent.putExtras(bundle);
                        sendBroadcast(preinstallIntent);
                    } else {
                        // With install enabled but an empty package name, the empty name is
                        // removed from pendingPackages.
                        if (packageName != null) {
                            pendingPackages.remove(packageName);
                        }
                    }
                } else {
                    ToastUtils.show(getApplicationContext(), getString(R.string.memu_drag_install_not_compatible));
                    preinstallIconPaths.put(packageName, iconPath);
                    FileDeleter.deleteMapped(packageName, preinstallIconPaths, mainHandler);
                }
            } else if ("download.intent.action.MEMU_REMOVE_PREINSTALL".equals(intent.getAction())) {
                // Drops the package from pendingPackages, and sendRemoveBroadcast announces the
                // removal only if it is not installed.
                String packageName = intent.getStringExtra("packageName");
                if (pendingPackages != null) {
                    pendingPackages.remove(packageName);
                }
                sendRemoveBroadcast(packageName);
            } else if ("download.intent.action.MEMU_INSTALL".equals(intent.getAction())) {
                String path = intent.getStringExtra("sdkpath");
                String packageName = null;
                try {
                    DownloadInfo downloadInfo;
                    // An .xapk file is a zip archive whose manifest.json is parsed for package and
                    // name. A missing entry or unreadable archive throws into the catch below, and
                    // a null parse result logs and returns.
                    if (path.endsWith(".xapk")) {
                        downloadInfo = new DownloadInfo();
                        ZipFile zipFile = new ZipFile(path);
                        ZipEntry entry = zipFile.getEntry("manifest.json");
                        XAPKManifest xapkManifest = XapkManifestParser.parse(zipFile.getInputStream(entry), (int) entry.getSize());
                        zipFile.close();
                        if (xapkManifest != null) {
                            downloadInfo.setPath(path);
                            downloadInfo.setPackageName(xapkManifest.getPackage_name());
                            downloadInfo.setName(xapkManifest.getName());
                            downloadInfo.setModule("install-apk");
                            String versionCode = "-1";
                            try {
                                // The local is named versionCode but holds this app's versionName.
                                // A name of "2.1" gives downloadFrom "download_2.1", and a failed
                                // lookup gives "download_-1".
                                versionCode = getApplicationContext().getPackageManager().getPackageInfo("com.lorretra.download", 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            downloadInfo.setDownloadFrom("download_" + versionCode);
                        } else {
                            Log.e("zipFile", "xapk manifest parse failed");
                            return super.onStartCommand(intent, flags, startId);
                        }
                    } else {
                        // Plain APKs are read by buildInfoFromApk. On null the file is deleted,
                        // because nothing can install it.
                        downloadInfo = buildInfoFromApk(path, getApplicationContext());
                        if (downloadInfo == null) {
                            ToastUtils.show(getApplicationContext(), getString(R.string.memu_drag_install_not_compatible));
                            FileDeleter.deleteFileWithRetry(path, mainHandler);
                            return super.onStartCommand(intent, flags, startId);
                        }
                    }
                    packageName = downloadInfo.getPackageName();
                    if (!TextUtils.isEmpty(packageName)) {
                        // If the same package is already installing, the new drop and its icon are
                        // deleted instead of starting a second install.
                        for (int i = 0; i < installingPackages.size(); i++) {
                            if (packageName.equals(installingPackages.get(i))) {
                                FileDeleter.deleteFileWithRetry(path, mainHandler);
                                FileDeleter.deleteMapped(packageName, preinstallIconPaths, mainHandler);
                                return super.onStartCommand(intent, flags, startId);
                            }
                        }
                        installingPackages.add(packageName);
                        startInstallTask(downloadInfo);
                    }
                } catch (Exception e) {
                    // Any failure while reading or starting undoes the installingPackages entry,
                    // if the package was known, and deletes the dropped file and its icon.
                    if (packageName != null) {
                        installingPackages.remove(packageName);
                    }
                    ToastUtils.show(getApplicationContext(), getString(R.string.memu_drag_install_fail));
                    FileDeleter.deleteFileWithRetry(path, mainHandler);
                    FileDeleter.deleteMapped(packageName, preinstallIconPaths, mainHandler);
                    e.printStackTrace();
                }
            } else if ("download.intent.action.SYSTEM_INSTALL".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("packageName");
                // Only packages that are not installed are fetched, and downloadSystemApp ignores
                // names outside its three-entry mapping.
                if(!TextUtils.isEmpty(packageName)&&!PackageUtils.isInstalled(packageName)){
                    downloadSystemApp(packageName);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }



    public void sendRemoveBroadcast(String packageName) {
        // Empty names and installed packages produce no broadcast. Otherwise the premove action is
        // sent with the package name.
        if (TextUtils.isEmpty(packageName)) return;
        if (!PackageUtils.isInstalled(packageName)) {
            Intent intent = new Intent();
            intent.setAction("com.micrvovirt.premove");
            Bundle bundle = new Bundle();
            bundle.putString("packagename", packageName);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }



    private void dispatchDownload(AppInfo info, String from) {
        // The request id is the MD5 of the current time in milliseconds concatenated with the
        // Android id. It ties the report headers to the ad URL placeholders.
        String requestId = generateRequestId();
        String packageName;
        if (!"com.lorretra.adurl".equals(info.getPackageName())) {
            packageName = info.getPackageName();
        } else {
            packageName = info.getFrom();
        }
        // The key follows the adurl rule of startDownload. A key already pending, or a package
        // already installed, ends the call before anything is recorded.
        boolean waiting = false;
        for (int i = 0; i < pendingPackages.size(); i++) {
            if (packageName.equals(pendingPackages.get(i))) {
                waiting = true;
                break;
            }
        }
        if (waiting) {
            return;
        }
        if (PackageUtils.isInstalled(packageName)) {
            return;
        }
        pendingPackages.add(packageName);
        installingPackages.add(packageName);
        if (info.getDownloadUrl() != null && !TextUtils.isEmpty(info.getDownloadUrl())) {
            if (info.getDownloadUrl().startsWith("google:") || info.getDownloadUrl().startsWith("googles:")) {
                String url = info.getDownloadUrl().replaceFirst("google", "http");
                pendingPackages.remove(packageName);
                installingPackages.remove(packageName);
                AppRequests.reportHeader(PointEventUtils.getClickHeader(from, Codes.firstCode, info.getName(),
                        info.getPackageName(), info.getId(), "i18n-ad", "-1", requestId));
                openAdUrl(url, requestId);
            } else if (info.getDownloadUrl().startsWith("http:") || info.getDownloadUrl().startsWith("https")) {
                // For channels with this prefix, an http or https URL not ending in .apk is opened
                // as an ad link and reported with code 5. An .apk URL is marked i18n-apk, reported
                // with code 6 and downloaded, keeping the package in both lists.
                if (SystemUtils.getChannel().startsWith("cd5e")) {
                    if (!info.getDownloadUrl().endsWith(".apk")) {
                        pendingPackages.remove(packageName);
                        installingPackages.remove(packageName);
                        openAdUrl(info.getDownloadUrl(), requestId);
                        AppRequests.reportHeader(PointEventUtils.getClickHeader(from, "5", info.getName(),
                                info.getPackageName(), info.getId(), "i18n-ad", "-1", requestId));
                    } else {
                        info.setFrom("i18n-apk");
                        AppRequests.reportHeader(PointEventUtils.getClickHeader(from, "6", info.getName(),
                                info.getPackageName(), info.getId(), info.getFrom(), "-1", requestId));
                        startDownload(info, from);
                    }
                } else {
                    // Other channels always download and report code 6, using the header overload
                    // without a request id.
                    AppRequests.reportHeader(PointEventUtils.getClickHeader(from, "6", info.getName(),
                            info.getPackageName(), info.getId(), info.getFrom(), "-1"));
                    startDownload(info, from);
                }
            }
        } else {
            // Without a download URL the store's details page for the package opens, the click is
            // reported, and the package leaves both lists.
            Uri uri = Uri.parse("market://details?id=" + info.getPackageName());
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            AppRequests.reportHeader(PointEventUtils.getClickHeader(from, Codes.firstCode, info.getName(),
                    info.getPackageName(), info.getId(), "i18n-gp", "-1", requestId));
            pendingPackages.remove(packageName);
            installingPackages.remove(packageName);
        }
        appInfoCache.put(packageName, info);
    }

    /**
     * Cancels every update task, active ones with true and then all-map entries with false, and
     * then every download task the same way. All four maps end up empty. A remove broadcast goes
     * out for each download key in each map, so a key in both maps triggers it twice.
     */
    private void deleteAllDownloads(String downloadFrom) {
        for (Map.Entry<String, UpdateTask> entry : activeUpdateTasks
                .entrySet()) {
            entry.getValue().cancel(downloadFrom, true);
            activeUpdateTasks.remove(entry.getKey());
        }

        for (Map.Entry<String, UpdateTask> entry : allUpdateTasks
                .entrySet()) {
            entry.getValue().cancel(downloadFrom, false);
            allUpdateTasks.remove(entry.getKey());
        }

        for (Map.Entry<String, DownloadTask> entry : activeTasks.entrySet()) {
            sendRemoveBroadcast(entry.getKey());
            entry.getValue().cancel(downloadFrom, true);
            activeTasks.remove(entry.getKey());
        }
        for (Map.Entry<String, DownloadTask> entry : allTasks.entrySet()) {
            sendRemoveBroadcast(entry.getKey());
            entry.getValue().cancel(downloadFrom, false);
            allTasks.remove(entry.getKey());
        }
    }

    /**
     * 查询应用程序的启动Activity
     */
    public static List<ResolveInfo> queryLauncherActivities(Context context, String packageName) {
        // Returns an empty list when the package is not installed or has no launcher activity,
        // which is the test sendPreDownloadBroadcast relies on.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // 为了防止出现包名相同，在一个应用程序下，有多个activity，这里加了限制指定的包名
        intent.setPackage(packageName);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        // 如果多个应用出现在一个包名下，只取一个就可以了，防止重复调起
        if (resolveInfos.size() > 1) {
            // Removes from the end down to index 1 so the remaining indices stay valid. With three
            // entries it removes index 2, then index 1, and keeps the first.
            for (int i = resolveInfos.size() - 1; i >= 1; i--) {
                resolveInfos.remove(i);
            }
        }
        return resolveInfos;
    }

    private static String getAndroidId() {
        // Reads the android_id key through Settings.System. A value made only of digits is
        // replaced by the first 16 hex characters of its MD5, so "12345" yields a 16-character
        // hash prefix. Other values are returned unchanged.
        String androidId = Settings.System.getString(DownloadApplication.getAppContext().getContentResolver(), "android_id");
        if (isNumeric(androidId)) {
            androidId = md5Hex(androidId);
            if (androidId != null && !TextUtils.isEmpty(androidId)) {
                androidId = androidId.substring(0, 16);
            } else {
                androidId = "";
            }
        }
        return androidId;
    }

    private static String getCip() {
        // Returns "-1" when DownloadApplication has no client IP, which isCipInvalid checks before
        // use.
        return DownloadApplication.getClientIp();
    }

    private static String generateRequestId() {
        return md5Hex(System.currentTimeMillis() + getAndroidId());
    }

    private static String getGaid() {
        return DownloadApplication.getAdvertisingId();
    }

    /**
     * Receives package added and removed broadcasts. It is created and registered in onCreate and
     * unregistered in onDestroy.
     */
    PackageInstallReceiver packageInstallReceiver;

    private void ensureBound() {
        // Rebinds both services if either proxy is null, so a connected peer is bound again too.
        if (marketBinder == null || launcherBinder == null) {
            bindServices();
        }
    }

    /**
     * 发送事件给前端
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendEvent(DownloadMessageEvent e) {
        // Runs on the main thread for every EventBus event, calling bindServices each time and
        // then forwarding the event to each connected proxy. A RemoteException from one peer does
        // not stop delivery to the other, and events are dropped for a peer whose proxy is null.
        bindServices();
        try {
            if (marketBinder != null) {
                marketBinder.sendEvent(e);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        try {
            if (launcherBinder != null) {
                launcherBinder.sendEvent(e);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    public DownloadInfo buildInfoFromApk(String apkPath, Context context) {
        DownloadInfo downloadInfo = new DownloadInfo();
        PackageManager pm = context.getPackageManager();
        // Parses the archive without installing it. Setting sourceDir and publicSourceDir to the
        // file lets getApplicationLabel load the label from the uninstalled APK's resources.
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (pkgInfo != null) {
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            try {
                String appName = pm.getApplicationLabel(appInfo).toString();
                downloadInfo.setPath(apkPath);
                downloadInfo.setPackageName(appInfo.packageName);
                downloadInfo.setName(appName);
                downloadInfo.setModule("install-apk");
                String versionCode = "-1";
                try {
                    versionCode = getApplicationContext().getPackageManager().getPackageInfo("com.lorretra.download", 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                downloadInfo.setDownloadFrom("download_" + versionCode);
            } catch (OutOfMemoryError e) {
                Log.e("ApkIconLoader", e.toString());
            }
        } else {
            // When the archive cannot be parsed, this method shows the not-compatible toast,
            // deletes the file and returns null. The MEMU_INSTALL caller then repeats the toast
            // and deletion.
            ToastUtils.show(getApplicationContext(), getString(R.string.memu_drag_install_not_compatible));
            FileDeleter.deleteFileWithRetry(apkPath, mainHandler);
            return null;
        }
        return downloadInfo;
    }
}
