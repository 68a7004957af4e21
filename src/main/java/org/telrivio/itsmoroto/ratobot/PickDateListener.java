/*
 * Writes the picked date into the field as zero-padded day/month/year.
 */
package org.telrivio.itsmoroto.ratobot;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

class PickDateListener implements DatePickerDialog.OnDateSetListener {
    EditText m_t;
    public PickDateListener(EditText t){
        super();
        m_t = t;
    }
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's month is zero-based: day 5 with month index 2 gives "05/03/" followed by
        // the year.
        month++;
        String f,m;
        f = day<10?"0"+String.valueOf(day):String.valueOf(day);
        m = month<10?"0"+String.valueOf(month):String.valueOf(month);

        m_t.setText(f+"/"+m+"/"+year);
    }
}
