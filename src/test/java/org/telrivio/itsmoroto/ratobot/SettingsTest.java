/*
 * Tests the settings flow. Without stored settings the activity shows a preference fragment tagged
 * "main" and won't leave it. Entered values are checked, stored encrypted in the default
 * SharedPreferences and read back on the next launch. The set helper writes an EditTextPreference
 * and settles, so the preference's change handling runs before the next assertion.
 */
package org.telrivio.itsmoroto.ratobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;

public class SettingsTest extends AppHarness {
    private PrefsActivity prefs() {
        // Returns null once the settings fragment has been removed, as checked after a successful
        // back.
        return (PrefsActivity) activity.getFragmentManager().findFragmentByTag("main");
    }

    private void set(String key, String value) {
        ((EditTextPreference) prefs().findPreference(key)).setText(value);
        settle();
    }

    @Test
    public void withoutSettingsOpensThemAndRefusesBack() {
        launch();
        assertTrue(prefs().isVisible());
        assertEquals("Debes configurar la aplicación correctamente", dialogMessage());

        dialog().dismiss();
        // While the settings are incomplete, back shows the same message again and keeps the
        // fragment visible.
        activity.onBackPressed();
        settle();
        assertEquals("Debes configurar la aplicación correctamente", dialogMessage());
        assertTrue(prefs().isVisible());
    }

    @Test
    public void enteredSettingsAreStoredEncryptedAndReadBack() {
        launch();
        set("settings_server", "no es una url");
        assertEquals("La URL indicada no es válida.", dialogMessage());
        // An invalid URL is rejected with a dialog, and the field is reset to empty.
        assertEquals("", ((EditTextPreference) prefs().findPreference("settings_server")).getText());

        set("settings_server", url);
        set("settings_user", "admin");
        set("settings_pass", "ratobot");
        activity.onBackPressed();
        settle();
        assertFalse(activity.isFinishing());
        assertEquals("activo", text(R.id.tStatus));

        assertNull(prefs());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The password is never stored as typed; Crypter.decrypt restores it. History days was
        // never entered but is stored encrypted as 10.
        assertNotEquals("ratobot", sp.getString("settings_pass", ""));
        assertEquals("ratobot", Crypter.decrypt(sp.getString("settings_pass", "")));
        assertEquals("10", Crypter.decrypt(sp.getString("settings_hdays", "")));

        launch();
        assertEquals(3, rows(R.id.lslaves).size());
        assertEquals(10, Functions.getHistoDays());
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        settle();
        assertEquals(url, ((EditTextPreference) prefs().findPreference("settings_server")).getText());
        set("settings_hdays", "");
        assertEquals(10, Functions.getHistoDays());
    }
}
