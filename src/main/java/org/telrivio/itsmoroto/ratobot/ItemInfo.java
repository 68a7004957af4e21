/*
 * Screen for one device. On creation it asks the server for the device's info and shows the last
 * report time, an on/off switch and the pending order, replacing the switch with an error text
 * when the status is 255. Toggling the switch sends an on/off order and the name button sends a
 * new name. Both wait for the server's reply and act only when the outer and inner status are ok.
 * The history, delay and programming buttons open further windows through MainActivity.newView.
 */
package org.telrivio.itsmoroto.ratobot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

// Layout que muestra información de un aparato controlado
public class ItemInfo extends ConstraintLayout implements RatobotWindow {
    private TextView m_tLastTime;
    private TextView m_tError;
    private TextView m_tPending;
    private Switch m_bStatus;
    private Button m_bPeriodic, m_bOnce;
    private Button m_bName;
    private Button m_bHistoric;
    /**
     * Prefix of the pending-order line, followed by Ninguna, Arrancar or Parar.
     */
    private String spending = "Orden pendiente: ";

    // Datos variables del objeto
    private Integer m_id;                        // Id del aparato
    private String m_name;                       // Nombre del aparato
    private Integer m_idpending;                 // Id de la orden pendiente
    /**
     * True only while switchStatus sets the switch from server data, so the listener does not send
     * that change back as an order.
     */
    private boolean m_bintchecked;               // Indica un cambio del interruptor hecho por código

    // Constructor de la clase
    public ItemInfo(Context ctx, int id, String name) {
        super(ctx);
        m_id = id;
        m_name = name;
        init();
    }

