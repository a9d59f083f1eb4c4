package com.lorretra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorretra.download.bean.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.download.DownloadInfoDao;
import stubs.Host;
import stubs.MarketServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadJobsTest {
    private Application app;
    private MarketServer server;
    private ServiceController<DownloadService> service;
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = Host.start();
        server = Host.server();
        server.reports.clear();
        server.throttle = 0;
        service = Host.service();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** Writes an app file of the given size into the server's folder. */
    static File app(String packageName, int size) throws IOException {
        File f = new File(Host.apps(), packageName + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] b = new byte[size];
            new Random(1).nextBytes(b);
            zip.write(b);
        }
        return f;
    }

    static String appInfo(String packageName, String url) {
        return "{\"name\":\"" + packageName + "\",\"packageName\":\"" + packageName + "\",\"downloadUrl\":\"" + url
                + "\",\"versionName\":\"1.0\",\"from\":\"market\"}";
    }

    private void command(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void startDownload(String packageName, String url) {
        command("download.intent.action.START_DOWNLOAD", "app_info", appInfo(packageName, url), "download_from", "market_2.2");
    }

    private boolean reported(String op, String type, String packageName) {
        synchronized (server.reports) {
            return server.reports.stream().anyMatch(r -> r.contains("\"op\":\"" + op + "\"") && r.contains("\"type\":\"" + type + "\"")
                    && r.contains(packageName));
        }
    }

    @Test
    public void appStartAsksTheServerForTheClientIp() {
        assertTrue(Host.runUntil(10000, () -> !DownloadApplication.getClientIp().equals("-1")));
        assertEquals("127.0.0.1", DownloadApplication.getClientIp());
        assertTrue(Host.runUntil(5000, () -> !DownloadApplication.getAdvertisingId().equals("-1")));
    }

    @Test
    public void startDownloadFetchesReportsAndInstalls() throws IOException {
        File file = app("com.example.notes", 300000);
        startDownload("com.example.notes", server.url() + "files/" + file.getName());
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.notes:6")));
        assertTrue(Host.events.contains("com.example.notes:2"));
        assertTrue(Host.events.contains("com.example.notes:5"));
        assertTrue(reported("download", "1", "com.example.notes"));
        assertTrue(reported("download", "2", "com.example.notes"));
        assertTrue(Host.runUntil(5000, () -> reported("setup", "2", "com.example.notes")));
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        assertTrue(Host.runUntil(5000, () -> !wm.getViews().isEmpty()));
        View window = wm.getViews().get(wm.getViews().size() - 1);
        assertEquals("com.example.notes installed", ((TextView) window.findViewById(R.id.contentTextView)).getText().toString());
        assertTrue(DownloadInfoDao.getInstance().exists("com.example.notes"));
    }

    @Test
    public void aFileTheServerLacksEndsInTheErrorToast() {
        startDownload("com.example.missing", server.url() + "files/com.example.missing.apk");
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.missing:1")));
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertTrue(reported("download", "4", "com.example.missing"));
    }

    @Test
    public void pauseKeepsTheBytesAndResumeAsksForTheRest() throws IOException {
        File file = app("com.example.big", 8000000);
        server.throttle = 4000000;
        startDownload("com.example.big", server.url() + "files/" + file.getName());
        assertTrue(Host.runUntil(10000, () -> Host.events.contains("com.example.big:3")));
        command("download.intent.action.PAUSE_DOWNLOAD", "packageName", "com.example.big", "download_from", "market_2.2");
        assertTrue(Host.runUntil(10000, () -> Host.events.contains("com.example.big:4")));
        assertTrue(reported("download", "5", "com.example.big"));
        DownloadInfo kept = DownloadInfoDao.getInstance().queryByPackageName("com.example.big");
        assertTrue(kept.getCompleteSize() > 0 && kept.getCompleteSize() < file.length());
        server.throttle = 0;
        server.ranges.clear();
        command("download.intent.action.RESUME_DOWNLOAD", "packageName", "com.example.big", "download_from", "market_2.2");
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.big:6")));
        assertNotEquals("com.example.big.apk bytes=0-", server.ranges.get(0).replace("-1.0-market", ""));
    }

    @Test
    public void cancelDropsTheTaskTheRecordAndTheFile() throws IOException {
        File file = app("com.example.gone", 8000000);
        server.throttle = 4000000;
        startDownload("com.example.gone", server.url() + "files/" + file.getName());
        assertTrue(Host.runUntil(10000, () -> Host.events.contains("com.example.gone:3")));
        command("download.intent.action.CANCEL_DOWNLOAD", "packageName", "com.example.gone", "download_from", "market_2.2");
        assertFalse(DownloadService.allTasks.containsKey("com.example.gone"));
        assertTrue(Host.runUntil(15000, () -> reported("download", "3", "com.example.gone")
                && DownloadInfoDao.getInstance().exists("com.example.gone")));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.micrvovirt.premove".equals(i.getAction())));
    }
}
