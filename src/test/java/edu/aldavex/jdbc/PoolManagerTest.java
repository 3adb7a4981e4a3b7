/*
 * Checks ESTI_JDBC_PoolManagerImpl and its configuration classes against a live MariaDB. Each
 * alias must reach its own database, a config without a default pool descriptor must be refused,
 * and a changed JDBC descriptor must replace only its own pool. SQLDBConfig must refuse duplicate
 * aliases and an unknown testWhen. A DatabaseConnection subclass must have an open connection once
 * constructed.
 */
package edu.aldavex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pool manager against MariaDB, configured from conf/sqldb.xml (sql/schema.sql loaded).
 */
class PoolManagerTest {

    private static final File SQLDB = new File("conf/sqldb.xml");

    @TempDir
    Path dir;

    /**
     * Asks the server which database the aliased connection is using; try-with-resources closes
     * the connection once the name has been read.
     */
    private static String databaseOf(ESTI_JDBC_PoolManagerImpl manager, String alias) throws Exception {
        try (Connection conn = manager.getConnection(alias)) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT DATABASE()");
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void eachAliasConnectsToItsDatabase() throws Exception {
        ESTI_JDBC_PoolManagerImpl manager = new ESTI_JDBC_PoolManagerImpl();
        manager.updateConfig(SQLDB);

        assertEquals("world", databaseOf(manager, "WORLD"));
        assertEquals("bio_fulltext", databaseOf(manager, "BIO_FULLTEXT"));
        Exception e = assertThrows(Exception.class, () -> manager.getConnection("NOWHERE"));
        assertEquals("Unknown JDBC alias NOWHERE", e.getMessage());
    }

    @Test
    void aConfigWithoutDefaultPoolDescriptorIsRefused() throws Exception {
        File file = dir.resolve("sqldb.xml").toFile();
        // In the copied config every alias="default" becomes WORLD, so the update has no default
        // pool descriptor.
        Files.writeString(file.toPath(), Files.readString(SQLDB.toPath()).replace("alias=\"default\"", "alias=\"WORLD\""));
        ESTI_JDBC_PoolManagerImpl manager = new ESTI_JDBC_PoolManagerImpl();

        Exception e = assertThrows(Exception.class, () -> manager.updateConfig(file));
        assertEquals("Default Pool Descriptor is missing.", e.getMessage());
    }

    @Test
    void aChangedDescriptorReplacesOnlyItsOwnPool() throws Exception {
        ESTI_JDBC_PoolManagerImpl manager = new ESTI_JDBC_PoolManagerImpl();
        manager.updateConfig(SQLDB);
        databaseOf(manager, "WORLD");
        databaseOf(manager, "BIO_FULLTEXT");
        // Both aliases are used first so that each has a pool to appear in the status.
        assertEquals(Set.of("WORLD", "BIO_FULLTEXT"), manager.getStatus("").keySet());

        SQLDBConfig config = manager.getConfig(SQLDB);
        config.getJDBCDescriptors().put("WORLD", new JDBCDescriptor("org.mariadb.jdbc.Driver",
                "jdbc:mariadb://localhost:3306/bio_fulltext", "aldavex", "aldavex_pw", "WORLD"));
        // WORLD's descriptor now points at bio_fulltext. Applying the config drops WORLD's pool
        // and keeps BIO_FULLTEXT's, and the next WORLD connection reaches the new database.
        manager.updateConfig(config);

        assertEquals(Set.of("BIO_FULLTEXT"), manager.getStatus("").keySet());
        assertEquals("bio_fulltext", databaseOf(manager, "WORLD"));
        assertEquals("bio_fulltext", databaseOf(manager, "BIO_FULLTEXT"));
    }

    @Test
    void sqldbConfigRefusesDuplicateAliasesAndBadTestWhen() throws Exception {
        SQLDBConfig config = new SQLDBConfig();
        // One pool descriptor and one JDBC descriptor are registered so the calls below can
        // collide with them.
        config.addPoolDescriptor("default", "5", "2", "1", "0", "1000", "1000", "1", "0", "idle", "");
        config.addJDBCDescriptor("org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost/world", "u", "p", "WORLD");

        Exception e = assertThrows(Exception.class, () -> config.addPoolDescriptor("default", "5", "2", "1", "0",
                "1000", "1000", "1", "0", "idle", ""));
        // Aliases must be unique within each kind of descriptor; re-adding default or WORLD fails
        // with the alias named in the message.
        assertEquals("Duplicate SQLPoolDescriptor - default", e.getMessage());
        e = assertThrows(Exception.class, () -> config.addJDBCDescriptor("org.mariadb.jdbc.Driver",
                "jdbc:mariadb://localhost/x", "u", "p", "WORLD"));
        assertEquals("Duplicate JDBCDescriptor - WORLD", e.getMessage());
        e = assertThrows(Exception.class, () -> config.addPoolDescriptor("other", "5", "2", "1", "0",
                "1000", "1000", "1", "0", "sometimes", ""));
        // A testWhen other than borrow, return or idle is refused, and the refused descriptor is
        // not stored.
        assertEquals("TestWhen must be borrow,return, or idle", e.getMessage());
        assertTrue(!config.getPoolDescriptors().containsKey("other"));
    }

    @Test
    void aDescriptorDiffersFromAnEmptyOne() throws Exception {
        JDBCDescriptor world = new JDBCDescriptor("org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost/world", "u",
                "p", "default");

        // A filled descriptor must not count as identical to one built with no arguments.
        assertFalse(world.identical(new JDBCDescriptor()));
    }

    @Test
    void databaseConnectionReadsTheSubclassesDbProperties() throws Exception {
        WorldConnection world = new WorldConnection();
        // Constructing the subclass is enough to open the connection held in connect; the test has
        // to close it itself.
        ResultSet rs = world.connect.createStatement().executeQuery("SELECT Name FROM Country WHERE Code = 'JPN'");
        rs.next();
        assertEquals("Japan", rs.getString(1));
        world.connect.close();
    }

    /** A library caller's subclass; its db.properties lies beside it in the test resources. */
    static class WorldConnection extends DatabaseConnection {
        WorldConnection() throws Exception {
            super();
        }
    }
}
