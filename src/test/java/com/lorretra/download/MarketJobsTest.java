/*
 * Covers the market-side commands: MEMU_DOWNLOAD for an app file, for a channel-specific app, for
 * an ad link and for an entry without a URL, plus SYSTEM_INSTALL, the change report and
 * DownloadService's private URL-rewriting helpers. App details are JSON files named by id in the
 * server folder. Outcomes are read from Host.events, the server's reports and the activities the
 * application started.
 */
package com.lorretra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.Host;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class MarketJobsTest extends JobTest {
    private void detail(String id, String json) throws IOException {
        // Writes the detail JSON for an id as id.json beside the app files.
        Files.writeString(new File(Host.apps(), id + ".json").toPath(), json);
    }

    private Intent viewed() {
        // Polls up to 15 s for an activity start, then takes it off the queue; the result is null
        // if none came.
        Host.runUntil(15000, () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void memuDownloadOfAnHttpAppReportsTheClickAndInstalls() throws IOException {
        app("com.example.chess", 20000);
        // The memu value is colon-separated and starts with the package. The click is reported
        // with resourceType 6.
        command("download.intent.action.MEMU_DOWNLOAD", "memu", "com.example.chess:market:home");
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.chess:6")));
        assertTrue(Host.runUntil(5000, () -> server.reports.stream().anyMatch(r -> r.contains("\"resourceType\":\"6\"") && r.contains("com.example.chess"))));
    }

    @Test
    public void memuDownloadOfAnApkOnTheCd5eChannelInstalls() throws IOException {
        // With the channel overridden to one starting with cd5e, a bare package is enough, and the
        // report carries i18n-apk.
        ShadowSystemProperties.override("ro.lorretra.channel", "cd5e01");
        app("com.example.cd", 20000);
        command("download.intent.action.MEMU_DOWNLOAD", "memu", "com.example.cd");
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.cd:6")));
        assertTrue(Host.runUntil(5000, () -> server.reports.stream().anyMatch(r -> r.contains("i18n-apk"))));
    }

    @Test
    public void memuDownloadOfAnAdLinkOpensWhereItRedirects() throws IOException {
        detail("ad1", "{\"id\":\"9\",\"name\":\"Ad\",\"packageName\":\"com.example.ad\",\"downloadUrl\":\""
                + server.url().replaceFirst("http", "google") + "ad?pkg=com.example.ad&memu_gaid=gaid&memu_clickid=click\"}");
        command("download.intent.action.MEMU_DOWNLOAD", "memu", "ad1");
        Intent view = viewed();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.ad", view.getDataString());
        assertTrue(Host.runUntil(5000, () -> server.reports.stream().anyMatch(r -> r.contains("\"resourceType\":\"19\"") && r.contains("i18n-ad"))));
    }

    @Test
    public void memuDownloadWithoutUrlOpensTheMarketPage() throws IOException {
        detail("gp1", "{\"id\":\"8\",\"name\":\"Gp\",\"packageName\":\"com.example.gp\"}");
        command("download.intent.action.MEMU_DOWNLOAD", "memu", "gp1");
        assertEquals("market://details?id=com.example.gp", viewed().getDataString());
        assertTrue(Host.runUntil(5000, () -> server.reports.stream().anyMatch(r -> r.contains("i18n-gp"))));
    }

    @Test
    public void systemInstallAsksTheServerThenDownloads() throws IOException {
        File contacts = app("com.android.contacts", 20000);
        // The file is stored as Contacts.apk rather than under the package name, so the service
        // must learn it from the server before downloading.
        assertTrue(contacts.renameTo(new File(Host.apps(), "Contacts.apk")));
        command("download.intent.action.SYSTEM_INSTALL", "packageName", "com.android.contacts");
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.android.contacts:6")));
    }

    @Test
    public void reportChangeSendsTheClickReport() {
        command("download.intent.action.report_change_hou", "pkgName", "com.example.changed");
        assertTrue(Host.runUntil(10000, () -> server.reports.stream()
                .anyMatch(r -> r.contains("\"resourceType\":\"20\"") && r.contains("com.example.changed"))));
    }

    private static String call(String method, String url) {
        // Calls a private static DownloadService method that takes one String, by reflection.
        return ReflectionHelpers.callStaticMethod(DownloadService.class, method, ClassParameter.from(String.class, url));
    }

    @Test
    public void adUrlParametersAreRenamedFilledOrDropped() {
        // With adInfo null there is no advertising id to fill in, so memu_gaid is removed wherever
        // it appears.
        DownloadApplication.adInfo = null;
        assertEquals("http://a/b?x=1&y=2", call("replaceGaid", "http://a/b?x=1&memu_gaid=gaid&y=2"));
        assertEquals("http://a/b?x=1", call("replaceGaid", "http://a/b?x=1&memu_gaid=gaid"));
        // The client IP arrives asynchronously and starts as "-1", so it must be known before
        // replaceCip runs.
        assertTrue(Host.runUntil(10000, () -> !DownloadApplication.getClientIp().equals("-1")));
        // A memu_name=key parameter is taken out of its place and appended as key=value. Here
        // memu_cip=cip becomes cip followed by the client IP, after y=2. An empty key drops the
        // parameter outright.
        assertEquals("http://a/b?x=1&y=2&cip=127.0.0.1", call("replaceCip", "http://a/b?x=1&memu_cip=cip&y=2"));
        assertEquals("http://a/b?x=1&cip=127.0.0.1", call("replaceCip", "http://a/b?x=1&memu_cip=cip"));
        assertEquals("http://a/b?x=1", call("replaceCip", "http://a/b?x=1&memu_cip="));
        assertEquals("http://a/b?x=1&osver=" + android.os.Build.VERSION.RELEASE, call("replaceOsVersion", "http://a/b?x=1&memu_osver=osver"));
        assertEquals("http://a/b?x=1&y=2&aid=9774d56d682e549c", call("replaceAndroidId", "http://a/b?x=1&memu_androidid=aid&y=2"));
        // replaceClickId takes the value as its second argument, so memu_clickid=c becomes c=r1.
        assertEquals("http://a/b?x=1&c=r1", ReflectionHelpers.callStaticMethod(DownloadService.class, "replaceClickId",
                ClassParameter.from(String.class, "http://a/b?x=1&memu_clickid=c"), ClassParameter.from(String.class, "r1")));
    }
}
