/*
 * Base class for the Robolectric app tests. Before each test it starts stubs/control_server.py
 * with python3 on port 0 and builds url from the port in the process's first output line; after
 * the test it destroys the process. start writes encrypted settings pointing at that url and
 * launches MainActivity. Every helper that can trigger a request then calls settle, which pumps
 * the main looper until no app thread is alive. call reaches the server directly, with fixed
 * credentials, to change or read its state outside the app.
 */
package org.telrivio.itsmoroto.ratobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stand-in control server on a free port and runs MainActivity against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Process server;
    protected String url;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/control_server.py", "0").start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1) + "/";
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /** Stores the settings encrypted, as PrefsActivity does, and starts the app. */
    protected MainActivity start(String pass, String hdays) {
        // Uses the keys the app reads, each value passed through Crypter.encrypt. commit writes
        // synchronously, so the activity sees the settings when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_server", Crypter.encrypt(url))
                .putString("settings_user", Crypter.encrypt("admin"))
                .putString("settings_pass", Crypter.encrypt(pass))
                .putString("settings_hdays", Crypter.encrypt(hdays)).commit();
        return launch();
    }

    protected MainActivity launch() {
        // setup runs the activity through to resumed; the requests it starts are then drained by
        // settle.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until no thread of the app is alive and nothing is left to deliver. */
    public static void settle() {
        // Gives up with an AssertionError after 10 seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper, such as replies posted back to the UI
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            // App threads are recognised by a class name that starts with the app's package, so
            // each such request thread counts as long as it is alive.
            boolean busy = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getClass().getName().startsWith("org.telrivio.itsmoroto.ratobot") && t.isAlive());
            // The looper's idleness is checked after the thread check, so a reply posted just as
            // its thread ended sends the loop round again instead of being missed.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("requests did not end");
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows of a list, each built by its own adapter. */
    protected List<View> rows(int listId) {
        ListView list = activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Each row is built fresh with no view to recycle, so it reflects the adapter's data at
        // the moment of the call.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected void tapRow(int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The position is passed as the item id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    protected static AlertDialog dialog() {
        // The most recently shown AlertDialog, as Robolectric tracks it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected static void accept() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Sends a request straight to the stand-in, as another client would. */
    protected String call(String query, String body) throws Exception {
        // Always logs in as admin with password ratobot and always uses POST, with or without a
        // body. Only the first line of the reply is returned.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "?user=admin&pass=ratobot&" + query).openConnection();
        c.setRequestMethod("POST");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
    }
}
