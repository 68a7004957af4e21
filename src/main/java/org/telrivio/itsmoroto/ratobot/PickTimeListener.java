/*
 * Writes the picked time into the field as zero-padded 24-hour "HH:mm"; for example, 9 and 5 give
 * "09:05".
 */
package org.telrivio.itsmoroto.ratobot;

import android.app.TimePickerDialog;
import android.widget.EditText;
import android.widget.TimePicker;

class PickTimeListener implements TimePickerDialog.OnTimeSetListener {
    EditText m_t;
    public PickTimeListener(EditText t){
        super();
        m_t = t;
    }
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        String h = hourOfDay <10?"0"+hourOfDay:String.valueOf(hourOfDay);
        String m = minute<10?"0"+minute:String.valueOf(minute);
        m_t.setText(h+":"+m);

    }
}
