package edu.aldavex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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

        assertEquals(0, FileUtility.exec(new String[] {"echo", "hello", "world"}, out));
        assertEquals("hello world\n", out.toString());
        assertEquals(3, FileUtility.exec(new String[] {"sh", "-c", "exit 3"}, new ByteArrayOutputStream()));
    }
}
