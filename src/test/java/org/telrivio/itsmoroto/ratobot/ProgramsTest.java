/*
 * Tests the screen of scheduled programs for one slave, reached from the main list through the
 * periodic button. They cover day and time formatting, enabled and disabled colours, deletion with
 * confirmation and its failure cases, and an add-then-edit round trip through the day spinners and
 * time fields. Every test calls openPrograms first, because it starts the activity and navigates
 * to the screen.
 */
package org.telrivio.itsmoroto.ratobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class ProgramsTest extends AppHarness {
    /**
     * slave is a row position in the overview list, where 0 is Bomba pozo and 1 is Riego norte.
     */
    private void openPrograms(int slave) {
        start("ratobot", "10");
        tapRow(R.id.lslaves, slave);
        click(R.id.bperiodic);
    }

    /**
     * Returns the ARGB text colour of one TextView inside a list row.
     */
    private static int colour(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void listShowsDaysTimesAndEnabledColours() {
        openPrograms(0);
        assertEquals("Bomba pozo", text(R.id.tname));
        List<View> rows = rows(R.id.lprogrammed);
        assertEquals(2, rows.size());
        assertEquals("Lunes 07:30", text(rows.get(0), R.id.tstart));
        assertEquals("Lunes 08:00", text(rows.get(0), R.id.tstop));
        // Enabled programs draw their times in green 0xff00aa00, and disabled ones draw both start
        // and stop in grey 0xff909090.
        assertEquals(0xff00aa00, colour(rows.get(0), R.id.tstart));
        assertEquals("Domingo 20:00", text(rows.get(1), R.id.tstart));
        assertEquals(0xff909090, colour(rows.get(1), R.id.tstart));
        assertEquals(0xff909090, colour(rows.get(1), R.id.tstop));
    }

    @Test
    public void deleteAsksThenReloadsOrShowsError() throws Exception {
        openPrograms(0);
        rows(R.id.lprogrammed).get(0).findViewById(R.id.bdelete).performClick();
        assertEquals("¿Eliminar la programación que comienza en Lunes a las 07:30?", dialogMessage());
        accept();
        assertEquals(1, rows(R.id.lprogrammed).size());

        rows(R.id.lprogrammed).get(0).findViewById(R.id.bdelete).performClick();
        // After this call, deleting program 2 is refused, so accepting shows the update error
        // instead of a reloaded list.
        call("op=opprogrammed&sid=1", "{\"cmd\":\"del\",\"data\":{\"id\":2}}");
        accept();
        assertEquals("Error al actualizar la programación.", dialogMessage());

        // A server that never answers must not hold the UI thread.
        ServerSocket silent = new ServerSocket(0);
        // ServerSocket(0) binds a free port but never answers; the thread closes it after 2 s so
        // the request can end. Idle must return within 1 s, which holds only if the request runs
        // off the main thread. settle then waits for it to finish.
        Functions.setURL("http://127.0.0.1:" + silent.getLocalPort() + "/");
        rows(R.id.lprogrammed).get(0).findViewById(R.id.bdelete).performClick();
        new Thread(() -> {
            try { Thread.sleep(2000); silent.close(); } catch (Exception e) { }
        }).start();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long clicked = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - clicked < 1000);
        settle();
    }

    @Test
    public void addAndEditRoundTripDaysAndTimes() throws Exception {
        openPrograms(1);
        click(R.id.badd);
        Spinner startDay = activity.findViewById(R.id.sstartday);
        // A new program starts with the all-days position selected. Positions 1 and 6 then read
        // back as Martes and Domingo.
        assertEquals(ProgramItem.ALLDAYS, startDay.getSelectedItemPosition());
        startDay.setSelection(1);
        ((Spinner) activity.findViewById(R.id.sstopday)).setSelection(6);
        click(R.id.tstarttime);
        ((TimePickerDialog) dialog()).updateTime(9, 5);
        accept();
        ((EditText) activity.findViewById(R.id.tstoptime)).setText("10:15");
        click(R.id.bsave);

        List<View> rows = rows(R.id.lprogrammed);
        assertEquals(2, rows.size());
        assertEquals("Martes 09:05", text(rows.get(1), R.id.tstart));
        assertEquals("Domingo 10:15", text(rows.get(1), R.id.tstop));

        // Reopening the new row must restore the saved times, the stop day and the enabled flag.
        tapRow(R.id.lprogrammed, 1);
        assertEquals("09:05", text(R.id.tstarttime));
        assertEquals(6, ((Spinner) activity.findViewById(R.id.sstopday)).getSelectedItemPosition());
        CheckBox enabled = activity.findViewById(R.id.cenabled);
        assertTrue(enabled.isChecked());
        enabled.setChecked(false);
        ((Spinner) activity.findViewById(R.id.sstartday)).setSelection(ProgramItem.ALLDAYS);
        click(R.id.bsave);

        rows = rows(R.id.lprogrammed);
        assertEquals("Todos 09:05", text(rows.get(1), R.id.tstart));
        assertEquals(0xff909090, colour(rows.get(1), R.id.tstart));
        // A successful save closes the editor, so its save button is no longer found.
        assertNull(activity.findViewById(R.id.bsave));

        tapRow(R.id.lprogrammed, 1);
        // Once the server refuses the save, the editor stays open with the error, so the edits are
        // not lost.
        call("op=opprogrammed", "{\"cmd\":\"del\",\"data\":{\"id\":4}}");
        click(R.id.bsave);
        assertEquals("Error al actualizar la programación.", dialogMessage());
        assertTrue(activity.findViewById(R.id.bsave).isShown());
    }
}
