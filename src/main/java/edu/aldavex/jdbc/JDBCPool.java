/*
 * Wraps one DBCP BasicDataSource configured from a JDBC descriptor (driver, URL, credentials) and
 * a pool descriptor (sizes, eviction, validation, statement pooling), and keeps the descriptor's
 * alias and pool name. The manager calls getConnection to borrow a connection, getStatus to report
 * the data source's counters and settings, and close when the pool is discarded or shut down.
 */
package edu.aldavex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class JDBCPool
{
    private static Logger s_logger = Logger.getLogger(JDBCPool.class);
    
    private BasicDataSource m_dataSource = null;
    private String m_poolName = null;
    private String m_alias = null;
    
    /**
     * Constructor.
     * Set the attributes of the JDBC connection pool object.
     * 
     * @param jdbcDesc
     *            Structure containing driver information.
     * @param poolDesc
     *            Structure containing pool specific data.
     * 
     * @throws Exception
     */
    public JDBCPool(JDBCDescriptor jdbcDesc, SQLPoolDescriptor poolDesc)
        throws Exception
    {
        // getPoolName throws when the URL or user name is empty, so the constructor fails before
        // any data source is made.
        m_poolName = jdbcDesc.getPoolName();
        m_alias = jdbcDesc.getAlias();
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(jdbcDesc.getDriverClass());
        ds.setUsername(jdbcDesc.getUsername());
        ds.setPassword(jdbcDesc.getPassword());
        ds.setUrl(jdbcDesc.getUrl());
        
        // Settings map one to one with different names: for example, the descriptor's evictDelay
        // becomes timeBetweenEvictionRunsMillis and testPerEvictRun becomes
        // numTestsPerEvictionRun.
        ds.setMaxActive(poolDesc.getMaxActive());
        ds.setMaxIdle(poolDesc.getMaxIdle());
        ds.setDefaultAutoCommit(poolDesc.getAutoCommit());
        ds.setDefaultReadOnly(poolDesc.getReadOnly());
        ds.setMinEvictableIdleTimeMillis(poolDesc.getMinEvictIdleTime());
        ds.setNumTestsPerEvictionRun(poolDesc.getTestPerEvictRun());
        ds.setTimeBetweenEvictionRunsMillis(poolDesc.getEvictDelay());
        ds.setTestOnBorrow(poolDesc.getTestOnBorrow());
        ds.setTestOnReturn(poolDesc.getTestOnReturn());
        ds.setTestWhileIdle(poolDesc.getTestWhileIdle());
        ds.setValidationQuery(poolDesc.getValidationQuery());
        
        int opsMax = poolDesc.getMaxOpenPreparedStatements();
        ds.setMaxOpenPreparedStatements(opsMax);
        // Statement pooling is switched on only for a positive limit. For example, 50 enables it
        // with a cap of 50, while 0 or below turns it off entirely.
        if (opsMax > 0)
            ds.setPoolPreparedStatements(true);
        else
            ds.setPoolPreparedStatements(false);

        m_dataSource = ds;    
    }
    
    /**
     * Get a connection from the pool.
     *  
     * @return Connection
     */
    public Connection getConnection() throws SQLException
    {
   
        // Each call borrows a pooled connection from the data source; the caller must close it to
        // hand it back.
        return m_dataSource.getConnection();
    }
    
    /**
     * Returns the pool name. (connect string + user name).
     * 
     * @return Pool name.
     */
    public String getPoolName()
    {
        return m_poolName;
    }
    
    /**
     * Get the descriptor alias.
     * 
     * @return Descriptor alias.
     */
    public String getAlias()
    {
        return m_alias;
    }
    
    /**
     * Keys are prefix plus a setting name, with booleans as "true" or "false" and numbers as
     * decimal strings. For example, prefix "main." gives "main.NumIdle" mapped to "3".
     * ValidationQuery may map to null.
     */
    public Map getStatus(String prefix)
    {
        Map map = new HashMap();

        int idleCount = m_dataSource.getNumIdle();
        int activeCount = m_dataSource.getNumActive();

        map.put(prefix + "NumIdle", Integer.toString(idleCount));
        map.put(prefix + "NumActive", Integer.toString(activeCount));
        
        map.put(prefix + "AutoCommit", 
                m_dataSource.getDefaultAutoCommit() ? "true" : "false");
        map.put(prefix + "ReadOnly", 
                m_dataSource.getDefaultReadOnly() ? "true": "false");
        map.put(prefix + "DriverClassName", 
                m_dataSource.getDriverClassName());
        map.put(prefix + "MaxActive", 
                Integer.toString(m_dataSource.getMaxActive()));
        map.put(prefix + "MaxIdle", 
                Integer.toString(m_dataSource.getMaxIdle()));
        map.put(prefix + "MinIdle", 
                Integer.toString(m_dataSource.getMinIdle()));
        map.put(prefix + "MaxWait", 
                Long.toString(m_dataSource.getMaxWait()));
        map.put(prefix + "PoolPreparedStatements", 
                m_dataSource.isPoolPreparedStatements() ? "true": "false");
        map.put(prefix + "MaxOpenPreparedStatements", 
                Integer.toString(m_dataSource.getMaxOpenPreparedStatements()));
        map.put(prefix + "TestOnBorrow", 
                m_dataSource.getTestOnBorrow() ? "true": "false");
        map.put(prefix + "TestOnReturn", 
                m_dataSource.getTestOnReturn() ? "true": "false"); 
        map.put(prefix + "TimeBetweenEvictionRuns", 
                Long.toString(m_dataSource.getTimeBetweenEvictionRunsMillis()));
        map.put(prefix + "NumberOfTestsPerEvictionRun", 
                Integer.toString(m_dataSource.getNumTestsPerEvictionRun()));
        map.put(prefix + "MinEvictableIdleTime", 
                Long.toString(m_dataSource.getMinEvictableIdleTimeMillis()));
        map.put(prefix + "TestWhileIdle", 
                m_dataSource.getTestWhileIdle() ? "true": "false");
        map.put(prefix + "ValidationQuery",m_dataSource.getValidationQuery());
        return map;
    }
    
    /**
     * Errors from closing the data source are logged with the pool name and not rethrown, so
     * callers closing several pools can go on to the next one.
     */
    public void close()
    {
        try
        {
            m_dataSource.close();
        }
        catch (Exception e)
        {
            s_logger.error("Error closing JDBC connection pool " 
                    + m_poolName + " - " + e.getMessage());
        }
    }
}
