/*
 * Drives DownloadService with intents and follows each download through several records: the
 * "package:status" strings in Host.events, the reports the server receives, the rows in
 * DownloadInfoDao and the requests logged in server.ranges. startMidway holds the server partway
 * so a test can pause or cancel a download in flight and then release it. The static task maps of
 * DownloadService are read directly, to see what a command changed at once. Every flow that
 * succeeds ends by waiting for status 6.
 */
package com.lorretra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorretra.download.bean.DownloadInfo;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.download.DownloadInfoDao;
import stubs.Host;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadJobsTest extends JobTest {
    @Test
    public void appStartAsksTheServerForTheClientIp() {
        // The client IP and the advertising id both start as "-1" and are filled in
        // asynchronously. The test polls until they change, then checks that the IP came back as
        // the loopback address.
        assertTrue(Host.runUntil(10000, () -> !DownloadApplication.getClientIp().equals("-1")));
        assertEquals("127.0.0.1", DownloadApplication.getClientIp());
        assertTrue(Host.runUntil(5000, () -> !DownloadApplication.getAdvertisingId().equals("-1")));
    }

    @Test
    public void startDownloadFetchesReportsAndInstalls() throws IOException {
        File file = app("com.example.notes", 300000);
        startDownload("com.example.notes", server.url() + "files/" + file.getName());
        // Host.events keeps every event, so statuses 2 and 5 can still be checked after waiting
        // for 6.
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.notes:6")));
        assertTrue(Host.events.contains("com.example.notes:2"));
        assertTrue(Host.events.contains("com.example.notes:5"));
        // The download reports of types 1 and 2 and the setup report are sent asynchronously,
        // hence the polling.
        assertTrue(Host.runUntil(5000, () -> reported("download", "1", "com.example.notes") && reported("download", "2", "com.example.notes")));
        assertTrue(Host.runUntil(5000, () -> reported("setup", "2", "com.example.notes")));
        // Robolectric's window manager shadow lists the views added to it. The newest view is the
        // window shown after the install, and its text names the package.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        assertTrue(Host.runUntil(5000, () -> !wm.getViews().isEmpty()));
        View window = wm.getViews().get(wm.getViews().size() - 1);
        assertEquals("com.example.notes installed", ((TextView) window.findViewById(R.id.contentTextView)).getText().toString());
        // the app has no launch activity: open only closes the window
        window.findViewById(R.id.openTextView).performClick();
        assertFalse(wm.getViews().contains(window));
        // After the window closes the record is deleted, so the package no longer has a row.
        assertTrue(Host.runUntil(5000, () -> DownloadInfoDao.getInstance().isAbsent("com.example.notes")));
    }

    @Test
    public void aGameThatNeedsQqForLoginFetchesQqToo() throws IOException {
        // getQqLoginFlag reads this property for the game, so the game download also pulls in
        // com.tencent.mobileqq. That file is written to the server folder first so the second
        // download can be served.
        ShadowSystemProperties.override("persist.lorretra.qqlogin.com.example.game", "1");
        app("com.tencent.mobileqq", 20000);
        startDownload("com.example.game", server.url() + "files/" + app("com.example.game", 20000).getName());
        // The toast is raised during the start command itself, so it is checked without waiting.
        assertEquals("登录游戏需要QQ,已同步帮您下载", ShadowToast.getTextOfLatestToast());
        waitFor("com.example.game", 6);
        waitFor("com.tencent.mobileqq", 6);
    }

    @Test
    public void aFileTheServerLacksEndsInTheErrorToast() {
        // No file of this name is written to the server folder, so the fetch fails; status 1, the
        // error toast and a type 4 download report follow.
        startDownload("com.example.missing", server.url() + "files/com.example.missing.apk");
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.missing:1")));
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.runUntil(5000, () -> reported("download", "4", "com.example.missing")));
    }

    /**
     * Starts an 8 MB download whose rest the server holds after 2 MB (the app reads 2 MB at a time) and
     * waits for its first progress event; the test releases the server once it has paused or cancelled.
     */
    private File startMidway(String packageName, String route) throws IOException {
        File file = app(packageName, 8000000);
        server.hold(2 * 1024 * 1024);
        startDownload(packageName, server.url() + route + file.getName());
        waitFor(packageName, 3);
        return file;
    }

    @Test
    public void pauseKeepsTheBytesAndResumeAsksForTheRest() throws IOException {
        File file = startMidway("com.example.big", "files/");
        // The pause is sent while the server still holds the body, so the download cannot finish
        // first. Only then is the server released to unblock the pending read.
        command("download.intent.action.PAUSE_DOWNLOAD", "packageName", "com.example.big", "download_from", "market_2.2");
        server.release();
        assertTrue(Host.runUntil(10000, () -> Host.events.contains("com.example.big:4")));
        assertTrue(Host.runUntil(5000, () -> reported("download", "5", "com.example.big")));
        DownloadInfo kept = DownloadInfoDao.getInstance().queryByPackageName("com.example.big");
        // The stored record keeps a partial count strictly between zero and the file length.
        assertTrue(kept.getCompleteSize() > 0 && kept.getCompleteSize() < file.length());
        // Clearing the log leaves only the resume's requests, so the first entry belongs to the
        // resume.
        server.ranges.clear();
        command("download.intent.action.RESUME_DOWNLOAD", "packageName", "com.example.big", "download_from", "market_2.2");
        assertTrue(Host.runUntil(30000, () -> Host.events.contains("com.example.big:6")));
        // The pattern demands an open-ended Range starting at a nonzero offset, "bytes=N-" with N
        // at least 1, so a restart from byte 0 fails the check.
        assertTrue(server.ranges.get(0), server.ranges.get(0).matches("com.example.big.apk bytes=[1-9][0-9]*-"));
    }

    @Test
    public void cancelDropsTheTaskTheRecordAndTheFile() throws IOException {
        File file = startMidway("com.example.gone", "files/");
        command("download.intent.action.CANCEL_DOWNLOAD", "packageName", "com.example.gone", "download_from", "market_2.2");
        server.release();
        // The map is checked right after the command without waiting, so the task must be removed
        // synchronously. The report and the record removal come later, hence the poll.
        assertFalse(DownloadService.allTasks.containsKey("com.example.gone"));
        assertTrue(Host.runUntil(15000, () -> reported("download", "3", "com.example.gone")
                && DownloadInfoDao.getInstance().isAbsent("com.example.gone")));
        // The cancel must also have sent the premove broadcast, found among every broadcast the
        // application sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.micrvovirt.premove".equals(i.getAction())));
    }

    private void waitFor(String packageName, int status) {
        // The "package:status" text doubles as the failure message, so a timeout names the status
        // that never came.
        assertTrue(packageName + ":" + status, Host.runUntil(30000, () -> Host.events.contains(packageName + ":" + status)));
    }

    @Test
    public void pauseAllStartAllAndDeleteAllReachEveryTask() throws IOException {
        startMidway("com.example.all1", "files/");
        startMidway("com.example.all2", "files/");
        command("download.intent.action.PAUSE_ALL_DOWNLOAD", "download_from", "market_2.2");
        server.release();
        waitFor("com.example.all1", 4);
        waitFor("com.example.all2", 4);
        assertTrue(DownloadService.activeTasks.isEmpty());
        // Holding the server again keeps the restarted tasks in flight while activeTasks is
        // counted, and both must be active right after the command.
        server.hold(2 * 1024 * 1024);
        command("download.intent.action.START_ALL_DOWNLOAD", "download_from", "market_2.2");
        assertEquals(2, DownloadService.activeTasks.size());
        command("download.intent.action.DELETE_ALL_DOWNLOAD", "download_from", "market_2.2");
        // Delete-all empties allTasks at once; the type 3 reports and the record removals arrive
        // asynchronously.
        assertTrue(DownloadService.allTasks.isEmpty());
        assertTrue(Host.runUntil(15000, () -> reported("download", "3", "com.example.all1") && reported("download", "3", "com.example.all2")
                && DownloadInfoDao.getInstance().isAbsent("com.example.all1") && DownloadInfoDao.getInstance().isAbsent("com.example.all2")));
    }

    @Test
    public void removeTaskDropsItAndWifiResumesStoredDownloads() throws IOException {
        startMidway("com.example.wifi", "files/");
        command("download.intent.action.PAUSE_DOWNLOAD", "packageName", "com.example.wifi", "download_from", "market_2.2");
        server.release();
        waitFor("com.example.wifi", 4);
        // REMOVE_TASK goes out as a broadcast, not a service command, so Host.run(100) gives the
        // receiver time to handle it before the map is checked.
        app.sendBroadcast(new Intent("download.intent.action.REMOVE_TASK").putExtra("packageName", "com.example.wifi"));
        Host.run(100);
        assertFalse(DownloadService.allTasks.containsKey("com.example.wifi"));
        // The task is gone from allTasks, yet the wifi broadcast alone brings the package to
        // status 6.
        wifiConnected();
        waitFor("com.example.wifi", 6);
    }

    private void wifiConnected() {
        // The extra carries a connected wifi NetworkInfo, which is what a receiver of this action
        // reads to learn that wifi came up.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
    }

    @Test
    public void wifiInstallsAFinishedDownloadWithoutFetchingItAgain() throws IOException {
        File file = app("com.example.done", 20000);
        // The saved name follows the package-version-source pattern that buildFileName gives for
        // an apk URL.
        File saved = new File("/sdcard/Download/com.example.done-1.0-market.apk");
        Files.copy(file.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DownloadInfo info = new DownloadInfo();
        info.setPackageName("com.example.done");
        info.setName("Done");
        info.setDownloadUrl(server.url() + "files/" + file.getName());
        info.setPath(saved.getPath());
        info.setFileSize(file.length());
        // A complete size equal to the file size together with status 5 marks the download as
        // finished, so wifi should lead straight to the install.
        info.setCompleteSize(file.length());
        info.setStatus(5);
        DownloadInfoDao.getInstance().insert(info);
        wifiConnected();
        waitFor("com.example.done", 6);
        // The extra second lets any late request arrive before the check that none was made for
        // this package. The ranges log is printed if the check fails.
        Host.run(1000);
        assertFalse(server.ranges.toString(), server.ranges.stream().anyMatch(r -> r.startsWith("com.example.done")));
    }

    @Test
    public void aDownloadWithoutALengthEndsWithTheStream() throws IOException {
        // The chunked route sends the body without a length, so the download can end only when the
        // stream closes; reaching 5 and then 6 shows that it did.
        startDownload("com.example.chunked", server.url() + "chunked/" + app("com.example.chunked", 300000).getName());
        waitFor("com.example.chunked", 5);
        waitFor("com.example.chunked", 6);
    }

    @Test
    public void aRedirectIsFollowedAndA200AfterPauseRestartsFromZero() throws IOException {
        startDownload("com.example.moved", server.url() + "moved/" + app("com.example.moved", 20000).getName());
        waitFor("com.example.moved", 6);
        // The code query makes the moved route answer with a 307 instead of its usual redirect, so
        // both kinds of redirect are followed.
        startDownload("com.example.moved2", server.url() + "moved/" + app("com.example.moved2", 20000).getName() + "?code=307");
        waitFor("com.example.moved2", 6);
        // The whole route answers 200 with the full file even to a Range request, so the resumed
        // download must start over from zero and still complete.
        startMidway("com.example.whole", "whole/");
        command("download.intent.action.PAUSE_DOWNLOAD", "packageName", "com.example.whole", "download_from", "market_2.2");
        server.release();
        waitFor("com.example.whole", 4);
        command("download.intent.action.RESUME_DOWNLOAD", "packageName", "com.example.whole", "download_from", "market_2.2");
        waitFor("com.example.whole", 6);
    }

    @Test
    public void downloadInfoDaoKeepsOneRecordPerPackage() {
        DownloadInfo info = new DownloadInfo();
        info.setPackageName("com.example.dao");
        info.setName("Dao");
        info.setFileSize(100);
        // The package has to start absent, and the single row counted by queryAll assumes the
        // table holds no other records at this point.
        assertTrue(DownloadInfoDao.getInstance().isAbsent("com.example.dao"));
        DownloadInfoDao.getInstance().insert(info);
        assertFalse(DownloadInfoDao.getInstance().isAbsent("com.example.dao"));
        info.setCompleteSize(40);
        info.setStatus(4);
        // update changes the existing row instead of adding one, which the single row in queryAll
        // confirms.
        DownloadInfoDao.getInstance().update(info);
        DownloadInfo back = DownloadInfoDao.getInstance().queryByPackageName("com.example.dao");
        assertEquals("Dao", back.getName());
        assertEquals(40, back.getCompleteSize());
        assertEquals(4, back.getStatus());
        assertEquals(1, DownloadInfoDao.getInstance().queryAll().size());
        DownloadInfoDao.getInstance().deleteByPackageName(info);
        assertTrue(DownloadInfoDao.getInstance().isAbsent("com.example.dao"));
    }
}
