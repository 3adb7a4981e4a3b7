/*
 * Parses one shared XML document and checks XMLEntity against it: names, values, child order, path
 * lookup, numeric reads with defaults, printed output, deep copies and malformed input. Each test
 * builds its own entity from the string, so a change made in one test never reaches another.
 */
package edu.aldavex.XMLEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLEntityTest {

    /**
     * The first server has a non-numeric attribute and a non-numeric timeout so the numeric
     * readers can be seen falling back; the second server has no children, which gives the root
     * exactly two children.
     */
    private static final String XML =
            "<config version='2'><server port='8080' name='main' bad='x'><host>localhost</host>"
            + "<retries>3</retries><timeout>soon</timeout></server><server port='9090'/></config>";

    @Test
    void parsesFromAStringAndFromAFile(@TempDir Path dir) throws Exception {
        XMLEntity fromString = new XMLEntity(XML);
        Path file = dir.resolve("config.xml");
        Files.writeString(file, XML);
        XMLEntity fromFile;
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            fromFile = new XMLEntity(in);
        }

        assertEquals("config", fromString.getName());
        assertEquals(2, fromString.getChildCount());
        assertEquals("localhost", fromString.getChild(0).getChild(0).getValue());
        // The entity read from the file through a stream must compare as equal to the one parsed
        // from the string.
        assertTrue(fromString.isEqual(fromFile));
    }

    @Test
    void findsNodesByPath() throws Exception {
        XMLEntity xml = new XMLEntity(XML);

        assertEquals("localhost", xml.findNodeForPath("/server/host").getValue());
        // The static lookup accepts a path without the leading slash and, unlike findNodeForPath,
        // throws instead of returning null, with a message naming the path and the root element.
        assertEquals("3", XMLEntity.retrieveNode(xml, "server/retries").getValue());
        assertNull(xml.findNodeForPath("server/missing"));
        Exception e = assertThrows(Exception.class, () -> XMLEntity.retrieveNode(xml, "server/missing"));
        assertEquals("Cannot locate server/missing in config", e.getMessage());
        assertThrows(Exception.class, () -> xml.findNodeForPath(""));
    }

    @Test
    void readsIntegersWithTheirDefaults() throws Exception {
        XMLEntity server = new XMLEntity(XML).getChild(0);

        assertEquals(8080, server.getAttrIntValue("port"));
        assertEquals(7, server.getAttrIntValue("missing", 7));
        // A present but unparsable attribute yields 0, not the default: the default of 7 applies
        // only when the attribute is absent, as on the line above.
        assertEquals(0, server.getAttrIntValue("bad", 7));
        assertEquals("main", server.getAttrValue("name"));
        assertEquals("none", server.getAttrValue("missing", "none"));
        assertEquals(3, server.getChild(1).getIntValue(9));
        // The timeout value is not a number, so the default of 9 comes back; with no default
        // given, the next line expects 0.
        assertEquals(9, server.getChild(2).getIntValue(9));
        assertEquals(0, server.getChild(2).getIntValue());
        assertEquals(5, new XMLEntity("empty", "").getIntValue(5));
    }

    @Test
    void printsIndentedAndEscaped() throws Exception {
        XMLEntity root = new XMLEntity("root", "");
        root.setAttribute("q", "a&b<c>'d\"");
        XMLEntity child = new XMLEntity("child", "  x & y\n");
        root.addChild(child);
        child.addChild(new XMLEntity("leaf", "<1>"));
        root.addChild(new XMLEntity("empty", ""));

        // Expected layout: two spaces of indent per level, leading spaces of a value dropped, all
        // five special characters escaped in the attribute, and &, < and > escaped in text. An
        // element with neither a value nor children prints as a self-closing tag.
        assertEquals("<root q=\"a&amp;b&lt;c&gt;&apos;d&quot;\">\n"
                + "  <child>x &amp; y\n"
                + "    <leaf>&lt;1&gt;</leaf>\n"
                + "  </child>\n"
                + "  <empty/>\n"
                + "</root>\n", root.toString());
    }

    @Test
    void aCopyIsEqualUntilChanged() throws Exception {
        XMLEntity xml = new XMLEntity(XML);
        XMLEntity copy = xml.copy();
        assertTrue(xml.isEqual(copy));

        // The copy must be deep: changing the copy's second child leaves the original's port at
        // 9090.
        copy.getChild(1).setAttribute("port", "9091");
        assertFalse(xml.isEqual(copy));
        assertEquals(9090, xml.getChild(1).getAttrIntValue("port"));
    }

    @Test
    void malformedXmlThrows() {
        // A mismatched closing tag and plain text must both fail when the entity is constructed.
        assertThrows(Exception.class, () -> new XMLEntity("<a><b></a>"));
        assertThrows(Exception.class, () -> new XMLEntity("not xml"));
    }
}
