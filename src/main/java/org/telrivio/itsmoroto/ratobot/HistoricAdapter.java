/*
 * Turns each HistoItem of the shared list into a one-TextView row from histo_item, taking its text
 * from getItemString and its colour from the status.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// Adapta un ArrayList a un ListView
class HistoricAdapter extends ArrayAdapter<HistoItem> {
    public HistoricAdapter(Context c, List<HistoItem> mydata) {
        // The resource id passed here is 0 because rows come from getView, which inflates
        // histo_item itself.
        super(c, 0, mydata);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as it is, which is why both colour branches below set a colour;
        // otherwise a row last used for an error would stay red.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.histo_item, parent, false);
        }

        TextView mitem = (TextView)convertView.findViewById(R.id.thistoitem);

        HistoItem mydata = getItem(position);
        String label = mydata.getItemString();
        mitem.setText(label);
        // Rows with status 255 (error) are drawn in red, the others in black.
        if (mydata.getStatus() == 255)                    // Conjunto de errores
            mitem.setTextColor(Color.RED);
        else
            mitem.setTextColor(Color.BLACK);

        return convertView;
    }
}
