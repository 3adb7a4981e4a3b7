package edu.aldavex.connectors;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/** Very lightweight Socket thread. */
public class TimedSocketRequest extends AbstractDataConnection {
	private int m_maxContentLength;

	private Exception m_exception;

	private String m_host;

	private int m_port;

	private String m_document;

	private long m_maxWait;

	/**
	 * <p>
	 * Constructs a new TimedSocketRequest instance
	 * </p>
	 * 
	 * @param maxWaitSeconds
	 *            long - max seconds to wait
	 * @param maxContentLength
	 *            int - max valid content length
	 * @param host
	 *            String - host address
	 * @param port
	 *            int - host port
	 */
	public TimedSocketRequest(long maxWaitSeconds, int maxContentLength, String host, int port) {
		// Seconds converted to milliseconds; a MAX_WAIT of 30 becomes 30000.
		m_maxWait = maxWaitSeconds * 1000;
		m_maxContentLength = maxContentLength;
		m_host = host;
		m_port = port;
	}

	/**
	 * <p>
	 * Creates and returns a new TimedSocketRequest instance
	 * </p>
	 * 
	 * @param maxWaitSeconds
	 *            long - max seconds to wait
	 * @param maxContentLength
	 *            int - max valid content length
	 * @param host
	 *            String - host address
	 * @param port
	 *            int - host port
	 */
	public static AbstractDataConnection factory(long maxWaitSeconds, int maxContentLength, String host, int port) {
		return new TimedSocketRequest(maxWaitSeconds, maxContentLength, host, port);
	}

	/**
	 * <p>
	 * Sends data to a remote server and stores any response
	 * </p>
	 * 
	 * @param request
	 *            String
	 * @return boolean - true if request was successful, false otherwise
	 */
	public boolean sendReceive(String request) {
		// initialize
		SocketReaderThread sr = null;
		// create reader
		try {
			// Clears the previous document and error so that stale results cannot hide this
			// request's outcome.
			close();
			sr = new SocketReaderThread(m_host, m_port, request, m_maxContentLength);
			// Daemon, so a reader stuck in connect or read after a timeout does not keep the JVM
			// running.
			sr.setDaemon(true);
			sr.start();
			while (sr.isAlive()) {
				// The stall clock restarts before each read, so the timeout limits each read, not
				// the whole exchange.
				if (sr.isStalled(m_maxWait)) {
					// did not get response by timeout
					m_exception = new Exception("Request did not complete by timeout.");
					return false;
				}
				// Polls five times per timeout period. A MAX_WAIT of 0 gives join(0), which waits
				// until the thread ends.
				sr.join(m_maxWait / 5);
			}
		} catch (Exception ex) {
			// handle read error
			m_exception = ex;
			return false;
		}
		// get document
		try {
			m_document = sr.getDocument();
		} catch (Exception ex) {
			// handle error
			m_exception = ex;
			return false;
		}
		// return results
		return true;
	}

	/**
	 * <p>
	 * Clears the results of a previous request
	 * </p>
	 */
	private void close() {
		m_document = null;
		m_exception = null;
	}

	/**
	 * <p>
	 * Returns the current connection's error if any exist
	 * </p>
	 */
	public Exception getException() {
		return m_exception;
	}

	/**
	 * <p>
	 * Retrieves the document response of a request, or throws an encountered exception
	 * </p>
	 */
	public String getDocument() throws Exception {
		if (m_exception == null)
			return m_document;
		throw m_exception;
	}

	/**
	 * <p>
	 * Internal class for making socket requests
	 * </p>
	 */
	private class SocketReaderThread extends Thread {
		private String m_host;

		private int m_port;

		private String m_content;

		private String m_document;

		private Exception m_exception;

		private int m_maxContentLength;

		private boolean m_dropped;

		private long m_readStartTime;

		/*
		 * Constructs a new SocketReaderThread instance with the given host, port, content and maximum content length.
		 */
		public SocketReaderThread(String host, int port, String content, int maxContentLength) {
			// initialize request
			m_host = host;
			m_port = port;
			m_content = content;
			m_maxContentLength = maxContentLength;
			// initialize results
			m_document = null;
			m_exception = null;
		}

		/**
		 * <p>
		 * Retrieves the document response or throws an exception if previously encountered
		 * </p>
		 * 
		 * @return String
		 */
		public String getDocument() throws Exception {
			if (m_exception != null)
				throw m_exception;
			return m_document;
		}

		// Whether or not this reader thread has stalled
		public synchronized boolean isStalled(long maxReadTime) {
			if (m_readStartTime == 0)
				return false;
			else if ((System.currentTimeMillis() - m_readStartTime) > maxReadTime) {
				m_dropped = true;
				return true;
			}
			return false;
		}

		// Attempts to start a new reading of the data
		private synchronized boolean startRead() {
			if (m_dropped)
				return false;
			else {
				m_readStartTime = System.currentTimeMillis();
				return true;
			}
		}

		/*
		 * Sends the content to a remote server as specified by the given host and port and reads the response
		 */
		public void run() {
			try {
				// open the connection
				startRead();
				Socket s = new Socket(m_host, m_port);
				// A read that outlasts twice the timeout fails, so the thread and socket are
				// released after sendReceive has reported the timeout.
				s.setSoTimeout((int) (2 * m_maxWait));
				OutputStream os = s.getOutputStream();
				// send request
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(os));
				// print sends the content with no terminator, so the server must recognise the end
				// of the request itself.
				pw.print(m_content);
				pw.flush();

				// read the response
				InputStream is = s.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				try {
					StringBuffer buf = new StringBuffer();
					char[] cbuf = new char[4096];
					int bLength = m_maxContentLength;
					int bytesRead = 0;
					// read from the socket
					while (startRead() && ((bytesRead = br.read(cbuf, 0, cbuf.length)) > 0)) {
						buf.append(cbuf, 0, bytesRead);
						bLength -= bytesRead;
						// The error fires past the limit: with a limit of 10, a 10-character reply
						// is accepted and 11 throws. The whole 4096-character chunk is appended
						// before the check.
						if ((buf.length() - 1) >= m_maxContentLength) {
							bytesRead = 0;
							throw new Exception("Receive exceeded maximum allowed bytes.");
						}
					}
					m_document = buf.toString();
					m_readStartTime = 0;
				} catch (Exception ex) {
					m_exception = ex;
				} finally {
					// Closes the writer, reader and socket on both success and read failure.
					pw.close();
					br.close();
					s.close();
				}
			} catch (Exception ex) {
				m_exception = ex;
			}
		}
	}
}
