/*
 * Checks the options menu: the password form's cancel, mismatch and success paths, the about
 * dialog, and back navigation through detail, history and settings. The password test uses call to
 * see the server side. The old password keeps working until the change and is rejected afterwards,
 * while the app, using the newly stored password, still lists the slaves.
 */
package org.telrivio.itsmoroto.ratobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;

public class MenuTest extends AppHarness {
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    private void passwords(String first, String second) {
        ((EditText) activity.findViewById(R.id.tnewpass)).setText(first);
        ((EditText) activity.findViewById(R.id.tnewpass2)).setText(second);
        click(R.id.bpassok);
    }

    @Test
    public void passwordChangeChecksConfirmationAndStoresNewOne() throws Exception {
        start("ratobot", "10");
        menu(R.id.menu_item_pass);
        click(R.id.bpasscancel);
        assertTrue(activity.findViewById(R.id.lslaves).isShown());

        menu(R.id.menu_item_pass);
        passwords("nueva 1", "nueva 2");
        assertEquals("La confirmación de la clave no coincide.", dialogMessage());
        // After a mismatch the server's password is unchanged, and the old one still logs in.
        assertTrue(call("op=batt", null).contains("\"ok\""));

        passwords("nueva 1", "nueva 1");
        // On success the form is gone from the screen.
        assertNull(activity.findViewById(R.id.bpassok));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored value is the encrypted form, not the plain text.
        assertNotEquals("nueva 1", sp.getString("settings_pass", ""));
        assertEquals("nueva 1", Crypter.decrypt(sp.getString("settings_pass", "")));
        // call always sends the old password, which the server now rejects.
        assertTrue(call("op=batt", null).contains("incorrectos"));
        activity.reload();
        settle();
        // The app reloads with the new password and still sees all three slaves.
        assertEquals(3, rows(R.id.lslaves).size());
    }

    @Test
    public void aboutShowsVersion() {
        start("ratobot", "10");
        menu(R.id.menu_item_about);
        assertEquals("RATOBOT", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialogMessage().startsWith("Versión 1.2.1"));
    }

    @Test
    public void backRestoresPreviousViewsAndLeavesSettings() throws Exception {
        start("ratobot", "10");
        tapRow(R.id.lslaves, 0);
        click(R.id.bhistoric);
        activity.onBackPressed();
        settle();
        assertTrue(activity.findViewById(R.id.bhistoric).isShown());

        menu(R.id.menu_item_settings);
        // Server-side changes made while the settings are open; going back shows them on the
        // detail screen and then in the list.
        call("op=name&sid=1&name=Pozo", null);
        call("op=order&sid=1&order=0", null);
        activity.onBackPressed();
        settle();
        assertEquals("Orden pendiente: Parar", text(R.id.tpending));

        activity.onBackPressed();
        settle();
        assertEquals("Pozo", text(rows(R.id.lslaves).get(0), R.id.bname));
        activity.onBackPressed();
        // Back from the slave list finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
