package edu.aldavex.persistence;

import org.apache.log4j.Logger;

/**
 * Provides a factory for generating new instances of datastores
 */
public class DataStoreFactory
{
    private static final Logger     s_logger =
        Logger.getLogger(DataStoreFactory.class);

    /**
     * Null until setCurrentFactory is called, so newCurrentInstance needs it set first.
     */
    private static DataStoreFactory     s_factory;

    private String                      m_location;
    private int                         m_nestLevel;
    private int                         m_maxWait;
    private int                         m_storeType;
    private String                      m_userName;
    private String                      m_password;
    private ObjectCache                 m_cache;


    /**
     * Store type codes.
     */
    private static final int DATABASE_TYPE       = 1;
    private static final int FILE_SYSTEM_TYPE    = 0;

    /**
     * Accessor for the current factory
     *
     * @return Current factory
     */
    public static DataStoreFactory getCurrentFactory()
    {
        return s_factory;
    }

    /**
     * Accessor for changing the current factory
     *
     * @param factory New current factory
     */
    public static void setCurrentFactory(DataStoreFactory factory)
    {
        s_factory = factory;
    }

    public static DataStore newCurrentInstance(String location)
    {
        // Throws NullPointerException if no current factory has been set.
        return s_factory.newInstance(location);
    }


    /**
     * Initialize the current factory
     *
     * @param location Starting directory to get root
     * @param userName User name for a connection to a datastore
     * @param password Key for opening a datastore or connection
     * @param nestLevel Number of nesting levels for tables
     * @param maxWait Number of milliseconds for thread and OS locks
     * @param storeType Store type: database or file system
     */
    public void initialize(String location, String userName, String password,
                           int nestLevel, int maxWait, int storeType)
    {
        m_location = location;
        m_userName = userName;
        m_password = password;
        m_nestLevel = nestLevel;
        m_maxWait = maxWait;
        m_storeType = storeType;

        if (s_logger.isDebugEnabled()) {
            // The password is masked in the log; only the user name appears.
            s_logger.debug("Initialized data store factory: " + location +
                " (nest=" + nestLevel + ", timeout=" + maxWait + " ms," +
                " username = " + userName + ", password = ****" +
                ",type=" + storeType + ")");
        }
    }

    /**
     * Sets the cache that is bound to each datastore created by
     * this factory.
     *
     * @param cache Object cache for new datastores
     */
    public void setCache(ObjectCache cache)
    {
        m_cache = cache;
    }

    /**
     * Accessor for obtaining the cache for the current factory
     *
     * @return Current cache instance bound to the factory
     */
    public ObjectCache getCache()
    {
        return m_cache;
    }

    /**
     * Generates a new instance of a datastore
     *
     * @param prefix Prefix of the datastore record
     */
    public DataStore newInstance(String prefix)
    {
        // Uses the location, nest level, timeout and cache as they stand at call time, so
        // initialize and setCache must run before the first call. Every instance receives the same
        // cache object.
        return new DataStoreImpl(
            m_location, prefix, m_nestLevel, m_maxWait, m_cache);
    }
}
