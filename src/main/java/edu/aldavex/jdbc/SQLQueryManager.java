/*
 * Loads a properties file whose conf_path entry names a configuration directory. From that
 * directory it builds a JDBC pool manager out of sqldb.xml and parses medline_db.xml with Digester
 * into an SQLConfig that holds a pool alias and SQL statements keyed by name. Each public data
 * method starts by running initializeComponent when m_poolManager is still null. It then borrows a
 * connection for the configured alias, fetches its statement text by id through buildSQL and binds
 * positional parameters. Most query methods turn rows into maps or beans through
 * ResultSetToMapArray, and every data method closes its connection in a finally block.
 */
package edu.aldavex.jdbc;

import java.io.File;
import java.io.FileInputStream;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * A convenient layer that separates the business logic from the jdbc code. It
 * abstracts database IO through a query manager.
 */

public class SQLQueryManager {

    /**
     * The active configuration, replaced as a whole by updateConfig; every data method reads the
     * pool alias and statement text from it, so it must be set before any of them run past
     * initialization.
     */
    private SQLConfig m_config;

    /**
     * Resolved against conf_path in initializeComponent, giving e.g. "<conf_path>/medline_db.xml".
     */
    private static final String CF_FILENAME = "medline_db.xml";

    public static final String COMPONENT_NAME = "SQLComponent";

    private static final Logger s_logger = Logger.getLogger(SQLQueryManager.class);

    private String m_poolName;

    /**
     * Set from the conf_path property on each initializeComponent call; both configuration file
     * paths are built from it.
     */
    private String m_confPath;

    /**
     * Indicate if the service had been closed.
     */
    private boolean m_closed;

    /**
     * Null until initializeComponent finishes; the data methods treat null as "not initialized
     * yet" and initialize on demand.
     */
    private ESTI_JDBC_PoolManagerImpl m_poolManager;
    private String propertiesFile = null;

