/*
 * Shows a server-loaded list of scheduled programs for one sid and lets the user add, edit or
 * delete them. reload sends op=programmed through ServerComm, which calls back onTaskCompleted on
 * the UI thread. That callback rebuilds m_data, the list shared with the adapter, and refreshes
 * the ListView. Adding a program or tapping a row hands a new EditProgram view to MainActivity.
 * Deleting asks for confirmation; delProgram then posts a del command on a worker thread, waits
 * for the reply and reloads on success.
 */
package org.telrivio.itsmoroto.ratobot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Programmed extends LinearLayout implements RatobotWindow
{
	/**
	 * Sent as the sid query parameter on every request, and passed to EditProgram when adding a
	 * new program.
	 */
	private int m_sid;
	private String m_name;
	private TextView m_tName;
	private ImageButton m_bAdd;
	private ListView m_lProgrammed;
	private ProgramAdapter m_adapt;

	/**
	 * The same list instance the adapter wraps, so it is changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<ProgramItem> m_data = new ArrayList<ProgramItem>();

	public Programmed(Context context, int sid, String name)
	{
		super(context);

		m_sid = sid;
		m_name = name;

		init();
	}

	private void init()
	{
		inflate(getContext(), R.layout.programmed_table, this);
		m_tName = (TextView) findViewById(R.id.tname);
		m_tName.setText(m_name);
		m_bAdd = (ImageButton) findViewById(R.id.badd);
		m_lProgrammed = (ListView) findViewById(R.id.lprogrammed);

		m_adapt = new ProgramAdapter(getContext(), m_data);
		m_lProgrammed.setAdapter(m_adapt);

		m_bAdd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MainActivity context = (MainActivity) getContext();
				context.newView(new EditProgram(getContext(), m_name, m_sid));
			}
		});

		m_lProgrammed.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
			{
				ProgramItem item = m_data.get(position);

				MainActivity context = (MainActivity) getContext();

				context.newView(new EditProgram(getContext(), m_name, item));
			}
		});

		// Loads the list as soon as the view is built, unlike Resume, which waits for an outside
		// call to reload.
		reload();
	}

	/**
	 * Returns at once; the reply arrives later through onTaskCompleted because this view is passed
	 * as the listener.
	 */
	public void reload()
	{
		try
		{
			ServerComm s = new ServerComm(Functions.getURL(), getContext(), this);

			StringBuffer sb = new StringBuffer();

			sb.append(Functions.buildURLQuery());
			sb.append("&op=programmed");
			sb.append("&sid=");
			sb.append(Integer.toString(m_sid));

			s.addParams(sb.toString());
			s.start();
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}
	}

	/**
	 * The reply has the ServerComm wrapper shape: outer status "ok" means HTTP 200 and data holds
	 * the server JSON. That JSON's own status must also be "ok" before data.data is read as the
	 * array of programs. A null result, from a request that threw, leaves the list untouched.
	 */
	public void onTaskCompleted(JSONObject result)
	{
		if (result == null)
		{
			return;
		}

		try
		{
			String status = result.getString("status");

			if (status.equals("ok"))
			{
				JSONObject data = result.getJSONObject("data");
				status = data.getString("status");

				if (status.equals("ok"))
				{
					// Cleared only when both statuses are ok, so a server-side error keeps the
					// previous rows on screen.
					m_data.clear();

					JSONArray json_programs = data.getJSONArray("data");

					for (int i = 0; i < json_programs.length(); i++)
					{
						data = json_programs.getJSONObject(i);
						int id = data.getInt("id");
						// Shifts the server day to a 0-based index: 1..6 become 0..5 and 0 becomes
						// 6. ALLDAYS (7) and above pass through unchanged. The same mapping is
						// applied to dstop.
						int dstart = data.getInt("dstart");
						if (dstart < ProgramItem.ALLDAYS)
							dstart--;
						if (dstart == -1)
							dstart = 6;
						int dstop = data.getInt("dstop");
						if (dstop < ProgramItem.ALLDAYS)
							dstop--;
						if (dstop == -1)
							dstop = 6;
						String tstart = data.getString("tstart");
						String tstop = data.getString("tstop");
						int ordered = data.getInt("ordered");
						int enabled = data.getInt("enabled");

						m_data.add(new ProgramItem(id, ordered, dstart, tstart, dstop, tstop,
							enabled));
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
	 * position must index m_data; the dialog callback captures it and delProgram reads it again.
	 * Example: a start day index of 0 and a time of "08:00" give DAYS[0] + " a las 08:00" in the
	 * message.
	 */
	public void rmProgram(final int position)
	{
		ProgramItem item = m_data.get(position);

		String date;

		date = ProgramItem.DAYS[item.getStartDay()] + " a las " + item.getStartTime();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
			.setIcon(R.drawable.ic_warning)
			.setTitle("Eliminar programación")
			.setMessage("¿Eliminar la programación que comienza en " + date + "?")
			.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// delProgram waits for the reply, so it runs off the UI thread.
					new Thread()
					{
						public void run()
						{
							delProgram(position);
						}
					}.start();
				}
			}).setNegativeButton("Cancelar", null);
		builder.show();
	}

	/**
	 * Runs on the worker thread started by rmProgram. The body sent with op=opprogrammed is
	 * {"cmd":"del","data":{"id":<program id>}}.
	 */
	private void delProgram(int position)
	{
		ProgramItem item = m_data.get(position);

		try
		{
			JSONObject data = new JSONObject();
			JSONObject jobj = new JSONObject();
			
			jobj.put("cmd", "del");
			data.put("id", item.getId());
			
			jobj.put("data", data);
			
			// No listener is given, so onPostExecute only reports exceptions, and the reply is
			// read through get() instead.
			ServerComm s = new ServerComm(Functions.getURL(), getContext());

			StringBuffer sb = new StringBuffer();

			sb.append(Functions.buildURLQuery());
			sb.append("&op=opprogrammed");
			sb.append("&sid=");
			sb.append(Integer.toString(m_sid));

			s.addParams(sb.toString());
			s.addData(jobj);
			s.start();

			// get() joins the worker, so this thread, not the UI one, blocks until the request has
			// finished.
			JSONObject result = s.get();

			// Null means the request threw; ServerComm's onPostExecute reports that exception, so
			// nothing more is shown here.
			if (result == null)
				return;

			String status = result.getString("status");

			if (status.equals("ok"))
			{
				data = result.getJSONObject("data");
				status = data.getString("status");

				if (status.equals("ok"))
				{
					// reload only starts another ServerComm request; the list itself is rebuilt
					// later in onTaskCompleted.
					reload();
					return;
				}
			}
			// Reached when the outer or inner status is not ok, which includes no network and a
			// non-200 code; the dialog is built on the UI thread.
			MainActivity.runOnUi(new Runnable()
			{
				public void run()
				{
					Functions.showAlertDialog(getContext(), "ERROR",
						"Error al actualizar la programación.");
				}
			});
		}
		catch (final Exception e)
		{
			// Exceptions here come from building or parsing JSON, and they are handed to the UI
			// thread to be reported.
			MainActivity.runOnUi(new Runnable()
			{
				public void run()
				{
					MainActivity.handleException(e);
				}
			});
		}
	}
}
