/*
 * Converts the rows of a JDBC ResultSet into maps keyed by column name, or into PubmedRecordBean
 * instances built from three named columns. Map values are either strings or the driver's own
 * objects. The constructor reads the column names and SQL types once from the metadata, and every
 * row reader indexes into those cached arrays. The bulk readers call next() on the shared cursor
 * themselves. getRecordStrings and getRecordObjects read only the current row, so a caller must
 * position the cursor with next() first.
 */
package edu.aldavex.jdbc;

import edu.aldavex.core.PubmedRecordBean;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultSetToMapArray
{
  /**
   * Cursor shared by every reader; each bulk method advances it from wherever the previous call
   * left it.
   */
  private ResultSet m_rs;
  private ResultSetMetaData m_rsMD;
  private int m_colCount;
  /**
   * Both arrays are 0-based while JDBC columns are 1-based, hence the i-1 in every loop.
   */
  private String[]  m_colNames;
  private int[]     m_colTypes;
  
  public ResultSetToMapArray(ResultSet rs) throws SQLException 
  {	  
     if (rs == null)
     {
    	 throw new SQLException("ResultSet cannot be null.");
     }
    
     m_rs = rs;
     m_rsMD = m_rs.getMetaData();
     m_colCount = m_rsMD.getColumnCount();
     m_colNames = setColumnNames();
     m_colTypes = setColumnTypes();
  }

  private String[] setColumnNames() throws SQLException 
  {
     String[] colNames = new String[m_colCount];
     for (int i = 1; i <= m_colCount; i++)
     {
        colNames[i-1] = m_rsMD.getColumnName(i);
     }
     return colNames;
  }

  private int[] setColumnTypes()throws SQLException 
  {
    int colTypes[] = new int[m_colCount];
    for (int i = 1; i <= m_colCount; i++)
    {
        colTypes[i-1] = m_rsMD.getColumnType(i);
    }
    return colTypes;
  }

  /**
   * Returns the array held by this object, the same one the row readers use for map keys.
   */
  public String[] getColumnNames()
  {
    return m_colNames;
  }

  public int[] getColumnTypes()
  {
    return m_colTypes;
  }

  /**
   * A SQL NULL column gets no key at all, unlike getFieldsAsObjects, which stores the key with a
   * null value. LONGVARBINARY columns are built from their bytes with the platform default charset
   * instead of getString. If two columns share a name, the later one overwrites the earlier in the
   * map.
   */
  private Map getFieldsAsStrings() throws SQLException 
  {
     Map  record = new HashMap();

     for (int i = 1; i <= m_colCount; i++)
     {
        String sval = m_rs.getString(i);
        Object val = null;
        if (m_rs.wasNull())
        {
           val = null;
        }
        else
        {
           if (m_colTypes[i-1] == Types.LONGVARBINARY)
           {
              byte[] sb = (byte[])m_rs.getObject(i);  
              String obj = new String(sb);
              record.put(m_colNames[i-1], obj);
           }
           else
           {
              record.put(m_colNames[i-1], sval);
           }
        }
     }
     return record;
  }

  private Map getFieldsAsObjects() throws SQLException 
  {
     Map record = new HashMap();

     for (int i = 1; i <= m_colCount; i++)
     {
        record.put(m_colNames[i-1], m_rs.getObject(i));
     }
     return record;
  }

  /**
   * Reads the row the cursor is already on without moving it, so next() must have returned true
   * first.
   */
  public Map getRecordStrings() throws SQLException 
  {
     return getFieldsAsStrings();
  }

  public Map getRecordObjects() throws SQLException 
  {
     return getFieldsAsObjects();
  }
  
  
  /**
   * Drains the cursor to its end; an empty or already exhausted ResultSet yields a zero-length
   * array.
   */
  public Map[] getRecordsAsStrings() throws SQLException 
  {
     List rows = new ArrayList();
     while (m_rs.next())
     {
        rows.add(getFieldsAsStrings());
     }
     return (Map[])rows.toArray(new Map[rows.size()]);
  }
  
  public List getRecordListofStrings() throws SQLException 
  {
     List rows = new ArrayList();
     while (m_rs.next())
     {
        rows.add(getFieldsAsStrings());
     }
    return rows;
  }
  

  public Map[] getRecordsAsObjects() throws SQLException 
  {
     List rows = new ArrayList();
     while (m_rs.next())
     {
        rows.add(getFieldsAsObjects());
     }
     return (Map[])rows.toArray(new Map[rows.size()]);
  }

  public Map[] getRecordsAsStrings(int maxRecords) throws SQLException 
  {
     // A negative maxRecords makes the ArrayList constructor throw IllegalArgumentException; zero
     // returns an empty array without calling next().
     List rows = new ArrayList(maxRecords);

     int recordCount = 0;
     // The count test runs before next(), so stopping at the limit leaves the cursor on the last
     // row returned. With maxRecords 2 and 5 rows, rows 1-2 are returned and the next call starts
     // at row 3.
     while (recordCount++ < maxRecords && m_rs.next())
     {
        rows.add(getFieldsAsStrings());
     }
     return (Map[])rows.toArray(new Map[rows.size()]);
  }

  public Map[] getRecordsAsObjects(int maxRecords) throws SQLException 
  {
     List rows = new ArrayList(maxRecords);
     int recordCount = 0;
     while (recordCount++ < maxRecords && m_rs.next())
     {
        rows.add(getFieldsAsObjects());
     }
     return (Map[])rows.toArray(new Map[rows.size()]);
  }

  /**
   * Builds one bean per remaining row from the columns named exactly pmid, article_title and
   * abstract_text, matched case-sensitively; other columns are ignored. A field stays an empty
   * string when its column is absent or NULL, so a row with a NULL abstract_text yields
   * abstractText "".
   */
  public List<PubmedRecordBean> getRecordListofBeans() throws SQLException 
  {
     List<PubmedRecordBean> list = new ArrayList();
     
     while (m_rs.next())
     {
    	//Create a PubmedRecord of the following info: 
    	//pmid, article_title, abstract_text
    	String pmid = new String();
    	String articleTitle = new String();
    	String abstractText = new String();
    	
    	for (int i = 1; i <= m_colCount; i++)
    	{
    		String sval = m_rs.getString(i);
    	    Object val = null;
    	    if (m_rs.wasNull())
    	    {
    	       val = null;
    	    }
    	    else
    	    {
    	       if (m_colTypes[i-1] == Types.LONGVARBINARY)
    	       {
    	          byte[] sb = (byte[])m_rs.getObject(i);  
    	          String obj = new String(sb);
    	          sval = obj;
    	       }
    	       
    	       //Get the column_name
    	       String column_name = m_colNames[i-1];
    	       //if it is 'pmid' store the value
    	       if(column_name.equals("pmid"))
    	       {
    	    	  pmid = sval;
    	       }
    	       else if(column_name.equals("article_title"))
    	       {
    	    	  articleTitle = sval;
    	       }
    	       else if(column_name.equals("abstract_text"))
    	       {
    	    	  abstractText = sval;
    	       }
    	    	   
    	    }
    	}
    	//create PubmedRecordBean
    	PubmedRecordBean prBean = new PubmedRecordBean(pmid,articleTitle,abstractText);
        list.add(prBean);
     }
     return list;
  }
  
  /**
   * Lets a caller advance the cursor before getRecordStrings or getRecordObjects.
   */
  public boolean next() throws SQLException
  {
      return m_rs.next();
  }
}
