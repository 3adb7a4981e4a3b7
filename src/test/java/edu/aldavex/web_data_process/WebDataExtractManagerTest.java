/*
 * Runs WebDataExtractManager.main with -url, -saveAs and -dir, then reads the saved file. It
 * expects one absolute link per line in page order, with anchors that have no href skipped. The
 * second test puts a file named by CacheDir in the -dir folder and expects main to read links from
 * it rather than from the address.
 */
package edu.aldavex.web_data_process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.cmu.cs.readweb.util.CacheDir;

class WebDataExtractManagerTest {

    @TempDir
    Path dir;

    @Test
    void writesTheLinksOfTheGivenPage() throws Exception {
        Path page = dir.resolve("page.html");
        Files.writeString(page, "<html><body><a href='other.html'>o</a>"
                + "<a href='http://example.org/x'>x</a><a>none</a></body></html>");
        Path out = dir.resolve("links.txt");

        WebDataExtractManager.main(new String[] {"-url", page.toUri().toString(),
                "-saveAs", out.toString(), "-dir", dir.toString()});

        // The relative other.html is resolved against the page's file address.
        assertEquals(List.of(dir.resolve("other.html").toFile().toURI().toString(), "http://example.org/x"),
                Files.readAllLines(out));
    }

    @Test
    void prefersTheCachedCopyToTheAddress() throws Exception {
        // Nothing answers on this address, so only the cached copy can give the link.
        String url = "http://127.0.0.1:1/missing.html";
        // Naming the file with the same CacheDir call makes it the copy main looks for.
        File cached = new File(new CacheDir().getCacheFileName(url, dir.toString()));
        Files.writeString(cached.toPath(), "<a href='http://example.org/cached'>c</a>");
        Path out = dir.resolve("links.txt");

        WebDataExtractManager.main(new String[] {"-dir", dir.toString(), "-url", url,
                "-saveAs", out.toString()});

        assertEquals(List.of("http://example.org/cached"), Files.readAllLines(out));
    }
}
