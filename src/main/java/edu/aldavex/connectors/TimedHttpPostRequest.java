package edu.aldavex.connectors;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>
 * Lightweight HttpUrl PostReaderThread.
 * </p>
 */
public class TimedHttpPostRequest extends AbstractDataConnection {
	private int m_maxContentLength;

	private Exception m_exception;

	private String m_urlString;

	private String m_document;

	private long m_maxWait;

	/**
	 * <p>
	 * Constructs a new TimedHttpPostRequest instance
	 * </p>
	 * 
	 * @param maxWaitSeconds
	 *            long - time in seconds to wait
	 * @param maxContentLength
	 *            int - max bytes allowed
	 * @param urlString
	 *            String - url address
	 */
	public TimedHttpPostRequest(long maxWaitSeconds, int maxContentLength, String urlString) {
		// Seconds converted to milliseconds; a MAX_WAIT of 30 becomes 30000.
		m_maxWait = maxWaitSeconds * 1000;
		m_maxContentLength = maxContentLength;
		m_urlString = urlString;
	}

	/**
	 * <p>
	 * Creates and returns a new instance of TimedHttpPostRequest
	 * </p>
	 * 
	 * @param maxWaitSeconds
	 *            long - time in seconds to wait
	 * @param maxContentLength
	 *            int - max bytes allowed
	 * @param urlString
	 *            String - url address
	 */
	public static AbstractDataConnection factory(long maxWaitSeconds, int maxContentLength, String urlString) {
		return new TimedHttpPostRequest(maxWaitSeconds, maxContentLength, urlString);
	}

	/**
	 * <p>
	 * Sends data to a remote server via an HTTP POST request
	 * </p>
	 * 
	 * @param request
	 *            String - request to send
	 * @return boolean - true if request sent, false otherwise
	 */
	public boolean sendReceive(String request) {
		// initialize
		HttpURLPostReaderThread hpr = null;
		// create reader
		try {
			// Clears the previous document and error so that stale results cannot hide this
			// request's outcome.
			close();
			hpr = new HttpURLPostReaderThread(m_urlString, request, m_maxContentLength);
			// Daemon, so a reader still blocked after a timeout does not keep the JVM running.
			hpr.setDaemon(true);
			hpr.start();
			while (hpr.isAlive()) {
				// The stall clock restarts before every read, so the timeout limits each read, not
				// the whole exchange.
				if (hpr.isStalled(m_maxWait)) {
					// did not get response by timeout
					m_exception = new Exception("Request did not complete by timeout.");
					return false;
				}
				// Polls five times per timeout period. A MAX_WAIT of 0 gives join(0), which waits
				// until the thread ends.
				hpr.join(m_maxWait / 5);
			}
		} catch (Exception ex) {
			// handle read error
			m_exception = ex;
			return false;
		}

		// get document
		try {
			m_document = hpr.getDocument();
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
	 * Internal class for making HttpUrl post requests
	 * </p>
	 */
	private class HttpURLPostReaderThread extends Thread {
		private URL m_url = null;

		private HttpURLConnection m_connection;

		private String m_content;

		private String m_document;

		private Exception m_exception;

		private int m_maxContentLength;

		private boolean m_dropped;

		private long m_readStartTime;

		private String urlString;

		/*
		 * Constructs a new HttpURLPostReaderThread instance with the given URL and content strings
		 */
		public HttpURLPostReaderThread(String baseUrl, String content, int maxContentLength) throws Exception {
			// initialize request
			m_content = content;
			m_maxContentLength = maxContentLength;
			// initialize response
			m_document = null;
			m_exception = null;
			// create the URL for the request
			try {
				// No query string is added; the request travels in the body. A malformed URL fails
				// here, so sendReceive returns false.
				m_url = new URL(baseUrl);
			} catch (Exception ex) {
				throw new Exception("HttpURLPostReaderThread - " + ex.getMessage());
			}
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

		/**
		 * <p>
		 * Sends data to a remote server and reads and formats the response
		 * </p>
		 */
		public void run() {
			try {
				// start the read timer
				startRead();
				// open connection
				m_connection = (HttpURLConnection) m_url.openConnection();
				// A read that outlasts twice the timeout fails, so the thread and connection are
				// released after sendReceive has reported the timeout.
				m_connection.setReadTimeout((int) (2 * m_maxWait));
				// allow output
				m_connection.setDoOutput(true);
				// send the request
				PrintWriter pw = new PrintWriter(m_connection.getOutputStream());
				// println adds a line separator after the content.
				pw.println(m_content);
				pw.flush();
				// The writer is closed before the response is read so the whole body has been
				// sent.
				pw.close();
				// read the response
				InputStreamReader reader = new InputStreamReader(m_connection.getInputStream());
				try {
					StringBuffer buf = new StringBuffer();
					char[] cbuf = new char[4096];
					// One extra character is allowed so overflow can be seen. With a limit of 10,
					// a 10-character reply is accepted and an 11-character one is rejected. Counts
					// are characters.
					int bLength = m_maxContentLength + 1;
					int bytesRead;
					// read the response
					while (startRead() && bLength > 0) {
						bytesRead = reader.read(cbuf, 0, Math.min(bLength, cbuf.length));
						if (bytesRead > 0) {
							buf.append(cbuf, 0, bytesRead);
							bLength -= bytesRead;
							if ((buf.length() - 1) >= m_maxContentLength) {
								bLength = 0;
								m_exception = new Exception("Receive exceeded maximum allowed bytes.");
							}
						}
						else {
							bLength = 0;
						}
					}
					// Stored even on overflow; the exception set above still makes getDocument
					// throw.
					m_document = buf.toString();
					// Reset so that isStalled reports false after a completed read.
					m_readStartTime = 0;
				} catch (Exception ex) {
					m_exception = ex;
				} finally {
					reader.close();
				}
			} catch (FileNotFoundException ex) {
				// try to retrieve the error message
				if (m_connection != null && m_connection.getHeaderField(0) != null) {
					m_exception = new FileNotFoundException(m_connection.getHeaderField(0));
				}
				else {
					m_exception = ex;
				}
			} catch (Exception ex) {
				m_exception = ex;
			}
		}
	}
}
