/*
 * Base class for the job tests. setUp gets the application, the server and a created
 * DownloadService from Host, and clears what an earlier test left; tearDown destroys the service.
 * The helpers write app files where the server serves them, build the app_info JSON, send intents
 * as numbered start commands and search the reports the server received.
 */
package com.lorretra.download;


import android.app.Application;
import android.content.Intent;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.Host;
import stubs.MarketServer;

/**
 * A job run as Android runs it: the device and its stand-ins set up, DownloadService created.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class JobTest {
    protected Application app;
    protected MarketServer server;
    protected ServiceController<DownloadService> service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        server = Host.server();
        // Clearing reports and releasing any hold keeps a previous test's leftovers from
        // satisfying reported or stalling downloads.
        server.reports.clear();
        server.release();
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
            // Level 0 stores the random bytes uncompressed, so the file is a little over the
            // requested size. Seed 1 makes the content identical on every run.
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] b = new byte[size];
            new Random(1).nextBytes(b);
            zip.write(b);
        }
        return f;
    }

    static String appInfo(String packageName, String url) {
        // Built by concatenation with no escaping, so the name and URL must not contain quotes or
        // backslashes.
        return "{\"name\":\"" + packageName + "\",\"packageName\":\"" + packageName + "\",\"downloadUrl\":\"" + url
                + "\",\"versionName\":\"1.0\",\"from\":\"market\"}";
    }

    protected void command(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras come as key and value pairs; an odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // Each command gets the next start id, as every startService call would. A new test
        // instance starts again at 1.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    protected void startDownload(String packageName, String url) {
        command("download.intent.action.START_DOWNLOAD", "app_info", appInfo(packageName, url), "download_from", "market_2.2");
    }

    protected boolean reported(String op, String type, String packageName) {
        // Plain substring tests on the report text, so the package name may match anywhere in the
        // report.
        return server.reports.stream().anyMatch(r -> r.contains("\"op\":\"" + op + "\"") && r.contains("\"type\":\"" + type + "\"")
                && r.contains(packageName));
    }

}