    // Inicializa el objeto Layout
    private void init() {
        inflate(getContext(), R.layout.iteminfo, this);
        m_tLastTime = (TextView)findViewById(R.id.tlasttime);
        m_tError = (TextView)findViewById(R.id.terror);
        // The error text and the switch stay hidden until the first info reply decides which of
        // the two to show.
        m_tError.setVisibility(View.INVISIBLE);
        m_bStatus = (Switch)findViewById(R.id.bstatus);
        m_bStatus.setVisibility(View.INVISIBLE);
        m_bPeriodic = (Button)findViewById(R.id.bperiodic);
        m_bOnce = (Button)findViewById(R.id.bonce);
        m_bName = (Button)findViewById(R.id.bname);
        // The view's context must be a MainActivity, because the handlers for the history, delay
        // and programming buttons cast it to open their windows.
        m_bName.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                nameClicked();
            }
        });
        m_bOnce.setOnClickListener(new Button.OnClickListener() {
           public void onClick(View v) {
               delayedClicked();
           }
        });
        m_bPeriodic.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                programmedClicked();
            }
        });
        m_bName.setText(m_name);
        m_tPending = (TextView)findViewById(R.id.tpending);
        m_bHistoric = (Button)findViewById(R.id.bhistoric);
        m_bHistoric.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                historicClicked();
            }
        });

        // Only toggles made by the user reach sendOrder; changes made in switchStatus are filtered
        // out by m_bintchecked.
        m_bStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton sw, boolean isChecked) {
                if (!m_bintchecked)
                    sendOrder(isChecked);
            }
        });

        reload();
    }

    // Envía una orden directa de encendido-apagado
    private void sendOrder(boolean onoff) {
        try {
            ServerComm sc = new ServerComm(Functions.getURL(), getContext());
            // For example, switching device 4 on appends &op=order&sid=4&order=1.
            String sparams = Functions.buildURLQuery() + "&op=order&sid=" +
                    m_id.toString() + "&order=" + (onoff ? "1" : "0");

            sc.addParams(sparams);
            sc.start();
            // get() waits for this request's reply. Only when both status levels are ok is reload
            // called, so the screen is then redrawn from the server's data; otherwise the switch
            // keeps the position the user gave it. A missing key or a failed request goes to
            // handleException.
            JSONObject jo = sc.get();
            if (jo.getString("status").equals("ok")) {
                jo = jo.getJSONObject("data");
                if(jo.getString("status").equals("ok"))
                    reload();
            }
        } catch (Exception ex) {
            // Vaya por dios :(
            MainActivity.handleException(ex);
        }
    }

    // Acción de click en botón Historico
    private void historicClicked() {
        ((MainActivity)getContext()).newView(new Historic(getContext(), m_id, m_name));
    }

    // Acción de click en botón de Retardo
    private void delayedClicked() {
        ((MainActivity)getContext()).newView(new Delayed(getContext(), m_id, m_name));
    }

    // Acción de click en el botón de programación
    private void programmedClicked() {
        ((MainActivity)getContext()).newView(new Programmed(getContext(), m_id, m_name));
    }

    // Acción de click en botón de Nombre
    // Abre un diálogo para introducir el nuevo nombre
    private void nameClicked() {
        // The dialog opens with an empty field, and Cancelar has no listener, so it only closes
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Nuevo nombre");
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nameChanged(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancelar", null);

        builder.show();
    }

    // Envía al servidor el nuevo nombre del aparato
    private void nameChanged(String name) {
        try {
            ServerComm sc = new ServerComm(Functions.getURL(), getContext());
            // The name is URL-encoded as UTF-8, so spaces and accented letters survive in the
            // query.
            String sparam = Functions.buildURLQuery() + "&op=name&sid=" + m_id.toString() +
                    "&name=" + URLEncoder.encode(name, "UTF-8");
            sc.addParams(sparam);
            sc.start();
            JSONObject jo = sc.get();
            if (jo.getString("status").equals("ok")) {
                jo = jo.getJSONObject("data");
                if(jo.getString("status").equals("ok")) {
                    // The button label and m_name change only after the server confirms both
                    // statuses, so a failed rename leaves the old name shown.
                    m_bName.setText(name);
                    m_name = name;
                }
            }
        } catch (Exception ex) {
            // Vaya por dios :(
            MainActivity.handleException(ex);
        }
    }

    // Manda una orden de informacion del estado del aparato
    public void reload() {
        try {
            // Unlike sendOrder and nameChanged, nothing waits on get() here; the window itself is
            // handed to ServerComm along with the request.
            ServerComm sc = new ServerComm(Functions.getURL(), getContext(), this);
            String sparam = Functions.buildURLQuery();
            sparam += "&op=info&sid=" + m_id.toString();
            sc.addParams(sparam);
            sc.start();
        } catch (Exception ex) {
            // Vaya por dios :(
            MainActivity.handleException(ex);
        }
    }

    // Examina los datos recibidos de una orden de información del aparato
    public void onTaskCompleted(JSONObject jo) {

        if (jo == null)
            return;

        try {
            // The reply nests status and data twice; the innermost object holds time, status,
            // pending and idpending. getString and getInt throw on a missing key, so fields are
            // applied in that order until the first missing one.
            String status = jo.getString("status");
            if (status.equals("ok")) {
                // OK
                jo = jo.getJSONObject("data");
                status = jo.getString("status");
                if (status.equals("ok")) {
                    jo = jo.getJSONObject("data");
                    String stime = jo.getString("time");
                    // An empty time means the device has never reported, and it is shown as Nunca.
                    if (stime.equals(""))
                        m_tLastTime.setText("Nunca");
                    else
                        m_tLastTime.setText(Functions.mysql2DateString(stime));
                    switchStatus(jo.getInt("status"));
                    // Establece el estado de una orden pendiente
                    int pending = jo.getInt("pending");
                    String spend;
                    // pending -1 means no order and stores -1 as the pending id. A value of 1 is a
                    // start order and any other value a stop order, and in both of those cases
                    // idpending must also be present.
                    if (pending == -1) {
                        spend = spending + "Ninguna";
                        m_idpending = -1;
                    } else {
                        m_idpending = jo.getInt("idpending");
                        if (pending == 1)
                            spend = spending + "Arrancar";
                        else
                            spend = spending + "Parar";
                    }
                    m_tPending.setText(spend);
                }
            }
        } catch (Exception ex) {
            MainActivity.handleException(ex);
        }
    }

    // Cambia el estado del switch on-off en la ventana
    private void switchStatus(int iStat) {
        // Status 255 shows the error text, hides the switch and disables the periodic and one-shot
        // buttons, while the name and history buttons stay usable. Any other value re-enables
        // them, with 0 shown as off and anything else as on.
        if (iStat == 255) { // ERROR
            enableButtons(false);
        }
        else {
            enableButtons(true);
            // Pone un estado interno porque cuando se cambia el interruptor por código lanza el listener.
            m_bintchecked = true;
            if (iStat == 0)
                m_bStatus.setChecked(false);
            else
                m_bStatus.setChecked(true);
            // Cleared right away so the user's next toggle is sent as an order again.
            m_bintchecked = false;
        }
    }

    // Habilita/inhabilita los botones
    private void enableButtons(boolean enable) {
        if (!enable) {
            m_tError.setVisibility(View.VISIBLE);
            m_bStatus.setVisibility(View.INVISIBLE);
        }
        else {
            m_tError.setVisibility(View.INVISIBLE);
            m_bStatus.setVisibility(View.VISIBLE);
        }
        // Only these two buttons follow the enable flag.
        m_bPeriodic.setEnabled(enable);
        m_bOnce.setEnabled(enable);
    }
}
