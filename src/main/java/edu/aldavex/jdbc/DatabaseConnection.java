/*
 * Base for classes that open one JDBC connection when constructed. The driver, url, user and pass
 * keys come from a db.properties resource, which getClass() resolves relative to the concrete
 * subclass's package. The open connection is kept in connect for subclasses to use.
 */
package edu.aldavex.jdbc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DatabaseConnection
{
    protected final Logger logger = Logger.getLogger(DatabaseConnection.class.getName());
    protected Connection connect = null;

    public DatabaseConnection() throws Exception{
        Properties props = new Properties();
        try (InputStream in = this.getClass().getResourceAsStream("db.properties")) {
            props.load(in);
            String driver = props.getProperty("driver");
            String url = props.getProperty("url");
            String user = props.getProperty("user");
            String pass = props.getProperty("pass");
            // Loading and instantiating the named driver class makes it available to DriverManager
            // before the connection is requested.
            Class.forName(driver).newInstance();
            this.connect = DriverManager.getConnection(url, user, pass);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to create database connection", ex);
            // Any failure while reading the resource, loading the driver or connecting is logged
            // at SEVERE and rethrown wrapped, so no half-built instance is returned.
            throw new Exception("Unable to create database connection", ex);
        } 
    }
}
