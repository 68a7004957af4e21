/*
 * One program entry: start and stop day indices into DAYS, and times parsed from "HH:mm:ss" that
 * are returned as "HH:mm", so "08:30:00" reads back as "08:30".
 */
package org.telrivio.itsmoroto.ratobot;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProgramItem {
    private int m_id, m_ordered,m_dayStart, m_dayStop, m_enabled;
    private Date m_timeStart, m_timeStop;
    /**
     * The last entry, at index ALLDAYS (7), stands for every day.
     */
    static final String[] DAYS= {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo", "Todos"};
    static final int ALLDAYS = 7;

    public ProgramItem(int id, int ordered, int dayStart, String timeStart, int dayStop, String timeStop, int enabled) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        m_id = id;
        m_ordered = ordered;
        // procesar DAYS
        m_dayStart = dayStart;
        m_dayStop = dayStop;
        m_enabled = enabled;
        // procesar TIMES
        try {
            // A parse failure is logged and leaves the failed time null.
            m_timeStart = sdf.parse(timeStart);
            m_timeStop = sdf.parse(timeStop);
        } catch (Exception e) {
            MainActivity.handleException(e);
        }
    }
    public String getStartTime(){
        SimpleDateFormat sdf= new SimpleDateFormat("HH:mm");
        return sdf.format(m_timeStart);
    }
    public String getStopTime(){
        SimpleDateFormat sdf= new SimpleDateFormat("HH:mm");
        return sdf.format(m_timeStop);
    }

    public int getEnabled() {
        return m_enabled;
    }

    public int getId() {
        return m_id;
    }

    public int getOrdered() {
        return m_ordered;
    }

    public int getStartDay() {
        return m_dayStart;
    }

    public int getStopDay() {
        return m_dayStop;
    }

}
