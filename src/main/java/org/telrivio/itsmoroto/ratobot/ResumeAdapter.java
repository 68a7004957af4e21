/*
 * Renders each ResumeItem as a row with its name and a Spanish status label coloured by its code.
 * Codes 0, 1 and 255 have their own labels; anything else shows "????".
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

public class ResumeAdapter extends ArrayAdapter<ResumeItem>
{
	public ResumeAdapter(Context context, List<ResumeItem> items)
	{
		// The resource id is 0 because getView inflates R.layout.resume_row itself.
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		LayoutInflater lf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled row is reused as it is; its name, status text and colour are all overwritten
		// below, so no stale values remain.
		if (view == null)
		{
			// Id del layout para el ListView (fila)
			view = lf.inflate(R.layout.resume_row, parent, false);
		}

		TextView name = (TextView) view.findViewById(R.id.bname);
		TextView status = (TextView) view.findViewById(R.id.tstatus);

		ResumeItem item = getItem(position);

		name.setText(item.getName());

		// Colours: black for off, green for on, red for error, blue for any other
		// code.
		switch (item.getStatus())
		{
			case 0:
				status.setText("Apagado");
				status.setTextColor(Color.BLACK);
				break;
			case 1:
				status.setText("Encendido");
				status.setTextColor(Color.GREEN);
				break;
			case 255:
				status.setText("Error");
				status.setTextColor(Color.RED);
				break;
			default:
				status.setText("????");
				status.setTextColor(Color.BLUE);
				break;
		}

		return view;
	}
}
