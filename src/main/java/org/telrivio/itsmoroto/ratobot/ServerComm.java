/*
 * Runs one HTTP POST to the server on its own thread and wraps the reply as JSON. The caller sets
 * query text with addParams and an optional body with addData, then calls start. run performs the
 * request and posts itself to the UI thread, where a second run delivers m_result to the listener.
 * Without a listener, the caller blocks in get until the worker ends. A static counter, guarded by
 * m_lock, tracks requests that have started but not yet been delivered.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class ServerComm extends Thread
{
	private RatobotWindow m_listener;
	private String m_surl;
	private Context m_context;
	/**
	 * Holds {"status":"ok","data":<server JSON>}, {"status":"error","reason":...}, or null when an
	 * exception was caught.
	 */
	private JSONObject m_result = null;
	private HttpURLConnection m_conn;
	private int m_mode = 0;
	private String m_params = "";
	private JSONObject m_jdata = null;
	private Exception m_exc;
	/**
	 * Switches run between request mode and delivery mode; it is set to true before the object is
	 * posted to the UI thread.
	 */
	private boolean m_finished = false;
	/**
	 * Incremented in run and decremented in onPostExecute, both times under m_lock.
	 */
	private static int m_threads;
	private static ReentrantLock m_lock = new ReentrantLock();


	public ServerComm(String surl, Context c)
	{
		m_surl = surl;
		m_context = c;
		m_listener = null;
	}

	/**
	 * Returns m_result after the worker thread ends; join blocks the calling thread until then.
	 */
	public JSONObject get()
	{
		try
		{
			this.join();
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}

		return m_result;
	}

	public ServerComm(String surl, Context c, RatobotWindow v)
	{
		m_surl = surl;
		m_context = c;
		m_listener = v;
	}

	public void run()
	{
		String surl = m_surl;

		// Second pass, posted back to the UI thread: deliver the result
		if (m_finished)
		{
			onPostExecute();
			return;
		}

		m_exc = null;
		
		m_lock.lock();
		m_threads++;
		m_lock.unlock();

		if (!networkIsAvailable(m_context))
		{
			m_result = noNetwork();
			m_finished = true;
		}
		else
		{
			// Example: with m_params set to "op=resume", the request goes to m_surl +
			// "?op=resume".
			if (m_params.length() > 0)
			{
				surl = surl + "?" + m_params;
			}

			m_conn = null;
			JSONObject jobj = null;

			try
			{
				URL url = new URL(surl);
				m_conn = (HttpURLConnection) url.openConnection();
				
				m_conn.setRequestMethod("POST");

				// The JSON text is written raw as the body, and its length in default-charset
				// bytes is sent as Content-Length.
				if (m_jdata != null)
				{
					m_conn.setDoOutput(true);
					m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					m_conn.setRequestProperty("charset", "utf-8");
					m_conn.setRequestProperty("Content-Length", Integer.toString(m_jdata.toString().getBytes().length));

					DataOutputStream wr = new DataOutputStream(m_conn.getOutputStream());
					wr.writeBytes(m_jdata.toString());
					wr.flush();
					wr.close();
				}

				int ret = m_conn.getResponseCode();

				if (ret == HttpURLConnection.HTTP_OK)
				{
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(m_conn.getInputStream()));
					StringBuffer asw = new StringBuffer();
					String tmp;

					// Lines are joined without separators, so line breaks are dropped before the
					// text is parsed as JSON.
					while((tmp = bfrd.readLine()) != null)
					{
						asw.append(tmp);
					}
					bfrd.close();

					jobj = new JSONObject();
					jobj.put("status", "ok");
					jobj.put("data", new JSONObject(asw.toString()));
				}
				else
				{
					// Any non-200 code becomes an error result whose reason is that code, for
					// example "404".
					m_result = serverError(Integer.toString(ret));
					m_finished = true;
				}
			}
			catch(Exception e)
			{
				// On a parse or I/O failure, the listener later receives null and the exception is
				// reported on the UI thread.
				m_exc = e;
				m_result = null;
				m_finished = true;
			}
			finally
			{
				try
				{
					if (m_conn != null)
					{
						m_conn.disconnect();
					}
				}
				catch (Exception e)
				{
					m_exc = e;
					m_result = null;
					m_finished = true;
				}
			}

			// Only the successful path reaches here with m_finished still false.
			if (!m_finished)
			{
				m_result = jobj;
				m_finished = true;
			}
		}

		// Posts this same object; because m_finished is now true, its next run calls
		// onPostExecute.
		MainActivity.runOnUi(this);
	}

	public static boolean networkIsAvailable(Context context)
	{
		ConnectivityManager nManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo nInfo = nManager.getActiveNetworkInfo();
		return nInfo != null && nInfo.isConnected();
	}

	private JSONObject noNetwork()
	{
		JSONObject err = null;

		try
		{
			err = new JSONObject();
			err.put("status", "error");
			err.put("reason", "Sin conexión de datos");
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}

		return err;
	}

	private JSONObject serverError(String reason)
	{
		JSONObject err = null;

		try
		{
			err = new JSONObject();
			err.put("status", "error");
			err.put("reason", reason);
		}
		catch (Exception e)
		{
			MainActivity.handleException(e);
		}

		return err;
	}

	/**
	 * Runs on the UI thread: it releases the counter slot, reports any stored exception, then
	 * notifies the listener even when the result is null.
	 */
	protected void onPostExecute()
	{
		m_lock.lock();

		m_threads--;

		m_lock.unlock();

		// Report any exception raised during the request
		if (m_exc != null)
		{
			MainActivity.handleException(m_exc);
		}

		if (m_listener != null)
			this.m_listener.onTaskCompleted(m_result);
	}

	public static int getThreads()
	{
		return m_threads;
	}

	public void addData(JSONObject data)
	{
		m_jdata = data;
	}

	public void addParams(String params)
	{
		m_params = params;
	}
}
