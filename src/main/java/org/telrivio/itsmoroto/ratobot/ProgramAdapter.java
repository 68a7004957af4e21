/*
 * Renders ProgramItem rows in the delayed_row layout as "day time" start and stop lines, the start
 * in green and the stop in black, both grey when disabled. Each bind gives the delete button a new
 * listener holding that row's position.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

class ProgramAdapter extends ArrayAdapter<ProgramItem> {
    public ProgramAdapter(Context context, List<ProgramItem> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = convertView;
        // Reuses the recycled row when the list provides one and inflates a new row only
        // otherwise.
        if (v == null) {
            v = inflater.inflate(R.layout.delayed_row, parent, false);
        }

        // Get the data item for this position
        TextView tstart = (TextView) v.findViewById(R.id.tstart);
        TextView tstop = (TextView) v.findViewById(R.id.tstop);
        ImageButton bdel = (ImageButton) v.findViewById(R.id.bdelete);

        ProgramItem pi = getItem(position);
        // The owning Programmed view must be the grandparent of the list, or this cast fails.
        bdel.setOnClickListener(new OnClickProgramDelete(position,(Programmed) parent.getParent().getParent()));
        // Populate the data into the template view using the data object
        tstart.setText(ProgramItem.DAYS[pi.getStartDay()] + " " + pi.getStartTime());
        // Colours are reset on each bind because a recycled row may still be grey from a disabled
        // item.
        tstart.setTextColor(0xff00aa00);
        tstop.setText(ProgramItem.DAYS[pi.getStopDay()] + " " + pi.getStopTime());
        tstop.setTextColor(Color.BLACK);
        if (pi.getEnabled() == 0) {
            tstart.setTextColor(0xff909090);
            tstop.setTextColor(0xff909090);
        }
        // Return the completed view to render on screen
        return v;
    }

}
