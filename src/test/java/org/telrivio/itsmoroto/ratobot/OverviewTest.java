/*
 * Robolectric tests of the main screen: each test starts the activity with a user and a
 * history-days value, then checks the header, the list of slaves and the dialog shown on a server
 * error. The first test changes server data with call between reloads, then inspects the main
 * looper's queue to see how many refreshes are pending. View lookups, starting and settling all go
 * through AppHarness helpers.
 */
package org.telrivio.itsmoroto.ratobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OverviewTest extends AppHarness {
    @Test
    public void headerShowsBatteryAndTimerReloads() throws Exception {
        start("ratobot", "10");
        assertEquals("activo", text(R.id.tStatus));
        assertEquals("12.6", text(R.id.tBattery));
        assertEquals("01-12 08:30:00", text(R.id.tDate));

        call("op=name&sid=2&name=Riego%20sur", null);
        // Idling one minute lets the periodic reload run, so the new name appears in row 1 without
        // any user action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle();
        assertEquals("Riego sur", text(rows(R.id.lslaves).get(1), R.id.bname));

        // The start, onResume and timer reloads leave a single refresh pending.
        List<String> queue = new ArrayList<>();
        // dump writes each pending looper message as a line. Counting callbacks from
        // MainActivity's inner classes shows whether refreshes pile up instead of replacing each
        // other.
        Looper.getMainLooper().dump(queue::add, "");
        assertEquals(1, queue.stream().filter(l -> l.contains("callback=" + MainActivity.class.getName() + "$")).count());

        // A reload the server refuses leaves no rows behind.
        call("op=pass&new=otra", null);
        // After the password change the next timed reload fails authentication. The list must then
        // be emptied rather than keep the stale rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle();
        assertEquals("Usuario o clave incorrectos", dialogMessage());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lslaves)).getChildCount());
    }

    @Test
    public void wrongPasswordShowsServerError() {
        start("wrong", "10");
        // The user "wrong" fails at start, and the server's refusal comes back as a dialog with
        // this title.
        assertEquals("Error servidor", shadowOf(dialog()).getTitle().toString());
        assertEquals("Usuario o clave incorrectos", dialogMessage());
    }

    @Test
    public void overviewListsSlavesAndOpensOne() {
        start("ratobot", "10");
        List<View> rows = rows(R.id.lslaves);
        assertEquals(3, rows.size());
        assertEquals("Bomba pozo", text(rows.get(0), R.id.bname));
        String[] states = {"Encendido", "Apagado", "Error"};
        // Index i pairs each state with its ARGB text colour: green for on, black for off, red for
        // error.
        int[] colours = {0xFF00FF00, 0xFF000000, 0xFFFF0000};
        for (int i = 0; i < 3; i++) {
            TextView status = rows.get(i).findViewById(R.id.tstatus);
            assertEquals(states[i], status.getText().toString());
            assertEquals(colours[i], status.getCurrentTextColor());
        }

        // Row 1 opens the detail of Riego norte, and its view includes the historic button.
        tapRow(R.id.lslaves, 1);
        assertEquals("Riego norte", text(R.id.bname));
        assertTrue(activity.findViewById(R.id.bhistoric).isShown());
    }
}
