package edu.aldavex.connectors;

import edu.aldavex.XMLEntity.XMLEntity;
import edu.aldavex.core.MLogger;

import java.util.HashMap;

/**
 * <p>
 * Parses xml configuration data to retrieve various socket/http communications information and creates connection
 * details
 * </p>
 */

public class DataConnectionFactory
{
	private MLogger m_log;

	private XMLEntity m_config;

	private HashMap m_poolMap;

	public static final String NAME = "com.isinet.utility.DataConnectionFactory";

	public static final String TNS_CLIENT_NAME = "TNS";

	public static final String SOCKET_CLIENT_NAME = "SOCKET";

	public static final String HTTP_POST_CLIENT_NAME = "HTTP_POST";

	public static final String HTTP_GET_CLIENT_NAME = "HTTP_GET";

	private static final String DATA_CONNECTORS_NODE = "DATA_CONNECTORS";

	private static final String HOST_NODE = "HOST";

	private static final String PORT_NODE = "PORT";

	private static final String MIN_NODE = "MIN";

	private static final String MAX_NODE = "MAX";

	private static final String TYPE_NODE = "TYPE";

	private static final String PRELOAD_NODE = "PRELOAD";

	private static final String YES = "YES";

	private static final String POOL_NODE = "POOL";

	private static final String MAX_BYTES = "MAX_BYTES";

	private static final String MAX_WAIT = "MAX_WAIT";

	/*
	 * Constructs a connection factory with a custom configuration XMLEntity with parameters given in the following
	 * format:
	 * <DATA_CONNECTORS>
	 *    <[CONFIG_NAME]>
	 *      <HOST>[remote host]</HOST>
	 *      <PORT>[remote port]</PORT>
	 *      <MAX_BYTES>[max return packet size to receive]</MAX_BYTES>
	 *      <MAX_WAIT>[max time in seconds to wait for packet]</MAX_WAIT>
	 *      <POOL>[YES/NO]</POOL>
	 *      <MIN>[min pool size]</MIN>
	 *      <MAX>[max pool size]</MAX>
	 *      <PRELOAD>YES/NO</PRELOAD>
	 *      <TYPE>[connector type]</TYPE>
	 *    </[CONFIG_NAME]>
	 * </DATA_CONNECTORS>
	 */
	public DataConnectionFactory(XMLEntity config) throws Exception
	{
		m_log = null;
		m_config = config;
		m_poolMap = new HashMap();
		// load the pools
		XMLEntity dcNode = XMLEntity.retrieveNode(m_config, DATA_CONNECTORS_NODE);
		// Each child of DATA_CONNECTORS is one named configuration, and its element name becomes
		// both the pool key and the name passed to getDataConnection.
		for (int x = 0; x < dcNode.getChildCount(); x++)
		{
			createPool(dcNode.getChild(x));
		}
	}

	/*
	 * Constructs a connection factory with a custom configuration XMLEntity and sends log messages to an MLogger
	 * instance
	 */
	public DataConnectionFactory(MLogger log, XMLEntity config) throws Exception
	{
		m_log = log;
		m_config = config;
		m_poolMap = new HashMap();
		// load the pools
		XMLEntity dcNode = XMLEntity.retrieveNode(m_config, DATA_CONNECTORS_NODE);
		for (int x = 0; x < dcNode.getChildCount(); x++)
		{
			createPool(dcNode.getChild(x));
		}
	}

	/*
	 * Gets a new connection from the factory, creating a new one if necessary
	 */
	public AbstractDataConnection getDataConnection(String configName) throws Exception
	{
		// get the pool
		ESTIConnectionPool pool = getPool(configName);
		// attempt to the retrieve a connection
		if (pool != null)
		{
			AbstractDataConnection con = pool.getConnection();
			if (con != null)
			{
				if (m_log != null && m_log.isDebug()) m_log.write(MLogger.DEBUG_LEVEL, "DataConnectionFactory.getDataConnection",
					"Connection retrieved from pool.");
				return con;
			}
			// Every pooled connection is leased, so the pool grows by one. The new connection is
			// leased before it is added so that another caller scanning the pool cannot take it.
			con = createConnection(configName);
			con.lease();
			pool.addConnection(con);
			if (m_log != null && m_log.isDebug()) m_log.write(MLogger.DEBUG_LEVEL, "DataConnectionFactory.getDataConnection",
				"Connection created, added to pool.");
			return con;
		}
		if (m_log != null && m_log.isDebug()) m_log.write(MLogger.DEBUG_LEVEL, "DataConnectionFactory.getDataConnection",
			"No Connection pool, created connection.");
		// A configuration whose POOL is not YES gets a fresh, unleased connection on every call,
		// and no pool tracks it.
		return createConnection(configName);
	}

	/*
	 * Internal method to create a pool of connections
	 */
	private void createPool(XMLEntity config) throws Exception
	{
		// initialize the pool
		ConfigPoolData poolData = new ConfigPoolData(config);
		// return if not poolable
		if (!poolData.getDoPool()) return;
		// start pool
		ESTIConnectionPool pool = new ESTIConnectionPool(poolData.getHost(), poolData.getPort(), poolData.getType(),
			m_log, poolData.getMin(), poolData.getMax(), config.getName());
		// fill if required
		if (poolData.getPreload())
		{
			if (m_log != null && m_log.isDebug()) m_log.write(MLogger.DEBUG_LEVEL, "DataConnectionFactory.CreatePool",
				"Preloading connection pool.");
			// Preloaded connections start unleased. When PRELOAD is not YES the pool starts empty
			// and fills through getDataConnection.
			for (int x = 0; x < poolData.getMin(); x++)
			{
				pool.addConnection(createConnection(poolData.getType(), config));
				if (m_log != null && m_log.isDebug()) m_log.write(MLogger.DEBUG_LEVEL, "DataConnectionFactory.CreatePool",
					"Connection added to pool.");
			}
		}

		m_poolMap.put(config.getName(), pool);
		if (m_log != null && m_log.isDebug()) m_log.write(MLogger.DEBUG_LEVEL, "DataConnectionFactory.CreatePool",
			"pool added to poolMap.");
	}

