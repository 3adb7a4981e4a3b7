package edu.aldavex.jdbc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class View extends Table {

    private String m_whereClause;
    private String m_fromClause;
    private Map    m_fieldList;

    public View(String name, String displayName, Column[] columns, String from, String where) throws Exception {
        super(name, displayName);

        if (columns == null || columns.length == 0) {
            throw new Exception("Column array cannot be null or empty");
        }

        // Hang onto the from and where clauses
        m_fromClause = from;
        m_whereClause = where;

        // Hang onto the fully-qualified column names, maintain a field list map too
        m_fieldList = new HashMap(columns.length);
        for (int i = 0; i < columns.length; i++) {
            addColumn(columns[i]);
            String columnName = columns[i].getSelect();
            m_fieldList.put(columnName.substring(2), columnName);
        }

        // The columns were set in the constructor
        m_columnsSet = true;
    }

    @Override
    public String getSelectSQL(int start, int rows, Map whereClause, String orderBy, Map opsClause) throws Exception {
        // Open the select statement
        StringBuffer buffer = new StringBuffer("SELECT ");

        // Process columns
        List columns = getColumns();
        if (columns.size() > 0) {
            buffer.append(((Column)columns.get(0)).getSelect());
        }
        for (int i = 1; i < columns.size(); i++) {
            Column column = (Column)columns.get(i);
            buffer.append(", " + column.getSelect());
        }

        // Process from/where, the views use fully qualified columns so we have no clash
        buffer.append(m_fromClause + m_whereClause);
        buffer.append(createWhereClause(whereClause, opsClause));

        // Process order by clause
        if ((orderBy != null) && (orderBy.length() != 0)) {
            buffer.append(" ORDER BY " + orderBy);
        }

        buffer.append(getLimits(start, rows));
        return buffer.toString();
    }

    private String createWhereClause(Map whereClause, Map opsClause) throws Exception {
        // Process where clause
        StringBuffer buffer = new StringBuffer();
        Iterator iterator = whereClause.keySet().iterator();

        // The whereClause is already part of the statement (see constructor), so all views append 'AND'
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            String columnName = mapToColumnName(key);
            buffer.append(" AND ");
            buffer.append(" " + columnName + " " + ((String)opsClause.get(key)) + " ? ");
        }
        return buffer.toString();
    }

    private String mapToColumnName(String fieldName) throws Exception {
        String columnName = (String)m_fieldList.get(fieldName);
        if (columnName == null) {
            throw new Exception("Field name not found - " + fieldName);
        }
        return columnName;
    }

}
