/*
 * Password-change form: OK checks that the new password and its confirmation match, then sends an
 * "op=pass" request. A reply that is ok at both levels stores the new password in Functions and in
 * preferences, then leaves. Cancel and success both leave through MainActivity.onBackPressed,
 * which pops this view off the view stack.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PassChange extends LinearLayout implements RatobotWindow {
    private EditText m_tNew,m_tCurrent,m_tNew2;
    private Button m_bok,m_bcancel;
    public PassChange(Context c){
        super(c);
        init();
    }

    private void init(){
        // Inflates the layout into this view, so the fields below are children of this layout.
        this.inflate(getContext(),R.layout.pass_change,this);
        m_tCurrent = this.findViewById(R.id.tcurrentpass);
        m_tNew = this.findViewById(R.id.tnewpass);
        m_tNew2 = this.findViewById(R.id.tnewpass2);
        m_bok = this.findViewById(R.id.bpassok);
        m_bcancel = this.findViewById(R.id.bpasscancel);
        m_bok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changePass();
            }


        });
        m_bcancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getContext()).onBackPressed();
            }
        });
    }
    private void changePass(){
        // consultar al server
        String p1 = m_tNew.getText().toString();
        String p2 = m_tNew2.getText().toString();
        // Any two equal values go through, including two empty fields.
        if (!p1.equals(p2)) {
            Functions.showAlertDialog(getContext(),"ERROR","La confirmación de la clave no coincide.");
            return ;
        }
        try {
            ServerComm sc = new ServerComm(Functions.getURL(),getContext(),this);
            // URL encoding keeps characters such as '&' or spaces inside the single "new"
            // parameter.
            sc.addParams(Functions.buildURLQuery()+"&op=pass&new="+ URLEncoder.encode(p1));

            sc.start();

        } catch (Exception e) {
            MainActivity.handleException(e);
        }

    }
    @Override
    public void reload() {

    }

    @Override
    public void onTaskCompleted(JSONObject rdo) {
        // A null reply or any status other than ok at both levels leaves the form open without a
        // message.
        if (rdo == null) return;
        try {
            if (rdo.getString("status").equals("ok")) {
                rdo = rdo.getJSONObject("data");
                if (rdo.getString("status").equals("ok")){
                    // poner valor en las preferencias
                    Functions.setPass(m_tNew.getText().toString());
                    SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor ed= sp.edit();
                    // Stored in Crypter form, the same form PrefsActivity and
                    // MainActivity.getPreferences read back.
                    ed.putString("settings_pass", Crypter.encrypt(m_tNew.getText().toString()));
                    ed.commit();
                    ((MainActivity)getContext()).onBackPressed();
                }
            }
        }catch(Exception e){
            MainActivity.handleException(e);
        }
    }
}
