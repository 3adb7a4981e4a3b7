package edu.aldavex.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Filesystem and file utilities.
 */
public class FileUtility {

  static final String URL_ENCODING = "UTF-8";
  /**
   * Resolved once at class load: the java.io.tmpdir system property first, then a bundled
   * properties file, then an OS-based default. This class never creates the directory.
   */
  private static String tempDirectory = null;
  private static String fileSeparator = null;
  private static final AtomicLong tempCount = new AtomicLong();

  static {
    // check for preferred location
    try {
      // get container specified temp dir
      tempDirectory = System.getProperty("java.io.tmpdir");
    } catch (Exception e) { // ignore
    }
    // check for managed configured temp dir
    if (tempDirectory == null) {
      try {
        Properties conf = new Properties();
        // Reached only when java.io.tmpdir is null. A missing resource or key is swallowed and
        // leaves tempDirectory null, so the OS default below applies.
        conf.load(FileUtility.class.getResourceAsStream(
        "/com/totsp/conf/totsp.properties"));
        tempDirectory = conf.getProperty("totsp.util.tmpdir");
      } catch (Exception e) { // ignore
      }
    }
    // determine global default based on OS
    if (tempDirectory == null) {
      // Any os.name containing "win", in any case, picks the Windows path.
      if (System.getProperty("os.name").toLowerCase().indexOf("win") != -1) {
        tempDirectory = "C:\\temp";
      } else {
        tempDirectory = "/var/temp";
      }
    }
    // Joins directory and name in the temp-file methods.
    fileSeparator = System.getProperty("file.separator");
  }

  /**
   * Given a filename find the ".extension" if any and return extension or
   * null
   *
   * @param name
   * @return String
   */
  public static String getExtension(String name) {
    // With '/' as separator: "archive.tar.gz" gives "gz", ".bashrc" gives "bashrc", "notes." gives
    // "", and "dir.v2/readme" gives null because the last separator follows the dot. A null name
    // throws NullPointerException.
    int index = name.lastIndexOf(".");
    if (index != -1 && index != name.length() && name.lastIndexOf(File.separator) <= index) { // to make sure we don't have a 
                        // . in a parent directory name
      return name.substring(index + 1, name.length());
    } else {
      return null;
    }
  }

  /**
   * Retrieve a temporary file resource for use, generate name, delete on
   * JVM exit(), temp directory from properties
   *
   * @return File
   */
  public static File getTempFile() throws IOException {
    // Only a path is built; no file is created. The name is the time in millis plus the thread's
    // hash code and a running count, so two calls in the same millisecond get different Files.
    File tempFile = new File(tempDirectory + fileSeparator
    + "totsp-" + System.currentTimeMillis() + Thread.currentThread().hashCode() + "-" + tempCount.incrementAndGet() + ".tmp");
    tempFile.deleteOnExit();
    return tempFile;
  }

  /**
   * Retrieve a temporary file resource for use, generate name, delete on
   * JVM exit(), temp directory from properties
   *
   * @param suffix
   * @return File
   */
  public static File getTempFile(String suffix) throws IOException {
    // Names the file as getTempFile() does, with suffix appended after the dot unchanged, so a
    // null suffix yields ".null".
    File tempFile = new File(tempDirectory + fileSeparator
    + "totsp-" + System.currentTimeMillis() + Thread.currentThread().hashCode() + "-" + tempCount.incrementAndGet() + "." + suffix);
    tempFile.deleteOnExit();
    return tempFile;
  }

  /**
   * Run a system command and pipe result to System.out (for shell stuff,
   * etc)
   *
   * @param command
   * @param args
   * @return int
   */
  public static int exec(String command, String[] args) throws IOException {
    // A null args array runs command alone; an empty array gives the same one-element command.
    if (args == null) {
      return exec(command);
    }
    String[] cmdarray = new String[args.length + 1];
    cmdarray[0] = command;
    for (int i = 0; i < args.length; i++) {
      cmdarray[i + 1] = args[i];
    }
    return exec(cmdarray, System.out);
  }

  /**
   * Run a system command and pipe result to System.out (for shell stuff,
   * etc)
   *
   * @param cmd
   * @return int
   */
  public static int exec(String cmd) throws IOException {
    // The whole string becomes the program name. ProcessBuilder does not split it on
    // spaces, so "ls -l" is looked up as one program.
    String[] cmdarray = new String[1];
    cmdarray[0] = cmd;
    return exec(cmdarray, System.out);
  }

