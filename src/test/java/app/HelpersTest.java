/*
 * Checks small helpers under Robolectric: shell output draining, size and speed formatting, file
 * naming, XAPK manifest parsing, the compat wrappers and parcelling of the download event. Each
 * test builds its input inline and compares against fixed values, so no state passes between
 * tests.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.lorretra.download.R;
import com.lorretra.download.bean.AppInfo;
import com.lorretra.download.bean.XAPKManifest;
import com.lorretra.download.event.DownloadMessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import app.download.util.ShellUtils;
import app.download.util.SizeFormatter;
import app.download.util.XapkManifestParser;
import app.drawable.DrawableCompat;
import app.resources.ContextCompat;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * The 20 s timeout turns a hang into a failure: 300000 bytes is more than a pipe buffer holds,
     * so if the output were not read while the command runs, sh would block on its write and never
     * exit.
     */
    @Test(timeout = 20000)
    public void shellOutputLargerThanAPipeIsReadBeforeTheCommandEnds() {
        String out = ShellUtils.execCommand(new String[]{"sh", "-c", "head -c 300000 /dev/zero | tr '\\0' x"}, false).output;
        assertEquals(300000, out.length());
    }

    @Test
    public void sizeFormatterRoundsAndNamesFiles() {
        // Kilobytes get no decimals: 1536 bytes is 1.5 KB yet prints "1 KB". 1572864 is 1.5 ×
        // 1048576 and prints "1.5 MB", and 2147483648 is exactly 2 GB and prints "2.0 GB".
        assertEquals("1 KB", SizeFormatter.formatSize(1536));
        assertEquals("1.5 MB", SizeFormatter.formatSize(1572864));
        assertEquals("2.0 GB", SizeFormatter.formatSize(2147483648L));
        // A total of zero gives the placeholder instead of a division by zero.
        assertEquals("-- / --", SizeFormatter.formatProgress(5, 0));
        // The second argument is elapsed milliseconds, as the numbers show: 512000 bytes in 2000
        // ms is 256000 bytes a second, which is 250 × 1024.
        assertEquals("250 KB/s", SizeFormatter.formatSpeedPerSecond(512000, 2000));
        assertEquals("1.5 MB/s", SizeFormatter.formatSpeedPerSecond(1572864, 1000));
        AppInfo info = new AppInfo();
        info.setPackageName("com.example.a");
        info.setVersionName("2.0");
        info.setVersionCode("20");
        info.setFrom("market");
        info.setDownloadUrl("http://host/a.apk");
        // An .apk URL names the file from package, version name and source; an .xapk URL uses only
        // package and version code.
        assertEquals("com.example.a-2.0-market.apk", SizeFormatter.buildFileName(info));
        info.setDownloadUrl("http://host/a.xapk");
        assertEquals("com.example.a-20.xapk", SizeFormatter.buildFileName(info));
    }

    /**
     * The declared size is the string length, which equals the byte count here because every
     * character is ASCII.
     */
    private static XAPKManifest parse(String json, int size) {
        return XapkManifestParser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), size);
    }

    @Test
    public void xapkManifestParserReadsTheFieldsAndRefusesBadInput() {
        String json = "{\"package_name\":\"com.example.x\",\"name\":\"X\",\"version_code\":7,\"permissions\":[\"a\",\"\"],"
                + "\"expansions\":[{\"file\":\"main.obb\",\"install_path\":\"Android/obb\"},3],"
                + "\"split_apks\":[{\"file\":\"base.apk\",\"id\":\"base\"}],\"split_configs\":[\"arm\",\"\"]}";
        XAPKManifest m = parse(json, json.length());
        assertEquals("com.example.x", m.getPackage_name());
        assertEquals("X", m.getName());
        assertEquals("7", m.getVersion_code());
        // Empty entries stay in permissions but are dropped from split_configs, and the bare 3
        // among expansions is skipped because it is no object. The numeric version_code comes back
        // as the string "7".
        assertEquals(2, m.getPermissions().size());
        assertEquals(1, m.getExpansions().size());
        assertEquals("Android/obb", m.getExpansions().get(0).getInstall_path());
        assertEquals("base", m.getSplitApks().get(0).getId());
        assertEquals(1, m.getSplitConfigs().size());
        // A size of zero, text that is not JSON, and a declared size of 10 that is shorter than
        // the text all give null.
        assertNull(parse(json, 0));
        assertNull(parse("not json", 8));
        assertNull(parse(json, 10));
    }

    @Test
    public void compatHelpersCallThePlatform() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(ContextCompat.getDrawable(app, R.drawable.cancel));
        assertTrue(ContextCompat.getExternalFilesDirs(app, null).length > 0);
        assertTrue(ContextCompat.getExternalCacheDirs(app).length > 0);
        Drawable d = new ColorDrawable();
        DrawableCompat.setLayoutDirection(d, View.LAYOUT_DIRECTION_RTL);
        assertEquals(View.LAYOUT_DIRECTION_RTL, d.getLayoutDirection());
        Drawable bitmap = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        bitmap.setAutoMirrored(true);
        assertTrue(DrawableCompat.isAutoMirrored(bitmap));
    }

    @Test
    public void parcelableCompatCreatorReadsWhatTheEventWrites() {
        DownloadMessageEvent e = new DownloadMessageEvent();
        e.setPackageName("com.example.a");
        e.setStatus(3);
        e.setPercent(40);
        e.setProgressText("1 KB / 2 KB");
        e.setRemoved(true);
        Parcel p = Parcel.obtain();
        e.writeToParcel(p, 0);
        // Writing leaves the position at the end of the data, so it must be rewound before
        // reading.
        p.setDataPosition(0);
        assertTrue(DownloadMessageEvent.CREATOR instanceof Parcelable.ClassLoaderCreator);
        // Reading through the ClassLoaderCreator overload checks that the creator implements it,
        // not only the plain createFromParcel.
        DownloadMessageEvent back = ((Parcelable.ClassLoaderCreator<DownloadMessageEvent>) DownloadMessageEvent.CREATOR)
                .createFromParcel(p, getClass().getClassLoader());
        assertEquals("com.example.a", back.getPackageName());
        assertEquals(40, back.getPercent());
        assertEquals("1 KB / 2 KB", back.getProgressText());
        assertTrue(back.isRemoved());
        p.recycle();
    }
}
