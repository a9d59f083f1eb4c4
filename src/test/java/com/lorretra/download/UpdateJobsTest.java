/*
 * Drives the download service's update commands against the local MarketServer. Each test sends an
 * intent action through command(), then polls with Host.runUntil, which advances the main looper,
 * until one of two things happens. Either the market's receiver has recorded the expected
 * package:status event in Host.events, or a report has reached the server. The tests cover a
 * silent update, a body without length, a missing file, no network, a two-app notification batch
 * and the market's own update.
 */
package com.lorretra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.Host;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateJobsTest extends JobTest {
    /**
     * Every update command here carries its JSON under update_info, with download_from set to
     * market_2.2.
     */
    private void update(String action, String json) {
        command(action, "update_info", json, "download_from", "market_2.2");
    }

    @Test
    public void updateApkFetchesAndInstallsSilently() throws IOException {
        File f = app("com.example.upd", 30000);
        update("download.intent.action.UPDATE_APK", appInfo("com.example.upd", server.url() + "files/" + f.getName()));
        // Waits up to 30 s for status 6 from the market's receiver, then checks that statuses 2
        // and 5 were seen too.
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.upd:6")));
        assertTrue(Host.events.contains("com.example.upd:2") && Host.events.contains("com.example.upd:5"));
        assertTrue(Host.runUntil(5000, () -> reported("setup", "5", "com.example.upd")));
        // MarketServer logs each Range header with the file name. bytes=0- shows the fetch asked
        // for the file from offset 0.
        assertTrue(server.ranges.contains("com.example.upd.apk bytes=0-"));
    }

    @Test
    public void anUpdateWithoutALengthEndsWithTheStream() throws IOException {
        File f = app("com.example.updc", 30000);
        // The chunked path sends no Content-Length, so the client learns the end only when the
        // stream closes.
        update("download.intent.action.UPDATE_APK", appInfo("com.example.updc", server.url() + "chunked/" + f.getName()));
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.updc:6")));
    }

    @Test
    public void anUpdateThatKeepsFailingGivesUp() {
        // none.apk is not in the server's folder, so every attempt gets 404. The test waits for
        // status 1, then a download report with 4, then an empty task list.
        update("download.intent.action.UPDATE_APK", appInfo("com.example.updx", server.url() + "files/none.apk"));
        assertTrue(Host.runUntil(20000, () -> Host.events.contains("com.example.updx:1")));
        assertTrue(Host.runUntil(5000, () -> reported("download", "4", "com.example.updx")));
        assertTrue(Host.runUntil(5000, () -> DownloadService.allUpdateTasks.isEmpty()));
    }

    @Test
    public void updateWithoutNetworkShowsTheToast() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network means no connection. The toast and the empty task list show the
        // update was refused without a task being queued.
        shadowOf(cm).setActiveNetworkInfo(null);
        update("download.intent.action.UPDATE_APK", appInfo("com.example.off", server.url() + "files/none.apk"));
        assertEquals(app.getString(R.string.network_error_text), ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadService.allUpdateTasks.isEmpty());
    }

    @Test
    public void updateNotificationOpensTheDownloadCenterAndRunsBoth() throws IOException {
        File a = app("com.example.ua", 20000);
        File b = app("com.example.ub", 20000);
        // UPDATE_NOTIFICATION takes a JSON array, so the two app infos are joined by hand into
        // one.
        update("download.intent.action.UPDATE_NOTIFICATION", "[" + appInfo("com.example.ua", server.url() + "files/" + a.getName())
                + "," + appInfo("com.example.ub", server.url() + "files/" + b.getName()) + "]");
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals("market.intent.action.DOWNLOAD_CENTER", center.getAction());
        assertEquals("com.lorretra.market", center.getComponent().getPackageName());
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.ua:6") && Host.events.contains("com.example.ub:6")));
    }

    @Test
    public void updateMarketFetchesNotifiesAndInstalls() throws IOException {
        File f = app("market", 40000);
        // A stale 100000-byte file sits where the market update is saved. The length check below
        // shows the download replaced it rather than keeping or appending to it.
        Files.write(new File("sdcard/Download/Market.apk").toPath(), new byte[100000]);
        command("download.intent.action.UPDATE_MARKET", "downloadurl", server.url() + "files/" + f.getName());
        assertTrue(Host.runUntil(20000, () -> reported("download", "2", "update")));
        assertEquals(f.length(), new File("sdcard/Download/Market.apk").length());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(Host.runUntil(10000, () -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "下载完成".equals(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT))));
        assertEquals(R.drawable.notification_icon, shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId());
    }
}
