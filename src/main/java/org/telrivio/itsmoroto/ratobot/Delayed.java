/*
 * Screen for one slave's one-off orders. Construction inflates the layout, wires the date and time
 * pickers and the add button, then calls reload. reload asks the server for op=delayed, and the
 * reply comes back in onTaskCompleted, which rebuilds m_data, the list DelayedAdapter shows.
 * Adding and deleting both go through sendDelayed, which reads its reply with s.get() and calls
 * reload only when the outer and inner statuses are both ok. The adapter gives each row's delete
 * button an OnClickDelete holding the row position and this view, and rmDelayed works from that
 * position.
 */
package org.telrivio.itsmoroto.ratobot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the pending one-off orders of slave m_sid, adds new ones from the date and time fields and
 * deletes them from a row's delete button.
 */
public class Delayed extends LinearLayout implements RatobotWindow
{
	/**
	 * Format the server sends and expects, e.g. 2027-01-10 08:00:00; convert maps it to and from
	 * SHOWDATE.
	 */
	private static final String SERVERDATE = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Format shown in rows and typed in the fields; a date field and a time field are joined with
	 * a space, so 05/02/2027 and 07:00 parse as 05/02/2027 07:00.
	 */
	private static final String SHOWDATE = "dd/MM/yyyy HH:mm";

	private int m_sid;
	private String m_name;
	private EditText m_tDateStart, m_tTimeStart, m_tDateStop, m_tTimeStop;
	private DelayedAdapter m_adapt;

	/**
	 * The same list object is handed to m_adapt, so clearing or filling it here and then calling
	 * notifyDataSetChanged redraws the rows.
	 */
	private ArrayList<DelayedItem> m_data = new ArrayList<DelayedItem>();

	public Delayed(Context context, int sid, String name)
	{
		super(context);

		m_sid = sid;
		m_name = name;

		init();
	}

