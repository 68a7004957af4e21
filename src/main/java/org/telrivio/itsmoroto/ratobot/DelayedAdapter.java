/*
 * Turns each DelayedItem of the list it shares with Delayed into a delayed_row view showing its
 * start and stop. Each row's delete button gets an OnClickDelete carrying the row position and the
 * owning Delayed.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for one-off order rows, on the delayed_row layout.
 */
class DelayedAdapter extends ArrayAdapter<DelayedItem> {
    public DelayedAdapter(Context context, List<DelayedItem> items) {
        // Resource id 0, because getView inflates delayed_row itself.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = convertView;
        // A recycled row is reused, and its texts and delete listener are set again, so nothing
        // from its previous position remains.
        if (v == null) {
            v = inflater.inflate(R.layout.delayed_row, parent, false);
        }

        DelayedItem di = getItem(position);
        ((TextView) v.findViewById(R.id.tstart)).setText(di.getStart());
        ((TextView) v.findViewById(R.id.tstop)).setText(di.getStop());
        // The list's grandparent is the Delayed view, as with ProgramAdapter.
        ((ImageButton) v.findViewById(R.id.bdelete)).setOnClickListener(
                new OnClickDelete(position, (Delayed) parent.getParent().getParent()));
        return v;
    }
}
