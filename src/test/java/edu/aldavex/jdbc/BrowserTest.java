/*
 * Pages through the seven-row Country table of the WORLD pool with DataBrowser, using offset and
 * count, with and without conditions, operators and ordering. ResultSetToMapArray must return
 * every row when read in pages, as strings or as objects. Table and View must build the SELECT
 * text each database type expects.
 */
package edu.aldavex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * DataBrowser on the WORLD catalog in MariaDB, and the SQL that Table and View build.
 */
class BrowserTest {

    private static List<Object> codes(List rows) {
        // Rows come back as a raw List of Maps keyed by column name, and the Code of each row is
        // kept in row order.
        return ((List<Map>) rows).stream().map(row -> row.get("Code")).collect(Collectors.toList());
    }

    @Test
    void browsesPagesOfATable() throws Exception {
        DataBrowser browser = new DataBrowser();
        browser.setPoolAlias("WORLD");
        browser.setTableName("Country");

        List first = browser.browseTable(0, 5);
        assertEquals(List.of("ARG", "BRA", "CAN", "DEU", "FRA"), codes(first));
        assertEquals("Argentina", ((Map) first.get(0)).get("Name"));
        // There are seven rows, so offset 5 with count 5 returns only the last two.
        assertEquals(List.of("JPN", "NLD"), codes(browser.browseTable(5, 5)));
        // Aliases are matched by case, so the lower-case alias is refused.
        assertThrows(Exception.class, () -> browser.setPoolAlias("world"));
    }

    @Test
    void browsesWithConditionsOperatorsAndOrder() throws Exception {
        DataBrowser browser = new DataBrowser();
        browser.setPoolAlias("WORLD");
        browser.setTableName("Country");
        Map where = new HashMap();
        where.put("Continent", "Europe");
        Map ops = new HashMap();
        ops.put("Continent", "=");

        // The operator map supplies the comparison for each column. With "=" the three European
        // rows come back ordered by population, largest first.
        assertEquals(List.of("DEU", "FRA", "NLD"), codes(browser.browseTable(0, 10, where, "Population DESC", ops)));
        ops.put("Continent", "<>");
        // Switching to "<>" keeps the same value but selects the other continents, and a count of
        // 1 returns the most populous of them.
        assertEquals(List.of("BRA"), codes(browser.browseTable(0, 1, where, "Population DESC", ops)));
    }

    @Test
    void resultSetPagesKeepEveryRow() throws Exception {
        ESTI_JDBC_PoolManagerImpl manager = new ESTI_JDBC_PoolManagerImpl();
        manager.updateConfig(new File("conf/sqldb.xml"));
        List<Object> byStrings = new ArrayList<>();
        List<Object> byObjects = new ArrayList<>();
        try (Connection conn = manager.getConnection("WORLD")) {
            String sql = "SELECT Code FROM Country ORDER BY Code";
            ResultSetToMapArray strings = new ResultSetToMapArray(conn.createStatement().executeQuery(sql));
            // Each reader gets its own result set, because a reader moves through the rows as it
            // pages.
            ResultSetToMapArray objects = new ResultSetToMapArray(conn.createStatement().executeQuery(sql));
            // Pages of 3 over seven rows come back as 3, 3 and 1 rows, and then an empty array
            // ends the loop.
            for (Map[] page; (page = strings.getRecordsAsStrings(3)).length > 0;) {
                byStrings.addAll(codes(List.of(page)));
            }
            for (Map[] page; (page = objects.getRecordsAsObjects(3)).length > 0;) {
                byObjects.addAll(codes(List.of(page)));
            }
        }
        assertEquals(List.of("ARG", "BRA", "CAN", "DEU", "FRA", "JPN", "NLD"), byStrings);
        assertEquals(byStrings, byObjects);
    }

    @Test
    void tableSelectSqlFollowsTheDatabaseType() throws Exception {
        Table table = new Table("Country", "Country");
        table.addColumn(new Column("Code", null));
        table.addColumn(new Column("Name", "CountryName"));
        Map where = new HashMap();
        where.put("Continent", "Europe");
        Map ops = new HashMap();
        ops.put("Continent", "=");

        table.setType("MySQL");
        // For MySQL, the renamed column is written with AS, each condition becomes a placeholder,
        // and paging is LIMIT offset, count (here 10, 5).
        assertEquals("SELECT Code, Name AS CountryName FROM Country WHERE Continent = ?  ORDER BY Name LIMIT 10, 5",
                table.getSelectSQL(10, 5, where, "Name", ops));
        table.setType("DB2");
        // For DB2 no offset is written; it fetches offset plus count rows, 10 + 5 = 15. An empty
        // condition map and a null order add no WHERE or ORDER BY clause.
        assertEquals("SELECT Code, Name AS CountryName FROM Country fetch first 15 rows only OPTIMIZE for 15 rows"
                + " FOR READ ONLY", table.getSelectSQL(10, 5, new HashMap(), null, ops));
        table.setType("Oracle");
        Exception e = assertThrows(Exception.class, () -> table.getSelectSQL(0, 5, new HashMap(), null, ops));
        // An unhandled type, here Oracle, is refused with the type named in the message.
        assertEquals("Unknown database type - Oracle", e.getMessage());
    }

    @Test
    void viewSelectSqlAddsConditionsToItsOwnWhere() throws Exception {
        Column[] columns = {new Column("s.SITE_ID", null), new Column("d.DOC_URL", null)};
        View view = new View("v", "v", columns, " FROM site s, doc d", " WHERE s.id = d.site_id");
        view.setType("MySQL");
        Map where = new HashMap();
        where.put("DOC_URL", "x");
        Map ops = new HashMap();
        ops.put("DOC_URL", "LIKE");

        // The condition key DOC_URL is matched to the qualified column d.DOC_URL. Because the view
        // already has a WHERE clause, the condition is joined with AND.
        assertEquals("SELECT s.SITE_ID, d.DOC_URL FROM site s, doc d WHERE s.id = d.site_id AND  d.DOC_URL LIKE ?"
                + "  ORDER BY d.DOC_URL LIMIT 0, 5", view.getSelectSQL(0, 5, where, "d.DOC_URL", ops));
        view.setType("DB2");
        assertEquals("SELECT s.SITE_ID, d.DOC_URL FROM site s, doc d WHERE s.id = d.site_id fetch first 5 rows only"
                + " OPTIMIZE for 5 rows FOR READ ONLY", view.getSelectSQL(0, 5, new HashMap(), null, ops));
        where.put("MISSING", "y");
        // A condition key that matches no column fails, with the key named in the message.
        Exception e = assertThrows(Exception.class, () -> view.getSelectSQL(0, 5, where, null, ops));
        assertEquals("Field name not found - MISSING", e.getMessage());
        // A view with no columns is refused at construction.
        assertThrows(Exception.class, () -> new View("v", "v", new Column[0], "", ""));
    }
}
