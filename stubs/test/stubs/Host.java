package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorretra.download.DownloadService;
import app.download.InstallTask;
import com.lorretra.download.core.IdProvider;
import com.lorretra.download.event.DownloadMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device around the app, set up in Robolectric (the host is Android, not rebuilt here): the
 * market server stand-in and the app's setting that points at it, the market and launcher apps
 * whose bound service receives the download events, MediaStore's downloads, the folders the code
 * names, READ_PHONE_STATE, an IMEI, Settings.Secure android_id, the providers' calling package, and a
 * signing certificate on each package it sets up, as every package on a device has.
 * Run inside a test with @LazyApplication(ON), so the settings are in place before the app starts.
 */
public class Host {
    public static final String IMEI = "867530912345678";
    private static MarketServer server;
    private static File apps;
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** The subject of the certificate that signs the app, the market and the launcher. */
    private static final String SIGNER = "CN=Lorretra, OU=Apps, O=Lorretra";
    private static final Map<String, Signature> signatures = new HashMap<>();

    /** One server for the whole run: the app's Retrofit clients keep the first address they get. */
    public static synchronized MarketServer server() throws IOException {
        if (server == null) {
            String dir = System.getProperty("apps", "");
            apps = dir.isEmpty() ? Files.createTempDirectory("apps").toFile() : new File(dir);
            server = new MarketServer(apps);
        }
        return server;
    }

    public static File apps() throws IOException {
        server();
        return apps;
    }

    /** Sets the device up and starts the app; answers the application. */
    public static Application start() throws IOException, InterruptedException {
        ShadowSystemProperties.override("persist.lorretra.baseurl", server().url());
        for (String dir : new String[]{"/data/data/com.lorretra.download", "/sdcard/Download/anrTest", "sdcard/Download"}) {
            new File(dir).mkdirs();
        }
        Application app = RuntimeEnvironment.getApplication();
        // On a device a package's signatures come from the certificate its APK was signed with.
        // Here a keytool certificate for SIGNER is written straight into the app's package info,
        // as installSigned does for other packages.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{signature(SIGNER)};
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        // On a device Settings.System hands android_id on to Settings.Secure; Robolectric keeps two maps.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        IdProvider ids = Robolectric.setupContentProvider(IdProvider.class, "com.lorretra.download.idprovider");
        shadowOf(ids).setCallingPackage("com.lorretra.download");
        Robolectric.setupContentProvider(MediaDownloads.class, "media");
        installClient(app, "com.lorretra.market");
        installClient(app, "com.lorretra.launcher2");
        // A new device: no window left up, no task left from an earlier run in this process.
        ReflectionHelpers.setStaticField(InstallTask.class, "sShowing", false);
        // EventBus's main-thread poster stays "active" forever if the last test's looper dropped its message.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        DownloadService.pendingPackages.clear();
        DownloadService.installingPackages.clear();
        DownloadService.allTasks.clear();
        DownloadService.activeTasks.clear();
        DownloadService.allUpdateTasks.clear();
        DownloadService.activeUpdateTasks.clear();
        events.clear();
        return app;
    }

    /** Installs the market or the launcher, with a launch activity and the bound event service. */
    private static void installClient(Application app, String packageName) throws IOException, InterruptedException {
        installSigned(app, packageName, SIGNER);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        Intent bind = new Intent().setPackage(packageName).setAction("com.lorretra.download.IDownloadAidlInterface");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(packageName, packageName + ".Events"), new EventReceiver(packageName));
    }

    /** Installs a package signed by a certificate of the given subject. */
    public static void installSigned(Application app, String packageName, String subject) throws IOException, InterruptedException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signature(subject)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A certificate of the given subject, made once with the JDK's keytool. */
    private static synchronized Signature signature(String subject) throws IOException, InterruptedException {
        if (!signatures.containsKey(subject)) {
            File dir = Files.createTempDirectory("cert").toFile();
            String ks = new File(dir, "ks").getPath(), cert = new File(dir, "cert").getPath();
            for (String cmd : new String[]{"-genkeypair -keyalg RSA -dname", "-exportcert -file " + cert}) {
                List<String> args = new ArrayList<>(List.of(("keytool " + cmd).split(" ")));
                if (cmd.startsWith("-gen")) args.add(subject);
                args.addAll(List.of("-alias", "a", "-keystore", ks, "-storepass", "secret123"));
                if (new ProcessBuilder(args).start().waitFor() != 0) throw new IOException("keytool " + cmd + " failed");
            }
            signatures.put(subject, new Signature(Files.readAllBytes(new File(cert).toPath())));
        }
        return signatures.get(subject);
    }

    public static ServiceController<DownloadService> service() {
        return Robolectric.buildService(DownloadService.class).create();
    }

    /** Runs the main looper for the given time, its clock keeping pace with the real one. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            long before = System.currentTimeMillis();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            // On a device the main looper runs by itself. Robolectric's runs only when idled, so
            // each pass idles it by the real time just slept, and posted delays fall due at about
            // their real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean runUntil(long millis, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(20);
        }
        return true;
    }

    /** The market's or launcher's bound service: reads each event as the Proxy writes it. */
    static class EventReceiver extends Binder {
        private final String packageName;

        EventReceiver(String packageName) {
            this.packageName = packageName;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.lorretra.download.IDownloadAidlInterface");
            if (data.readInt() != 0) {
                DownloadMessageEvent e = DownloadMessageEvent.CREATOR.createFromParcel(data);
                String line = packageName + " event: " + e.getPackageName() + " status=" + e.getStatus()
                        + " percent=" + e.getPercent() + " progress=" + e.getProgressText()
                        + (e.isRemoved() ? " removed" : "");
                if (packageName.equals("com.lorretra.market")) events.add(e.getPackageName() + ":" + e.getStatus() + (e.isRemoved() ? ":removed" : ""));
                System.out.println(line);
            }
            reply.writeNoException();
            return true;
        }
    }
}
