/*
 * Hands out JDBC connections from pools keyed by alias. Each pool is built on its first request
 * from the alias's JDBC descriptor and its own pool descriptor, or the "default" one. getConfig
 * parses the XML into an SQLDBConfig and updateConfig installs it, closing pools whose descriptors
 * changed and publishing a new ElementHolder. getConnection, createPool and updateConfig share the
 * instance lock, and all read the current holder through m_elements. The constructor starts with
 * empty maps, so updateConfig must run before any alias resolves, and after shutdown getConnection
 * and createPool throw.
 */
package edu.aldavex.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * A JDBC connection pool manager. 
 * The connection pools are specified in the XML configuration file. 
 */
public class ESTI_JDBC_PoolManagerImpl
    implements ESTI_JDBC_PoolManagerAdmin
{
    private static Logger s_logger = Logger.getLogger(ESTI_JDBC_PoolManagerImpl.class);

    
    /**
     * All three maps are keyed by pool alias. updateConfig swaps in a whole new holder rather than
     * editing the live one; volatile, so every thread sees the newest holder.
     */
    private volatile ElementHolder m_elements = null;
    /**
     * Only shutdown assigns this, and nothing sets it back, so a shut-down instance cannot be used
     * again.
     */
    private boolean m_closed = false;
    
    /**
     * Constructor.
     *
     */
    public ESTI_JDBC_PoolManagerImpl(){
        
        // With all three maps empty, every getConnection fails with "Unknown JDBC alias" until a
        // configuration is installed.
        m_elements = new ElementHolder( new Hashtable(), new Hashtable(), new Hashtable());
    }
    
    /* (non-Javadoc)
     * @see edu.aldavex.jdbc.ESTI_JDBC_PoolManager#getConnection(java.lang.String)
     */
    public Connection getConnection(String id)
        throws Exception
    {
        if (m_closed)
        {
            throw new Exception("Attempt to use service after shutdown.");
        }

        if (id == null || id.length() == 0)
        {
            throw new Exception("Alias cannot be null or empty string.");
        }

        if (s_logger.isDebugEnabled())
        {
        	s_logger.debug("Retrieving connection for pool " + id + ".");
        }
        JDBCPool pool = null;
        // Pools are created lazily. The first request for an alias builds its pool from that
        // alias's JDBC descriptor and pool descriptor. The lookup holds the lock that updateConfig
        // takes, so it reads one holder and cannot add a pool to a holder being replaced.
        synchronized (this)
        {
            // An alias is known only through the JDBC descriptor map; a pool descriptor alone
            // under that alias is not enough.
            JDBCDescriptor desc = (JDBCDescriptor) m_elements.getJDBCDescMap().get(id);
            if (desc == null)
            {
                throw new Exception("Unknown JDBC alias " + id);
            }
            if (!m_elements.getPoolMap().containsKey(id))
            {
                // For example, an alias "reports" with no poolDescriptor of its own gets a pool
                // built with the "default" pool settings.
                createPool(desc, getPoolDescriptor(id));
            }
        
            pool = (JDBCPool) m_elements.getPoolMap().get(id);
        }
        if (pool == null)
        {
        	throw new Exception("Pool config data exists, but connection pool not found for pool " + id);  
        }
        
        Connection conn = null;
        try
        {
            // Borrowing happens outside the lock, so a slow database does not hold up other
            // aliases; only SQLException is wrapped with the alias, and other exceptions propagate
            // unchanged.
            conn = pool.getConnection();
        }
        catch (SQLException se)
        {
        	String msg = "Error getting JDBC connection for pool " + id + " " + se.getMessage();
        	s_logger.error(msg);
            throw new Exception(msg, se);
        }
        
        if (s_logger.isDebugEnabled())
        {
        	s_logger.debug("JDBC connection from " + id + " retrieved in ");
        }
        
        return conn;        
    }
    
    /**
     * Looks up the alias's own pool descriptor first and falls back to "default"; it throws only
     * when neither is present.
     */
    private SQLPoolDescriptor getPoolDescriptor(String id)
        throws Exception
    {
        SQLPoolDescriptor pooldesc = (SQLPoolDescriptor) m_elements.getPoolDescMap().get(id);
        if (pooldesc != null) return pooldesc;
        
        pooldesc = (SQLPoolDescriptor) m_elements.getPoolDescMap().get(DEFAULT);
        if (pooldesc != null) return pooldesc;
    
        throw new Exception("Default pool descriptor not found in config file.");
    }
    
    /**
     * Java monitors are reentrant, so this synchronized method can be called from inside
     * getConnection's synchronized block without blocking.
     */
    private synchronized void createPool(JDBCDescriptor jdbcDesc, SQLPoolDescriptor poolDesc)
        throws Exception
    {
        if (m_closed)
            throw new Exception("Attempt to use service after shutdown.");

        if (jdbcDesc == null )
            throw new Exception("JDBC descriptor cannot be null.");

        if (poolDesc == null )
            throw new Exception("SQL Pool Descriptor cannot be null.");

        String id = jdbcDesc.getAlias();

        // Now check whether there is already an entry in the
        // hash table for this pool (probably created by another
        // thread)
        
        if (s_logger.isDebugEnabled())
        {
        	s_logger.debug("Creating connection pool for " + id + ".");
        }

        // Re-checking under the lock makes a second call for an alias that already has a pool a
        // no-op.
        JDBCPool pool = (JDBCPool)m_elements.getPoolMap().get(id);

        // if the pool is configured already
        if (pool != null)        
        {
        	// nothing to do
        	return;
        }
        
        pool = new JDBCPool(jdbcDesc, poolDesc);
        m_elements.getPoolMap().put(id, pool);
        // These two puts record the descriptors the pool was actually built with. For an alias
        // without its own pool descriptor, the default one is stored under the alias, which is
        // what updateConfig later compares against.
        m_elements.getJDBCDescMap().put(id, jdbcDesc);
        m_elements.getPoolDescMap().put(id, poolDesc);
        
        if (s_logger.isDebugEnabled())
        {
        	s_logger.debug("JDBC Pool (alias)=> " + id + " (name)=> " + jdbcDesc.getPoolName()
            		+ " created in ");
        }
    }
    
    /**
     * Each pool's status map is stored under prefix plus alias, and its own keys also get that
     * prefix plus a dot. For example, prefix "db." and alias "main" give key "db.main" holding
     * "db.main.NumIdle" and the rest. A null prefix acts as empty, and the TreeMap returns entries
     * sorted by key.
     */
    protected Map getStatus(String prefix)
    {
		if (prefix == null)
		{
			prefix = "";
		}
    	
    	if (m_elements.getPoolMap() == null) return null;
    	
		Map map = new TreeMap();
		JDBCPool pool = null;
		Map m = null;
		String alias = null; 
		
		Iterator it = m_elements.getPoolMap().values().iterator();
		while (it.hasNext())
		{
			pool = (JDBCPool) it.next();
			alias = pool.getAlias();
			m = pool.getStatus(prefix + alias + ".");
			map.put(prefix + alias, m);
		}
		return map;
    }
    
    // Pool descriptor
    private static final String DEFAULT = "default";
    /**
     * Element and attribute names read from the configuration. Each descriptor is one element
     * under the sqldb root, and its attributes supply the arguments of the add call.
     */
    private static final String SQLDB_TAG = "sqldb";
    private static final String POOL_DESCRIPTOR = SQLDB_TAG + "/poolDescriptor";
    private static final String POOL_ALIAS = "alias";
    private static final String MAX_ACTIVE = "maxActive";
    private static final String MAX_IDLE = "maxIdle";
    private static final String AUTO_COMMIT = "autoCommit";
    private static final String READ_ONLY = "readOnly";
    private static final String MIN_EVICT_IDLE_TIME = "minEvictIdleTimeMillis";
    private static final String EVICT_DELAY = "evictDelay";
    private static final String TEST_PER_EVICT_RUN = "testPerEvictRun";
    private static final String MAX_OPEN_PREPARED_STATEMENTS = "maxOpenPreparedStatements";
    private static final String TEST_WHEN = "testWhen";
    private static final String VALIDATION_QUERY = "validationQuery";
    
    // JDBC descriptor
    private static final String JDBC_DESCRIPTOR = SQLDB_TAG + "/JDBCDescriptor";
    private static final String DRIVER_CLASS = "driverClass";
    private static final String DATABASE_URL = "url";
    private static final String USER_NAME = "username";
    private static final String PASSWORD = "password";
    private static final String ALIAS = "alias";

    public SQLDBConfig getConfig( final File configFile )
        throws Exception
    {
        // This is the description of the xml configuration file
        Digester digester = new Digester(  );

        // Validation is off, so the document needs no DTD or schema.
        digester.setValidating( false );
        // do not resolve external entities in the configuration file
        digester.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        digester.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        digester.addObjectCreate(SQLDB_TAG, SQLDBConfig.class);
        // addCallParam with a third String argument reads the named attribute of the
        // poolDescriptor element. Values are passed by position, so indexes 0 to 10 must follow
        // the parameter order of addPoolDescriptor.
        digester.addCallMethod(POOL_DESCRIPTOR, "addPoolDescriptor", 11);
        digester.addCallParam(POOL_DESCRIPTOR, 0, ALIAS);
        digester.addCallParam(POOL_DESCRIPTOR, 1, MAX_ACTIVE);
        digester.addCallParam(POOL_DESCRIPTOR, 2, MAX_IDLE);
        digester.addCallParam(POOL_DESCRIPTOR, 3, AUTO_COMMIT);
        digester.addCallParam(POOL_DESCRIPTOR, 4, READ_ONLY);
        digester.addCallParam(POOL_DESCRIPTOR, 5, MIN_EVICT_IDLE_TIME);
        digester.addCallParam(POOL_DESCRIPTOR, 6, EVICT_DELAY);
        digester.addCallParam(POOL_DESCRIPTOR, 7, TEST_PER_EVICT_RUN);
        digester.addCallParam(POOL_DESCRIPTOR, 8, MAX_OPEN_PREPARED_STATEMENTS);
        digester.addCallParam(POOL_DESCRIPTOR, 9, TEST_WHEN);
        digester.addCallParam(POOL_DESCRIPTOR, 10, VALIDATION_QUERY);
        // The same by-position rule holds for the five attributes of JDBCDescriptor and
        // addJDBCDescriptor.
        digester.addCallMethod(JDBC_DESCRIPTOR, "addJDBCDescriptor", 5);
        digester.addCallParam(JDBC_DESCRIPTOR, 0, DRIVER_CLASS);
        digester.addCallParam(JDBC_DESCRIPTOR, 1, DATABASE_URL);
        digester.addCallParam(JDBC_DESCRIPTOR, 2, USER_NAME);
        digester.addCallParam(JDBC_DESCRIPTOR, 3, PASSWORD);
        digester.addCallParam(JDBC_DESCRIPTOR, 4, ALIAS);

        final SQLDBConfig configObject;

        try
        {
            // The file is given to the parser as a URL string so it is read as a system id.
            String url = configFile.toURL(  ).toExternalForm(  );
            InputSource is = new InputSource( url );
            configObject = ( SQLDBConfig ) digester.parse( is );
        }
        catch ( Exception e )
        {
            // Every parse or I/O error is rethrown with the file name.
            throw new Exception( "Failed to parse configuration file: " + configFile, e);
        }

        // A null result means no SQLDBConfig was created, for example when the root element is not
        // sqldb.
        if ( configObject == null )
        {
            throw new Exception( "Invalid configuration file: " + configFile);
        }

        return configObject;
    }
    
    /* (non-Javadoc)
     * @see edu.aldavex.jdbc.ESTI_JDBC_PoolManagerAdmin#updateConfig(java.io.File)
     */
    public void updateConfig(File configFile)
        throws Exception 
    {
    	// The file is parsed and installed first, so the info line is logged only when both steps
    	// succeed.
    	updateConfig(getConfig(configFile));
        s_logger.info("Updated configuration from file: " + configFile);
    }
    
    /**
     * Checks that both descriptor maps are non-empty and that a "default" pool descriptor exists.
     * A failed check throws before any pool or map is touched. Synchronized with createPool and
     * the pool lookup in getConnection.
     */
    public synchronized void updateConfig(SQLDBConfig config)
        throws Exception
    {
        if (config == null)
        {
            throw new Exception("Attempt to set SQLDBConfig = null");
        }
        
        Map jdbcDescs = config.getJDBCDescriptors();
        if (jdbcDescs.size() <= 0)
        {
            throw new Exception("Missing JDBC Descriptors");
        }
        
        Map poolDescs = config.getPoolDescriptors();
        if (poolDescs.size() <= 0)
        {
            throw new Exception("Missing Pool Descriptors");
        }
        
        if (poolDescs.get(DEFAULT) == null)
        {
            throw new Exception("Default Pool Descriptor is missing.");
        }
        
        // The pool map is copied so that removing closed pools below does not change the map in
        // the holder other threads may still read. The old descriptor maps are only read.
        Map pools = new Hashtable(m_elements.getPoolMap());
        Map oldJDBCDescMap = m_elements.getJDBCDescMap();
        Map oldPoolDescMap = m_elements.getPoolDescMap();
        Map poolsToClose = new HashMap();
        JDBCPool p = null;
        JDBCPool np = null;
        JDBCDescriptor od = null;
        Object nd = null;
        SQLPoolDescriptor op = null;
        Object npd = null;
        String id = null;
        // detect config file changes
        for (Iterator iter = pools.values().iterator(); iter.hasNext();)
        {
            p = (JDBCPool) iter.next();
            id = p.getAlias();
            // check JDBC Descriptor
            nd = jdbcDescs.get(id);
            od = (JDBCDescriptor) oldJDBCDescMap.get(id);
            // od is the descriptor that createPool recorded when it built this pool.
            if (!od.identical(nd))
            {
                // close the pool
                np = (JDBCPool) pools.get(id);
                poolsToClose.put(id, np);
                s_logger.debug("Pool " + id + " updated, old pool discarded.");
            }
            else 
            {
                // check SQL Pool Desc, the default one where the alias has none
                npd = poolDescs.get(id);
                // This mirrors getPoolDescriptor's fallback. A pool built from the default
                // descriptor is kept when the default itself is unchanged.
                if (npd == null) npd = poolDescs.get(DEFAULT);
                op = (SQLPoolDescriptor) oldPoolDescMap.get(id);
                if (!op.identical(npd))
                {
                // close the pool
                np = (JDBCPool) pools.get(id);
                poolsToClose.put(id, np);
                s_logger.debug("Pool " + id + " updated, old pool discarded.");
                }
                
            }
        }
        
        p = null;
        np = null;
        // Each marked pool is removed from the copy and closed; a failure is logged and the loop
        // goes on. Unmarked pools carry over to the new holder as they are.
        for (Iterator iter= poolsToClose.keySet().iterator(); iter.hasNext();)
        {
            try 
            {
                p = (JDBCPool) pools.remove(iter.next());
                if ( p != null)
                {
                    p.close();
                }
            }
            catch (Exception e)
            {
                s_logger.warn("Error closing JDBC Pool " +  p.getAlias() + e.getMessage());
            }
        }
        
        // A single write of the volatile field publishes the new maps together. Closed pools are
        // absent from them, so the next request for their alias builds a pool from the new
        // descriptors.
        m_elements = new ElementHolder(pools,jdbcDescs,poolDescs);
        
        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("Updating SQLDB config: " + config.toString());
        }
    }
    
    /**
     * Close  all open connections and release resources.
     */
    protected void shutdown()
    {
        // The flag is set first so that getConnection and createPool start refusing before the
        // pools are closed.
        m_closed = true;

        Entry e = null;
        JDBCPool p = null;
        String alias = null;

        for (Iterator iter = m_elements.getPoolMap().entrySet().iterator(); iter.hasNext();)
        {
            e = (Entry) iter.next();
            p = (JDBCPool) e.getValue();
            alias = ((String) e.getKey());
            p.close();
            s_logger.debug("Closed JDBC pool " + alias);
        }
       
        // The current holder's three maps are emptied in place, so status and lookups afterwards
        // find no pools or descriptors.
        m_elements.clear();

        if (s_logger.isDebugEnabled())
        {
        	s_logger.debug("JDBC Pool shutdown ");
        }
    }
    
    /**
     * Groups the pool map and both descriptor maps so that a whole configuration is replaced by
     * one assignment.
     */
    private static final class ElementHolder
    {
        private Map m_poolMap = null;
        private Map m_jdbcDescMap = null;
        private Map m_poolDescMap = null;
        
        public ElementHolder(Map poolMap, Map jdbcDescMap, Map poolDescMap)
        {
            m_poolMap = poolMap;
            m_jdbcDescMap = jdbcDescMap;
            m_poolDescMap = poolDescMap;
        }
        
        public Map getPoolMap()
        {
            return m_poolMap;
        }
        
        public Map getPoolDescMap()
        {
            return m_poolDescMap;
        }

        public Map getJDBCDescMap()
        {
            return m_jdbcDescMap;
        }
        
        /**
         * Used by shutdown after every pool has been closed.
         */
        public void clear()
        {
            m_jdbcDescMap.clear();
            m_poolDescMap.clear();
            m_poolMap.clear();
        }
    }
}
