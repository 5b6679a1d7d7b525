/*
 * Base class for the Robolectric tests. Each test gets a fresh application and a temporary
 * documents folder served by a local Gateway with one user and three configuration values.
 * AsyncTasks run on the calling thread. Helpers build the Settings intent, register and log in
 * through the real screens, type into and click views, and drain the main looper so posted results
 * land before the asserts. After each test the gateway stops and OrmLite's kept helper is cleared.
 */
package com.selretro.filesync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.selretro.filesync.entities.DatabaseHelper;

import gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * What the tests share: the gateway stand-in on loopback with the user sam, and AsyncTasks run in step
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected Gateway gateway;
    protected File documents;

    @Before
    public void startGateway() throws IOException {
        // doInBackground now runs inside the click, but onPostExecute is still posted to the main
        // looper, which is why click idles the looper afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        documents = folder.newFolder("documents");
        gateway = new Gateway(documents);
        gateway.addUser("sam", "secret");
        gateway.configurations.put("company_name", "Selretro");
        gateway.configurations.put("license_warning", "14");
        // EntitiesTest reads the license_warning value of "14" back as the number of warning days.
        gateway.configurations.put("filesync.poll.time", "600000");
    }

    @After
    public void stopGateway() {
        gateway.stop();
        // each test has a new application and database: drop the helper OrmLite keeps
        OpenHelperManager.setHelper(null);
    }

    protected DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app, DatabaseHelper.class);
    }

    /** The Settings screen as LoginActivity opens it after the terms, with the connection extras */
    protected Intent settingsIntent() {
        // The extras point SettingsActivity at the local gateway's port on localhost; the password
        // is left for the test to type.
        return new Intent(app, SettingsActivity.class)
                .putExtra(FileSyncConstants.EXTRA_USER, "sam")
                .putExtra(FileSyncConstants.EXTRA_GATEWAY, "localhost")
                .putExtra(FileSyncConstants.EXTRA_PORT, String.valueOf(gateway.getPort()));
    }

    /** Registers sam, then opens the app as a registered user does, so that App holds the licence */
    protected void registerAndLogIn() {
        // Registering with the right password stores the licence and keeps the gateway and port as
        // configuration.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent()).setup().get();
        type(settings, R.id.txtPasswd, "secret");
        click(settings, R.id.btnRegister);
        // With a licence stored, LoginActivity moves straight on to Main; popping that start here
        // keeps it out of the tests' own checks of the started activities.
        Robolectric.buildActivity(LoginActivity.class).setup();
        nextStartedActivity();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after each click puts toasts, results and finish calls from onPostExecute in
        // place before the test looks at them.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStartedActivity() {
        // Pops the oldest activity start not yet read, so each call sees a different start, or
        // null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String className(Intent intent) {
        // Null-safe, so asserting that nothing was started compares against a null class name.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
