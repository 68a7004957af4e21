/*
 * Holds one row of a device's history and renders it as a Spanish text line for HistoricAdapter.
 * Start and end are parsed as yyyy-MM-dd HH:mm, and the status is a number where 0 means unknown,
 * 255 means error and any other value means on. The no-argument constructor builds a placeholder
 * that prints Sin datos.
 */
package org.telrivio.itsmoroto.ratobot;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

// Clase que almacena el contenido de un item del histórico
class HistoItem {
    private Date m_start;
    private Date m_end;
    private int m_status;
    private boolean m_hasdata;

    // Constructor de la clase que recibe las fechas de inicio y fin y el estado
    public HistoItem(String sstart, String send, String sstatus) {
        m_hasdata = true;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        m_start = null;
        m_end = null;
        m_status = 0;

        // Fields are parsed in the order start, end, status, and an empty string leaves that field
        // at its default. The first failure, a null argument included, is reported and skips the
        // fields after it.
        try {
            if (!sstart.equals(""))
                m_start = sdf.parse(sstart);
            if (!send.equals(""))
                m_end = sdf.parse(send);
            if (!sstatus.equals(""))
                m_status = Integer.parseInt(sstatus);
        }
        catch (Exception ex) {
            MainActivity.handleException(ex);
        }
    }

    /**
     * The dates stay null and m_status stays 0, so the adapter draws this placeholder in black.
     */
    public HistoItem() {
        m_hasdata = false;
    }

    // Devuelve la cadena que contiene un item
    public String getItemString() {
        if (!m_hasdata)
            return "Sin datos";

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        long hours = 0, minutes = 0;
        DecimalFormat fnum = new DecimalFormat("##00");
        long dif;

        if (m_end != null && m_start != null) {
            // Duration is whole hours plus leftover minutes. For example, 10:00 to 12:05 is
            // 7500000 ms, giving hours 2 and minutes 300000/60000 = 5, printed as 2:05 through the
            // two-digit pattern. With a start but no end the text reads 0:00.
            dif = m_end.getTime() - m_start.getTime();
            hours = dif / 3600000;
            minutes = (dif % 3600000) / 60000;
        }

        String ret;
        if (m_status == 0) {
            // Estado no definido
            if (m_start != null) {
                ret = "Estado desconocido desde " + sdf.format(m_start);
                if (m_end != null)
                    ret += " hasta " + sdf.format(m_end);
            }
            else {
                ret = "Estado desconocido";
            }
        } else if (m_status != 255) {
            // Estado encendido
            ret = "Encendido: ";
            if (m_start != null)
                ret += "desde " + sdf.format(m_start) + " durante " + Long.toString(hours) + ":" +
                        fnum.format(minutes) + " horas";
        } else {
            // Estado de error
            ret = "ERROR: ";
            if (m_start != null)
                ret += "desde " + sdf.format(m_start) + " durante " + Long.toString(hours) + ":" +
                        fnum.format(minutes) + " horas";
        }

        return ret;
    }

    public int getStatus() {
        return m_status;
    }
}
