/*
 * Calls each SQLQueryManager method on the sample rows, using the queries from the medline config.
 * Most tests share a manager built from the project's build.properties. The error test builds its
 * own manager from a temporary conf directory whose query config names a table that does not
 * exist.
 */
package edu.aldavex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.aldavex.core.PubmedRecordBean;

/**
 * Each SQLQueryManager method on the sample data of sql/schema.sql, through conf/medline_db.xml.
 */
class QueryManagerTest {

    private final SQLQueryManager manager = new SQLQueryManager("src/main/resources/build.properties");

    @TempDir
    Path conf;

    @Test
    void aQueryErrorIsThrown() throws Exception {
        // conf_path points the manager at this directory, which holds the unchanged pool config
        // and a query config with one table renamed.
        Files.writeString(conf.resolve("build.properties"), "conf_path=" + conf);
        Files.copy(Path.of("conf/sqldb.xml"), conf.resolve("sqldb.xml"));
        Files.writeString(conf.resolve("medline_db.xml"), Files.readString(Path.of("conf/medline_db.xml"))
                .replace("FROM medline_sections", "FROM no_such_table"));
        SQLQueryManager broken = new SQLQueryManager(conf.resolve("build.properties").toString());

        // The failing query surfaces as SQLException rather than as an empty result.
        assertThrows(SQLException.class, () -> broken.retrieveSections(18806258));
    }

    @Test
    void addFullTextThenListsAndCountsTheIds() throws Exception {
        assertEquals("SUCCESS", manager.addFullText(99000001, "html", "first text").get("STATUS"));
        // The same id can be added twice with different formats, and each call answers STATUS
        // SUCCESS.
        assertEquals("SUCCESS", manager.addFullText(99000001, "pdf", "second text").get("STATUS"));

        int total = manager.getTotalFulltextIDCount();
        String[] ids = manager.retrieveFulltextID(0, total + 5);
        // Asking for more ids than exist returns exactly the total.
        assertEquals(total, ids.length);
        assertTrue(Arrays.asList(ids).containsAll(List.of("18806258", "99000001")));
        // Offset 1 with count 1 must return the id that is second in the full list, so both calls
        // order the ids the same way.
        assertEquals(List.of(ids[1]), Arrays.asList(manager.retrieveFulltextID(1, 1)));
    }

    @Test
    void addMedlineInfoThenRetrievesIt() throws Exception {
        manager.addMedlineInfo(99000002, "2007", "01", "15");
        manager.addMedlineInfo(99000002, "2009", "03", "30");

        Map[] info = manager.retrieveMedlineInfo(99000002);
        // A second add for the same id leaves a single row, holding the later date.
        assertEquals(1, info.length);
        assertEquals("2009", info[0].get("date_year"));
        assertEquals("03", info[0].get("date_month"));
        assertEquals("30", info[0].get("date_day"));
    }

    @Test
    void retrieveRecordGivesBeans() throws Exception {
        // Asking for two records from 18806258 gives that record and 18806259, as beans carrying
        // title and abstract.
        List<PubmedRecordBean> records = manager.retrieveRecord("18806258", 2);

        assertEquals(2, records.size());
        assertEquals("18806258", records.get(0).getPID());
        assertEquals("Gene expression in cortical neurons", records.get(0).getTitle());
        assertEquals("We measured expression in cultured neurons.", records.get(0).getAbstractText());
        assertEquals("18806259", records.get(1).getPID());
    }

    @Test
    void retrievesSectionsInBothOrdersAndTheAuthor() throws Exception {
        Map[] sections = manager.retrieveSections(18806258);
        assertEquals(List.of("Introduction", "Methods", "Abstract"),
                Arrays.stream(sections).map(s -> s.get("section_title")).toList());
        assertEquals("Neurons express many genes.", sections[0].get("section_text"));

        Map[] byPage = manager.retrieveSectionsByPage(18806258);
        // The two section queries return the same three sections in different orders.
        assertEquals(List.of("Introduction", "Abstract", "Methods"),
                Arrays.stream(byPage).map(s -> s.get("section_title")).toList());

        Map[] authors = manager.retrieveAuthor(18806258);
        assertEquals(1, authors.length);
        assertEquals("Smith", authors[0].get("last_name"));
        // The author row also carries the article title.
        assertEquals("Gene expression in cortical neurons", authors[0].get("article_title"));
    }
}
