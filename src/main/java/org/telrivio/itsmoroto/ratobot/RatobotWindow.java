/*
 * Contract for views that receive ServerComm results and can refetch them.
 */
package org.telrivio.itsmoroto.ratobot;

import org.json.JSONObject;

public interface RatobotWindow
{
	public void onTaskCompleted(JSONObject result);
	public void reload();

}
