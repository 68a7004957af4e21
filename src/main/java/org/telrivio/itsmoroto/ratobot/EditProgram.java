/*
 * Form for one periodic program. init fills two day spinners from ProgramItem.DAYS and sets the
 * two time fields either to defaults or to the item's values. saveProgram builds a JSON command
 * and sends it with op=opprogrammed: add carries the slave id in the query, while edit carries the
 * program id inside data. The reply is read with get(). Only a reply that is ok at both levels
 * leaves through MainActivity.onBackPressed. reload and onTaskCompleted stay empty, because no
 * request here uses a listener.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Form for one periodic program. Built with a slave id it adds a new program to that slave; built
 * with a ProgramItem it edits that program. Saving returns to Programmed, which reloads.
 */
public class EditProgram extends LinearLayout implements RatobotWindow
{
	/**
	 * Stays -1 when editing; it is only read in add mode.
	 */
	private int m_sid = -1;
	private String m_name;
	/**
	 * null marks add mode. Both init and saveProgram choose their branch on this field, not on
	 * m_sid.
	 */
	private ProgramItem m_item = null;
	private Spinner m_sStartDay, m_sStopDay;
	private EditText m_tStartTime, m_tStopTime;
	private CheckBox m_cEnabled;

	public EditProgram(Context context, String name, int sid)
	{
		super(context);

		m_name = name;
		m_sid = sid;

		init();
	}

	public EditProgram(Context context, String name, ProgramItem item)
	{
		super(context);

		m_name = name;
		m_item = item;

		init();
	}

	private void init()
	{
		inflate(getContext(), R.layout.edit_program, this);
		((TextView) findViewById(R.id.tname)).setText(m_name);
		m_sStartDay = (Spinner) findViewById(R.id.sstartday);
		m_sStopDay = (Spinner) findViewById(R.id.sstopday);
		m_tStartTime = (EditText) findViewById(R.id.tstarttime);
		m_tStopTime = (EditText) findViewById(R.id.tstoptime);
		m_cEnabled = (CheckBox) findViewById(R.id.cenabled);

		// Spinner positions are indexes into ProgramItem.DAYS; toServerDay turns them into the
		// server's day numbers on save.
		m_sStartDay.setAdapter(new ArrayAdapter<String>(getContext(),
			android.R.layout.simple_spinner_item, ProgramItem.DAYS));
		m_sStopDay.setAdapter(new ArrayAdapter<String>(getContext(),
			android.R.layout.simple_spinner_item, ProgramItem.DAYS));

		// A new program starts every day at 00:00, enabled; an edit starts from its values.
		if (m_item == null)
		{
			// ALLDAYS is used directly as a spinner position.
			m_sStartDay.setSelection(ProgramItem.ALLDAYS);
			m_sStopDay.setSelection(ProgramItem.ALLDAYS);
			m_tStartTime.setText("00:00");
			m_tStopTime.setText("00:00");
			m_cEnabled.setChecked(true);
		}
		else
		{
			m_sStartDay.setSelection(m_item.getStartDay());
			m_sStopDay.setSelection(m_item.getStopDay());
			m_tStartTime.setText(m_item.getStartTime());
			m_tStopTime.setText(m_item.getStopTime());
			// getEnabled returns an int, and any nonzero value checks the box.
			m_cEnabled.setChecked(m_item.getEnabled() != 0);
		}

		View.OnClickListener pickTime = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Functions.showTimePicker(getContext(), (EditText) v);
			}
		};
		m_tStartTime.setOnClickListener(pickTime);
		m_tStopTime.setOnClickListener(pickTime);

		((Button) findViewById(R.id.bsave)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				saveProgram();
			}
		});
	}

	// Inverse of Programmed's mapping: 0..5 become 1..6, 6 (Sunday) becomes 0, 7 stays.
	private static int toServerDay(int day)
	{
		if (day == 6)
			return 0;
		if (day < 6)
			return day + 1;
		// Positions above 6 are passed through unchanged, e.g. 7 is sent as 7.
		return day;
	}

	private void saveProgram()
	{
		try
		{
			JSONObject data = new JSONObject();
			JSONObject jobj = new JSONObject();

			data.put("dstart", toServerDay(m_sStartDay.getSelectedItemPosition()));
			data.put("dstop", toServerDay(m_sStopDay.getSelectedItemPosition()));
			// The fields hold HH:mm, and ":00" adds the seconds, so 07:30 is sent as 07:30:00.
			data.put("tstart", m_tStartTime.getText().toString() + ":00");
			data.put("tstop", m_tStopTime.getText().toString() + ":00");
			// The checkbox is sent as 1 or 0.
			data.put("enabled", m_cEnabled.isChecked() ? 1 : 0);

			StringBuffer sb = new StringBuffer();

			sb.append(Functions.buildURLQuery());
			sb.append("&op=opprogrammed");

			// A new program names its slave; an edit names the program by its id.
			if (m_item == null)
			{
				jobj.put("cmd", "add");
				sb.append("&sid=");
				sb.append(Integer.toString(m_sid));
			}
			else
			{
				jobj.put("cmd", "edit");
				// In edit mode the id goes in data and the query carries no sid.
				data.put("id", m_item.getId());
			}
			jobj.put("data", data);

			ServerComm s = new ServerComm(Functions.getURL(), getContext());

			s.addParams(sb.toString());
			s.addData(jobj);
			s.start();

			// A null reply returns silently and leaves the form open.
			JSONObject result = s.get();

			if (result == null)
				return;

			if (result.getString("status").equals("ok"))
			{
				data = result.getJSONObject("data");

				if (data.getString("status").equals("ok"))
				{
					((MainActivity) getContext()).onBackPressed();
					return;
				}
			}
			// Reached when either status level is not ok.
			Functions.showAlertDialog(getContext(), "ERROR",
				"Error al actualizar la programación.");
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}
	}

	/**
	 * Empty because this form holds no server data to refresh.
	 */
	public void reload()
	{
	}

	public void onTaskCompleted(JSONObject result)
	{
	}
}
