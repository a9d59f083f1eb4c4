/*
 * Covers drag-and-drop installs and package events: preinstall announcements and refusals,
 * installing an APK or XAPK given by path, skipping a package that is already installing, the test
 * screen's three installs, and the receiver for added and removed packages. Input files are made
 * in temporary folders and handed to DownloadService through command. Results are read from
 * broadcasts, toasts, Host.events and whether the input file was deleted afterwards.
 */
package com.lorretra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.Host;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class InstallJobsTest extends JobTest {
    private File icon(String name) throws IOException {
        // Only the path and whether the file still exists matter, so one byte of content is
        // enough.
        File f = new File(Files.createTempDirectory("icons").toFile(), name + ".png");
        Files.write(f.toPath(), new byte[]{1});
        return f;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backward so the most recent matching broadcast wins when an action was sent more
        // than once, and returns null when none matches.
        for (int i = sent.size() - 1; i >= 0; i--) if (action.equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    private void preinstall(String packageName, String iconPath, String enable) {
        // All extras are strings, so enableInstall is passed as the text "true" or "false".
        command("download.intent.action.MEMU_PREINSTALL", "packageName", packageName, "iconPath", iconPath,
                "appName", "Drag", "enableInstall", enable);
    }

    @Test
    public void preinstallAnnouncesTheDraggedApp() throws IOException {
        String path = icon("drag").getPath();
        preinstall("com.example.drag", path, "true");
        Intent sent = lastBroadcast("com.micrvovirt.predraginstall");
        assertEquals("com.example.drag", sent.getStringExtra("packageName"));
        assertEquals(path, sent.getStringExtra("iconPath"));
        // With true as the default, this fails unless the broadcast carries isUpdate set to false.
        assertFalse(sent.getBooleanExtra("isUpdate", true));
        preinstall("com.example.drag", "/other.png", "true");
        // A second preinstall for the same package replaces its stored icon path.
        assertEquals("/other.png", DownloadService.preinstallIconPaths.get("com.example.drag"));
        command("download.intent.action.MEMU_REMOVE_PREINSTALL", "packageName", "com.example.drag");
        assertFalse(DownloadService.pendingPackages.contains("com.example.drag"));
        // The premove broadcast uses the all-lowercase key packagename, unlike the command's
        // packageName.
        assertEquals("com.example.drag", lastBroadcast("com.micrvovirt.premove").getStringExtra("packagename"));
    }

    @Test
    public void preinstallWithoutPermissionRefusesAndDeletesTheIcon() throws IOException {
        File icon = icon("refused");
        preinstall("com.example.refused", icon.getPath(), "false");
        assertEquals(app.getString(R.string.memu_drag_install_not_compatible), ShadowToast.getTextOfLatestToast());
        // The icon is deleted asynchronously after the refusal, so the test polls until it is
        // gone.
        assertTrue(Host.runUntil(15000, () -> !icon.exists()));
    }

    @Test
    public void installOfAnApkReadsItsManifestAndInstalls() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + "package=\"com.example.dragged\" android:versionCode=\"3\"><application android:label=\"Dragged\"/></manifest>");
        File apk = new File(dir, "dragged.apk");
        // aapt builds a real APK from the manifest, linked against the framework resources at that
        // fixed path. The test therefore needs aapt on the PATH and that file present; a nonzero
        // exit fails the next assertion.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        command("download.intent.action.MEMU_INSTALL", "sdkpath", apk.getPath());
        assertTrue(Host.runUntil(15000, () -> Host.events.contains("com.example.dragged:6")));
        // After the install the source APK is deleted, again asynchronously.
        assertTrue(Host.runUntil(15000, () -> !apk.exists()));
    }

    private static File xapk(String packageName) throws IOException {
        File xapk = new File(Files.createTempDirectory("xapk").toFile(), "game.xapk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xapk))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // Only package_name and name are written, so the install must work from manifest.json
            // alone, without split or expansion entries.
            zip.write(("{\"package_name\":\"" + packageName + "\",\"name\":\"X Game\"}").getBytes(StandardCharsets.UTF_8));
        }
        return xapk;
    }

    @Test
    public void installOfAPackageAlreadyInstallingIsSkippedAndItsFileDeleted() throws Exception {
        File xapk = xapk("com.example.busy");
        // Marking the package as installing beforehand sends the command down the skip path, which
        // still deletes the file.
        DownloadService.installingPackages.add("com.example.busy");
        command("download.intent.action.MEMU_INSTALL", "sdkpath", xapk.getPath());
        assertTrue(Host.runUntil(15000, () -> !xapk.exists()));
        assertFalse(Host.events.contains("com.example.busy:6"));
    }

    @Test
    public void installOfAnXapkReadsManifestJson() throws Exception {
        File xapk = xapk("com.example.xgame");
        command("download.intent.action.MEMU_INSTALL", "sdkpath", xapk.getPath());
        assertTrue(Host.runUntil(15000, () -> Host.events.contains("com.example.xgame:6")));
    }

    @Test
    public void installOfAFileThatIsNoApkIsRefusedAndDeleted() throws IOException {
        File bad = new File(Files.createTempDirectory("bad").toFile(), "bad.apk");
        Files.writeString(bad.toPath(), "not an apk");
        command("download.intent.action.MEMU_INSTALL", "sdkpath", bad.getPath());
        // A file that is no APK gets the same not-compatible toast as a refused preinstall, and is
        // then deleted.
        assertEquals(app.getString(R.string.memu_drag_install_not_compatible), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.runUntil(15000, () -> !bad.exists()));
    }

    private static int installs(File log) {
        try {
            // Counts occurrences of "Success". Split with limit -1 keeps trailing empty pieces, so
            // "a: Success\nb: Success\n" gives three pieces and a count of two. A missing or
            // unreadable log counts as zero.
            return log.exists() ? Files.readString(log.toPath()).split("Success", -1).length - 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Test
    public void testScreenInstallsItsThreeFiles() throws IOException {
        // The log sits in the working directory and is deleted first so that counting starts from
        // zero.
        File log = new File("pm-installs.log");
        log.delete();
        for (int i = 1; i <= 3; i++) {
            // Made aside and moved in whole: another build on this machine may be installing the same path.
            File made = File.createTempFile("ces", ".apk", new File("/sdcard/Download/anrTest"));
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(made))) {
                // Each APK is a ZIP holding one empty classes.dex entry.
                zip.putNextEntry(new ZipEntry("classes.dex"));
            }
            Files.move(made.toPath(), Paths.get("/sdcard/Download/anrTest/ces" + i + ".apk"), StandardCopyOption.ATOMIC_MOVE);
        }
        Main2Activity screen = Robolectric.buildActivity(Main2Activity.class).setup().get();
        screen.findViewById(R.id.btn_install).performClick();
        // the click returns at once; the installs go on off the main thread
        assertTrue(installs(log) < 3);
        assertTrue(Host.runUntil(15000, () -> installs(log) == 3));
        String installed = Files.readString(log.toPath());
        // Each of the three paths must have its own "path: Success" line.
        for (int i = 1; i <= 3; i++) assertTrue(installed.contains("/sdcard/Download/anrTest/ces" + i + ".apk: Success"));
    }

    @Test
    public void packageReceiverDropsAddedAppsAndTellsOfRemovedOnes() {
        DownloadService.pendingPackages.add("com.example.added");
        // The package: URI carries the name the receiver acts on, and Host.run(100) gives the
        // broadcast time to be handled.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        Host.run(100);
        assertFalse(DownloadService.pendingPackages.contains("com.example.added"));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.removed")));
        // A removal shows up as an event with status 0 and the suffix removed.
        assertTrue(Host.runUntil(5000, () -> Host.events.contains("com.example.removed:0:removed")));
    }
}
