/*
 * Drives MainActivity under Robolectric through the app's start: the storage permission request,
 * the set-up task that installs the dict and book databases and brings an old reciteword
 * database's books over, and the hand-off to ReciteWord. Whether the set-up runs at all is decided
 * from the USER_DATA preferences, VERSION against the package versionCode and init_check_date,
 * which the tests seed before building the activity. The set-up finishes off the main thread, so
 * awaitStart alternates advancing the main looper with real sleeps until a component intent
 * appears.
 */
package zoz.reciteword.start;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import zoz.reciteword.frame.MainActivity;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.WordDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The order matters only in that the grant-result arrays passed to onRequestPermissionsResult
     * line up with it, one result per entry.
     */
    private static final String[] PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the set-up task and the splash delay, then returns the screen started. */
    private Intent awaitStart(MainActivity activity) throws InterruptedException {
        // At most 100 rounds, each 200 ms of simulated looper time plus 50 ms of real time, so
        // about 20 s simulated and 5 s real before giving up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // getNextStartedActivity consumes each intent, so one with no component is dropped
            // here and only a started screen is returned.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            // The real sleep gives the background set-up thread time to post its result back to
            // the main looper.
            Thread.sleep(50);
        }
        // Callers turn this into a failure with assertNotNull.
        return null;
    }

    @Test
    public void allowingPermissionsInstallsDatabasesAndOpensHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a fresh Robolectric application neither storage permission is granted, so both are
        // reported missing.
        assertEquals(PERMS.length, activity.getMissingPermissions().size());
        // The user taps Allow in the system dialog.
        shadowOf(app).grantPermissions(PERMS);
        activity.onRequestPermissionsResult(0, PERMS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = awaitStart(activity);
        assertNotNull(next);
        assertEquals(ReciteWord.class.getName(), next.getComponent().getClassName());
        // The start screen closes itself after handing off to the home screen.
        assertTrue(activity.isFinishing());

        SQLiteDatabase dict = SQLiteDatabase.openDatabase(app.getDatabasePath("dict").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = dict.rawQuery("select count(*) from star_pwq", null);
        c.moveToFirst();
        // More than 40000 rows shows the bundled dictionary arrived whole, not as an empty table.
        assertTrue(c.getInt(0) > 40000);
        c.close();
        dict.close();
        assertTrue(app.getDatabasePath("book").exists());
        SharedPreferences sp = app.getSharedPreferences("USER_DATA", 0);
        // The stored VERSION is stamped with the current versionCode; the default 1 only shows if
        // nothing was written.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                sp.getInt("VERSION", 1));
    }

    @Test
    public void denyingPermissionsClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(0, PERMS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals("需要到应用信息页面手动设置权限", ShadowToast.getTextOfLatestToast());
        // The first recorded start is the permission request issued during setup; after the denial
        // nothing else is started.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A version before 16 brings its old database's books over in one start, each book once. */
    @Test
    public void upgradeFromOldVersionMigratesBooks() throws Exception {
        // Granted up front so the start goes straight to the set-up without a permission round.
        shadowOf(app).grantPermissions(PERMS);
        // On a fresh install the databases directory may not exist yet, and openOrCreateDatabase
        // needs it.
        app.getDatabasePath("reciteword").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("reciteword"), null);
        old.execSQL("create table cet4 (title text, ps text, body text, list integer, random integer)");
        old.execSQL("insert into cet4 values ('apple', 'ˈæpl', 'n. 苹果', 0, 2), ('pear', 'pɛr', 'n. 梨', 1, 1)");
        old.close();
        SharedPreferences sp = app.getSharedPreferences("USER_DATA", 0);
        // A stored version of 12 marks the install as older than 16, which selects the migration
        // path.
        sp.edit().putInt("VERSION", 12).commit();

        assertNotNull(awaitStart(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, sp.getInt("VERSION", 1));
        BookManager books = BookManager.getInstance(app);
        assertEquals(1, books.getBooks().stream().filter(b -> b.getBookName().equals("cet4")).count());
        // One Books row for cet4 whose count is 2, the two words inserted above, shows the book
        // was not registered twice.
        Cursor c = WordDatabase.getInstance(app).getWritableDb().rawQuery(
                "select count(*), max(count) from Books where bookName = 'cet4'", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals(2, c.getInt(1));
        c.close();
        assertEquals(2, WordDatabase.getInstance(app).getRowCount(books.getTableNameByBook("cet4")));
    }

    /** The set-up runs on a version change or when the last check is over a week old. */
    @Test
    public void setUpRunsOnlyAfterVersionChangeOrAWeek() throws Exception {
        shadowOf(app).grantPermissions(PERMS);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        SharedPreferences sp = app.getSharedPreferences("USER_DATA", 0);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24 * 60 * 60 * 1000L;

        // Six days is under the one-week limit and the version matches, so no set-up is expected.
        long sixDaysAgo = System.currentTimeMillis() - 6 * day;
        sp.edit().putInt("VERSION", version).putLong("init_check_date", sixDaysAgo).commit();
        MainActivity recent = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started at once, without the set-up task, which would have stamped the check date.
        assertEquals(ReciteWord.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
        assertEquals(sixDaysAgo, sp.getLong("init_check_date", 0));

        // Eight days is past the week, so the next start must run the set-up before moving on.
        sp.edit().putLong("init_check_date", System.currentTimeMillis() - 8 * day).commit();
        MainActivity weekOld = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is started straight away; the screen waits for the set-up task.
        assertNull(shadowOf(weekOld).getNextStartedActivity());
        assertNotNull(awaitStart(weekOld));
        assertTrue(app.getDatabasePath("dict").exists());
        // The check date was restamped to now, so it falls inside the last day.
        assertTrue(sp.getLong("init_check_date", 0) > System.currentTimeMillis() - day);

        // One below the current versionCode looks like an upgrade even though the check date is
        // fresh.
        sp.edit().putInt("VERSION", version - 1).commit();
        MainActivity upgraded = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(upgraded).getNextStartedActivity());
        assertNotNull(awaitStart(upgraded));
        assertEquals(version, sp.getInt("VERSION", 1));
    }
}
