/*
 * Boots the app through Host, then reads the file named by the shell system property line by line.
 * It skips blank and # lines and replaces ${server} with the server URL. throttle, setprop, sleep,
 * click and content lines are handled directly, and a second word of start builds Main2Activity.
 * Any other line becomes an Intent: startservice lines go to DownloadService, and the rest are
 * broadcast. After each line, settle runs the main looper in 50 ms steps, and report prints only
 * what is new since its last check, tracking counters or sets for toasts, broadcasts, started
 * activities, notifications, windows and PM_LOG lines. A line that throws is printed and the run
 * goes on.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorretra.download.DownloadService;
import com.lorretra.download.Main2Activity;
import com.lorretra.download.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs the app in its host (Robolectric) with the stand-ins, then plays a file of device
 * shell lines (-Dshell=FILE) into it, printing what comes back. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
    private Application app;
    private ServiceController<DownloadService> service;
    private Activity activity;
    private int startId, toasts, broadcasts, pmLines;
    private final Set<View> windows = new HashSet<>();
    private final Set<Integer> notifications = new HashSet<>();

    @Test
    public void start() throws Exception {
        app = Host.start();
        System.out.println("server: " + Host.server().url() + " (apps from " + Host.apps() + ")");
        service = Host.service();
        File pm = new File(System.getenv().getOrDefault("PM_LOG", "pm-installs.log"));
        pmLines = pm.exists() ? Files.readAllLines(pm.toPath()).size() : 0;
        Host.run(1500);
        System.out.println("app started: client ip " + com.lorretra.download.DownloadApplication.getClientIp()
                + ", advertising id " + com.lorretra.download.DownloadApplication.getAdvertisingId());
        for (String line : Files.readAllLines(new File(System.getProperty("shell")).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("$ " + line);
            try {
                play(split(line.replace("${server}", Host.server().url())));
            } catch (RuntimeException e) {
                System.out.println("  failed: " + e);
            }
            settle(1000);
        }
        settle(2000);
        service.destroy();
    }

    private void play(List<String> args) throws Exception {
        String cmd = args.get(0);
        if (cmd.equals("throttle")) {
            if (args.get(1).equals("0")) Host.server().release();
            else Host.server().hold(Long.parseLong(args.get(1)));
        } else if (cmd.equals("setprop")) {
            ShadowSystemProperties.override(args.get(1), args.get(2));
        } else if (cmd.equals("sleep")) {
            settle((long) (Double.parseDouble(args.get(1)) * 1000));
        } else if (cmd.equals("click")) {
            activity.findViewById(app.getResources().getIdentifier(args.get(1), "id", app.getPackageName())).performClick();
        } else if (cmd.equals("content")) {
            Cursor c = app.getContentResolver().query(Uri.parse(args.get(args.indexOf("--uri") + 1)), null, null, null, null);
            if (c == null) {
                System.out.println("  no result");
                return;
            }
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder("  Row: " + c.getPosition());
                for (int i = 0; i < c.getColumnCount(); i++) row.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                System.out.println(row);
            }
            c.close();
        } else if (args.get(1).equals("start")) {
            activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
            System.out.println("  activity shown: " + activity.getComponentName().flattenToShortString());
        } else {
            Intent intent = new Intent(args.get(args.indexOf("-a") + 1));
            for (int i = 2; i < args.size(); i++) {
                if (args.get(i).equals("--es")) intent.putExtra(args.get(i + 1), args.get(i + 2));
                if (args.get(i).equals("-d")) intent.setData(Uri.parse(args.get(i + 1)));
                if (args.get(i).equals("--connected")) intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            }
            if (args.get(1).equals("startservice")) {
                service.withIntent(intent).startCommand(0, ++startId);
            } else {
                app.sendBroadcast(intent);
            }
        }
    }

    /** Runs the main looper for the time given, printing what the app shows or sends. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Host.run(50);
            report();
        } while (System.currentTimeMillis() < end);
    }

    private void report() throws Exception {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            Intent i = sent.get(broadcasts);
            System.out.println("  broadcast: " + i.getAction() + (i.getExtras() == null ? "" : " " + i.getExtras()));
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + started.getAction() + " " + started.getData() + " " + started.getPackage());
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String text = n.extras.getString(Notification.EXTRA_TEXT) + " progress " + n.extras.getInt(Notification.EXTRA_PROGRESS);
            if (notifications.add(text.hashCode())) System.out.println("  notification: " + text);
        }
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            if (windows.add(v)) {
                TextView content = v.findViewById(R.id.contentTextView);
                System.out.println("  window: " + (content == null ? v : content.getText()));
            }
        }
        File pm = new File(System.getenv().getOrDefault("PM_LOG", "pm-installs.log"));
        if (pm.exists()) {
            List<String> lines = Files.readAllLines(pm.toPath());
            for (; pmLines < lines.size(); pmLines++) System.out.println("  " + lines.get(pmLines));
        }
    }

    private static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) out.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        return out;
    }
}
