package org.telrivio.itsmoroto.ratobot;

/**
 * One pending one-off order of a slave: its id and its start and stop as shown, dd/MM/yyyy HH:mm.
 */
class DelayedItem
{
	private int m_id;
	private String m_start, m_stop;

	public DelayedItem(int id, String start, String stop)
	{
		m_id = id;
		m_start = start;
		m_stop = stop;
	}

	public int getId()
	{
		return m_id;
	}

	public String getStart()
	{
		return m_start;
	}

	public String getStop()
	{
		return m_stop;
	}
}
