/*
 * Holds the settings of one connection pool: sizes, commit and read-only flags, eviction timing, a
 * prepared-statement limit, a validation query and when connections are tested. Each setter stores
 * its value and logs it at debug level. setTestWhen also derives three boolean test flags, exactly
 * one of which is true after a successful call. The full constructor routes every argument through
 * these setters, so it rejects the same alias and testWhen values they do. identical compares two
 * descriptors field by field; equals is not overridden, so hash maps still compare descriptors by
 * reference.
 */
package edu.aldavex.jdbc;

import org.apache.log4j.Logger;

public class SQLPoolDescriptor 
{
  private static final Logger s_logger = Logger.getLogger( SQLPoolDescriptor.class );
  private String    m_alias;
  private int       m_maxActive;
  private int       m_maxIdle;
  private boolean   m_autoCommit;
  private boolean   m_readOnly;
  private long      m_minEvictIdleTime;
  private long      m_evictDelay;
  private int       m_testPerEvictRun;
  private int       m_maxOpenPreparedStatements;
  private String    m_testWhen;
  private String    m_validationQuery;
  /**
   * Derived from m_testWhen by setTestWhen and never set directly; all three stay false until it
   * succeeds.
   */
  private boolean   m_testOnBorrow;
  private boolean   m_testOnReturn;
  private boolean   m_testWhileIdle;
  
  /**
   * Accepted testWhen values, compared case-sensitively, so "Borrow" is rejected.
   */
  private static final String BORROW = "borrow";
  private static final String RETURN = "return";
  private static final String IDLE   = "idle";
  /**
   * Leaves every field at its default: alias, testWhen and validation query null, numbers zero,
   * flags false.
   */
  public SQLPoolDescriptor()
  {
  }
  public SQLPoolDescriptor(String alias,
                                int maxActive,
                                int maxIdle,
                                boolean autoCommit,
                                boolean readOnly,
                                long minEvictIdleTime,
                                long evictDelay,
                                int testPerEvictRun,
                                int maxOpenPreparedStatements,
                                String testWhen,
                                String validationQuery)
                    throws Exception
  {
     // Arguments are applied in this order, so a null or empty alias throws before any other field
     // is set.
     setAlias(alias);
     setMaxActive(maxActive);
     setMaxIdle(maxIdle);
     setAutoCommit(autoCommit);
     setReadOnly(readOnly);
     setMinEvictIdleTime(minEvictIdleTime);
     setEvictDelay(evictDelay);
     setTestPerEvictRun(testPerEvictRun);
     setMaxOpenPreparedStatements(maxOpenPreparedStatements);
     setTestWhen(testWhen);
     setValidationQuery(validationQuery);
  }

  public void setAlias(String alias)
                throws java.lang.Exception
  {
     // Null is tested first so length() is never called on it.
     if ((alias == null) || 
         (alias.length() == 0))
     {
        throw new Exception("Alias cannot be null or empty string.");
     }

     m_alias = alias;
     s_logger.debug("SetAlias ==> " + m_alias);
  }

  public String getAlias()
  {
     return m_alias;
  }

  public void   setMaxActive(int maxActive)
  {
     m_maxActive = maxActive;
     s_logger.debug("SetMaxActive ==> " + m_maxActive);
  }

  public int getMaxActive()
  {
     return m_maxActive;
  }

  public void   setMaxIdle(int maxIdle)
  {
     m_maxIdle = maxIdle;
     s_logger.debug("SetMaxIdle ==> " + m_maxIdle);
  }

  public int getMaxIdle()
  {
     return m_maxIdle;
  }

  public void   setAutoCommit(boolean autoCommit)
  {
     m_autoCommit = autoCommit;
     s_logger.debug("SetAutoCommit ==> " + m_autoCommit);
  }

  public boolean getAutoCommit()
  {
     return m_autoCommit;
  }

  public void   setReadOnly(boolean readOnly)
  {
     m_readOnly = readOnly;
     s_logger.debug("SetReadOnly ==> " + m_readOnly);
  }

  public boolean getReadOnly()
  {
     return m_readOnly;
  }

  public void   setMinEvictIdleTime(long minEvictIdleTime)
  {
     m_minEvictIdleTime = minEvictIdleTime;
     s_logger.debug("SetMinEvictIdleTime ==> " + m_minEvictIdleTime);
  }

  public long getMinEvictIdleTime()
  {
     return m_minEvictIdleTime;
  }

  public void   setTestPerEvictRun(int testPerEvictRun)
  {
     m_testPerEvictRun = testPerEvictRun;
     s_logger.debug("SetTestPerEvictRun ==> " + m_testPerEvictRun);
  }

  public int getTestPerEvictRun()
  {
     return m_testPerEvictRun;
  }

  public void   setEvictDelay(long evictDelay)
  {
     m_evictDelay = evictDelay;
     s_logger.debug("SetEvictDelay ==> " + m_evictDelay);
  }

  public long getEvictDelay()
  {
     return m_evictDelay;
  }
  
  public void setMaxOpenPreparedStatements(int maxOpenPreparedStatements)
  {
     m_maxOpenPreparedStatements = maxOpenPreparedStatements;
     s_logger.debug("SetMaxOpenPreparedStatements ==> " + m_maxOpenPreparedStatements);
  }
  public int getMaxOpenPreparedStatements()
  {
     return m_maxOpenPreparedStatements;
  }
  