	/*
	 * Internal method to create a connection
	 */
	private AbstractDataConnection createConnection(String configName) throws Exception
	{
		// configName must match an element name under DATA_CONNECTORS.
		return createConnection(configName,
			XMLEntity.retrieveNode(m_config, DATA_CONNECTORS_NODE + "/" + configName));
	}

	/*
	 * Internal method to create a connection given an arbitrary configuration
	 */
	private AbstractDataConnection createConnection(String configName, XMLEntity config) throws Exception
	{
		// read the configuration since the pool may not have been predefined
		ConfigPoolData poolData = new ConfigPoolData(config);
		// The configName argument is not used here; the connection type and settings come from
		// config alone.
		AbstractDataConnection con = null;
		// TYPE matching is case sensitive, unlike POOL and PRELOAD. An unrecognised TYPE leaves
		// con null.
		String type = poolData.getType();
		// retrieve the appropriate connection type
		if (type.equals(DataConnectionFactory.TNS_CLIENT_NAME))
		{
			con = TimedTNSRequest.factory(poolData.getMaxWait(), poolData.getMaxBytes(), poolData.getHost(), poolData
				.getPort());
		}
		else if (type.equals(DataConnectionFactory.SOCKET_CLIENT_NAME))
		{
			con = TimedSocketRequest.factory(poolData.getMaxWait(), poolData.getMaxBytes(), poolData.getHost(),
				poolData.getPort());
		}
		else if (type.equals(DataConnectionFactory.HTTP_POST_CLIENT_NAME))
		{
			// For the HTTP types HOST holds the full URL, and PORT is read but not used.
			con = TimedHttpPostRequest.factory(poolData.getMaxWait(), poolData.getMaxBytes(), poolData.getHost());
		}
		else if (type.equals(DataConnectionFactory.HTTP_GET_CLIENT_NAME))
		{
			con = TimedHttpGetRequest.factory(poolData.getMaxWait(), poolData.getMaxBytes(), poolData.getHost());
		}

		// return the connection
		if (m_log != null && m_log.isDebug())
		{
			if (con != null)
			{
				if (m_log != null && m_log.isDebug()) m_log.write(MLogger.DEBUG_LEVEL,
					"DataConnectionFactory.CreatePool", "Connection created of type " + type);
			}
			else
			{
				if (m_log != null && m_log.isDebug()) m_log.write(MLogger.DEBUG_LEVEL,
					"DataConnectionFactory.CreatePool", "Connection not created.");
			}
		}
		return con;
	}

	/*
	 * Retrieve a pool from the hashmap
	 */
	private ESTIConnectionPool getPool(String configName)
	{
		// Returns null for configurations that are not pooled or not defined.
		if (m_poolMap.containsKey(configName)) return (ESTIConnectionPool)m_poolMap.get(configName);
		return null;
	}

	/**
	 * <p>
	 * Internal class for storing named config data
	 * </p>
	 */
	private class ConfigPoolData
	{
		private String m_host;

		private int m_port;

		private int m_min;

		private int m_max;

		private boolean m_doPool = false;

		private boolean m_preload;

		private String m_type;

		private int m_maxBytes;

		private long m_maxWait;

		/*
		 * Constructs a new ConfigPoolData instance given a valid configuration entity
		 */
		public ConfigPoolData(XMLEntity config) throws Exception 
		{
			// Every node is read for each configuration, whether it is pooled or not. POOL and
			// PRELOAD count as set only when they equal YES, ignoring case.
			if (XMLEntity.retrieveNode(config, POOL_NODE).getValue().equalsIgnoreCase(YES))
				m_doPool = true;
			m_min = XMLEntity.retrieveNode(config, MIN_NODE).getIntValue();
			m_max = XMLEntity.retrieveNode(config, MAX_NODE).getIntValue();
			m_host = XMLEntity.retrieveNode(config, HOST_NODE).getValue();
			m_port = XMLEntity.retrieveNode(config, PORT_NODE).getIntValue();
			m_preload = false;
			if (XMLEntity.retrieveNode(config, PRELOAD_NODE).getValue().equalsIgnoreCase(YES))
				m_preload = true;
			m_type = XMLEntity.retrieveNode(config, TYPE_NODE).getValue();
			m_maxBytes = XMLEntity.retrieveNode(config, MAX_BYTES).getIntValue();
			// MAX_WAIT is in seconds and parsed with Long.parseLong, so a non-numeric value throws
			// NumberFormatException and fails the factory constructor.
			m_maxWait = Long.parseLong(XMLEntity.retrieveNode(config, MAX_WAIT).getValue());
		}

		public String getHost()
		{
			return m_host;
		}

		public int getPort()
		{
			return m_port;
		}

		public String getType()
		{
			return m_type;
		}

		public int getMin()
		{
			return m_min;
		}

		public int getMax()
		{
			return m_max;
		}

		public boolean getDoPool()
		{
			return m_doPool;
		}

		public boolean getPreload()
		{
			return m_preload;
		}

		public long getMaxWait()
		{
			return m_maxWait;
		}

		public int getMaxBytes()
		{
			return m_maxBytes;
		}
	}
}