    /**
     * Only stores the path; no file is read until initializeComponent runs, either directly or
     * through the first data call.
     */
    public SQLQueryManager(String propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    /**
     * Set new configuration for retrieving connection from JDBC pool.
     * 
     * @param config
     *            the new SQLConfig
     */
    public synchronized void updateConfig(SQLConfig config) throws Exception {
        // Once the component is marked closed, no new configuration can be installed.
        if (m_closed) {
            throw new Exception("SQLComponent component was closed");
        }
        m_config = config;
    }

    /**
     * Update the configuration of the component from a file.
     * 
     * @param file the configuration file to read
     * @throws Exception if error occurs
     */
    public void updateConfig(File file) throws Exception {
        // The file is parsed before the synchronized setter runs, so a parse error throws here and
        // the previously installed configuration stays in place.
        SQLConfig config = getConfig(file);

        // set the new configuration
        updateConfig(config);

        s_logger.info("Updated configuration from file: " + file);
    }

    /**
     * Digester rules: the root element creates an SQLConfig, the poolAlias body goes to
     * setPoolAlias, and each sql element calls addSQL(name attribute, body text). For example, an
     * sql element named retrieve_author with a SELECT body registers that SELECT under
     * "retrieve_author". This method doesn't touch the component's state.
     */
    public SQLConfig getConfig(File file) throws Exception {
        Digester digester = new Digester();

        // No DTD or schema checking, so a file with unknown elements still parses and those
        // elements are ignored by the rules.
        digester.setValidating(false);
        digester.addObjectCreate("bio-fulltext-config", SQLConfig.class);

        // parse pool alias.
        digester.addCallMethod("bio-fulltext-config/poolAlias", "setPoolAlias", 1);
        // Parameter 0 with no attribute name takes the element's body text.
        digester.addCallParam("bio-fulltext-config/poolAlias", 0);

        // parse SQL statements.
        digester.addCallMethod("bio-fulltext-config/sql", "addSQL", 2);
        // addSQL's first argument comes from the "name" attribute and its second (next rule) from
        // the element body.
        digester.addCallParam("bio-fulltext-config/sql", 0, "name");
        digester.addCallParam("bio-fulltext-config/sql", 1);

        SQLConfig config = null;

        try {
            // parse the configuration
            String url = file.toURL().toExternalForm();
            // parse returns the root object made by addObjectCreate, which is the populated
            // SQLConfig.
            config = (SQLConfig) digester.parse(new InputSource(url));
        } catch (Exception e) {
            // Any I/O or SAX failure is wrapped with the file name, keeping the original as the
            // cause.
            throw new Exception("Failed to parse configuration file: " + file, e);
        }

        // A document whose root element isn't bio-fulltext-config matches no creation rule, so
        // parse yields null and the file is rejected here.
        if (config == null) {
            throw new Exception("Invalid configuration file: " + file);
        }
        s_logger.debug("Retrieved config file from source.");
        return config;
    }

    /**
     * Load the properties file, set up the pool manager and read the SQL
     * configuration.
     * 
     * @throws Exception
     */
    public void initializeComponent() throws Exception {

        Properties properties = new Properties();
        System.out.println("PROP: " + propertiesFile);
        // try-with-resources closes the stream even when load throws.
        try (FileInputStream in = new FileInputStream(new File(propertiesFile))) {
            properties.load(in);
        }
        properties.list(System.out);
        // If conf_path is absent, getProperty returns null and string concatenation builds paths
        // that begin with "null/".
        m_confPath = properties.getProperty("conf_path");
        String poolManagerFile = m_confPath + "/sqldb.xml";
        s_logger.info("SQL initialized.." + m_confPath);
        // The pool manager is built only once, and it is assigned only after both configurations
        // load. If either load throws, later calls see a null manager and retry initialization.
        ESTI_JDBC_PoolManagerImpl poolManager = m_poolManager;
        if (poolManager == null) {
            poolManager = new ESTI_JDBC_PoolManagerImpl();
            poolManager.updateConfig(new File(poolManagerFile));
        }

        String filename = m_confPath + "/" + CF_FILENAME;
        updateConfig(new File(filename));
        m_poolManager = poolManager;
    }
    
    
    /**
     * Binds pubmedId as a string to the first placeholder and increment as an int to the second of
     * the retrieve_record statement, then converts the rows to a list of beans.
     */
    public ArrayList retrieveRecord(String pubmedId, int increment) throws SQLException, Exception {
        Connection conn = null;
        ArrayList recordListofBeans = null;
        if (m_poolManager == null) {
            initializeComponent();
        }
        try {
            // Uses the alias from m_config, which initializeComponent has just loaded if the
            // component wasn't initialized.
            conn = m_poolManager.getConnection(m_config.getPoolAlias());

            String sql = buildSQL("retrieve_record");

            // create statement.
            PreparedStatement stmt = conn.prepareStatement(sql);
            // Parameter positions must match the placeholder order in the configured
            // retrieve_record SQL.
            stmt.setString(1, pubmedId);
            stmt.setInt(2, increment);
            // execute SQL statement.
            ResultSet rs = stmt.executeQuery();

            //Set resultSet of the above SQL as an ArrayList of beans 
            recordListofBeans = (ArrayList) ( new ResultSetToMapArray(rs)).getRecordListofBeans();
            // The statement text is logged only after it runs, so a statement that fails isn't
            // logged here.
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Final SQL - " + sql);
            }
            
        } catch (BatchUpdateException bue) {
            // BatchUpdateException extends SQLException, so this handler must come before the
            // general one. It writes the details to stderr, rolls back and does not rethrow, so
            // the method returns null.
            System.err.println("-----BatchUpdateException-----");
            System.err.println("SQLState:  " + bue.getSQLState());
            System.err.println("Message:  " + bue.getMessage());
            System.err.println("Vendor:  " + bue.getErrorCode());
            bue.printStackTrace();

            // rollback the transaction.
            conn.rollback();

        } catch (SQLException se) {
            // The trace is printed and the same exception is rethrown, so callers still see the
            // failure.
            se.printStackTrace();
            throw se;
        } finally {
            // Runs on every path; an error while closing is ignored so it can't replace the result
            // or the original exception.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return recordListofBeans;
    }
    
    /**
     * Binds five parameters (pid, feature, text, feature, text), so the configured add_fulltext
     * SQL must have five placeholders, with the fourth and fifth taking the same values as the
     * second and third. There is no catch, so an SQLException reaches the caller without any
     * stderr output.
     */
    public Map addFullText(int pid, String feature, String text) throws SQLException, Exception {

        Connection conn = null;
        Map results = null;
        if (m_poolManager == null) {
            initializeComponent();
        }
        try {
            conn = m_poolManager.getConnection(m_config.getPoolAlias());

            String sql = buildSQL("add_fulltext");

            // create statement.
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setInt(1, pid);
            stmt.setString(2,feature);
            stmt.setString(3, text);
            stmt.setString(4, feature);
            stmt.setString(5, text);
            // execute SQL statement.
            stmt.execute();
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Final SQL - " + sql);
            }
            // The status map is created only after execute returns, so its presence means the
            // statement ran without an exception.
            results = new HashMap();
            results.put("STATUS", "SUCCESS");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return results;
    }

    /**
     * Parameter order differs from the argument order: addMedlineInfo(7, "2008", "09", "22") binds
     * 7, "09", "22", "2008", "22", "2008" to placeholders one to six of add_medline_info.
     */
    public Map addMedlineInfo(int pid, String year, String month, String day)
            throws SQLException, Exception {

        Connection conn = null;
        Map results = null;
        if (m_poolManager == null) {
            initializeComponent();
        }
        try {
            conn = m_poolManager.getConnection(m_config.getPoolAlias());

            String sql = buildSQL("add_medline_info");

            // create statement.
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setInt(1, pid);
            stmt.setString(2, month);
            stmt.setString(3, day);
            stmt.setString(4, year);
            stmt.setString(5, day);
            stmt.setString(6, year);
            // execute SQL statement.
            stmt.execute();
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Final SQL - " + sql);
            }
            results = new HashMap();
            results.put("STATUS", "SUCCESS");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return results;
    }

    /**
     * Runs retrieve_sections with pid as its only parameter and returns the rows with values as
     * strings.
     */
    public Map[] retrieveSections(int pid) throws SQLException, Exception {

        Connection conn = null;
        Map[] results = null;
        if (m_poolManager == null) {
            initializeComponent();
        }
        try {
            conn = m_poolManager.getConnection(m_config.getPoolAlias());

            String sql = buildSQL("retrieve_sections");

            // create statement.
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setInt(1, pid);
            // execute SQL statement.
            ResultSet rs = stmt.executeQuery();
            // This gives one map per result row.
            results = (new ResultSetToMapArray(rs)).getRecordsAsStrings();
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Final SQL - " + sql);
            }
        } catch (BatchUpdateException bue) {
            System.err.println("-----BatchUpdateException-----");
            System.err.println("SQLState:  " + bue.getSQLState());
            System.err.println("Message:  " + bue.getMessage());
            System.err.println("Vendor:  " + bue.getErrorCode());
            bue.printStackTrace();

            // rollback the transaction.
            conn.rollback();

        } catch (SQLException se) {
            se.printStackTrace();
            throw se;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return results;
    }

    
    /**
     * Same flow as retrieveSections but runs the retrieve_sections_page statement, again with pid
     * as the single parameter.
     */
    public Map[] retrieveSectionsByPage(int pid) throws SQLException, Exception {

        Connection conn = null;
        Map[] results = null;
        if (m_poolManager == null) {
            initializeComponent();
        }
        try {
            conn = m_poolManager.getConnection(m_config.getPoolAlias());

            String sql = buildSQL("retrieve_sections_page");

            // create statement.
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setInt(1, pid);

            // execute SQL statement.
            ResultSet rs = stmt.executeQuery();

            results = (new ResultSetToMapArray(rs)).getRecordsAsStrings();
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Final SQL - " + sql);
            }
        } catch (BatchUpdateException bue) {
            System.err.println("-----BatchUpdateException-----");
            System.err.println("SQLState:  " + bue.getSQLState());
            System.err.println("Message:  " + bue.getMessage());
            System.err.println("Vendor:  " + bue.getErrorCode());
            bue.printStackTrace();

            // rollback the transaction.
            conn.rollback();

        } catch (SQLException se) {
            se.printStackTrace();
            throw se;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return results;
    }
    
    /**
     * Runs retrieve_medline_info for one pid and returns its rows as string maps.
     */
    public Map[] retrieveMedlineInfo(int pid) throws SQLException, Exception {

        Connection conn = null;
        Map[] results = null;
        if (m_poolManager == null) {
            initializeComponent();
        }
        try {
            conn = m_poolManager.getConnection(m_config.getPoolAlias());

            String sql = buildSQL("retrieve_medline_info");

            // create statement.
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setInt(1, pid);
            // execute SQL statement.
            ResultSet rs = stmt.executeQuery();
            results = (new ResultSetToMapArray(rs)).getRecordsAsStrings();
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Final SQL - " + sql);
            }
        } catch (BatchUpdateException bue) {
            System.err.println("-----BatchUpdateException-----");
            System.err.println("SQLState:  " + bue.getSQLState());
            System.err.println("Message:  " + bue.getMessage());
            System.err.println("Vendor:  " + bue.getErrorCode());
            bue.printStackTrace();

            // rollback the transaction.
            conn.rollback();

        } catch (SQLException se) {
            se.printStackTrace();
            throw se;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return results;
    }
    
  
    /**
     * Runs retrieve_author for one pid and returns its rows as string maps.
     */
    public Map[] retrieveAuthor(int pid) throws SQLException, Exception {

        Connection conn = null;
        Map[] results = null;
        if (m_poolManager == null) {
            initializeComponent();
        }
        try {
            conn = m_poolManager.getConnection(m_config.getPoolAlias());

            String sql = buildSQL("retrieve_author");

            // create statement.
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setInt(1, pid);
            // execute SQL statement.
            ResultSet rs = stmt.executeQuery();
            results = (new ResultSetToMapArray(rs)).getRecordsAsStrings();
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Final SQL - " + sql);
            }
        } catch (BatchUpdateException bue) {
            System.err.println("-----BatchUpdateException-----");
            System.err.println("SQLState:  " + bue.getSQLState());
            System.err.println("Message:  " + bue.getMessage());
            System.err.println("Vendor:  " + bue.getErrorCode());
            bue.printStackTrace();

            // rollback the transaction.
            conn.rollback();

        } catch (SQLException se) {
            se.printStackTrace();
            throw se;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return results;
    }

    
    /**
     * Pages through full-text ids: offset binds to the first placeholder and limit to the second,
     * so the configured SQL must use them in that order. Only the fulltext_id column of each row
     * is returned.
     */
    public String[] retrieveFulltextID(int offset, int limit) throws SQLException,
            Exception {

        Connection conn = null;
        Map[] results = null;
        String[] ids = null;
        if (m_poolManager == null) {
            initializeComponent();
        }
        try {
            conn = m_poolManager.getConnection(m_config.getPoolAlias());

            String sql = buildSQL("retrieve_fulltext_id");

            // create statement.
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setInt(1, offset);
            stmt.setInt(2, limit);
            // execute SQL statement.
            ResultSet rs = stmt.executeQuery();
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Final SQL - " + sql);
            }

            ResultSetToMapArray map = new ResultSetToMapArray(rs);

            results = map.getRecordsAsStrings();
            // The array has one slot per row; an empty result gives a zero-length array, not null.
            ids = new String[results.length];
            for (int i = 0; i < results.length; i++) {
                // The key must match the column label as ResultSetToMapArray stores it; a row
                // without that key puts null in its slot.
                ids[i] = (String) results[i].get("fulltext_id");
            }
        } catch (BatchUpdateException bue) {
            System.err.println("-----BatchUpdateException-----");
            System.err.println("SQLState:  " + bue.getSQLState());
            System.err.println("Message:  " + bue.getMessage());
            System.err.println("Vendor:  " + bue.getErrorCode());
            bue.printStackTrace();

            // rollback the transaction.
            conn.rollback();

        } catch (SQLException se) {
            se.printStackTrace();
            throw se;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return ids;
    }

    /**
     * Runs total_fulltext_id_count with no parameters and returns the first column of the first
     * row; the initial 0 is returned only when the batch handler swallows an exception.
     */
    public int getTotalFulltextIDCount() throws SQLException, Exception {

        Connection conn = null;
        int count = 0;
        if (m_poolManager == null) {
            initializeComponent();
        }
        try {
            conn = m_poolManager.getConnection(m_config.getPoolAlias());

            String sql = buildSQL("total_fulltext_id_count");

            // create statement.
            PreparedStatement stmt = conn.prepareStatement(sql);

            // execute SQL statement.
            ResultSet rs = stmt.executeQuery();
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Final SQL - " + sql);
            }

            // The result of next() is ignored. If no row comes back, getInt throws SQLException,
            // which the catch below rethrows.
            rs.next();

            count = rs.getInt(1);

        } catch (BatchUpdateException bue) {
            System.err.println("-----BatchUpdateException-----");
            System.err.println("SQLState:  " + bue.getSQLState());
            System.err.println("Message:  " + bue.getMessage());
            System.err.println("Vendor:  " + bue.getErrorCode());
            bue.printStackTrace();

            // rollback the transaction.
            conn.rollback();

        } catch (SQLException se) {
            se.printStackTrace();
            throw se;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return count;
    }
    /**
     * Look up the SQL statement registered under the given id.
     * 
     * @param {
     *            String} sqlId - the id of the statement.
     * @return sql statement, or an empty string if the id is unknown.
     */
    private String buildSQL(String sqlId) throws Exception {
        // Each recognised id fetches the statement of the same name from m_config and appends a
        // newline, so buildSQL("retrieve_author") returns that statement's text plus "\n". Any
        // exception thrown inside, including one from getSQL, is swallowed and leaves the buffer
        // empty. A null from getSQL becomes the text "null\n" through string concatenation.
        StringBuffer sql = new StringBuffer();
        try {
            if (sqlId.equals("get_data")) {
                sql.append(m_config.getSQL("get_data") + "\n");
            } else if (sqlId.equals("add_fulltext")) {
                sql.append(m_config.getSQL("add_fulltext") + "\n");
            } else if (sqlId.equals("add_keyphrases")) {
                sql.append(m_config.getSQL("add_keyphrases") + "\n");
            } else if (sqlId.equals("add_sections")) {
                sql.append(m_config.getSQL("add_sections") + "\n");
            } else if (sqlId.equals("add_authors")) {
                sql.append(m_config.getSQL("add_authors") + "\n");
            } else if (sqlId.equals("add_medline_info")) {
                sql.append(m_config.getSQL("add_medline_info") + "\n");
            } else if (sqlId.equals("retrieve_sections")) {
                sql.append(m_config.getSQL("retrieve_sections") + "\n");
            } else if (sqlId.equals("retrieve_record")) {
                sql.append(m_config.getSQL("retrieve_record") + "\n");
            } else if (sqlId.equals("add_reference")) {
                sql.append(m_config.getSQL("add_reference") + "\n");
            } else if (sqlId.equals("retrieve_sections_page")) {
                sql.append(m_config.getSQL("retrieve_sections_page") + "\n");
            } else if (sqlId.equals("retrieve_fulltext_id")) {
                sql.append(m_config.getSQL("retrieve_fulltext_id") + "\n");
            } else if (sqlId.equals("retrieve_medline_info")) {
                sql.append(m_config.getSQL("retrieve_medline_info") + "\n");
            } else if (sqlId.equals("retrieve_author")) {
                sql.append(m_config.getSQL("retrieve_author") + "\n");
            } else if (sqlId.equals("total_fulltext_id_count")) {
                sql.append(m_config.getSQL("total_fulltext_id_count") + "\n");
            } else {
                // Throwing jumps to the catch with the buffer still empty, which is how unknown
                // ids produce "".
                throw new Exception();
            }

        } catch (Exception e) {
            // an unknown id leaves the statement empty.
        }
        return sql.toString();
    }

    
    /**
     * Retrieve a connection from the JDBC pool.
     * 
     * @return the connection from JDBC pool
     * @throws Exception
     *             if retrieve failed
     */
    protected Connection getConnection() throws Exception {
        // Unlike the data methods it doesn't initialize on demand, so initializeComponent must
        // have completed first.
        return m_poolManager.getConnection(m_config.getPoolAlias());
    }

    /**
     * Replace every '?' placeholder in the SQL statement with the given value.
     * 
     * @param {
     *            String} sql - the SQL statement.
     * @param {
     *            String} inValue - value to put in place of each placeholder.
     * @return the replaced SQL statement.
     */
    private String replacedSql(String sql, String inValue)
         {
        // define a pattern.
        Pattern pattern = Pattern.compile("\\?");

        // Replace the given sql statement.
        Matcher matcher = pattern.matcher(sql);

        // Every '?' receives the same value: "a=? and b=?" with "5" gives "a=5 and b=5".
        // replaceAll treats '$' and '\' in the value as group references and escapes.
        inValue = matcher.replaceAll(inValue);

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Replaced SQL - " + inValue);
        }
        return inValue;
    }

   
    /**
     * Builds a manager from a properties path assembled with File.separator, lets retrieveSections
     * initialize it on demand, and prints each returned row as "key : value" lines.
     */
    public static void main(String[] args) throws SQLException, Exception {

        int pmid = 18806258;
        String propertiesFile = "" + File.separator + "WEB-INF" + File.separator
        + "classes" + File.separator + "build.properties";
        SQLQueryManager queryManager = new SQLQueryManager(propertiesFile);
        Map[] rs = queryManager.retrieveSections(pmid);
        for (int i = 0; i < rs.length; i++) {
            Iterator it = rs[i].entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                String key = (String) pairs.getKey();
                String value = (String) pairs.getValue();
                System.out.println(key + " : " + value);
            }
        }
    }

}
