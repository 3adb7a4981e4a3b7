package edu.aldavex.connectors;

/**
 * <p>
 * Abstract base class for all data communications methods
 * </p>
 */
public abstract class AbstractDataConnection
{
	private volatile boolean m_leased = false;

	/**
	 * <p>
	 * Returns whether or not this connection is currently in use
	 * </p>
	 * 
	 * @return boolean
	 */
	public boolean inUse()
	{
		return m_leased;
	}

	/**
	 * <p>
	 * Leases the connection if it is not already in use
	 * </p>
	 * 
	 * @return boolean
	 */
	public synchronized boolean lease()
	{
		// Synchronized so the check and the set happen together, and two callers racing for the
		// same connection cannot both get true.
		if (m_leased) return false;
		m_leased = true;
		return true;
	}

	/**
	 * <p>
	 * Returns a connection, ostensibly to a pool
	 * </p>
	 */
	public void returnToPool()
	{
		// Only clears the lease flag; the connection stays in whatever pool holds it and is free
		// for the next lease().
		m_leased = false;
	}

	/**
	 * <p>
	 * Abstract method signature for a synchronous send and receive queue
	 * </p>
	 * 
	 * @param request
	 *            String - request to queue
	 * @return boolean
	 */
	public abstract boolean sendReceive(String request);

	/**
	 * <p>
	 * Abstract method signature for document retrieval
	 * </p>
	 * 
	 * @return String
	 */
	public abstract String getDocument() throws Exception;

	/**
	 * <p>
	 * Abstract method signature for error retrieval
	 * </p>
	 * 
	 * @return Exception
	 */
	public abstract Exception getException();
}
