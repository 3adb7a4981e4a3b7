package edu.aldavex.connectors;

import edu.aldavex.core.MLogger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>
 * A simple connection pool for ESTI connections
 * </p>
 */

public class ESTIConnectionPool {
	private Vector m_connections;

	private String m_host;

	private int m_port;

	private String m_type;

	private MLogger m_log;

	private int m_min;

	private int m_max;

	private String m_poolName;

	// Constructs a new connection pool based on provided information
	public ESTIConnectionPool(String host, int port, String type, MLogger log, int min, int max, String name) {
		m_host = host;
		m_port = port;
		m_type = type;
		m_log = log;
		m_min = min;
		m_max = max;
		m_poolName = name;
		// set up connection vector
		m_connections = new Vector(m_max);
		if (m_log != null && m_log.isDebug())
			m_log.write(MLogger.DEBUG_LEVEL, "ESTIConnectionPool.Constructor", "Created connection pool for "
					+ m_poolName);
	}

	public String getHost() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}

	public int getMin() {
		return m_min;
	}

	public int getMax() {
		return m_max;
	}

	public String getType() {
		return m_type;
	}

	// Cleans up all remaining connections
	public synchronized void closeConnections() {
		// This only drops references. The shown connection types open their socket or HTTP
		// connection per request inside a reader thread, so nothing stays open between requests.
		Enumeration en = ((Vector) m_connections.clone()).elements();
		while (en != null && en.hasMoreElements())
			removeConnection((AbstractDataConnection) en.nextElement());
	}

	// Removes a given connection from the pool
	private synchronized void removeConnection(AbstractDataConnection con) {
		m_connections.removeElement(con);
	}

	// Adds a connection to the pool vector
	public void addConnection(AbstractDataConnection con) {
		// No size check is made; the caller decides when the pool grows, and the connection keeps
		// its current lease state.
		m_connections.addElement(con);
	}

	// Retrieves a connection from the pool if one exists and is not in use
	public AbstractDataConnection getConnection() {
		AbstractDataConnection con;
		if (m_log != null && m_log.isDebug())
			m_log.write(MLogger.DEBUG_LEVEL, "ESTIConnectionPool.getConnection", "Retrieving pool connection.");
		// Linear scan returning the first connection that leases. lease() is atomic per
		// connection, so concurrent callers never share one. Returns null when the pool is empty
		// or everything is leased.
		for (int x = 0; x < m_connections.size(); x++) {
			con = (AbstractDataConnection) m_connections.elementAt(x);
			if (con.lease()) {
				if (m_log != null && m_log.isDebug())
					m_log.write(MLogger.DEBUG_LEVEL, "ESTIConnectionPool.getConnection", "Retrieved from pool.");
				return con;
			}
		}
		return null;
	}
}
