/*
 * Builds DataConnectionFactory configs in XML for four connector types and checks each connector's
 * round trip, reply size limit, timeout, refused connection and pooling. Before any test runs, a
 * ConnectorServer is started once on two free ports. HTTP types reach it through httpPort and the
 * socket types through tcpPort. To force failures, the same config is pointed at a socket that
 * never answers or at a port with no listener.
 */
package edu.aldavex.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import edu.aldavex.XMLEntity.XMLEntity;
import edu.aldavex.core.MLogger;
import stubs.ConnectorServer;

/**
 * Connectors built by DataConnectionFactory from an XMLEntity config, against servers on loopback.
 */
class DataConnectionFactoryTest {

    /**
     * The expected answers in the round-trip test are listed in this same order.
     */
    private static final String[] TYPES = {"HTTP_GET", "HTTP_POST", "SOCKET", "TNS"};

    private static int httpPort;
    private static int tcpPort;

    @BeforeAll
    static void startStandInServer() throws Exception {
        httpPort = freePort();
        tcpPort = freePort();
        ConnectorServer.main(new String[] {"" + httpPort, "" + tcpPort});
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for any free port. The socket closes on return, so the port is
        // free to be bound, or refuses connections if nothing binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static String connector(String name, String type, int httpPort, int tcpPort, String pool,
            String preload, int min, String maxBytes, String maxWait) {
        // HTTP types get a full URL on the HTTP port ending in /echo, and the others a bare host.
        // PORT always carries the TCP port, and MAX is fixed at 10.
        String host = type.startsWith("HTTP") ? "http://127.0.0.1:" + httpPort + "/echo" : "127.0.0.1";
        return "<" + name + "><HOST>" + host + "</HOST><PORT>" + tcpPort + "</PORT><MAX_BYTES>" + maxBytes
                + "</MAX_BYTES><MAX_WAIT>" + maxWait + "</MAX_WAIT><POOL>" + pool + "</POOL><MIN>" + min
                + "</MIN><MAX>10</MAX><PRELOAD>" + preload + "</PRELOAD><TYPE>" + type + "</TYPE></" + name + ">";
    }

    /** One connector per type, all named after their type, pointed at the given ports. */
    private static DataConnectionFactory factory(int httpPort, int tcpPort, String maxBytes) throws Exception {
        StringBuilder xml = new StringBuilder("<CONFIG><DATA_CONNECTORS>");
        for (String type : TYPES) {
            // Each connector is named after its type, is unpooled and not preloaded, and has MIN 0
            // and a MAX_WAIT of 1.
            xml.append(connector(type, type, httpPort, tcpPort, "NO", "NO", 0, maxBytes, "1"));
        }
        return new DataConnectionFactory(new XMLEntity(xml.append("</DATA_CONNECTORS></CONFIG>").toString()));
    }

    @Test
    void eachTypeMakesARoundTrip() throws Exception {
        DataConnectionFactory factory = factory(httpPort, tcpPort, "1000");
        // The expected echoes differ by type: GET comes back as the method and the request, POST
        // as the method line followed by the request, and SOCKET and TNS as the request alone.
        // Replacing CRLF below lets the HTTP replies match these newlines.
        String[] answers = {"GET q=find%20me\n", "POST \nq=find%20me\n", "q=find%20me", "q=find%20me"};

        for (int i = 0; i < TYPES.length; i++) {
            AbstractDataConnection con = factory.getDataConnection(TYPES[i]);
            assertTrue(con.sendReceive("q=find%20me"), TYPES[i]);
            assertEquals(answers[i], con.getDocument().replace("\r\n", "\n"), TYPES[i]);
        }
        assertTrue(factory.getDataConnection("TNS") instanceof TimedTNSRequest);
    }

    @Test
    void aReplyOverMaxBytesFails() throws Exception {
        DataConnectionFactory factory = factory(httpPort, tcpPort, "10");

        for (String type : TYPES) {
            AbstractDataConnection con = factory.getDataConnection(type);
            // The request is 34 characters, so echoing it exceeds the MAX_BYTES of 10 for every
            // type. The failure is reported through getException rather than thrown, and only
            // getDocument throws.
            assertFalse(con.sendReceive("a-request-well-over-ten-characters"), type);
            assertEquals("Receive exceeded maximum allowed bytes.", con.getException().getMessage(), type);
            assertThrows(Exception.class, con::getDocument);
        }
    }

