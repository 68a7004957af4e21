/*
 * Shows a summary list of slaves, each with its name and status, fetched with op=resume. reload
 * starts an asynchronous ServerComm request with this view as the listener. onTaskCompleted
 * rebuilds the shared m_data list and refreshes the adapter. Tapping a row opens an ItemInfo view
 * for that slave's id and name. Nothing is loaded at construction, so reload must be called from
 * outside.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Resume extends FrameLayout implements RatobotWindow
{
	private ListView m_list;
	private ResumeAdapter m_adapt;
	/**
	 * Shared with ResumeAdapter and changed in place, so the adapter sees every update.
	 */
	private ArrayList<ResumeItem> m_data = new ArrayList<>();

	public Resume(Context context)
	{
		super(context);

		init();
	}

	private void init()
	{
		inflate(getContext(), R.layout.resume, this);
		
		m_list = (ListView) findViewById(R.id.lslaves);
		m_adapt = new ResumeAdapter(getContext(), m_data);
		m_list.setAdapter(m_adapt);
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
			{
				ResumeItem item = m_data.get(position);

				MainActivity context = (MainActivity) getContext();

				context.newView(new ItemInfo(getContext(), item.getId(), item.getName()));
			}
		});
	}

	public void reload()
	{
		try
		{
			ServerComm s = new ServerComm(Functions.getURL(), getContext(), this);

			s.addParams(Functions.buildURLQuery() + "&op=resume");
			s.start();
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}
	}

	@Override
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
				// Cleared as soon as the HTTP request succeeds, so a server reply whose inner
				// status is not ok leaves an empty list.
				m_data.clear();

				JSONObject data = result.getJSONObject("data");
				status = data.getString("status");

				if (status.equals("ok"))
				{
					JSONArray jsondata = data.getJSONArray("data");

					for (int i = 0; i < jsondata.length(); i++)
					{
						JSONObject jobj = jsondata.getJSONObject(i);
						String name = jobj.getString("name");
						// Status code that ResumeAdapter uses to pick a label and a colour.
						int stat = jobj.getInt("status");
						int id = jobj.getInt("id");
						m_data.add(new ResumeItem(id, name, stat));
					}
				}
			}
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}
		// Whatever the list now holds, cleared or partly filled, is shown.
		m_adapt.notifyDataSetChanged();
	}
}
