/*
 * Checks the slave detail screen and what it opens, using the test server's three slaves. It
 * covers a running slave's info, a slave that never reported, and the status switch sending a
 * start order that a reload does not undo. It also covers renaming, and the history list with its
 * row colours and its empty case.
 */
package org.telrivio.itsmoroto.ratobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

public class DeviceTest extends AppHarness {
    private Switch status() {
        return activity.findViewById(R.id.bstatus);
    }

    @Test
    public void infoShowsTimeStatusAndPending() {
        start("ratobot", "10");
        tapRow(R.id.lslaves, 0);
        assertEquals("01-12 08:25:00", text(R.id.tlasttime));
        assertTrue(status().isShown() && status().isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.terror).getVisibility());
        assertEquals("Orden pendiente: Ninguna", text(R.id.tpending));

        activity.onBackPressed();
        settle();
        // The third slave has never reported: it shows Nunca and the error text, hides the switch
        // and disables both program buttons.
        tapRow(R.id.lslaves, 2);
        assertEquals("Nunca", text(R.id.tlasttime));
        assertTrue(activity.findViewById(R.id.terror).isShown());
        assertFalse(status().isShown());
        assertFalse(activity.findViewById(R.id.bperiodic).isEnabled());
        assertFalse(activity.findViewById(R.id.bonce).isEnabled());
    }

    @Test
    public void userToggleSendsOrderAndReloadSendsNone() {
        start("ratobot", "10");
        tapRow(R.id.lslaves, 1);
        assertFalse(status().isChecked());
        // The click toggles the switch, which sends a start order; settle then lets the reload
        // that follows finish.
        status().performClick();
        settle();
        // The reload sets the switch back to the slave's status 0 without ordering a stop.
        assertEquals("Orden pendiente: Arrancar", text(R.id.tpending));
        assertFalse(status().isChecked());
    }

    @Test
    public void renameShowsNewNameHereAndInOverview() {
        start("ratobot", "10");
        tapRow(R.id.lslaves, 0);
        click(R.id.bname);
        assertEquals("Nuevo nombre", shadowOf(dialog()).getTitle().toString());
        ((EditText) shadowOf(dialog()).getView()).setText("Pozo & año");
        accept();
        assertEquals("Pozo & año", text(R.id.bname));

        activity.onBackPressed();
        settle();
        assertEquals("Pozo & año", text(rows(R.id.lslaves).get(0), R.id.bname));
    }

    @Test
    public void historyListsPeriodsOfTheSettingsDays() {
        // hdays is 20 here, the days of history the settings ask for.
        start("ratobot", "20");
        tapRow(R.id.lslaves, 0);
        click(R.id.bhistoric);
        assertEquals("Bomba pozo", text(R.id.thistoric_name));
        List<View> rows = rows(R.id.lhistoric);
        assertEquals(3, rows.size());
        assertTrue(text(rows.get(0), R.id.thistoitem).matches("Encendido: desde .* durante 1:30 horas"));
        TextView error = rows.get(1).findViewById(R.id.thistoitem);
        assertTrue(error.getText().toString().matches("ERROR: desde .* durante 0:45 horas"));
        // Error rows are red, 0xFFFF0000, while on rows are black, 0xFF000000.
        assertEquals(0xFFFF0000, error.getCurrentTextColor());
        ListView list = activity.findViewById(R.id.lhistoric);
        // The error row recycled for an on period.
        assertEquals(0xFF000000, ((TextView) list.getAdapter().getView(0, error, list)).getCurrentTextColor());
        // A period the server sends without its start.
        assertEquals("ERROR: ", new HistoItem("", "", "255").getItemString());

        // Backing out twice leaves history and detail, and the loop opens slaves 1 and 2 in turn,
        // ending on the third slave's empty history.
        for (int slave = 1; slave < 3; slave++) {
            activity.onBackPressed();
            activity.onBackPressed();
            settle();
            tapRow(R.id.lslaves, slave);
            click(R.id.bhistoric);
        }
        rows = rows(R.id.lhistoric);
        assertEquals(1, rows.size());
        // An empty history shows a single Sin datos row.
        assertEquals("Sin datos", text(rows.get(0), R.id.thistoitem));
    }
}
