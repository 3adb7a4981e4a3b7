package edu.aldavex.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Table class encapsulates access to a normal (physical) table, not a virtual view.
 * This class also provides the base class implementation for the View class.
 */
public class Table {

    /** The table name; table name should include the database, i.e. - library.table */
    protected String m_name;

    /** A more user-friendly name, i.e. - can include spaces */
    private String m_displayName;

    /** A collection of Column instances */
    private List m_columns;

    /** The database type (MySQL/DB2) */
    protected String m_type;

    /** True indicates the internal column list is already initialized. */
    protected boolean m_columnsSet;

    /** List of field names, table columns minus the Library */
    private String[] m_fieldList;

    /**
     * Construct an instance of the Table class.
     * @param name The table name
     * @param displayName A more user-friendly name, i.e. - can include spaces
     */
    public Table(String name, String displayName) {
        m_name = name;
        m_displayName = displayName;
        m_columns = new ArrayList();
    }

    /**
     * Get the table name (library.table).
     * @return The table name
     */
    public String getName() {
        return m_name;
    }

    /**
     * Get the table display name, i.e. - user-friendly.
     * @return The table display name
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * Add a column definition (Column) to the table.
     * @param column The column definition
     */
    public void addColumn(Column column) {
        m_columns.add(column);
    }

    /**
     * Get column cound.
     * @return The number of columns in this table
     */
    public int getColumnCount() {
        return m_columns.size();
    }

    /**
     * Get a column definition based on index
     * @param columnIndex The column index
     * @return The column defnition
     * @throws Exception Column index out of bounds
     */
    public Column getColumn(int columnIndex) throws Exception {
        if (m_columns.size() <= columnIndex) {
            throw new Exception("Column index out of bounds - " + columnIndex);
        }
        return (Column)m_columns.get(columnIndex);
    }

    /**
     * Get the list of columns in this table (does not include library name).
     * @return Array of column names
     */
    public String[] getFieldList() {
        return m_fieldList;
    }

    /**
     * Get a column definition based on column name
     * @param columnName The column name
     * @return The column defnition
     * @throws Exception Unknown column name.
     */
    public Column getColumn(String columnName) throws Exception {
        for (int i = 0; i < m_columns.size(); i++) {
            Column column = (Column)m_columns.get(i);
            if (column.getName().equals(columnName)) {
                return column;
            }
        }
        throw new Exception("Unknown column name - " + columnName);
    }

    /**
     * Set the database type, i.e. - MySQL/DB2
     * @param type The database type
     */
    public void setType(String type) {
        m_type = type;
    }

    /**
     * Get the database type
     * @return The database type
     */
    public String getType() {
        return m_type;
    }

    /**
     * Get column definitions (list of Column)
     * @return The list of Columns
     */
    public List getColumns() {
        return m_columns;
    }

    /**
     * Return a boolean to indicate whether the columns have already been retrieved.
     * @return True indicates loaded
     */
    public boolean isColumnsSet() {
         return m_columnsSet;
    }

    /**
     * Build a generic select SQL statement
     * @param start Starting row number (zero-based)
     * @param rows Row count
     * @param whereClause Where clause values
     * @param orderBy Fields for the order by clause
     * @param opsClause Comparison operators
     * @return A select statement.
     * @throws Exception Unknown database type
     */
    public String getSelectSQL(int start, int rows, Map whereClause, String orderBy, Map opsClause) throws Exception {
        // Open the select statement
        StringBuffer buffer = new StringBuffer("SELECT ");

        // Process columns
        if (m_columns.size() > 0) {
            buffer.append(((Column)m_columns.get(0)).getSelect());
        }
        for (int i = 1; i < m_columns.size(); i++) {
            Column column = (Column)m_columns.get(i);
            buffer.append(", " + column.getSelect());
        }

        buffer.append(" FROM " + m_name);

        // Process where clause
        buffer.append(createWhereClause(whereClause, opsClause));

        // Process order by clause
        if ((orderBy != null) && (orderBy.length() != 0)) {
            buffer.append(" ORDER BY " + orderBy);
        }

        buffer.append(getLimits(start, rows));
        return buffer.toString();
    }

    protected String getLimits(int start, int rows) throws Exception {
        StringBuffer buffer = new StringBuffer();

        // Check the database type
        if (m_type.equals("MySQL")) {
            buffer.append(" LIMIT " + start + ", " + rows);
        }
        else if (m_type.equals("DB2")) {
            buffer.append(" fetch first " + (start + rows) + " rows only OPTIMIZE for " + (start + rows) + " rows FOR READ ONLY");
        }
        else {
            throw new Exception("Unknown database type - " + m_type);
        }
        return buffer.toString();
    }

    private String createWhereClause(Map whereClause, Map opsClause) {
        // Process where clause
        StringBuffer buffer = new StringBuffer();
        if (whereClause.size() != 0) {
            buffer.append(" WHERE");
        }
        Iterator iterator = whereClause.keySet().iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            if (first != true) {
                buffer.append(" AND ");
            }
            else {
                first = false;
            }
            buffer.append(" " + key + " " + ((String)opsClause.get(key)) + " ? ");
        }
        return buffer.toString();
    }

    /**
     * Query for the set of rows based on the input parameters.
     * @param con DB connection object
     * @param start Starting row number (zero-based)
     * @param rows Row count
     * @param whereClause Where clause values
     * @param orderBy Fields for the order by clause
     * @param opsClause Comparison operators
     * @throws Exception If a JDBC exception occurs
     */
    public List browse(Connection con, int start, int rows, Map whereClause, String orderBy, Map opsClause) throws Exception {
        List rs;
        PreparedStatement ps = null;
        if (start < 0) {
            start = 0;
        }

        try {
            // Create a scrollable cursor and retrieve the request set of rows
            ps = con.prepareStatement(getSelectSQL(start, rows, whereClause, orderBy, opsClause),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Insert where clause values in prepared statement
            insertParameters(ps, whereClause);

            // Execute the SQL command
            ResultSet resultSet = ps.executeQuery();

            // Need to position the scrollable cursor
            positionResultSet(resultSet, start);

            // This utility retrieves the result set and returns a List of Maps 
            ResultSetToMapArray rs2ma = new ResultSetToMapArray(resultSet);
            rs = rs2ma.getRecordListofStrings();

            // Save the field list for future use
            if (m_fieldList == null) {
                m_fieldList = rs2ma.getColumnNames();
            }

            // Save the column type array
            if (!m_columnsSet) {
                setColumnTypes(rs2ma);
            }
        }
        finally {

            // Always close the statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (Exception e) {
                    // Ignore
                }
            }
        }
        return rs;
    }

    private void insertParameters(PreparedStatement ps, Map whereClause) throws Exception {
        int count = 1;
        Iterator iterator = whereClause.entrySet().iterator();

        // Where values are bound as strings
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String value = (String)entry.getValue();
            ps.setObject(count++, value);
        }
    }

    private void positionResultSet(ResultSet rs, int start) throws Exception {
        // Skip over unnecessary resultset processing for MySQL only
        if (m_type.equals("MySQL")) {
            return;
        }
        rs.absolute(start + 1);
    }

    private void setColumnTypes(ResultSetToMapArray rs2ma) throws Exception {
        m_columns.clear();
        int[] columnTypes = rs2ma.getColumnTypes();
        for (int i = 0; i < m_fieldList.length; i++) {
            Column column = new Column(m_fieldList[i], null);
            column.setDataType(columnTypes[i]);
            m_columns.add(column);
        }
        m_columnsSet = true;
    }
}
