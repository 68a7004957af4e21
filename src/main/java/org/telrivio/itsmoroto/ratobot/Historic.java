/*
 * A view listing a device's history rows. It shows the device name, asks the server for the
 * history of device m_sid over Functions.getHistoDays() days, and fills a ListView from the reply.
 * The rows live in m_data, the same list the HistoricAdapter wraps, so onTaskCompleted refreshes
 * the screen by refilling that list and calling notifyDataSetChanged. reload can be called again
 * to repeat the request, and a reply replaces the rows only when both status levels are ok.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Clase que contiene la información histórica de un aparato
public class Historic extends FrameLayout implements RatobotWindow {
    private ListView m_lHistoric;
    private HistoricAdapter m_adapt;
    private TextView m_tName;
    /**
     * Field initialisers run after super(ctx) and before init, so this list exists when the
     * adapter is built around it.
     */
    private ArrayList<HistoItem> m_data = new ArrayList<>();

    // Datos variables del objeto
    private int m_sid;                                          // Id del aparato
    private String m_name;                                      // Nombre del aparato

    // Constructor de la clase
    public Historic (Context ctx, int sid, String name) {
        super(ctx);
        m_sid = sid;
        m_name = name;
        init();
    }

    // Inicialización del Layout
    private void init() {
        inflate(getContext(), R.layout.historic, this);
        m_tName = (TextView)findViewById(R.id.thistoric_name);
        m_lHistoric = (ListView)findViewById(R.id.lhistoric);

        m_tName.setText(m_name);
        m_adapt = new HistoricAdapter(getContext(), m_data);
        m_lHistoric.setAdapter(m_adapt);

        // The request goes out as soon as the view is built, and the list stays empty until a
        // reply is handled.
        reload();
    }

    public void reload() {
        try {
            ServerComm sc = new ServerComm(Functions.getURL(), getContext(), this);
            String sparam = Functions.buildURLQuery();
            // For example, sid 7 with 30 history days appends &op=historic&sid=7&days=30 to the
            // credential query.
            sparam += "&op=historic&sid=" + Integer.toString(m_sid) +
                    "&days=" + Integer.toString(Functions.getHistoDays());
            sc.addParams(sparam);
            sc.start();
        } catch (Exception ex) {
            // Vaya por dios :(
            MainActivity.handleException(ex);
        }

    }

    /**
     * Returns the number of rows stored. Both the outer and the inner status must be ok before
     * m_data is cleared, so a rejected reply keeps the old rows. An ok reply without a data array
     * leaves the list empty.
     */
    private int getJSONData(JSONObject jo) {

        if (jo == null)
            return 0;

        int cant = 0;
        try {
            String status = jo.optString("status");
            if (status.equals("")) {
                return 0;
            } else if (!status.equals("ok")) {
                return 0;
            }

            // OK
            JSONObject jo2 = jo.optJSONObject("data");
            if (jo2 == null) {
                return 0;
            }
            status = jo2.optString("status");
            if (status.equals("")) {
                return 0;
            } else if (!status.equals("ok")) {
                return 0;
            }

            m_data.clear();
            JSONArray ja = jo2.optJSONArray("data");
            if (ja == null) {
                return 0;
            }
            // Recorre el array para recuperar los datos.
            for(int i = 0 ; i < ja.length() ; i++) {
                // Array entries that are not objects are skipped and not counted. Missing keys
                // read as empty strings, which HistoItem treats as unset.
                JSONObject itemobj = ja.optJSONObject(i);
                if (itemobj != null) {
                    String sstat, sstart, send;
                    sstart = itemobj.optString("dstart");
                    send = itemobj.optString("dend");
                    sstat = itemobj.optString("status");
                    m_data.add(new HistoItem(sstart, send, sstat));
                    cant++;
                }
            }
            return cant;

        } catch (Exception ex) {
            // If an exception hits inside the loop, the rows added so far stay in the list and
            // their count is returned.
            MainActivity.handleException(ex);
        }

        return cant;
    }

    public void onTaskCompleted(JSONObject jo) {
        getJSONData(jo);
        // When the list is left empty, a single placeholder row is shown instead. A failed reload
        // keeps the earlier rows, placeholder included, without adding another.
        if (m_data.isEmpty())
            m_data.add(new HistoItem());

        m_adapt.notifyDataSetChanged();
    }

}
