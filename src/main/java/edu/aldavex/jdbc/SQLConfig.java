/*
 * Keeps a pool alias, "MEDLINE" unless setPoolAlias replaces it, and a map from SQL names to SQL
 * text that addSQL fills and getSQL reads.
 */
package edu.aldavex.jdbc;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SQLConfig 
{
   private static final Logger s_logger = Logger.getLogger(SQLConfig.class);

   private String m_poolAlias;
   private Map    m_sql;

   /**
    * Each constant resolves through getSQL only after addSQL has stored SQL under that same
    * string.
    */
   public static final String GET_DATA = "get_data";
   public static final String ADD_FULLTEXT = "add_fulltext";
   public static final String ADD_KEYPHRASES = "add_keyphrases";
   public static final String RETRIEVE_RECORD = "retrieve_record";
   public static final String ADD_SECTIONS = "add_sections";
   public static final String RETRIEVE_SECTIONS = "retrieve_sections";
   public static final String ADD_AUTHORS = "add_authors";
   public static final String ADD_MEDLINE_INFO = "add_medline_info";
   public static final String ADD_REFERENCE = "add_reference";
   public static final String RETRIEVE_SECTIONS_PAGE = "retrieve_sections_page";
   public static final String RETRIEVE_FULLTEXT_ID = "retrieve_fulltext_id";
   public static final String RETRIEVE_MEDLINE_INFO = "retrieve_medline_info";
   public static final String RETRIEVE_AUTHOR = "retrieve_author";
   public static final String TOTAL_FULLTEXT_ID_COUNT = "total_fulltext_id_count";
   
   public SQLConfig()
   {
      m_poolAlias = "MEDLINE";
      m_sql = new HashMap();
   }

   public void setPoolAlias(String alias)
   {
      m_poolAlias = alias;
      // The level check skips building the message string when debug output is off.
      if (s_logger.isDebugEnabled())
      {
         s_logger.debug("Setting pool alias - " + alias);
      }
   }

   public String getPoolAlias() 
   {
      return m_poolAlias;
   }

   public void addSQL(String name, String sql)
   {
      // A repeated name replaces the earlier SQL.
      m_sql.put(name, sql);
      if (s_logger.isDebugEnabled())
      {
         s_logger.debug("Setting named sql, name - " + name + ", sql = " + sql);
      }
   }

   public String getSQL(String name) throws Exception 
   {
      String sql = (String)m_sql.get(name);
      // Unknown names and names stored with null SQL both end here, since get returns null for
      // either.
      if (sql == null)
      {
         throw new Exception("Invalid sql name - " + name);
      }

      return sql;
   }
}
