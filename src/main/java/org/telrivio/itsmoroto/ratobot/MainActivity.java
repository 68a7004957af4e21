/*
 * Hosts a container that shows one view at a time, keeping earlier views on a stack for Back,
 * above a bar showing status, battery voltage and a date taken from the server's "batt" reply.
 * Startup loads stored settings into Functions and then either opens the settings fragment or
 * sends a first request. A Handler runnable repeats the request a minute after each reply, but not
 * while settings are shown. m_ismenu marks settings mode and gates the timer, Back and resume.
 * m_fromTimer keeps timer-driven refreshes from showing the busy circle.
 */
package org.telrivio.itsmoroto.ratobot;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Stack;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements RatobotWindow {
    /**
     * Delays in milliseconds: ten seconds is the retry delay while requests are running, and one
     * minute is the refresh period.
     */
    private static final int TENSECS = 10*1000;
    private static final int AMINUTE = 60*1000;
    /**
     * Static so handleException and runOnUi work without an activity reference; both are set in
     * onCreate, so those helpers need onCreate to have run first.
     */
    private static LogFile m_log;
    private static Activity m_me;
    private FrameLayout m_container;
    private TextView m_tBattery, m_tStatus,m_tDate;
    /**
     * Views hidden by newView, restored in last-in order by Back; m_currView is the one attached
     * to the container.
     */
    private Stack<View> m_viewStack = new Stack<>();
    private View m_currView = null;
    /**
     * True while the settings fragment is shown, and during startup until getPreferences accepts
     * the configuration.
     */
    private boolean m_ismenu = true;
    private Handler m_handler = new Handler();
    private Runnable m_runhandler;
    private View m_mainView;
    private boolean m_fromTimer = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_me = this;
        setContentView(R.layout.activity_main);
        m_mainView = findViewById(R.id.activity_main);
        m_log = new LogFile(this);

        m_ismenu = false;
        m_tStatus = (TextView) findViewById(R.id.tStatus);
        m_tBattery = (TextView) findViewById(R.id.tBattery);
        m_tDate = (TextView) findViewById(R.id.tDate);
        m_container=(FrameLayout)findViewById(R.id.container);
        // The first view is never pushed because m_currView is still null; reload casts views to
        // RatobotWindow, so every view passed to newView must implement it.
        newView(new Resume(this));
        // getPreferences clears this and reloads only when the configuration validates, so an
        // invalid setup stays in settings mode.
        m_ismenu =true;
        getPreferences();
        // In settings mode the runnable returns without reposting, which stops the cycle until a
        // reply reposts it. While ServerComm reports running threads it checks again after ten
        // seconds; otherwise it flags the reload as timer-driven.
        m_runhandler = new Runnable() {public void run() {
                if (m_ismenu) return;
                if (ServerComm.getThreads() !=0) {
                    m_handler.postDelayed(this, TENSECS);
                    return;
                }
                m_fromTimer = true;
                reload();

            }
        };
        m_handler.postDelayed(m_runhandler, AMINUTE);

    }

    private void showToast() {
        Toast.makeText(this, "el timer", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each stored string passes through Crypter.decrypt before reaching Functions, and the
     * history-days key defaults to "10" when absent.
     */
    protected void getPreferences(){

        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Functions.setURL(Crypter.decrypt(sp.getString("settings_server","")));
        Functions.setUser(Crypter.decrypt(sp.getString("settings_user","")));
        Functions.setPass(Crypter.decrypt(sp.getString("settings_pass","")));
        try {
            // A decrypted "" becomes 10 days; text such as "abc" throws NumberFormatException,
            // which is logged and leaves the history days unchanged.
            String rp =Crypter.decrypt(sp.getString("settings_hdays","10"));
            if (rp.equals(""))Functions.setHistoDays(10);
            else Functions.setHistoDays(Integer.parseInt(rp));
        }catch(Exception ex){
            handleException(ex);
        }
        if (!Functions.validateConfig()){
            showConfigFragment();
            Functions.showAlertDialog(this,"Error configuración","Debes configurar la aplicación correctamente");
        }else {
            m_ismenu=false;
            reload();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.menu_item_sendlog:
                m_log.sendLogs();
                return true;
            case R.id.menu_item_settings:
                // While settings are already shown, the settings item is passed to the base class
                // instead of opening a second fragment.
                if (m_ismenu) return super.onOptionsItemSelected(item);
                showConfigFragment();
                return true;

            case R.id.menu_item_pass:
                newView(new PassChange(this));
                return true;
            case R.id.menu_item_about:
                Functions.showAbout(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the whole content area and records the transaction on the back stack, which
     * onBackPressed pops when leaving settings.
     */
    private void showConfigFragment(){
        m_ismenu = true;
        getFragmentManager()
                .beginTransaction()
                .addToBackStack("main")
                .replace(android.R.id.content,new PrefsActivity(),"main")
                .commit();
    }

    @Override
    public void onTaskCompleted(JSONObject rdo) {
        // A null reply returns before the finally block, so no next refresh is posted from here.
        if (rdo==null) {
            if (!m_fromTimer) Functions.hideBusyCircle(m_mainView);
            m_fromTimer = false;
            return;
        }
        try {
            // Replies nest two status levels: for example
            // {"status":"ok","data":{"status":"ok","data":{"voltage":…,"time":…}}}. The outer
            // level reports the connection and the inner level reports the server.
            if (rdo.getString("status").equals("ok")) {
                rdo = rdo.getJSONObject("data");
                if (rdo.getString("status").equals("ok")){
                    m_tStatus.setText("activo");
                    JSONObject res=rdo.getJSONObject("data");
                    m_tBattery.setText(res.getString("voltage"));
                    String info = res.getString("time");
                    info= Functions.mysql2DateString(info);
                    m_tDate.setText(info);

                }else{ // error del servidor
                    handleServerError(rdo.getString("error"));
                }
            } else {  // error de conexión
                handleConnectionError(rdo.getString("reason"));
            }
        } catch (Exception e) {
            handleException(e);
        }
        finally{
            // Runs after success or any error. It clears the timer flag and schedules the next
            // refresh one minute later, in place of any refresh still pending.
            if (!m_fromTimer) Functions.hideBusyCircle(m_mainView);
            m_fromTimer = false;
            m_handler.removeCallbacks(m_runhandler);
            m_handler.postDelayed(m_runhandler, AMINUTE);
        }
    }

    @Override
    public void reload() {
        // Every stacked view is refreshed along with the visible one, and the battery request then
        // goes to the server with this activity as the callback for onTaskCompleted.
        if (!m_fromTimer) Functions.showBusyCircle(m_mainView);
        ((RatobotWindow) m_currView).reload();
        if (m_viewStack.size()>0)
            for (View win:m_viewStack) ((RatobotWindow) win).reload();
        try {
            ServerComm sc = new ServerComm(Functions.getURL(),this,this);
            sc.addParams(Functions.buildURLQuery()+"&op=batt");
            sc.start();

        } catch (Exception e) {
            handleException(e);
        }

    }

    /**
     * The first call just attaches the view; later calls detach the current view and push it so
     * Back can restore it.
     */
    public void newView(View view){
        if(m_currView!=null) {
            m_container.removeView(m_currView);
            m_viewStack.push(m_currView);
        }
        m_container.addView(view);
        m_currView = view;
    }

    @Override
    public void onBackPressed() {
        if (m_ismenu) {
            // Leaving settings is refused until the configuration validates.
            if (!Functions.validateConfig()){
                Functions.showAlertDialog(this,"Error configuración","Debes configurar la aplicación correctamente");
                return;
            }
            // Pops the settings fragment itself: the activity's own Back would finish it where the
            // host does not pop the framework back stack.
            getFragmentManager().popBackStack();
            m_ismenu = false;
            reload();
            return;
        }
        // With no stacked view, Back closes the activity; otherwise the previous view returns and
        // reloads.
        if (m_viewStack.size()==0) finish();
        else{
            m_container.removeView(m_currView);
            m_currView = m_viewStack.pop();
            m_container.addView(m_currView);
            ((RatobotWindow) m_currView).reload();
        }
    }

    public static void handleException(Exception e) {
        m_log.writeLog(e);
    }

    /**
     * Reads the "reason" field of a failed connection, while handleServerError gets the inner
     * "error" field; both show a dialog and log the same prefix.
     */
    public void handleConnectionError(String error) {
        Functions.showAlertDialog(this,"Error servidor",error);

        m_log.writeLog("Server Error: " + error);
    }
    public void handleServerError(String error) {
        Functions.showAlertDialog(this,"Error servidor",error);
        m_log.writeLog("Server Error: " + error);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Sets a static flag in Functions; onResume clears it.
        Functions.m_paused = true;
    }
    @Override
    public void onResume(){
        super.onResume();
        Functions.m_paused = false;
        // No reload in settings mode, since the settings fragment covers the views and Back
        // reloads on exit.
        if (!m_ismenu) reload();
    }

    /**
     * Posts to the UI thread through the activity stored in onCreate.
     */
    public static void runOnUi(Runnable toRun){
        m_me.runOnUiThread(toRun);
    }

}
