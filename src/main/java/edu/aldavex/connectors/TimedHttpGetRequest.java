package edu.aldavex.connectors;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>
 * Lightweight HttpUrl GetReaderThread.
 * </p>
 */
public class TimedHttpGetRequest extends AbstractDataConnection {
	private int m_maxContentLength;

	private Exception m_exception;

	private String m_urlString;

	private HttpURLConnection m_connection;

	private String m_document;

	private long m_maxWait;

	/**
	 * <p>
	 * Constructs a new TimedHttpGetRequest instance
	 * </p>
	 * 
	 * @param maxWaitSeconds
	 *            long - time in seconds to wait
	 * @param maxContentLength
	 *            int - max bytes allowed
	 * @param urlString
	 *            String - url address
	 */
	public TimedHttpGetRequest(long maxWaitSeconds, int maxContentLength, String urlString) {
		// The configuration gives seconds and the value is stored in milliseconds; a MAX_WAIT of
		// 30 becomes 30000.
		m_maxWait = maxWaitSeconds * 1000;
		m_maxContentLength = maxContentLength;
		m_urlString = urlString;
	}

	/**
	 * <p>
	 * Creates and returns a new instance of TimedHttpGetRequest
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
		return new TimedHttpGetRequest(maxWaitSeconds, maxContentLength, urlString);
	}

	/**
	 * <p>
	 * Sends data to a remote server via an HTTP GET request
	 * </p>
	 * 
	 * @param request
	 *            String - request to send
	 * @return boolean - true if request sent, false otherwise
	 */
	public boolean sendReceive(String request) {
		// initialize
		HttpURLGetReaderThread hgr = null;
		// create reader
		try {
			// Clears the previous document and error so that a failure in this request is not
			// masked by stale results.
			close();
			hgr = new HttpURLGetReaderThread(m_urlString, request, m_maxContentLength);
			// Daemon, so a reader still blocked after a timeout does not keep the JVM running.
			hgr.setDaemon(true);
			hgr.start();
			while (hgr.isAlive()) {
				// The stall clock restarts before every read, so the limit applies to each read
				// rather than to the whole request.
				if (hgr.isStalled(m_maxWait)) {
					// did not get response by timeout
					m_exception = new Exception("Request did not complete by timeout.");
					return false;
				}
				// Polls five times per timeout period, every 6000 ms for 30 s. A MAX_WAIT of 0
				// gives join(0), which waits until the thread ends.
				hgr.join(m_maxWait / 5);
			}
		} catch (Exception ex) {
			// handle read error
			m_exception = ex;
			return false;
		}

		// get document
		try {
			m_document = hgr.getDocument();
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
	 * Internal class for making HttpUrl requests
	 * </p>
	 */
	private class HttpURLGetReaderThread extends Thread {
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
		 * Constructs a new HttpURLGetReaderThread instance with the given URL and content strings
		 */
		public HttpURLGetReaderThread(String baseUrl, String content, int maxContentLength) {
			// initialize request
			m_content = content;
			m_maxContentLength = maxContentLength;
			// initialize response
			m_document = null;
			m_exception = null;
			// create the URL for the request
			try {
				// The request is appended as the query string without encoding, so callers must
				// pass it already encoded. A malformed URL is stored rather than thrown.
				m_url = new URL(baseUrl + "?" + m_content);
			} catch (Exception ex) {
				m_exception = ex;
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
				// Once dropped, startRead() returns false and the reader stops at its next loop
				// check.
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
		 * Reads and formats a document retrieved from a remote server as specified by the given URL
		 */
		public void run() {
			// A malformed URL left its error from the constructor; keep it.
			if (m_url == null)
				return;
			try {
				// start the read timer
				startRead();
				// open connection
				m_connection = (HttpURLConnection) m_url.openConnection();
				// A read that outlasts twice the timeout fails, so the thread and connection are
				// released after sendReceive has reported the timeout.
				m_connection.setReadTimeout((int) (2 * m_maxWait));

				InputStreamReader reader = new InputStreamReader(m_connection.getInputStream());
				try {
					StringBuffer buf = new StringBuffer();
					char[] cbuf = new char[4096];
					// Allowing one more than the limit detects overflow. With a limit of 10, a
					// 10-character reply ends at end of stream, while 11 characters raise the
					// error. Counts are characters, not bytes.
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
					// On overflow the partial document is still stored, but the exception set
					// above makes getDocument throw.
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
