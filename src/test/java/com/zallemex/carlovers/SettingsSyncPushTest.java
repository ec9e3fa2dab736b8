/*
 * Robolectric tests for the settings screen, the data sync, the push check and the car screen's
 * lifecycle. They read the local cars table through carColumn and the preferences through G to see
 * what a sync or push check wrote. requestsFinished(n) is taken before the action that sends
 * requests, and its Runnable is run afterwards to wait for them. A server that fails, a server fed
 * its own data file, and offline mode each cover a path where nothing may be written.
 */
package com.zallemex.carlovers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.server.StubServer;
import tools.VersionCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncPushTest extends AppRun {

    /**
     * The column name is joined into the SQL, so only the constant column names these tests pass
     * belong here, while the car id is bound as a parameter. The result is null when no row has
     * that id, which is how the tests check that a car was not added. The cursor is closed before
     * returning.
     */
    private static String carColumn(int carId, String column) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + column + " FROM cars WHERE car_id = ?", new String[]{"" + carId});
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void settingsShowTheSyncDateAndKeepFastMode() {
        ActivitySetting settings = open(ActivitySetting.class, new Intent());
        assertEquals("2018-09-26", text(settings.getWindow().getDecorView(), R.id.txtLastSyncDate));
        Switch fastMode = settings.findViewById(R.id.switchFastMode);
        assertFalse(fastMode.isChecked());
        // Each toggle is written to isFastMode at once. The two reads use opposite defaults, so an
        // absent key would fail one of them.
        fastMode.setChecked(true);
        assertTrue(G.getPreferences().getBoolean("isFastMode", false));
        fastMode.setChecked(false);
        assertFalse(G.getPreferences().getBoolean("isFastMode", true));
    }

    @Test
    public void syncFromSettingsBringsTheServersChanges() throws Exception {
        startServer();
        // Car 1 is marked favourite before the sync. The sync must update its price but keep this
        // local fav column.
        G.getDatabase().execSQL("UPDATE cars SET fav = 1 WHERE car_id = ?", new Object[]{1});
        ActivitySetting settings = open(ActivitySetting.class, new Intent());
        // The count is taken before the click, so it covers the one sync request the click starts.
        Runnable synced = requestsFinished(1);
        settings.findViewById(R.id.lytSync).performClick();
        // The progress bar shows as soon as the click is made, before the request ends.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.progressBarSync).getVisibility());
        synced.run();

        assertEquals("$37,000", carColumn(1, "price"));
        assertEquals("1", carColumn(1, "fav"));
        assertEquals("Ferrari F8 Tributo", carColumn(6, "Name"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The stored sync stamp begins with today's date in yyyy-MM-dd form, so a sync records the
        // time it ran.
        assertTrue(G.getLastSyncDate().startsWith(today));

        ActivityCompaniesList list = open(ActivityCompaniesList.class, new Intent());
        ListView companies = list.findViewById(R.id.listView);
        // The companies list now shows four entries, one more than the three in the shipped
        // database that StartTest counts.
        assertEquals(4, companies.getAdapter().getCount());
        ActivitySearch search = open(ActivitySearch.class, new Intent());
        ((EditText) search.findViewById(R.id.edtSearchTitle)).setText("ferrari");
        assertEquals(1, ((ListView) search.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void syncFromTheSplashAfterTheLastSyncBringsNothingNew() throws Exception {
        startServer();
        // A stored sync date later than the server's changes makes the splash's sync bring no new
        // rows, so car 6 stays absent and car 1 keeps its old price.
        G.getPreferences().edit().putString("lastSyncDate", "2019-06-01 00:00:00").apply();
        G.getInstance().getRequestQueue();
        Runnable synced = requestsFinished(1);
        Robolectric.buildActivity(ActivitySplash.class).setup();
        synced.run();
        assertNull(carColumn(6, "Name"));
        assertEquals("$36,000", carColumn(1, "price"));
        // Even with nothing new, a finished sync replaces the stored stamp, so it no longer starts
        // with the seeded year.
        assertFalse(G.getLastSyncDate().startsWith("2019"));
    }

    @Test
    public void syncOfflineOrOnAServerError() throws Exception {
        // On the server's error answer, car 6 is not added and no sync date is stored at all.
        startServer().failing = true;
        ActivitySetting settings = open(ActivitySetting.class, new Intent());
        Runnable synced = requestsFinished(1);
        settings.findViewById(R.id.lytSync).performClick();
        synced.run();
        assertNull(carColumn(6, "Name"));
        assertFalse(G.getPreferences().contains("lastSyncDate"));

        goOffline();
        ActivitySetting offline = open(ActivitySetting.class, new Intent());
        offline.findViewById(R.id.lytSync).performClick();
        waitForToast(offline.getString(R.string.noInternet));
        // Offline, the progress bar stays hidden, so the sync was never started.
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.progressBarSync).getVisibility());
    }

    /**
     * Starts VersionCheck as a service, with flags 0 and start id 1, and waits for its one
     * request. It then collects every notification that run posted and cancels them all, so the
     * next call sees only its own.
     */
    private static Notification[] checkPush() {
        Runnable answered = requestsFinished(1);
        Robolectric.buildService(VersionCheck.class, new Intent()).create().startCommand(0, 1);
        answered.run();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = shadowOf(notifications).getAllNotifications().toArray(new Notification[0]);
        notifications.cancelAll();
        return shown;
    }

    @Test
    public void pushMessageShownOncePerId() throws Exception {
        startServer();
        Notification[] shown = checkPush();
        assertEquals(1, shown.length);
        assertEquals("New cars", shadowOf(shown[0]).getContentTitle().toString());
        assertEquals("Ferrari joined the list.", shadowOf(shown[0]).getContentText().toString());
        Intent link = shadowOf(shown[0].contentIntent).getSavedIntent();
        assertEquals("http://api.example/service/news.html", link.getDataString());
        // The id of the message just shown is kept as lastPushId.
        assertEquals(7, G.getPreferences().getInt("lastPushId", 0));

        // The second check meets the same message id 7 again and posts nothing.
        assertEquals(0, checkPush().length);
    }

    @Test
    public void pushMessageWithStatusFalseIsNotShown() throws Exception {
        // A tab-separated data file with a [push] section holds a single message whose status is
        // false. A StubServer started on that file replaces the test's server.
        Path data = Files.createTempFile("push", ".tsv");
        Files.write(data, "[push]\nid\tstatus\ttitle_first\ttitle\tdescription\tlink\n8\tfalse\tt\tOld\tgone\thttp://api.example/\n".getBytes());
        server = new StubServer(data).start(80);
        assertEquals(0, checkPush().length);
        // lastPushId stays at its default 0, so a message that is not shown is not recorded
        // either.
        assertEquals(0, G.getPreferences().getInt("lastPushId", 0));
    }

    @Test
    public void adsStandInLoadsNothingOnPauseOrShare() {
        // Pause, resume and a share click each run with their queued main-thread work. The only
        // assertion is on G.initialized, so otherwise the test passes as long as none of them
        // throws.
        ActivityController<ActivityViewCar> controller = Robolectric.buildActivity(ActivityViewCar.class, new Intent().putExtra("car_id", "2")).setup();
        controller.pause();
        ShadowLooper.idleMainLooper();
        assertTrue(G.initialized);
        controller.resume();
        controller.get().findViewById(R.id.txtShare).performClick();
        ShadowLooper.idleMainLooper();
    }
}