  /**
   * Run a system command and pipe results to a stream
   *
   * @param cmdarray
   * @param pipe
   * @return int
   */
  public static int exec(String[] cmdarray, OutputStream pipe) throws IOException {
    // Standard error is discarded, so a process that writes much to it cannot block on a full pipe.
    Process proc = new ProcessBuilder(cmdarray).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // Standard output is copied until the process closes it, and only then is the process awaited.
    StreamUtility.copyStream(proc.getInputStream(), pipe);
    try {
      return proc.waitFor();
    } catch (InterruptedException e) {
      System.err.println(e);
      // exitValue throws IllegalThreadStateException if the process is still running after the
      // interrupt.
      return proc.exitValue();
    }
  }

  /**
   * Returns file size in kilobytes
   *
   * @param bytes bytes
   * @param precision number of places of precision
   * @return file size in kilobytes
   */
  public static double fileSizeInKilobytes(long bytes, int precision) {
    // Rounds half-up to precision places. 1536 bytes at precision 2: 1.5 * 100 = 150, giving 1.5.
    // 1000 bytes at precision 1: round(9.77) = 10, giving 1.0.
    return Math.round(((bytes / 1024.0) * Math.pow(10, precision))) / Math.pow(10, precision);
  }

  /**
   * Returns file size in megabytes
   *
   * @param bytes bytes
   * @param precision number of places of precision
   * @return file size in megabytes
   */
  public static double fileSizeInMegabytes(long bytes, int precision) {
    // Rounds twice: kilobytes first, then again after dividing by 1024. 1572864 bytes at precision
    // 2 gives 1536.0 KB, then 1.5 MB.
    return Math.round(((fileSizeInKilobytes(bytes, precision) / 1024.0) * Math.pow(10, precision))) / Math.pow(10, precision);
  }

  /**
   * Get a URL for a file
   */
  public static URL fileToURL(File file) throws MalformedURLException, IOException {
    return file.toURL();
  }

  /**
   * Filesystems with spaces in filenames need to have them escaped
   */
  public static String filenameSpacesToUnix(String filename) {
    // Escapes only the space character; tabs and other whitespace pass unchanged. "my file.txt"
    // becomes "my\ file.txt".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < filename.length(); i++) {
      if (filename.charAt(i) != ' ') {
        sb.append(filename.charAt(i));
      } else {
        sb.append("\\ ");
      }
    }
    return sb.toString();
  }

  /**
   * @return Iterator of lines found in file as Strings
   */
  public static Iterator<String> linesInFile(File file) throws IOException {
    // The reader is closed only after the last line is consumed, so an iterator dropped early
    // leaves the file open.
    return new FileLinesIterator(
    new LineNumberReader(new FileReader(file)));
  }

  /**
   * Iterates over the lines of a reader, closing it after the last line.
   */
  private static class FileLinesIterator implements Iterator<String> {

    /**
     * _nextLine holds one line read ahead; null means the end was reached or a read failed.
     */
    LineNumberReader _reader = null;
    String _nextLine = null;

    public FileLinesIterator(LineNumberReader reader) {
      try {
        _reader = reader;
        // A failed first read is printed and leaves the iterator empty. An empty file is closed
        // at once.
        _nextLine = reader.readLine();
        if (_nextLine == null) {
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public boolean hasNext() {
      return _nextLine != null;
    }

    public String next() {
      String ret = _nextLine;
      try {
        // A read error ends the iteration and is thrown. Once readLine returns null, hasNext()
        // turns false and the reader is closed.
        _nextLine = _reader.readLine();
        if (_nextLine == null) {
          _reader.close();
        }
      } catch (IOException e) {
        _nextLine = null;
        throw new UncheckedIOException(e);
      }
      return ret;
    }

    /**
     * Does nothing; no line is ever removed from the file.
     */
    public void remove() {
    }
  }

  /**
   * Return file as a string
   */
  public static String readFileToString(File file) throws IOException {
    return StreamUtility.readStreamAsString(new FileInputStream(file));
  }

  /**
   * Given a filename find the ".extension" if any and return the file
   * without the extension
   *
   * @param name
   * @return String
   */
  public static String stripFileExtension(String name) {
    // Uses the same dot and separator rule as getExtension. "archive.tar.gz" becomes
    // "archive.tar"; with a dot before the last separator the name is returned unchanged.
    int index = name.lastIndexOf(".");
    if (index != -1 && index != name.length() && name.lastIndexOf(File.separator) <= index) { // to make sure we don't have a 
                        // . in a parent directory name
      return name.substring(0, index);
    } else {
      return name;
    }
  }

  /**
   * Write a String to a File
   */
  public static void writeStringToFile(File file, String data) throws IOException {
    BufferedWriter out = null;
    try {
      // FileWriter replaces any existing content and encodes with the platform default charset.
      out = new BufferedWriter(new FileWriter(file));
      out.write(data);
      out.flush();
    } finally {
      if (out != null) {
        // Closing in finally releases the file even when write throws.
        out.close();
      }
    }
  }
}// end FileUtility
