/*
 * Runs the app interactively on Robolectric, as a JUnit test launched from main. It starts a local
 * Gateway over a documents folder, gives the phone a device id and a connected Wi-Fi network, and
 * launches LoginActivity pointed at the gateway. A stack of Running entries plays the host: after
 * each input line, settle repeats a pass until nothing changes. Each pass idles the main looper,
 * runs started services, launches requested activities, and removes finishing ones while handing
 * their results to their callers. print then writes new toasts, notifications and the visible
 * views of the top screen or dialog, and the loop ends when the stack empties or input runs out.
 */
package com.selretro.filesync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import gateway.Gateway;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: FileSync on Robolectric's phone against the gateway stand-in (stubs/gateway: user demo, password
 * demo, serving stubs/documents). It does the host's part: it starts each activity and service the app asks for,
 * hands results back to the activity that asked, and prints what the screen shows. The user's actions come from
 * standard input, a line each: "type <hint of the field>=<text>", "click <text on the screen>" or "back".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Going through JUnitCore lets the Robolectric runner set up the Android environment; the
        // exit status is 0 only if the run passed.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** an activity on the screen, and the one it hands its result to */
    private static class Running {
        /**
         * controller drives the activity's lifecycle; started keeps the intent and request code it
         * was started with.
         */
        ActivityController<? extends Activity> controller;
        IntentForResult started;
        /**
         * Receives the activity's result when it finishes; null for the first activity.
         */
        Activity caller;
    }

    /**
     * Screens in start order, with the last entry on top.
     */
    private final List<Running> stack = new ArrayList<>();
    /**
     * One controller per service class name, created once and reused, so later starts reach the
     * same service instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    /**
     * The activity launched most recently; settle polls only this activity for new activity
     * starts.
     */
    private Activity last;
    /**
     * Counts already printed, so print reports toasts only when there are more and notifications
     * only when the count changes.
     */
    private int toasts;
    private int notifications;

    @Test
    public void run() throws IOException {
        Gateway gateway = new Gateway(new File("stubs/documents"));
        gateway.addUser("demo", "demo");
        gateway.configurations.put("company_name", "Selretro");
        gateway.configurations.put("license_warning", "14");
        gateway.configurations.put("filesync.poll.time", "3600000");

        // the phone: a device id, Wi-Fi connected, AsyncTasks run in step
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID and a connected Wi-Fi network, for app code that reads the device id
        // or checks for Wi-Fi.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // doInBackground runs inline, while onPostExecute waits for the main looper, which settle
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The first launch has request code -1 and no caller, so no result is ever handed on from
        // it.
        launch(new IntentForResult(new Intent(app, LoginActivity.class)
                .putExtra(FileSyncConstants.EXTRA_GATEWAY, "localhost")
                .putExtra(FileSyncConstants.EXTRA_PORT, String.valueOf(gateway.getPort())), -1), null);
        settle();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Stops once the stack is empty, meaning the app has ended, or when standard input closes;
        // blank lines are skipped without acting.
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            act(line.trim());
            settle();
        }
        gateway.stop();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            // Loads the class named by the intent's component, so only explicit intents work; an
            // unknown name fails the run with IllegalStateException.
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void launch(IntentForResult started, Activity caller) {
        Running running = new Running();
        running.started = started;
        running.caller = caller;
        // setup takes the activity through create, start and resume to visible, so starts queued
        // in its onCreate are waiting for settle.
        running.controller = Robolectric.buildActivity(Start.<Activity>classOf(started.intent), started.intent).setup();
        // last has to follow every launch, because settle polls only this activity's started
        // intents.
        last = running.controller.get();
        stack.add(running);
    }

    /** Runs what the app asked for until the phone is still, then prints the screen */
    private void settle() {
        // Another pass runs only when an activity was launched or finished; running services alone
        // does not repeat the pass.
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();

            Intent service;
            // Drains every queued service start, including starts a service queues while it runs.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
                if (controller == null) {
                    controller = Robolectric.buildService(Start.<Service>classOf(service), service).create();
                    services.put(service.getComponent().getClassName(), controller);
                }
                // Each start reaches the same controller with flags 0 and start id 1, and the
                // looper then runs whatever the service posted.
                controller.startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("(" + service.getComponent().getShortClassName() + " ran; documents on the phone: "
                        + documents() + ")");
            }

            IntentForResult next;
            // Each start becomes a new screen with the current top as its caller; launching moves
            // last, so a chain of starts is followed within this loop.
            while ((next = shadowOf(last).getNextStartedActivityForResult()) != null) {
                launch(next, stack.isEmpty() ? null : top());
                changed = true;
            }

            // Iterates over a copy because finished entries are removed from stack during the
            // loop.
            for (Running running : new ArrayList<>(stack)) {
                Activity activity = running.controller.get();
                if (activity.isFinishing()) {
                    stack.remove(running);
                    // Running the rest of the lifecycle lets the finished activity's teardown code
                    // execute.
                    running.controller.pause().stop().destroy();
                    // Only starts made with a non-negative request code get a result back, matched
                    // to the caller by the original intent; plain starts and the first launch use
                    // -1.
                    if (running.caller != null && running.started.requestCode >= 0) {
                        shadowOf(running.caller).receiveResult(running.started.intent,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    changed = true;
                }
            }
        }
        print();
    }

    private String documents() {
        // Lists the phone's synced files as paths relative to the documents folder on external
        // storage; a missing folder gives [].
        File base = new File(Environment.getExternalStorageDirectory(), "causeway/documents");
        List<String> names = new ArrayList<>();
        if (base.isDirectory()) {
            CheckSum checkSum = new CheckSum();
            for (File f : checkSum.listFiles(base)) {
                try {
                    names.add(checkSum.removeBase(base, f));
                } catch (IOException e) {
                    // A file whose relative path cannot be worked out is shown by its bare name.
                    names.add(f.getName());
                }
            }
        }
        return names.toString();
    }

    private void print() {
        // Only the latest toast is printed, so when several appear in one settle only the last one
        // is shown.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Whenever the count changes, every current notification is printed again with its title
        // and text.
        if (shown.size() != notifications) {
            notifications = shown.size();
            for (Notification n : shown) {
                System.out.println("(notification) " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // An empty stack means every activity has finished, and run's loop stops there.
        if (stack.isEmpty()) {
            System.out.println("(FileSync has ended)");
            return;
        }
        System.out.println("== " + top().getClass().getSimpleName() + " ==");
        printViews(screen());
    }

    private View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the place of the screen, as a progress dialog covers its
        // activity; once the latest dialog is dismissed, the top activity is used.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void printViews(View view) {
        // Hidden views and everything inside them are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses are tested first: EditText, and CheckBox before Button, since each extends
        // TextView and would otherwise print as plain text.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // A password field prints one asterisk per character.
            boolean secret = (field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            System.out.println(field.getHint() + ": " + (secret ? field.getText().toString().replaceAll(".", "*") : field.getText()));
        } else if (view instanceof CheckBox) {
            System.out.println((((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
        } else if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A TextView with text prints only that text; an empty one prints nothing.
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Other groups are walked in child order, so the output follows the layout top to
            // bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The first view on the screen showing the text, or the field with the hint */
    private View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            boolean field = view instanceof EditText;
            // Fields are matched by hint and other text views by their text, with an exact,
            // case-sensitive comparison; the search is depth first, so the first match in layout
            // order wins.
            if (text.equals(String.valueOf(field ? textView.getHint() : textView.getText()))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void act(String line) {
        // Goes to the top activity's onBackPressed; if that finishes it, settle removes it and
        // hands on its result.
        if (line.equals("back")) {
            top().onBackPressed();
            return;
        }
        String[] command = line.split(" ", 2);
        // Splitting at the first space and then the first '=' means "type Password=a=b" types
        // "a=b" into the field hinted Password, while "click Sync now" searches for "Sync now".
        String[] field = command.length > 1 ? command[1].split("=", 2) : new String[] {""};
        View view = find(screen(), field[0]);
        if (view == null) {
            // Unmatched text is reported and nothing changes.
            System.out.println("(nothing on the screen shows \"" + field[0] + "\")");
        } else if (command[0].equals("type") && view instanceof EditText && field.length == 2) {
            ((EditText) view).setText(field[1]);
        } else if (command[0].equals("click")) {
            // a row of a list is picked through its list
            View row = view;
            // Climbs from the matched view to its ancestor that is a direct child of an
            // AdapterView, if there is one, so text inside a list row becomes an item click on
            // that row.
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                // Clicks the item with the row's position and id, as a tap on the row would.
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                // Outside a list, the matched view itself is clicked.
                view.performClick();
            }
        } else {
            // Also reached by "type" on a view that is not a field, or by "type" without "=".
            System.out.println("(say: type <hint>=<text>, click <text> or back)");
        }
    }
}
