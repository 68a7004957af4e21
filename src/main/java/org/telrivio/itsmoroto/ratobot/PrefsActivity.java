/*
 * Settings screen for server URL, user, password and history days. onStart fills the fields with
 * decrypted stored values, and onStop writes them back in Crypter form. While resumed, a change
 * listener validates each edited key, pushes it into Functions and refreshes its summary. An
 * invalid URL is reverted to the last accepted one.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;

public class PrefsActivity extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    SharedPreferences sharedPreferences;
    /**
     * Last accepted URL, restored when an edit fails validation; the user value is snapshotted
     * alongside it.
     */
    String m_oldURL ;
    String m_oldUser ;
    EditTextPreference m_tUser,m_tPass,m_tURL,m_tHisDays;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity() );
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        m_tURL = (EditTextPreference)findPreference("settings_server");
        m_tUser = (EditTextPreference)findPreference("settings_user");
        m_tPass = (EditTextPreference)findPreference("settings_pass");
        m_tHisDays = (EditTextPreference)findPreference("settings_hdays");

    }

    @Override
    public void onStart() {
        super.onStart();
        // These setText calls store plain values, but they run before onResume registers the
        // listener, so loading triggers no validation.
        m_tURL.setText(Crypter.decrypt(sharedPreferences.getString("settings_server","")));
        m_tUser.setText(Crypter.decrypt(sharedPreferences.getString("settings_user","")));
        m_tPass.setText(Crypter.decrypt(sharedPreferences.getString("settings_pass","")));
        String tmp = Crypter.decrypt(sharedPreferences.getString("settings_hdays",""));
        // An empty stored value shows the default of 10 days.
        if (tmp.equals("")) {
            m_tHisDays.setText("10");
        }else m_tHisDays.setText(tmp);
    }
    @Override
    public void onStop() {
        // Overwrites the plain values left by editing with Crypter output, so the stored form
        // outside this screen is always the encrypted one.
        SharedPreferences.Editor ed=sharedPreferences.edit();
        super.onStop();
        ed.putString("settings_server", Crypter.encrypt(m_tURL.getText().toString()));
        ed.putString("settings_user", Crypter.encrypt(m_tUser.getText().toString()));
        ed.putString("settings_pass", Crypter.encrypt(m_tPass.getText().toString()));
        ed.putString("settings_hdays", Crypter.encrypt(m_tHisDays.getText().toString()));

        ed.commit();
    }
    @Override
    public void onResume() {
        super.onResume();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        updateSummary(m_tURL);
        updateSummary(m_tUser);
        updateSummary(m_tHisDays);
        // Taken after the fields are loaded, so a bad first edit reverts to the value shown on
        // entry.
        m_oldURL = m_tURL.getText();
        m_oldUser = m_tUser.getText();
    }
    @Override
    public void onPause() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        EditTextPreference p;

        validateValue(key);
        // The password key never gets a summary, so its value is never displayed.
        if (!key.equals("settings_pass")) {
            p = (EditTextPreference)findPreference(key);
            updateSummary(p);
        }

    }

    private void updateSummary(EditTextPreference p) {
        String value = p.getText();
        // A null or empty value keeps the previous summary.
        if (value==null)return;
        if(!value.equals("") )
            p.setSummary(value);
    }

    private void validateValue(String key){

        EditTextPreference p = (EditTextPreference)findPreference(key);
        if(key.equals("settings_server")) {
            // The URL is lowercased only for matching. Functions then receives whichever value
            // remains, either the reverted value or the new one.
            if (!Patterns.WEB_URL.matcher(p.getText().toLowerCase()).matches()){
                Functions.showAlertDialog(getContext(),"Error en URL", "La URL indicada no es válida.");
                p.setText(m_oldURL);
            }
            else m_oldURL = p.getText();
            Functions.setURL(p.getText());
        }else if(key.equals("settings_user")){
            Functions.setUser(p.getText());
        }else if(key.equals("settings_pass")){
            Functions.setPass(p.getText());
        }
        else if(key.equals("settings_hdays")){
            // As at start, an empty value means 10 days and text that is not a number is logged.
            try {
                if (p.getText().equals("")) Functions.setHistoDays(10);
                else Functions.setHistoDays(Integer.parseInt(p.getText()));
            }catch(Exception ex){
                MainActivity.handleException(ex);
            }
        }
    }
}
