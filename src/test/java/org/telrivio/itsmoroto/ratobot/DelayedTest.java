/*
 * Drives the first slave's one-off order screen against the test server. The listing shows the
 * server's one order in dd/MM/yyyy HH:mm form, and an empty field blocks adding with its own
 * message. An order whose stop comes before its start is refused with the error dialog and no new
 * row, while a valid order appears as a second row after the reload. Deleting goes through the
 * row's button, the confirm dialog and the reload, which leaves no rows.
 */
package org.telrivio.itsmoroto.ratobot;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;

public class DelayedTest extends AppHarness {
    private void openDelayed() {
        start("ratobot", "10");
        tapRow(R.id.lslaves, 0);
        click(R.id.bonce);
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void listsAndAddsOrders() {
        openDelayed();
        assertEquals("Bomba pozo", text(R.id.tname));
        List<View> rows = rows(R.id.ldelayed);
        assertEquals(1, rows.size());
        assertEquals("10/01/2027 08:00", text(rows.get(0), R.id.tstart));
        assertEquals("10/01/2027 09:30", text(rows.get(0), R.id.tstop));

        click(R.id.badd);
        assertEquals("Debes indicar la fecha y la hora de inicio y de fin.", dialogMessage());

        click(R.id.tdatestart);
        ((DatePickerDialog) dialog()).updateDate(2027, 1, 5);
        accept();
        assertEquals("05/02/2027", text(R.id.tdatestart));
        // The other fields are typed directly rather than picked; addDelayed only reads their
        // text.
        type(R.id.ttimestart, "07:00");
        type(R.id.tdatestop, "05/02/2027");
        type(R.id.ttimestop, "06:00");
        click(R.id.badd);
        // A stop of 06:00 before a start of 07:00 on the same day is refused, and the list keeps
        // its single row.
        assertEquals("Error al actualizar las órdenes.", dialogMessage());
        assertEquals(1, rows(R.id.ldelayed).size());

        type(R.id.ttimestop, "08:15");
        click(R.id.badd);
        rows = rows(R.id.ldelayed);
        assertEquals(2, rows.size());
        assertEquals("05/02/2027 07:00", text(rows.get(1), R.id.tstart));
        assertEquals("05/02/2027 08:15", text(rows.get(1), R.id.tstop));
    }

    @Test
    public void deleteAsksThenRemovesOrder() {
        openDelayed();
        rows(R.id.ldelayed).get(0).findViewById(R.id.bdelete).performClick();
        assertEquals("¿Eliminar la orden que comienza el 10/01/2027 08:00?", dialogMessage());
        accept();
        assertEquals(0, rows(R.id.ldelayed).size());
    }
}
