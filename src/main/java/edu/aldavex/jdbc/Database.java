package edu.aldavex.jdbc;

import java.util.Map;
import java.util.TreeMap;

/**
 * Tables are kept in a TreeMap keyed by table name, so getTables returns them in name order.
 */
public class Database
{
    private String m_name = null;
    private String m_poolAlias = null;
    private Map m_tables = null;
    private String m_type = null;
    
    public Database(String poolAlias, String name, String type){
        m_name = name;
        m_poolAlias = poolAlias;
        m_type = type;
        m_tables = new TreeMap();
    }
    
    /**
     * Add a table object to this database.
     * Tables are indexed by the table name.
     * 
     * @param table
     */
    public void addTable(Table table)
    {
        // Every added table takes this database's type, overwriting any type it had before.
        table.setType(m_type);
        // A table with the same name replaces the earlier one.
        m_tables.put(table.getName(), table);
    }
    
    /**
     * Get a table from this database by using the table name.
     * 
     * @param name
     * @throws Exception
     */
    public Table getTable(String name) throws Exception
    {
        Table t = (Table)m_tables.get(name);
        if (t == null)
        {
            // An unknown name throws rather than returning null.
            throw new Exception("Table not found - " + name);
        }
        return t;
    }
    
    public Map getTables()
    {
        return m_tables;
    }
    
    public String getType(){
        return m_type;
    }
    
    public String getPoolAlias(){
        return m_poolAlias;
    }
    
    public String getName(){
        return m_name;
    }
}
