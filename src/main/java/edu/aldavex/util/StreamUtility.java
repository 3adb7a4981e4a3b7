package edu.aldavex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream utilities.
 */
public class StreamUtility {

  /**
   * Copy everything from an input stream to an output stream, then close the input stream. The
   * output stream is flushed and left open.
   */
  public static void copyStream(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[4096];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
      out.flush();
    } finally {
      in.close();
    }
  }

  /**
   * Return the whole of a stream as a string, read in the platform default charset; the stream is
   * closed.
   */
  public static String readStreamAsString(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyStream(in, out);
    return out.toString();
  }
}// end StreamUtility
