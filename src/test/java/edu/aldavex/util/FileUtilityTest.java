/*
 * Exercises FileUtility's file reading and writing, process running, temp file naming, extension
 * handling and size conversion. Each test works in a fresh temporary folder or on plain values.
 * The exec test runs sh, echo and head with /dev/zero, so it needs a Unix-like system.
 */
package edu.aldavex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilityTest {

    @TempDir
    Path dir;

    @Test
    void readFileToStringReturnsTheWholeFile() throws Exception {
        File file = dir.resolve("a.txt").toFile();
        Files.writeString(file.toPath(), "first line\nsecond line\n");

        assertEquals("first line\nsecond line\n", FileUtility.readFileToString(file));
    }

    @Test
    void execPipesTheProcessOutputAndReturnsItsExitCode() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // exec copies the process's standard output into the given stream and returns the exit
        // code: 0 here, then 3 from exit 3.
        assertEquals(0, FileUtility.exec(new String[] {"echo", "hello", "world"}, out));
        assertEquals("hello world\n", out.toString());
        assertEquals(3, FileUtility.exec(new String[] {"sh", "-c", "exit 3"}, new ByteArrayOutputStream()));

        ByteArrayOutputStream done = new ByteArrayOutputStream();
        // 300000 bytes to standard error is more than a pipe buffer usually holds, so the process
        // finishes only if exec keeps draining that stream. The 30 second limit turns a hang into
        // a failure, and done getting only "done" shows standard error is not copied into it.
        String noisy = "head -c 300000 /dev/zero >&2; echo done";
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> FileUtility.exec(new String[] {"sh", "-c", noisy}, done)));
        assertEquals("done\n", done.toString());
    }

    @Test
    void tempFilesAskedForTogetherDiffer() throws Exception {
        Set<File> files = new HashSet<>();
        // 100 rounds of both forms give 200 files only if no name repeats, with or without an
        // extension.
        for (int i = 0; i < 100; i++) {
            files.add(FileUtility.getTempFile());
            files.add(FileUtility.getTempFile("txt"));
        }
        assertEquals(200, files.size());
    }

    @Test
    void extensionsFollowTheLastDotAfterTheLastSeparator() {
        // Only the last dot in the last path segment counts: archive.tar.gz gives gz and a
        // trailing dot gives an empty string. readme in dir.v2/readme has no dot, so it gives null
        // and stripping leaves the name unchanged.
        assertEquals("gz", FileUtility.getExtension("archive.tar.gz"));
        assertEquals("", FileUtility.getExtension("notes."));
        assertNull(FileUtility.getExtension("dir.v2/readme"));
        assertEquals("archive.tar", FileUtility.stripFileExtension("archive.tar.gz"));
        assertEquals("dir.v2/readme", FileUtility.stripFileExtension("dir.v2/readme"));
    }

    @Test
    void sizesAreRounded() {
        // 1536 / 1024 = 1.5; 1000 / 1024 = 0.977, which rounds to 1.0 at one place; 1572864 /
        // 1048576 = 1.5.
        assertEquals(1.5, FileUtility.fileSizeInKilobytes(1536, 2));
        assertEquals(1.0, FileUtility.fileSizeInKilobytes(1000, 1));
        assertEquals(1.5, FileUtility.fileSizeInMegabytes(1572864, 2));
    }

    @Test
    void escapesSpacesOnly() {
        // Each space gets a backslash before it, and the tab is left as it is.
        assertEquals("my\\ file\tname.txt", FileUtility.filenameSpacesToUnix("my file\tname.txt"));
    }

    @Test
    void writesAFileAndIteratesItsLines() throws Exception {
        File file = dir.resolve("lines.txt").toFile();
        FileUtility.writeStringToFile(file, "one\ntwo\nthree");
        // The second write replaces the first content rather than appending, and the iterator
        // still yields a last line that has no trailing newline.
        FileUtility.writeStringToFile(file, "alpha\nbeta");

        List<String> lines = new ArrayList<>();
        for (Iterator<String> it = FileUtility.linesInFile(file); it.hasNext();) {
            lines.add(it.next());
        }
        assertEquals(List.of("alpha", "beta"), lines);
    }
}
