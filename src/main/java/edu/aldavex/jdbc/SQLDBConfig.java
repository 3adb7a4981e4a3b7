/*
 * Collects connection-pool descriptors and JDBC descriptors in two maps, each keyed by alias.
 * Adding a second entry under an alias already present in the same map throws. Pool descriptors
 * can be added ready-made or from strings, which are parsed into numbers and flags before an
 * SQLPoolDescriptor is built. The getters hand out the maps themselves, so later additions show
 * through maps already returned.
 */
package edu.aldavex.jdbc;

import java.util.HashMap;
import java.util.Map;

public class SQLDBConfig 
{
  private Map           m_poolDescriptors;
  private Map           m_jdbcDescriptors;

  public SQLDBConfig()
  {
     m_jdbcDescriptors = new HashMap();
     m_poolDescriptors = new HashMap();
  }
  
  
  public void addPoolDescriptor(String alias,
                                String maxActive,
                                String maxIdle,
                                String autoCommit,
                                String readOnly,
                                String minEvictIdleTime,
                                String evictDelay,
                                String testPerEvictRun,
                                String maxOpenPreparedStatements,
                                String testWhen,
                                String validationQuery)
                                throws Exception
  {
     // The duplicate check runs before any parsing, so a repeated alias is reported even when the
     // other strings are malformed.
     if (m_poolDescriptors.containsKey(alias))
     {
        throw new Exception("Duplicate SQLPoolDescriptor - " + alias);
     }
     // Non-numeric strings throw NumberFormatException here, before anything is stored.
     int maxA = Integer.parseInt(maxActive);
     int maxI = Integer.parseInt(maxIdle);
     int tperr = Integer.parseInt(testPerEvictRun);
     
     int maxOPS = Integer.parseInt(maxOpenPreparedStatements); 
     long evictTime = Long.parseLong(minEvictIdleTime);
     long evictDelayValue = Long.parseLong(evictDelay);
     // Only the exact string "0" turns the flag off; "1", "false" or any other text leaves it
     // true, and a null string throws NullPointerException.
     boolean acommit = true;
     if (autoCommit.equals("0"))
     {
        acommit = false;
     }
     boolean rdonly = true;
     if (readOnly.equals("0"))
     {
        rdonly = false;
     }

     // The descriptor constructor can still throw, for an empty alias or a testWhen other than
     // borrow, return or idle, and the map is then unchanged.
     SQLPoolDescriptor pd = 
           new SQLPoolDescriptor(alias,
                                maxA,
                                maxI,
                                acommit,
                                rdonly,
                                evictTime,
                                evictDelayValue,
                                tperr,
                                maxOPS,
                                testWhen,
                                validationQuery);
     m_poolDescriptors.put(alias, pd);
  }

  public void addPoolDescriptor(SQLPoolDescriptor pd)
                    throws Exception
  {
     if (pd == null)
     {
        throw new Exception("SQL Pool Descriptor cannot be null.");
     }

     String alias = pd.getAlias();
     if (m_poolDescriptors.containsKey(alias))
     {
        throw new Exception("Duplicate SQLPoolDescriptor - " + alias);
     }

     m_poolDescriptors.put(alias, pd);
  }

  /**
   * Returns the live map keyed by alias, not a copy.
   */
  public Map getPoolDescriptors()
  {
     return m_poolDescriptors;
  }

  public void addJDBCDescriptor(String driverClass, 
                                String url,
                                String user,
                                String password,
                                String alias)
                                throws Exception
  {
      // Only the alias is checked here; the other arguments go to JDBCDescriptor unchanged.
      if (m_jdbcDescriptors.containsKey(alias))
      {
         throw new Exception("Duplicate JDBCDescriptor - " + alias);
      }

     JDBCDescriptor jd = new JDBCDescriptor(driverClass, url, user, password, alias);
     m_jdbcDescriptors.put(alias, jd);
  }

  public void addJDBCDescriptor(JDBCDescriptor jd)
                    throws Exception
  {
     if (jd == null)
     {
        throw new Exception("JDBC Descriptor cannot be null.");
     }

     String alias = jd.getAlias();
     if (m_jdbcDescriptors.containsKey(alias))
     {
        throw new Exception("Duplicate JDBCDescriptor - " + alias);
     }

     m_jdbcDescriptors.put(alias, jd);
  }

  public Map getJDBCDescriptors()
  {
     return m_jdbcDescriptors;
  }

  public String toString()
  {
     StringBuffer buf = new StringBuffer();
     buf.append("Pool Descriptors = " + m_poolDescriptors.toString());
     buf.append("JDBC Descriptors = " + m_jdbcDescriptors.toString());
     return buf.toString();
  }
}