	private void init()
	{
		inflate(getContext(), R.layout.delayed, this);
		((TextView) findViewById(R.id.tname)).setText(m_name);
		m_tDateStart = (EditText) findViewById(R.id.tdatestart);
		m_tTimeStart = (EditText) findViewById(R.id.ttimestart);
		m_tDateStop = (EditText) findViewById(R.id.tdatestop);
		m_tTimeStop = (EditText) findViewById(R.id.ttimestop);

		m_adapt = new DelayedAdapter(getContext(), m_data);
		((ListView) findViewById(R.id.ldelayed)).setAdapter(m_adapt);

		// One listener serves both date fields: the clicked view is passed on as the EditText the
		// picker works on.
		View.OnClickListener pickDate = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Functions.showDatePicker(getContext(), (EditText) v);
			}
		};
		View.OnClickListener pickTime = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Functions.showTimePicker(getContext(), (EditText) v);
			}
		};
		m_tDateStart.setOnClickListener(pickDate);
		m_tDateStop.setOnClickListener(pickDate);
		m_tTimeStart.setOnClickListener(pickTime);
		m_tTimeStop.setOnClickListener(pickTime);

		((ImageButton) findViewById(R.id.badd)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addDelayed();
			}
		});

		// Fetches the list when the view is built; the rows appear only when the reply reaches
		// onTaskCompleted.
		reload();
	}

	public void reload()
	{
		try
		{
			// Unlike sendDelayed, this request passes this and is not waited on with get(); its
			// reply is handled in onTaskCompleted.
			ServerComm s = new ServerComm(Functions.getURL(), getContext(), this);

			s.addParams(Functions.buildURLQuery() + "&op=delayed&sid=" + Integer.toString(m_sid));
			s.start();
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}
	}

	public void onTaskCompleted(JSONObject result)
	{
		// On null, m_data and the adapter are left untouched.
		if (result == null)
		{
			return;
		}

		try
		{
			// There are two status levels, the outer reply and data.status. If either is not ok,
			// the old rows stay, but the adapter is still notified below.
			if (result.getString("status").equals("ok"))
			{
				JSONObject data = result.getJSONObject("data");

				if (data.getString("status").equals("ok"))
				{
					// Cleared only once both statuses are ok, so a refused request keeps the old
					// rows.
					m_data.clear();

					JSONArray json_orders = data.getJSONArray("data");

					for (int i = 0; i < json_orders.length(); i++)
					{
						// data is reused for each order object, since the outer reply is no longer
						// needed.
						data = json_orders.getJSONObject(i);
						// For example, a dstart of 2027-01-10 08:00:00 becomes 10/01/2027 08:00;
						// the seconds are dropped.
						m_data.add(new DelayedItem(data.getInt("id"),
							convert(data.getString("dstart"), SERVERDATE, SHOWDATE),
							convert(data.getString("dstop"), SERVERDATE, SHOWDATE)));
					}
				}
			}
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}
		// A row that fails to parse leaves the list cleared or partly filled; that is shown too.
		m_adapt.notifyDataSetChanged();
	}

	/**
	 * Parses with pattern from and formats with pattern to, both in the default locale and time
	 * zone. A string that does not match throws a ParseException to the caller.
	 */
	private static String convert(String date, String from, String to) throws Exception
	{
		return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(date));
	}

	// Sends a new order from the four fields; nothing is sent while one of them is empty.
	private void addDelayed()
	{
		String dstart = m_tDateStart.getText().toString();
		String tstart = m_tTimeStart.getText().toString();
		String dstop = m_tDateStop.getText().toString();
		String tstop = m_tTimeStop.getText().toString();

		// Only emptiness is checked here. A value in the wrong form fails later in convert and
		// goes to handleException.
		if (dstart.equals("") || tstart.equals("") || dstop.equals("") || tstop.equals(""))
		{
			Functions.showAlertDialog(getContext(), "ERROR",
				"Debes indicar la fecha y la hora de inicio y de fin.");
			return;
		}

		try
		{
			JSONObject data = new JSONObject();

			// For example, 05/02/2027 and 07:00 become 2027-02-05 07:00:00. Whether stop follows
			// start is left to the server, and a refused order gets the error dialog in
			// sendDelayed.
			data.put("dstart", convert(dstart + " " + tstart, SHOWDATE, SERVERDATE));
			data.put("dstop", convert(dstop + " " + tstop, SHOWDATE, SERVERDATE));
			sendDelayed("add", data);
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}
	}

	/**
	 * Asks before deleting, as Programmed.rmProgram does.
	 */
	public void rmDelayed(final int position)
	{
		// Read now only for the message; the click handler looks the item up again by position
		// when Aceptar is pressed.
		DelayedItem item = m_data.get(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
			.setIcon(R.drawable.ic_warning)
			.setTitle("Eliminar orden")
			.setMessage("¿Eliminar la orden que comienza el " + item.getStart() + "?")
			.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						JSONObject data = new JSONObject();

						// The id is taken from m_data as it stands when the user confirms, not
						// when the dialog opened.
						data.put("id", m_data.get(position).getId());
						sendDelayed("del", data);
					}
					catch (Exception e)
					{
						MainActivity.handleException(e);
					}
				}
			}).setNegativeButton("Cancelar", null);
		builder.show();
	}

	// Sends {"cmd":cmd,"data":data} with op=opdelayed and reloads the list when both levels are ok.
	private void sendDelayed(String cmd, JSONObject data) throws Exception
	{
		JSONObject jobj = new JSONObject();

		jobj.put("cmd", cmd);
		jobj.put("data", data);

		// No listener is given: the reply is taken from s.get() below, and a null reply returns
		// without any dialog.
		ServerComm s = new ServerComm(Functions.getURL(), getContext());

		s.addParams(Functions.buildURLQuery() + "&op=opdelayed&sid=" + Integer.toString(m_sid));
		s.addData(jobj);
		s.start();

		JSONObject result = s.get();

		if (result == null)
			return;

		if (result.getString("status").equals("ok"))
		{
			result = result.getJSONObject("data");

			if (result.getString("status").equals("ok"))
			{
				// The added or removed row shows only once this reload's reply arrives.
				reload();
				return;
			}
		}
		// Reached when either status level is not ok.
		Functions.showAlertDialog(getContext(), "ERROR", "Error al actualizar las órdenes.");
	}
}