    @Test
    void aServerThatNeverAnswersTimesOut() throws Exception {
        // Nothing ever accepts on this socket, but its backlog of 50 lets connections queue, so
        // connectors connect and then wait. With a MAX_WAIT of 1, each one must report a timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            DataConnectionFactory factory = factory(silent.getLocalPort(), silent.getLocalPort(), "1000");

            for (String type : TYPES) {
                AbstractDataConnection con = factory.getDataConnection(type);
                assertFalse(con.sendReceive("hello"), type);
                assertEquals("Request did not complete by timeout.", con.getException().getMessage(), type);
            }
        }
    }

    @Test
    void aTimedOutGetLetsGoOfItsConnection() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            DataConnectionFactory factory = factory(silent.getLocalPort(), silent.getLocalPort(), "1000");

            assertFalse(factory.getDataConnection("HTTP_GET").sendReceive("hello"));
            // The connection left queued by the timed-out GET is only accepted now. The read loop
            // drains the request and stops at end of stream, which comes only after the connector
            // has closed its side. The 5000 ms read timeout turns a connection that is never
            // released into a failure instead of a hang.
            try (Socket held = silent.accept()) {
                held.setSoTimeout(5000);
                InputStream in = held.getInputStream();
                // reads the request, then the end of stream once the connector lets go
                while (in.read() != -1) {
                }
            }
        }
    }

    @Test
    void aRefusedConnectionFailsWithItsException() throws Exception {
        // freePort closes its socket, so nothing listens on this port and every connection is
        // refused.
        int closed = freePort();
        DataConnectionFactory factory = factory(closed, closed, "1000");

        for (String type : TYPES) {
            AbstractDataConnection con = factory.getDataConnection(type);
            assertFalse(con.sendReceive("hello"), type);
            // Only a non-null exception is required; its message is not compared.
            assertNotNull(con.getException(), type);
        }
    }

    @Test
    void aNonNumericMaxWaitFailsTheFactory() {
        String xml = "<CONFIG><DATA_CONNECTORS>"
                + connector("A", "SOCKET", 0, tcpPort, "NO", "NO", 0, "10", "soon") + "</DATA_CONNECTORS></CONFIG>";

        // A MAX_WAIT of "soon" must fail the factory's constructor with NumberFormatException
        // before any connection is requested.
        assertThrows(NumberFormatException.class, () -> new DataConnectionFactory(new XMLEntity(xml)));
    }

    @Test
    void aPoolHandsOutPreloadedConnectionsOnceAndGrows() throws Exception {
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        MLogger log = new MLogger(new PrintStream(logged, true));
        String xml = "<CONFIG><DATA_CONNECTORS>"
                + connector("POOLED", "SOCKET", 0, tcpPort, "YES", "YES", 2, "100", "1")
                + connector("SINGLE", "SOCKET", 0, tcpPort, "NO", "NO", 0, "100", "1") + "</DATA_CONNECTORS></CONFIG>";
        DataConnectionFactory factory = new DataConnectionFactory(log, new XMLEntity(xml));
        // Preloading with MIN 2 logs one pool addition per connection at construction. Splitting
        // with limit -1 keeps trailing empty parts, so the number of parts minus one counts the
        // occurrences.
        assertEquals(2, logged.toString().split("Connection added to pool.", -1).length - 1);

        logged.reset();
        AbstractDataConnection first = factory.getDataConnection("POOLED");
        AbstractDataConnection second = factory.getDataConnection("POOLED");
        // Each preloaded connection is handed out once, as a different object, and both are marked
        // in use.
        assertEquals(2, logged.toString().split("Connection retrieved from pool.", -1).length - 1);
        assertNotSame(first, second);
        assertTrue(first.inUse() && second.inUse());

        logged.reset();
        AbstractDataConnection third = factory.getDataConnection("POOLED");
        // With both preloaded connections taken, a third request creates a new connection and adds
        // it to the pool rather than failing.
        assertTrue(logged.toString().contains("Connection created, added to pool."));
        assertNotSame(first, third);
        assertNotSame(second, third);

        second.returnToPool();
        // A returned connection is the next one handed out, and it still completes a round trip
        // afterwards.
        assertSame(second, factory.getDataConnection("POOLED"));
        assertTrue(second.sendReceive("pooled"));
        assertEquals("pooled", second.getDocument());

        AbstractDataConnection single = factory.getDataConnection("SINGLE");
        // Without a pool, each request gives a new connection that is not marked in use.
        assertNotSame(single, factory.getDataConnection("SINGLE"));
        assertFalse(single.inUse());
    }

    @Test
    void closeConnectionsEmptiesThePool() {
        ESTIConnectionPool pool = new ESTIConnectionPool("127.0.0.1", tcpPort, "SOCKET", null, 0, 4, "P");
        for (int i = 0; i < 4; i++) {
            pool.addConnection(new TimedSocketRequest(1, 100, "127.0.0.1", tcpPort));
        }

        pool.closeConnections();
        // After closeConnections the pool hands out nothing, even though four connections were
        // added.
        assertNull(pool.getConnection());
    }
}
