/*
 * Exercises the download-record provider, the id provider and MsaIdService under Robolectric. Id
 * lookups go through id(), which registers IdProvider again with a chosen calling package and
 * reads uniform_id from the first row. That lets one resolver ask as any package. Several tests
 * destroy and rebuild the DownloadService through Host.service() to see which ids survive a
 * restart or change with the IMEI and android_id. The last test drives MsaIdService's binder by
 * hand with Parcels.
 */
package com.lorretra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorretra.download.core.IdProvider;
import com.renritra.msa.service.MsaIdService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import app.download.util.PrefsUtils;
import msa.MsaIdProvider.MsaIdStub;
import stubs.Host;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProviderJobsTest extends JobTest {
    /**
     * Collection URI of the records. A single record is addressed by appending its packageName to
     * it, which is how the first test reaches the row it inserted.
     */
    private static final Uri RECORDS = Uri.parse("content://com.lorretra.download.provider/download_info");

    private static Uri ids(String kind) {
        return Uri.parse("content://com.lorretra.download.idprovider/" + kind);
    }

    /**
     * Each call registers a new IdProvider for the id authority with this calling package.
     * Resolver calls on that authority then answer as that package until the next call here, which
     * is why id() calls it before every query.
     */
    private void caller(String caller) {
        IdProvider ids = Robolectric.setupContentProvider(IdProvider.class, "com.lorretra.download.idprovider");
        shadowOf(ids).setCallingPackage(caller);
    }

    private String id(String caller, String kind) {
        caller(caller);
        try (Cursor c = app.getContentResolver().query(ids(kind), null, null, null, null)) {
            // Gives null when there is no cursor or no row, which is how a package without an id
            // of that kind shows up.
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex("uniform_id")) : null;
        }
    }

    private int count(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void downloadRecordsAreInsertedQueriedUpdatedAndDeleted() throws Exception {
        // a fresh install: the first query makes the databases folder the provider names
        File databases = new File("/data/data/com.lorretra.download/databases");
        if (databases.exists()) {
            try (Stream<Path> tree = Files.walk(databases.toPath())) {
                // Reverse path order puts every file ahead of its folder, so each folder is
                // already empty when File.delete reaches it; delete leaves a non-empty folder in
                // place.
                tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // The static flag outlives the deleted files within one JVM. Setting it back to false
        // keeps what the helper did for an earlier test's database from counting for this fresh
        // one.
        ReflectionHelpers.setStaticField(Class.forName("com.lorretra.download.core.DownloadProvider$DatabaseHelper"), "pragmaApplied", false);
        ContentValues v = new ContentValues();
        v.put("packageName", "com.example.rec");
        v.put("status", 2);
        app.getContentResolver().insert(RECORDS, v);
        Uri one = Uri.withAppendedPath(RECORDS, "com.example.rec");
        assertEquals(1, count(RECORDS));
        v.put("status", 4);
        // The same values with status changed from 2 to 4 go to the item URI. Exactly one row
        // matches, so 1 comes back.
        assertEquals(1, app.getContentResolver().update(one, v, null, null));
        try (Cursor c = app.getContentResolver().query(one, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(4, c.getInt(c.getColumnIndex("status")));
        }
        assertEquals("vnd.android.cursor.dir/download", app.getContentResolver().getType(RECORDS));
        assertEquals("vnd.android.cursor.item/download", app.getContentResolver().getType(one));
        assertEquals(1, app.getContentResolver().delete(one, null, null));
        assertEquals(0, count(RECORDS));
    }

    @Test
    public void idsAreMadeKeptAndReusedPerCaller() {
        String aaid = id("com.other.a", "aaid");
        // The aaid is kept per caller: asking again as a gives the same value, and b gets another.
        // The oaid below is the opposite, one value for every caller.
        assertEquals(aaid, id("com.other.a", "aaid"));
        assertNotEquals(aaid, id("com.other.b", "aaid"));
        String oaid = id("com.other.a", "oaid");
        assertEquals(oaid, id("com.other.b", "oaid"));
        // com.other.a was never installed with a signer, yet it still gets a vaid.
        assertTrue(id("com.other.a", "vaid") != null);
    }

    @Test
    public void aCallerReachesOnlyItsOwnIds() {
        String aaid = id("com.other.a", "aaid");
        String oaid = id("com.other.a", "oaid");
        // From here the provider sees com.other.b while the values name com.other.a. None of the
        // update, deletes or insert may change a's ids; id() below switches back to a to check
        // them.
        caller("com.other.b");
        ContentValues v = new ContentValues();
        v.put("uniform_id", "taken");
        v.put("packagename", "com.other.a");
        app.getContentResolver().update(ids("aaid"), v, null, null);
        app.getContentResolver().delete(ids("aaid"), null, null);
        app.getContentResolver().delete(ids("oaid"), null, null);
        app.getContentResolver().insert(ids("aaid"), v);
        assertEquals(aaid, id("com.other.a", "aaid"));
        assertEquals(oaid, id("com.other.a", "oaid"));
    }

    @Test
    public void vaidIsSharedByPackagesWhoseSignerHasOneOu() throws Exception {
        Host.installSigned(app, "com.games.one", "CN=One, OU=Games, O=Lorretra");
        Host.installSigned(app, "com.games.two", "CN=Two, OU=Games, O=Lorretra");
        Host.installSigned(app, "com.tools.one", "CN=One, OU=Tools, O=Lorretra");
        // games.one and games.two share OU=Games and so share one vaid, while tools.one has
        // OU=Tools. The download app and the market are both signed with Host's SIGNER, OU=Apps,
        // so they match as well.
        String vaid = id("com.games.one", "vaid");
        assertEquals(vaid, id("com.games.two", "vaid"));
        assertNotEquals(vaid, id("com.tools.one", "vaid"));
        assertEquals(id("com.lorretra.market", "vaid"), id("com.lorretra.download", "vaid"));
    }

    @Test
    public void serviceStartWithAnImeiReplacesOaidAndUdid() {
        // Host set this IMEI before the app started, so by the time the test body runs it is
        // already stored under imeidata.
        assertEquals(Host.IMEI, PrefsUtils.getString(app, "imeidata", ""));
        assertEquals(32, id("com.lorretra.download", "udid").length());
        // Only the app's own package gets a 32-character udid; another caller gets none.
        assertNull(id("com.other.a", "udid"));
        String oaid = id("com.other.a", "oaid");
        // Rebuilding the service with the same IMEI must leave the oaid unchanged.
        service.destroy();
        service = Host.service();
        assertEquals(oaid, id("com.other.a", "oaid"));
    }

    @Test
    public void aDeviceWithoutImeiAccessStillGetsAUdidOfItsOwn() {
        // Android 10 refuses the IMEI to an ordinary app even with the permission
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1a1a1a1a1a1a1a1");
        service.destroy();
        service = Host.service();
        String first = id("com.lorretra.download", "udid");
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "b2b2b2b2b2b2b2b2");
        // The second start also has READ_PHONE_STATE denied, a changed android_id and an empty
        // imeidata, so no IMEI stored earlier is left for it.
        PrefsUtils.putString(app, "imeidata", "");
        service.destroy();
        service = Host.service();
        assertNotEquals(first, id("com.lorretra.download", "udid"));
    }

    @Test
    public void anUnknownIdUriIsRefused() {
        try {
            // imei is not an id kind, so the insert must throw IllegalArgumentException; fail()
            // marks the case where it returned instead.
            app.getContentResolver().insert(Uri.parse("content://com.lorretra.download.idprovider/imei"), new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static Parcel call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(MsaIdStub.DESCRIPTOR);
        binder.transact(code, data, reply, 0);
        // transact leaves the reply positioned at its end. Rewinding to 0 lets readException read
        // the status the service wrote first, and rethrow any exception it reported, before the
        // result is read.
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    @Test
    public void msaIdServiceAnswersThroughItsBinder() throws Exception {
        ServiceController<MsaIdService> msa = Robolectric.buildService(MsaIdService.class).create();
        // onBind is called straight on the created service, without bindService, so the test holds
        // the binder itself.
        IBinder binder = msa.get().onBind(new Intent());
        assertEquals("ABCDEFGHIJ", call(binder, MsaIdStub.TRANSACTION_getOAID).readString());
        assertEquals("0987654321", call(binder, MsaIdStub.TRANSACTION_getVAID).readString());
        assertEquals("1234567890", call(binder, MsaIdStub.TRANSACTION_getAAID).readString());
        // Booleans come back as ints: 1 from isSupported, 0 from isLimited.
        assertEquals(1, call(binder, MsaIdStub.TRANSACTION_isSupported).readInt());
        assertEquals(0, call(binder, MsaIdStub.TRANSACTION_isLimited).readInt());
        call(binder, MsaIdStub.TRANSACTION_shutDown);
        // shutDown returns no value; its effect is the service stopping itself.
        assertTrue(shadowOf(msa.get()).isStoppedBySelf());
    }
}
