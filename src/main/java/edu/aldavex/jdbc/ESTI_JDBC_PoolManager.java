package edu.aldavex.jdbc;

import java.sql.Connection;

/**
 * A JDBC connection pool manager. 
 * The connection pools are specified in the XML configuration file. 
 */
public interface ESTI_JDBC_PoolManager
{
    /**
     * Returns a connection from the pool registered under the alias id.
     */
    public Connection getConnection(String id) throws Exception;
}
