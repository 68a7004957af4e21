/*
 * Static helpers shared by the app's windows. They hold the server URL, user, password and history
 * length that every request needs, build the credential part of each query string, convert server
 * timestamps for display, and show alert, about, date and time dialogs. The settings live in
 * private static fields written through the setters and read through the getters, so every window
 * sees the same values. m_paused lets callers silence dialogs, and the busy-circle pair swaps
 * visibility between a progress view and its siblings.
 */
package org.telrivio.itsmoroto.ratobot;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Functions {
    /**
     * Connection settings are kept in static fields shared by all windows. They start empty, so
     * validateConfig fails until setURL, setUser and setPass have all stored non-empty text.
     */
    private static String m_url = "";
    private static String m_user = "";
    private static String m_pass = "";
    /**
     * Sent as the days parameter of the history request; it stays 0 until setHistoDays is called.
     */
    private static int m_histoDays;

    /**
     * While true, showAlertDialog and showAbout return without building a dialog. LogFile.writeLog
     * still writes the stack trace to its file even though no alert appears.
     */
    public static boolean m_paused = false;

    // Valida la configuración
    static boolean validateConfig() {
        return !getURL().equals("") && !getUser().equals("") && !getPass().equals("");
    }

    // Construye la cadena inicial de parámetros del URL
    static String buildURLQuery() {
        // Every request starts from this base; callers append "&op=..." and their own parameters.
        // The user and the password go through URLEncoder here.
        return ("user=" + URLEncoder.encode(getUser()) + "&pass=" + URLEncoder.encode(getPass()) + "&app=and");
    }

    // Convierte una fecha de formato "AAAA-MM-DD HH:MM:SS" a "DD-MM HH:MM:SS"
    static String mysql2DateString(String smdate) {
        // The year is dropped and the day and month move in front of an unchanged time. On a parse
        // error the exception goes to MainActivity.handleException and the method returns null.
        try {
            SimpleDateFormat sdfmd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dt = sdfmd.parse(smdate);

            SimpleDateFormat sdfd = new SimpleDateFormat("dd-MM HH:mm:ss");
            return sdfd.format(dt);
        }
        catch (Exception ex) {
            MainActivity.handleException(ex);
        }
        return null;
    }

    // Muestra un calendario para modificar una fecha
    public static void showDatePicker(Context co, EditText eword) {
        Calendar cal = Calendar.getInstance();

        // The field is read as dd/MM/yyyy. An empty field, or text that fails to parse (reported
        // through handleException), opens the calendar on today instead.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date dt;
        String sdate = eword.getText().toString();                   // Obtiene la fecha del campo
        if (sdate != null && !sdate.equals("")) {
            try {
                dt = sdf.parse(sdate);
            }
            catch (Exception ex) {
                MainActivity.handleException(ex);
                dt = Calendar.getInstance().getTime();
            }
        } else {
            // Si no hay fecha definida usa la fecha actual para mostrar el calendario
            dt = Calendar.getInstance().getTime();
        }
        // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects for its month
        // argument.
        cal.setTime(dt);

        // Date Select Listener.
        DatePickerDialog.OnDateSetListener pickdatelistener = new PickDateListener(eword);

        // Create DatePickerDialog:
        DatePickerDialog datePickerDialog = new DatePickerDialog(co,
                pickdatelistener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    // Muestra un reloj para modificar una hora
    public static void showTimePicker(Context co, EditText eword) {
        // Time Set Listener.
        TimePickerDialog.OnTimeSetListener picktimelistener = new PickTimeListener(eword);
        // Create TimePickerDialog:
        TimePickerDialog timePickerDialog = new TimePickerDialog(co,
                picktimelistener, 0, 0, true);
        // The clock always opens at 00:00 in 24-hour mode, whatever the field already holds.
        timePickerDialog.show();
    }

    public static void showAlertDialog(Context co, String stitle, String smsg) {

        if (m_paused)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(co);
        builder.setIcon(R.drawable.ic_error);
        builder.setTitle(stitle);
        builder.setMessage(smsg);
        builder.setPositiveButton("Aceptar",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        builder.show();
    }

    public static void showAbout(Context co) {

        if (m_paused)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(co);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("RATOBOT");
        builder.setMessage("Versión 1.2.1\n© Juan Ejemplo.\nProyecto de control remoto por GSM y UHF.\nLicencia GPL V3.");
        builder.setPositiveButton("Aceptar",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        builder.show();
    }

    /**
     * v must be a ViewGroup or the cast throws. Only its direct children are visited: the
     * loading_progress_xml child becomes visible and every sibling is removed from layout with
     * GONE.
     */
    public static void showBusyCircle(View v) {
        ViewGroup vg = (ViewGroup) v;
        int len = vg.getChildCount();

        for (int i=0 ; i < len ; i++) {
            View child = vg.getChildAt(i);
            if (child.getId() != R.id.loading_progress_xml)
                child.setVisibility(View.GONE);
            else
                child.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is the reverse of showBusyCircle: every direct child except the progress view is set
     * VISIBLE, including children that were already hidden before showBusyCircle ran.
     */
    public static void hideBusyCircle(View v) {
        ViewGroup vg = (ViewGroup) v;
        int len = vg.getChildCount();

        for (int i=0 ; i < len ; i++) {
            View child = vg.getChildAt(i);
            if (child.getId() != R.id.loading_progress_xml)
                child.setVisibility(View.VISIBLE);
            else
                child.setVisibility(View.GONE);
        }
    }


    /* ************************************************
             Métodos Set y Get para los atributos
     ************************************************* */
    static int getHistoDays() {
        return m_histoDays;
    }

    static String getPass() {
        return m_pass;
    }

    static String getURL() {
        return m_url;
    }

    static String getUser() {
        return m_user;
    }

    static void setHistoDays(int histoDays) {
        m_histoDays = histoDays;
    }

    static void setPass(String pass) {
        m_pass = pass;
    }

    static void setURL(String url) {
        m_url = url;
    }

    static void setUser(String user) {
        m_user = user;
    }

}
