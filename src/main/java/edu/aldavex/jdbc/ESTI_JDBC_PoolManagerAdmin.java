/*
 * Extends connection lookup with installing a pool configuration, given either parsed or as a
 * file.
 */
package edu.aldavex.jdbc;

import java.io.File;

public interface ESTI_JDBC_PoolManagerAdmin
    extends ESTI_JDBC_PoolManager
{
    public void updateConfig(SQLDBConfig config) throws Exception;
    
    public void updateConfig(File configFile) throws Exception;
}
