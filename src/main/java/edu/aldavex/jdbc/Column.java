/*
 * Describes a selectable column by name and optional alias, with its select text built at
 * construction, e.g. ("d.MOD_DATE","Doc_Mod_Date") gives "d.MOD_DATE AS Doc_Mod_Date"; the data
 * type defaults to 0.
 */
package edu.aldavex.jdbc;

public class Column
{
	private String m_name;
	private String m_alias;
	private String m_select;
	private int m_dataType;
	
	public Column(String name, String alias)
	{
		m_name = name;
		m_alias = alias;
		if(m_alias != null)
		{
			m_select = m_name + " AS " + m_alias;
		}
		else
		{
			m_select = m_name;
		}
	}
	
	public String getSelect()
	{
		return m_select;
	}
		
	public String getName()
	{
		return m_name;
	}
	
	public String getAlias()
	{
		return m_alias;
	}
	
	public void setDataType(int type)
	{
		m_dataType = type;
	}
	
	public int getDataType()
	{
		return m_dataType;
	}
	
}
