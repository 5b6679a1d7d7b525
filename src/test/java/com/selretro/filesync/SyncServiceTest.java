/*
 * Checks that SyncService mirrors the gateway's documents onto the phone and reports each outcome.
 * Each test starts logged in, on connected Wi-Fi, with two files in the served documents folder
 * and a service that has only been created. A test then runs one or more sync passes and inspects
 * what Robolectric recorded: the files under external storage causeway/documents, broadcasts, the
 * sync notification and the next alarm. The helpers only set or read shadow state, so a test can
 * change the network or the gateway between create and sync.
 */
package com.selretro.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import com.selretro.filesync.entities.LicenseDetail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

public class SyncServiceTest extends AppTestSupport {

    private ServiceController<SyncService> service;
    private File phoneDocuments;

    @Before
    public void loggedInOnWifi() throws IOException {
        registerAndLogIn();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Each test starts on connected Wi-Fi. noWifiIsNotified switches it off after the service
        // is created, so that test relies on the network being checked when a sync starts, not in
        // onCreate.
        setWifi(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        put("manuals/one.txt", "first");
        put("forms/two.txt", "second");
        phoneDocuments = new File(Environment.getExternalStorageDirectory(), "causeway/documents");
        // create() only runs onCreate. Nothing is fetched until sync() delivers a start command.
        service = Robolectric.buildService(SyncService.class).create();
    }

    private void setWifi(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // The arguments are the detailed state, the Wi-Fi type, subtype 0, available true, and the
        // coarse state.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    private void put(String name, String content) throws IOException {
        File f = new File(documents, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
    }

    private void sync() {
        // The arguments are flags 0 and start id 1. idle() runs afterwards so the sync's queued
        // work has finished before any assertion.
        service.startCommand(0, 1);
        idle();
    }

    private Set<String> phoneFiles() throws IOException {
        Set<String> names = new TreeSet<String>();
        // Files.walk also returns the root, which relativizes to the empty string. That is why
        // every expected listing begins with "". The TreeSet keeps the listing sorted, so it can
        // be compared as one string.
        try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(phoneDocuments.toPath())) {
            walk.forEach(p -> names.add(phoneDocuments.toPath().relativize(p).toString()));
        }
        return names;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private String notificationTitle() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(FileSyncConstants.SYNC_NOTIFICATION);
        // Gives null when nothing was posted under SYNC_NOTIFICATION, which lets a test assert
        // that no notification was shown.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void syncFetchesChangedFilesAndRemovesWhatTheGatewayDropped() throws IOException {
        sync();
        assertEquals("[, forms, forms/two.txt, manuals, manuals/one.txt]", phoneFiles().toString());
        assertEquals("first", new String(Files.readAllBytes(new File(phoneDocuments, "manuals/one.txt").toPath())));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> FileSyncConstants.SYNC_COMPLETE.equals(i.getAction())));
        // The expected trigger is the current elapsed time plus 600000 ms. The assertion holds
        // only if the alarm uses elapsed-realtime time and the clock does not move between
        // scheduling and this check.
        assertEquals("the alarm is set again after filesync.poll.time",
                SystemClock.elapsedRealtime() + 600000, alarms().getNextScheduledAlarm().triggerAtTime);

        // Second round: one file changed, one deleted, one added two folders deep, plus a
        // phone-only file. The expected listing shows the changed content fetched, the nested
        // folders created, and both forms and old removed together with their files.
        put("manuals/one.txt", "first, changed");
        new File(documents, "forms/two.txt").delete();
        put("letters/deep/three.txt", "third");
        File stale = new File(phoneDocuments, "old/stale.txt");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "stale".getBytes());

        sync();
        assertEquals("[, letters, letters/deep, letters/deep/three.txt, manuals, manuals/one.txt]", phoneFiles().toString());
        assertEquals("first, changed", new String(Files.readAllBytes(new File(phoneDocuments, "manuals/one.txt").toPath())));
        // A successful sync leaves no sync notification behind.
        assertNull(notificationTitle());
    }

    @Test
    public void noWifiIsNotified() {
        setWifi(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        sync();
        assertEquals("FileSync WI-FI not available", notificationTitle());
        assertNotNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void rejectedCredentialsAreNotifiedAndNotRetried() {
        // Replacing sam's stored digest makes the gateway answer the app with 401. The test
        // expects a credentials notification and no further alarm.
        gateway.addUser("sam", "changed by the administrator");
        sync();
        assertEquals("FileSync credentials invalid", notificationTitle());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void noGatewayWritesNothingAndTriesAgainLater() {
        // With the server stopped, the expectations are: nothing written, no notification, and an
        // alarm still set for a retry.
        gateway.stop();
        sync();
        assertEquals(0, phoneDocuments.list().length);
        assertNull(notificationTitle());
        assertNotNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void loggedOutTheServiceDoesNotStartAndGivesAValidStartResult() {
        LicenseDetail.logOut(helper());
        // Calls onStartCommand directly with a null intent to check that a logged-out service
        // still returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1));
    }

    @Test
    public void theAlarmStartsTheSyncAgain() throws Exception {
        sync();
        // Clears the earlier record so that the next started service can only come from the alarm.
        shadowOf(app).clearStartedServices();
        // Sending the alarm's PendingIntent stands in for the alarm firing. The test expects it to
        // start SyncService.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), className(started));
    }
}
