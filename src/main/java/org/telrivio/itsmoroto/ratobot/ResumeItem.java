/*
 * Holds one summary row: the slave id, its display name and an integer status code, all filled
 * from the resume reply.
 */
package org.telrivio.itsmoroto.ratobot;

public class ResumeItem 
{
	private int m_id;
	private String m_name;
	/**
	 * Codes as ResumeAdapter reads them: 0 for off, 1 for on and 255 for error.
	 */
	private int m_status;

	public ResumeItem(int id, String name, int status)
	{
		m_id = id;
		m_name = name;
		m_status = status;
	}

	public int getId() 
	{
		return m_id;
	}
	
	public String getName() 
	{
		return m_name;
	}

	public int getStatus()
	{
		return m_status;
	}

	public void setAll(int id, String name, int status)
	{
		m_id = id;
		m_name = name;
		m_status = status;
	}
	
	public void setId(int id)
	{
		m_id = id;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public void setStatus(int status)
	{
		m_status = status;
	}
}