  public void setValidationQuery(String validationQuery)
  {
     // An empty string is stored as null, so "" and null end up identical when descriptors are
     // compared.
     if ((validationQuery == null) || 
         (validationQuery.length() == 0))
     {
        m_validationQuery = null;
        s_logger.debug("SetValidationQuery ==> " + "<null>");
     }
     else
     {
        m_validationQuery = validationQuery;
        s_logger.debug("SetValidatinoQuery ==> " + m_validationQuery);
     }
  }   
  public String getValidationQuery()
  {
      return m_validationQuery;
  }
  public void    setTestWhen(String testWhen) throws Exception
  {
     // Invalid input throws before any flag is written, so a failed call leaves the previous test
     // mode intact.
     if ((testWhen ==null) ||
         (testWhen.length() == 0)
        )
     {
        throw new Exception("TestWhen cannot be null or empty string.");
     }
     // For example "return" sets only m_testOnReturn and clears the other two flags left by an
     // earlier call.
     if (testWhen.equals(BORROW))
     {
        m_testOnBorrow = true; m_testOnReturn = false; m_testWhileIdle = false;
     }
     else if (testWhen.equals(RETURN))
     {
        m_testOnBorrow = false; m_testOnReturn = true; m_testWhileIdle = false;
     }
     else if (testWhen.equals(IDLE))
     {
        m_testOnBorrow = false; m_testOnReturn = false; m_testWhileIdle = true;
     }
     else
     {
        throw new Exception("TestWhen must be borrow,return, or idle");
     }
     m_testWhen = testWhen;
     s_logger.debug("SetTestWhen ==> " + m_testWhen);
  }
  public String getTestWhen()
  {
      return m_testWhen;
  }
  public boolean getTestOnBorrow()
  {
     return m_testOnBorrow;
  }
  public boolean getTestOnReturn()
  {
      return m_testOnReturn;
  }
  public boolean getTestWhileIdle()
  {
     return m_testWhileIdle;
  }
  
  /**
   * Returns true only when o is a SQLPoolDescriptor whose alias, sizes, flags, eviction values,
   * statement limit, validation query and testWhen all match. The three derived test flags are not
   * compared because they follow from testWhen. The argument's alias and testWhen must be
   * non-null, since equals is called on them.
   */
  public boolean identical(Object o)
  {
     if (o == null)
     {
        return false;
     }
     if (!(o instanceof SQLPoolDescriptor))
     {
        return false;
     }

     SQLPoolDescriptor desc = (SQLPoolDescriptor)o;

     if (!desc.getAlias().equals(getAlias()))
     {
        return false;
     }

     if (desc.getMaxActive() != getMaxActive())
     {
        return false;
     }

     if (desc.getMaxIdle() != getMaxIdle())
     {
        return false;
     }

     if (desc.getAutoCommit() != getAutoCommit())
     {
        return false;
     }

     if (desc.getReadOnly() != getReadOnly())
     {
        return false;
     }

     if (desc.getMinEvictIdleTime() != getMinEvictIdleTime())
     {
        return false;
     }

     if (desc.getTestPerEvictRun() != getTestPerEvictRun())
     {
        return false;
     }

     if (desc.getEvictDelay() != getEvictDelay())
     {
        return false;
     }
     
     if (desc.getMaxOpenPreparedStatements() != getMaxOpenPreparedStatements())
     {
       return false;
     }
     
     // The two checks together accept the queries when both are null or both are equal strings;
     // null against "SELECT 1" fails at the first check, "SELECT 1" against null at the second.
     if ((desc.getValidationQuery() == null) && (getValidationQuery() != null))
     {
       return false;
     }
     if((desc.getValidationQuery() != null) && !desc.getValidationQuery().equals(getValidationQuery()))
     {
       return false;
     }
     
     if(!desc.getTestWhen().equals(getTestWhen()))
     {
       return false;
     }
     

     return true;
  }

  /**
   * Puts one field per line and starts with a newline, so each descriptor begins on its own line
   * when a map of descriptors is printed.
   */
  public String toString()
  {
     StringBuffer buf = new StringBuffer();

     buf.append("\n");

     buf.append("Alias = " + m_alias + "\n");
     buf.append("MaxActive = " + m_maxActive + "\n");
     buf.append("MaxIdle = " + m_maxIdle + "\n");
     buf.append("AutoCommit = " + m_autoCommit + "\n");
     buf.append("ReadOnly = " + m_readOnly + "\n");
     buf.append("EvictIdleTime = " + m_minEvictIdleTime + "\n");
     buf.append("EvictDelay = " + m_evictDelay + "\n");
     buf.append("TestPerEvictRun = " + m_testPerEvictRun + "\n");
     buf.append("MaxOpenPreparedStatements = " + m_maxOpenPreparedStatements + "\n");
     buf.append("TestWhen = " + m_testWhen + "\n");
     buf.append("ValidationQuery = " + m_validationQuery + "\n");
     buf.append("TestOnBorrow = " + m_testOnBorrow + "\n");
     buf.append("TestOnReturn = " + m_testOnReturn + "\n");
     buf.append("TestWhileIdle = " + m_testWhileIdle + "\n");
     return buf.toString();
  }
}
